package pt.priravan.aircourts;

import org.junit.Test;
import org.robolectric.Robolectric;

import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.v1.LauncherActivity;
import pt.priravan.aircourts.v1.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartUpTest extends AirCourtsTestBase {

    @Test
    public void launcherLoadsTheDataThenOpensStartWithoutASavedLogin() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        follow(StartActivity.class);
        assertTrue(Globals.get("cities").contains("Lisboa"));
        assertTrue(Globals.get("translations").contains("Ténis"));
    }

    @Test
    public void savedLoginSignsInAndOpensHome() {
        signIn();
        assertEquals("1", Globals.userID);
    }
}
