/*
 * Exercises start-up on Robolectric against the stub server: the launcher loading reference data
 * into Globals, the choice between Start and Home by saved login, carrying on when calls fail, the
 * update prompt and the tutorial on Start. Server, app context and helpers such as follow, open,
 * click, failCalls and dialogMessage come from AirCourtsTestBase.
 */
package pt.priravan.aircourts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.v1.LauncherActivity;
import pt.priravan.aircourts.v1.StartActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartUpTest extends AirCourtsTestBase {

    @Test
    public void launcherLoadsTheDataThenOpensStartWithoutASavedLogin() {
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        follow(StartActivity.class);
        // The version comes back as the text "1", and each list is checked for one known entry
        // rather than its full content.
        assertEquals("1", Globals.get("version"));
        assertTrue(Globals.get("cities").contains("Lisboa"));
        assertTrue(Globals.get("sports").contains("Padel"));
        assertTrue(Globals.get("clubs").contains("Belém Sports Center"));
        assertTrue(Globals.get("surfaces").contains("Synthetic grass"));
        assertTrue(Globals.get("translations").contains("Ténis"));
        // Back from Start: the launcher shows again and loads nothing more
        ClubTest.CountingNetworkManager calls = new ClubTest.CountingNetworkManager();
        useClient(calls);
        launcher.pause().resume();
        // No pending calls after pause and resume means the launcher does not reload data it
        // already holds.
        assertEquals(0, calls.pending);
        useClient(null);

        // With the server stopped, a fresh launcher cannot load anything and must show the server
        // error message.
        server.stop();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(app.getString(R.string.login_error_server), dialogMessage());
    }

    @Test
    public void savedLoginSignsInAndOpensHomeButAnUnconfirmedAccountGoesToStart() {
        signIn();
        assertEquals("1", Globals.userID);
        assertSavedPassword(PASSWORD);

        // Clearing the account's active flag in the stub's users table makes the same saved login
        // end on Start instead of Home.
        server.store().row("users", 1).put("active", "0");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        follow(StartActivity.class);
    }

    @Test
    public void launcherGoesOnWhenTheTranslationsOrTheSavedLoginFail() {
        // A failed translations call must not block the way to Start.
        failCalls("translations");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        follow(StartActivity.class);

        // The login is saved before its call is made to fail, so this checks the launcher falls
        // back to Start when sign-in fails rather than when no login exists.
        saveLogin();
        failCalls("login");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        follow(StartActivity.class);
    }

    @Test
    public void enterAsksForTheUpdateWhenTheServerHasANewerVersion() {
        // One above the app's own version is the smallest gap that should trigger the update
        // prompt.
        server.store().version = Globals.CURRENT_VERSION + 1;
        Robolectric.buildActivity(LauncherActivity.class).setup();
        click(follow(StartActivity.class), R.id.start_enter);
        assertEquals(app.getString(R.string.actualize_a_aircourts), dialogMessage());
        // Accepting the prompt must start a view intent on the store link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://goo.gl/RtRiJn", store.getDataString());
    }

    @Test
    public void dismissingTheTutorialHidesItAndRemembersIt() {
        // Start is opened directly, without the launcher, so only the tutorial behaviour is under
        // test.
        StartActivity start = open(StartActivity.class, new Intent(app, StartActivity.class));
        click(start, R.id.tutorial_dismiss_button);
        // Advancing the main looper's clock by a second lets any delayed step posted by the
        // dismiss run before visibility is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, start.findViewById(R.id.start_tutorial).getVisibility());
        assertTrue(app.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("tutorial_shown", false));
        // A second Start must read the saved flag and keep the tutorial hidden from the outset.
        StartActivity again = open(StartActivity.class, new Intent(app, StartActivity.class));
        assertEquals(View.GONE, again.findViewById(R.id.start_tutorial).getVisibility());
    }
}
