package pt.priravan.aircourts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import pt.priravan.aircourts.stub.AndroidKeyStoreStandIn;
import pt.priravan.aircourts.stub.StubServer;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.v1.InitialSearchActivity;
import pt.priravan.aircourts.v1.LauncherActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app on Robolectric against a fresh stub backend for each test
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AirCourtsTestBase {
    protected static final String EMAIL = "joao.silva@example.com", PASSWORD = "aircourts1";

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests do not clash. The app is pointed at
        // whichever port it got.
        server = StubServer.start(0);
        Globals.setSiteUrl(server.url());
        // Installed before the app seals or opens any password.
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        // The host installs the app unsigned; give it a signature as a device would
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("00")};
        // A phone: touch mode, so tapping a button does not also focus it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Process state of an earlier test
        Globals.userID = null;
        // Globals are static and outlive each test, so every field a test can set is reset here.
        Globals.lastClub = null;
        Globals.pushNotificationAction = null;
        Globals.lastReviews = null;
        Globals.courtPricing.clear();
        // Drops any failing client a previous test put in place with failCalls.
        useClient(null);
        for (String key : new String[] {"user_profile", "user_id", "cities", "sports", "clubs", "surfaces",
                "translations", "version", "lastChosenSport", "lastChosenDate", "lastChosenTime"}) {
            Globals.put(key, null);
        }
    }

    /** Makes the given client the app's (null: the app makes a new one) */
    static void useClient(NetworkManager client) {
        try {
            // The client is a private static field named "instance". Renaming it breaks this at
            // run time, not compile time.
            Field instance = NetworkManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, client);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Makes the app's calls with that tag fail as a lost connection does */
    static void failCalls(final String failing) {
        useClient(new NetworkManager() {
            @Override
            public void get(String tag, String url, HashMap<String, String> params, NetworkManagerDelegate delegate) {
                // Only calls with the given tag fail, through the delegate's error path. Every
                // other call reaches the server as usual.
                if (tag.equals(failing)) delegate.onError(tag, "java.net.ConnectException");
                else super.get(tag, url, params, delegate);
            }

            @Override
            public void post(String tag, String url, HashMap<String, String> params, NetworkManagerDelegate delegate) {
                if (tag.equals(failing)) delegate.onError(tag, "java.net.ConnectException");
                else super.post(tag, url, params, delegate);
            }
        });
    }

    /** The saved password is sealed, and opens to the one given */
    protected void assertSavedPassword(String password) {
        String saved = app.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getString("password", null);
        // The stored value must not be the plain password, and it must open back to it.
        assertNotEquals(password, saved);
        assertEquals(password, Globals.openPassword(saved));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (background calls answer there); fails after ~10 s */
    protected void waitUntil(BooleanSupplier condition) {
        // 500 rounds with a 20 ms sleep come to about 10 s. The looper is idled before each check,
        // so answers posted to it are seen.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The next screen the app starts, waiting for it */
    protected Intent nextStarted() {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so the array keeps the one taken;
        // calling it again would return the next.
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the app to start the given screen and opens it with the app's Intent */
    protected <T extends Activity> T follow(Class<T> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the app's own intent, so its extras reach it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The login a user saved: e-mail and sealed password */
    protected void saveLogin() {
        // commit, not apply, so a launcher built right after reads the login.
        app.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("email", EMAIL)
                .putString("password", Globals.sealPassword(PASSWORD)).putBoolean("logged_once", true).commit();
    }

    /** A returning user: the saved login makes the launcher load the data and sign in, then home opens */
    protected InitialSearchActivity signIn() {
        saveLogin();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return follow(InitialSearchActivity.class);
    }

    protected void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        // performClick returns false when the view has no click listener, so a dead button fails
        // here.
        assertTrue(view.performClick());
    }

    /** Taps the button and checks that it opened the screen's drawer at that side */
    protected void openDrawer(Activity screen, int button, int gravity) {
        click(screen, button);
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // Idling for a second lets the drawer animation run; computeScroll settles its last step.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(gravity));
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Text of a view inside a row */
    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected void type(Activity screen, int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    /** Message of the latest dialog, once shown */
    protected String dialogMessage() {
        // Progress dialogs are skipped and the message must be set, since the latest dialog may
        // still be a loading one.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    protected String toast() {
        // Returns the latest toast, which may be an earlier one if no new toast came.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
