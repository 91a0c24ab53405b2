/*
 * Tests for the home screen, each starting from signIn, which returns the home activity. Each test
 * drives the screen through clicks, typing, condition waits and checks on the intent of the next
 * started activity. They cover the city picker and sport tiles, club search by name, the bookings
 * and favourites panels, routing of a pending push action, the rate-app prompt, the sidebar with
 * logout, and the empty-favourites state. Expected rows and counts follow the test server's store,
 * and one test empties a store table to change what the screen reloads.
 */
package pt.priravan.aircourts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.v1.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AirCourtsTestBase {

    /** The sports tiles, left and right column alternately, once they show the first sport */
    ViewGroup[] sportTiles(Activity home, String first) {
        ViewGroup left = home.findViewById(R.id.sports_container_left_col);
        // The check on the first tile's name, and not only on whether the column has children,
        // keeps the call from returning the previous city's tiles after a city change. Index 0
        // holds the left column and index 1 the right one.
        waitUntil(() -> left.getChildCount() > 0 && text(left.getChildAt(0), R.id.sport_name).equals(first));
        return new ViewGroup[] {left, home.findViewById(R.id.sports_container_right_col)};
    }

    ListView list(Activity screen, int id) {
        ListView list = screen.findViewById(id);
        // Robolectric's populateItems lays out the adapter's rows as child views so getChildAt can
        // return them. Callers fetch the list again after typing because rows laid out earlier
        // still show the old filter.
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Clicks the view, takes the next started intent, checks its target class by name and returns
     * the intent for checks on its extras. Each call uses up one started intent, so the calls must
     * follow the order of the clicks.
     */
    Intent startedWith(Activity screen, int id, Class<?> target) {
        click(screen, id);
        Intent intent = nextStarted();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Lisboa shows Padel on the left and Tennis on the right. After Porto is picked the tiles
     * become Tennis and Football, and the Tennis tile opens a search with Porto's place id 2 and
     * sport id 2.
     */
    @Test
    public void citySearchPicksACityWhoseSportTilesOpenTheSearch() {
        InitialSearchActivity home = signIn();
        assertEquals("Lisboa", text(home, R.id.initial_search_city_picker_name));
        ViewGroup[] tiles = sportTiles(home, "Padel");
        assertEquals("Tennis", text(tiles[1].getChildAt(0), R.id.sport_name));
        // Column counts are whole numbers of at least zero, so their product is 1 only when each
        // column holds exactly one tile: 1×1 passes, while 2×1 or 1×0 fails.
        assertEquals(1, tiles[0].getChildCount() * tiles[1].getChildCount());

        click(home, R.id.initial_search_city_picker_click_area);
        type(home, R.id.initial_search_city_name, "por");
        ListView cities = list(home, R.id.initial_search_cities_list);
        // Typing "por" leaves two cities with Porto second, so position 1 is both the child index
        // and the position passed to performItemClick.
        assertEquals(2, cities.getCount());
        assertEquals("Porto", text(cities.getChildAt(1), R.id.city_picker_city_name));
        cities.performItemClick(cities.getChildAt(1), 1, 1);
        assertEquals("Porto", text(home, R.id.initial_search_city_picker_name));

        tiles = sportTiles(home, "Tennis");
        assertEquals("Football", text(tiles[1].getChildAt(0), R.id.sport_name));
        tiles[0].getChildAt(0).findViewById(R.id.chooser).performClick();
        Intent search = nextStarted();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(2, search.getIntExtra("place", 0));
        assertEquals(2, search.getIntExtra("sport", 0));
        assertEquals("Porto", search.getStringExtra("place_name"));
        assertEquals("Tennis", search.getStringExtra("sport_name"));
        // The expected date and time come from the activity's own helpers and not from a clock
        // read here, so the check holds whenever the test runs.
        assertEquals(home.getTodayAsString(), search.getStringExtra("date"));
        assertEquals(home.getNowAsString(true), search.getStringExtra("time"));
        // The chosen sport is also kept globally, as the string "2" and not as an int.
        assertEquals("2", Globals.get("lastChosenSport"));

        // the chosen city is kept for the next visit
        InitialSearchActivity again = open(InitialSearchActivity.class, new Intent(app, InitialSearchActivity.class));
        // A fresh activity instance shows Porto, so the choice outlives the screen that made it.
        assertEquals("Porto", text(again, R.id.initial_search_city_picker_name));
        sportTiles(again, "Tennis");
    }

    @Test
    public void typingAClubNameFiltersTheClubsAndOpensTheChosenOne() throws Exception {
        InitialSearchActivity home = signIn();
        click(home, R.id.initial_search_name_picker);
        ListView clubs = list(home, R.id.initial_search_name_list);
        assertEquals(4, clubs.getCount());

        // Upper-case "BEL" still leaves exactly one club, whose name has "Bel" in mixed case, so
        // the filter here does not depend on case.
        type(home, R.id.initial_search_club_name, "BEL");
        clubs = list(home, R.id.initial_search_name_list);
        assertEquals(1, clubs.getCount());
        assertEquals("Belém Sports Center", text(clubs.getChildAt(0), R.id.autocomplete_cell_name));
        clubs.performItemClick(clubs.getChildAt(0), 0, 0);

        Intent club = nextStarted();
        assertEquals(ClubViewActivity.class.getName(), club.getComponent().getClassName());
        // The club is passed as a JSON string extra, which is parsed here to read its name. The
        // search_by_name flag marks how the club was reached.
        assertEquals("Belém Sports Center", new JSONObject(club.getStringExtra("club")).getString("name"));
        assertEquals(60, club.getIntExtra("duration", 0));
        assertTrue(club.getBooleanExtra("search_by_name", false));
    }

    @Test
    public void homeShowsTheNextBookingsAndFavouriteClubs() {
        InitialSearchActivity home = signIn();
        ViewGroup bookings = home.findViewById(R.id.booking_container_list);
        ViewGroup favorites = home.findViewById(R.id.favorites_container_list);
        // Both panels stay hidden until their data arrives, so the test waits for both before it
        // reads any row.
        waitUntil(() -> home.findViewById(R.id.booking_container).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.favorites_container).getVisibility() == View.VISIBLE);

        // separator, booking, separator, booking, separator: the cancelled one is left out, soonest first
        assertEquals(5, bookings.getChildCount());
        // With separators at the even indices, bookings sit at 1 and 3, and index 1 is the
        // soonest.
        View next = bookings.getChildAt(1);
        assertEquals("Ténis Clube do Porto", text(next, R.id.reservation_name));
        assertEquals("Campo 2", text(next, R.id.reservation_time));
        // The description begins with a date that depends on the day, so only its time-range
        // ending is compared.
        assertTrue(text(next, R.id.reservation_description).endsWith(", 10:00 às 11:00"));
        assertEquals("Lisboa Padel Club", text(bookings.getChildAt(3), R.id.reservation_name));
        assertEquals(View.GONE, home.findViewById(R.id.favorites_container_empty).getVisibility());
        // One favourite gives two children, with the club at index 1.
        assertEquals(2, favorites.getChildCount());
        assertEquals("Lisboa Padel Club", text(favorites.getChildAt(1), R.id.club_name));

        next.performClick();
        Intent booking = nextStarted();
        assertEquals(ViewBookingActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("5", booking.getStringExtra("booking_id"));
        // A booking opened from the home row gets open_only set to true. The push-action route in
        // the next test opens a booking without that extra.
        assertTrue(booking.getBooleanExtra("open_only", false));
        favorites.getChildAt(1).findViewById(R.id.chooser).performClick();
        assertEquals(1, nextStarted().getIntExtra("club_id", 0));
        // Each view-all link opens the full screen for its panel.
        startedWith(home, R.id.booking_container_view_all, UserReservationsActivity.class);
        startedWith(home, R.id.favorites_container_view_all, FavoritesActivity.class);
    }

    @Test
    public void pushNotificationOpensPaymentsOrTheBookingToRate() throws Exception {
        // The pending action is set before sign-in so the home screen finds it as it opens. After
        // routing to payments the field is null, so the action is handled only once.
        Globals.pushNotificationAction = new JSONObject("{\"page\":\"payments\"}");
        signIn();
        assertEquals(PaymentsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(Globals.pushNotificationAction);

        Globals.pushNotificationAction = new JSONObject("{\"page\":\"view_booking\",\"action\":\"rate_booking\",\"booking_id\":\"3\"}");
        // A second home screen picks up the new action and routes to booking "3", with no
        // open_only extra.
        open(InitialSearchActivity.class, new Intent(app, InitialSearchActivity.class));
        Intent booking = nextStarted();
        assertEquals(ViewBookingActivity.class.getName(), booking.getComponent().getClassName());
        assertEquals("3", booking.getStringExtra("booking_id"));
        assertFalse(booking.hasExtra("open_only"));
    }

    @Test
    public void homeOpenedAfterABookingAsksToRateTheApp() {
        signIn();
        Intent intent = new Intent(app, InitialSearchActivity.class);
        intent.putExtra("rate_app", true);
        open(InitialSearchActivity.class, intent);
        AlertDialog prompt = null;
        // Robolectric records every dialog that has been shown, so the loop keeps the one still
        // showing whose message is the rate-app text. If none matches, prompt stays null and the
        // click below throws.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(R.string.avaliar_app_mensagem).equals(shadowOf((AlertDialog) d).getMessage())) {
                prompt = (AlertDialog) d;
            }
        }
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=pt.priravan.aircourts"), store.getData());
    }

    @Test
    public void sidebarOpensEachScreenAndLogoutForgetsTheLogin() {
        InitialSearchActivity home = signIn();
        // The bookings entry shows its count, here 2, only after loading, so the drawer is opened
        // once that count appears.
        waitUntil(() -> text(home, R.id.sidebar_bookings).equals("As minhas reservas (2)"));
        openDrawer(home, R.id.open_drawer, Gravity.LEFT);

        // Every sidebar entry, including home, starts its screen as a new activity.
        startedWith(home, R.id.sidebar_home, InitialSearchActivity.class);
        startedWith(home, R.id.sidebar_bookings, UserReservationsActivity.class);
        startedWith(home, R.id.sidebar_favorites, FavoritesActivity.class);
        startedWith(home, R.id.sidebar_payments, PaymentsActivity.class);
        startedWith(home, R.id.sidebar_club_cards, ClubCardsActivity.class);
        startedWith(home, R.id.sidebar_settings, SettingsActivity.class);

        Intent start = startedWith(home, R.id.sidebar_logout, StartActivity.class);
        // CLEAR_TASK is tested as a single bit because the intent may carry other flags too.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Logout clears the in-memory user id as well as the saved password and logged_once
        // preference.
        assertNull(Globals.userID);
        assertNull(app.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getString("password", null));
        assertFalse(app.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("logged_once", false));
    }

    @Test
    public void withoutFavouritesHomeShowsHowToAddThem() {
        InitialSearchActivity home = signIn();
        ViewGroup favorites = home.findViewById(R.id.favorites_container_list);
        waitUntil(() -> favorites.getChildCount() == 2);
        // the user removes the last one, then comes back
        server.store().rows("favorite_clubs").clear();
        // Pausing and resuming the same activity, instead of opening a new one, checks that the
        // favourites panel reloads on resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        // With no favourites the list keeps one child, one fewer than with a single favourite.
        waitUntil(() -> favorites.getChildCount() == 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.favorites_container_empty).getVisibility());
        // The empty-state view is itself clickable and answers with a hint toast.
        click(home, R.id.favorites_container_empty);
        assertEquals("Adiciona os teus clubes favoritos clicando no coração.", toast());
    }
}
