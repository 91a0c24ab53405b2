/*
 * Walks the app from its launcher through the chain of screens it starts, one after another,
 * against a local stub server, and prints each screen's class name and visible texts; it makes no
 * assertions. Each screen is given time to load and start its successor, then the started intent
 * is built into the next activity, until a screen starts nothing or starts an intent with no
 * component.
 */
package pt.priravan.aircourts;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.priravan.aircourts.stub.AndroidKeyStoreStandIn;
import pt.priravan.aircourts.stub.StubServer;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.v1.LauncherActivity;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts AirCourts on Robolectric against the stub backend, follows each screen the app opens
 * and prints the texts it shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        // The site URL is set before any activity exists so the launcher's first requests already
        // go to the stub server.
        Globals.setSiteUrl(server.url());
        AndroidKeyStoreStandIn.install();
        // The host installs the app unsigned; give it a signature as a device would
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("pt.priravan.aircourts").signatures = new Signature[] {new Signature("00")};
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        while (screen != null) {
            Intent next = null;
            // Polls up to 200 rounds 25 ms apart, about 5 seconds, draining the main looper each
            // round so posted work can run; a screen that starts nothing in that time ends the
            // walk.
            for (int i = 0; i < 200 && next == null; i++) {
                shadowOf(getMainLooper()).idle();
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) Thread.sleep(25);
            }
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            // An intent with no component, such as an implicit view intent, also ends the walk;
            // otherwise the next activity is built with the started intent so it receives its
            // extras.
            screen = next == null || next.getComponent() == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        server.stop();
    }

    void print(View view) {
        // Returning here skips the whole subtree, so texts inside a hidden container are never
        // printed even if their own views are visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
