/*
 * Tests for the search results shown by SearchActivity and FavoritesActivity. They cover club rows
 * with zone, price, rating, time chips and free-court counts, the date, time and duration picker,
 * the filter drawer and sort orders, single-court map mode, and the error path. Every read of
 * results goes through results(), which waits until the list's adapter differs from one captured
 * earlier. So a caller first takes adapter(), then clicks or picks, then reads. Filter buttons
 * toggle, so their state carries from one names() call into the next within a test.
 */
package pt.priravan.aircourts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.v1.*;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AirCourtsTestBase {
    /**
     * These are the club names shown in result rows. LISBOA is the promoted club that several sort
     * orders keep first.
     */
    static final String LISBOA = "Lisboa Padel Club", BELEM = "Belém Sports Center";

    /**
     * Formats the date fromToday days ahead as yyyy-MM-dd, so 1 gives tomorrow. This is the same
     * form that the date extra and lastChosenDate hold.
     */
    static String day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Search in Lisboa tomorrow, opened as a home sport tile opens it */
    SearchActivity search(int sport, String sportName, String time) {
        signIn();
        // Place 1 is Lisboa, matching place_name. Sport, sport name and time vary by caller, and
        // the date is always tomorrow.
        Intent intent = new Intent(app, SearchActivity.class);
        intent.putExtra("place", 1);
        intent.putExtra("sport", sport);
        intent.putExtra("place_name", "Lisboa");
        intent.putExtra("sport_name", sportName);
        intent.putExtra("date", day(1));
        intent.putExtra("time", time);
        SearchActivity search = open(SearchActivity.class, intent);
        // Waits for the first results so every caller starts from a loaded list.
        results(search, null);
        return search;
    }

    SearchActivity lisboaPadel(String time) {
        return search(1, "Padel", time);
    }

    /** The result rows, once the list differs from the one given */
    List<View> results(Activity screen, Object before) {
        ListView list = screen.findViewById(R.id.search_list);
        // The adapter is compared by identity, so rows come back only once an adapter other than
        // the one passed in is set. Passing null accepts any loaded adapter.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter() != before);
        List<View> rows = new ArrayList<>();
        // getView with no recycled view builds every row from the adapter, including rows not laid
        // out on screen, which getChildAt would miss.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    static Object adapter(Activity screen) {
        return ((ListView) screen.findViewById(R.id.search_list)).getAdapter();
    }

    /** Presses the buttons (filters, sort, apply) and gives the clubs listed then */
    List<String> names(Activity screen, int... buttons) {
        // The adapter is captured before the clicks, so the result read is the one the last button
        // produced.
        Object before = adapter(screen);
        for (int id : buttons) screen.findViewById(id).performClick();
        return names(results(screen, before));
    }

    static List<String> names(List<View> rows) {
        List<String> names = new ArrayList<>();
        for (View row : rows) names.add(text(row, R.id.search_cell_venue_name));
        return names;
    }

    /** Day (from today), half-hour index and duration index in the picker, then OK */
    void pick(Activity screen, int day, int halfHour, int duration) {
        // The values are picker indices, not times. Day counts from today. Hour index 18 shows
        // 09:00 and 16 shows 08:00, so each step is half an hour from midnight. Duration index 1
        // is 60 min and 2 is 90 min.
        click(screen, R.id.date_picker_container);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.pick_day)).setValue(day);
        ((NumberPicker) picker.findViewById(R.id.pick_hour)).setValue(halfHour);
        ((NumberPicker) picker.findViewById(R.id.pick_duration)).setValue(duration);
        picker.findViewById(R.id.demon_ok).performClick();
    }

    void assertChips(View row, String... chips) {
        // Compares the three time chips in order, and an empty string means that slot shows
        // nothing.
        assertEquals(List.of(chips), List.of(text(row, R.id.slot1), text(row, R.id.slot2), text(row, R.id.slot3)));
    }

    /**
     * Tomorrow at 09:00 both padel clubs are listed with their details, and the free-court count
     * reflects a booking. At 11:00 each club has two courts free, and football in Lisboa finds
     * nothing.
     */
    @Test
    public void searchListsClubsWithZonePriceRatingTimesAndFreeCourts() throws Exception {
        SearchActivity search = lisboaPadel("09:00");
        List<View> rows = results(search, null);
        assertEquals(2, rows.size());
        View lisboa = rows.get(0), belem = rows.get(1);
        assertEquals(LISBOA, text(lisboa, R.id.search_cell_venue_name));
        assertEquals("Alvalade", text(lisboa, R.id.search_cell_zone));
        assertEquals("Desde 20€", text(lisboa, R.id.search_cell_venue_price));
        assertEquals("4.3", text(lisboa, R.id.rating_value));
        assertEquals("3", text(lisboa, R.id.search_cell_rating_count));
        assertEquals(View.VISIBLE, lisboa.findViewById(R.id.online_payment_only).getVisibility());
        assertEquals(BELEM, text(belem, R.id.search_cell_venue_name));
        assertEquals("Belém", text(belem, R.id.search_cell_zone));
        assertEquals("Desde 14€", text(belem, R.id.search_cell_venue_price));
        assertEquals("4.0", text(belem, R.id.rating_value));
        assertChips(belem, "", "09:00", "09:30");
        assertEquals("2 campos livres", text(belem, R.id.search_cell_view_club));
        // Padel 1 is booked tomorrow 09:00-10:30
        assertEquals("1 campo livre", text(lisboa, R.id.search_cell_view_club));

        belem.findViewById(R.id.search_cell_view_club).performClick();
        Intent club = nextStarted();
        assertEquals(ClubViewActivity.class.getName(), club.getComponent().getClassName());
        assertEquals(BELEM, new JSONObject(club.getStringExtra("club")).getString("name"));
        // The club screen receives the search's date, time and sport id.
        assertEquals(day(1), club.getStringExtra("date"));
        assertEquals("09:00", club.getStringExtra("time"));
        assertEquals(1, club.getIntExtra("sport_id", 0));

        // at 11:00, past both clubs' opening, both courts of each are free
        Object before = adapter(search);
        // Index 22 is 11:00, that is 22 half hours, and duration index 1 is 60 min.
        pick(search, 1, 22, 1);
        rows = results(search, before);
        assertEquals(List.of("2 campos livres", "2 campos livres"),
                List.of(text(rows.get(0), R.id.search_cell_view_club), text(rows.get(1), R.id.search_cell_view_club)));

        search = search(3, "Football", "09:00");
        // search() signs in again and opens a new screen for sport 3, which returns no clubs and
        // shows the empty view.
        assertEquals(0, results(search, null).size());
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void pickerChangesDateTimeAndDurationAndSearchesAgain() {
        InitialSearchActivity home = signIn();
        ViewGroup sports = home.findViewById(R.id.sports_container_left_col);
        waitUntil(() -> sports.getChildCount() > 0);
        // Opens the search from the first sport tile, the route a user takes, instead of from a
        // built intent.
        sports.getChildAt(0).findViewById(R.id.chooser).performClick();
        SearchActivity search = follow(SearchActivity.class);
        results(search, null);
        Object before = adapter(search);

        // Picks tomorrow at index 18, which is 09:00, with duration index 2, which is 90 min.
        pick(search, 1, 18, 2);
        assertEquals("Amanhã", text(search, R.id.menu_date));
        assertEquals("09:00", text(search, R.id.menu_hour));
        assertEquals("90 min", text(search, R.id.menu_duration));
        // The picked date is stored as lastChosenDate in the same form day() returns.
        assertEquals(day(1), Globals.get("lastChosenDate"));
        List<View> rows = results(search, before);
        assertEquals(BELEM, text(rows.get(1), R.id.search_cell_venue_name));
        assertChips(rows.get(1), "", "09:00", "09:30");
        assertEquals("2 campos livres", text(rows.get(1), R.id.search_cell_view_club));
    }

    @Test
    public void filtersNarrowTheResultsAndClearResetsThem() {
        SearchActivity search = lisboaPadel("09:00");
        openDrawer(search, R.id.open_filters, Gravity.RIGHT);
        // No-roof alone keeps only Belém, and its price then counts only its uncovered court.
        assertEquals(List.of(BELEM), names(search, R.id.filter_no_roof, R.id.filter_apply));
        // its price is the uncovered court's alone
        assertEquals("Desde 16€", text(results(search, null).get(0), R.id.search_cell_venue_price));
        assertEquals(View.VISIBLE, search.findViewById(R.id.filters_applied).getVisibility());
        // Clicking no-roof again turns it off while indoor turns on, leaving only Lisboa. Then
        // indoor goes off and roof goes on, which lists both.
        assertEquals(List.of(LISBOA), names(search, R.id.filter_no_roof, R.id.filter_indoor, R.id.filter_apply));
        assertEquals(List.of(LISBOA, BELEM), names(search, R.id.filter_indoor, R.id.filter_roof, R.id.filter_apply));
        // After clearing, the online-payment switch keeps only the club whose row showed
        // online_payment_only.
        assertEquals(List.of(LISBOA), names(search, R.id.filter_clear, R.id.online_payment_switch, R.id.filter_apply));

        // surfaces: untick all but "Hard court"
        click(search, R.id.filter_clear);
        click(search, R.id.surface_picker);
        ListView surfaces = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(surfaces).populateItems();
        // The first three surfaces are unticked one by one, leaving Hard court ticked.
        for (int i = 0; i < 3; i++) surfaces.performItemClick(surfaces.getChildAt(i), i, i);
        assertEquals(List.of(BELEM), names(search, R.id.filter_apply));

        // name order keeps the promoted club first
        assertEquals(List.of(LISBOA, BELEM), names(search, R.id.filter_clear, R.id.order_name, R.id.filter_apply));
        // Clearing hides the filters-applied marker again, as INVISIBLE and not GONE.
        assertEquals(View.INVISIBLE, search.findViewById(R.id.filters_applied).getVisibility());
    }

    @Test
    public void favouritesListTheUsersClubsWithTheirAvailability() {
        InitialSearchActivity home = signIn();
        click(home, R.id.favorites_container_view_all);
        FavoritesActivity favorites = follow(FavoritesActivity.class);
        // Apply before the search has answered
        click(favorites, R.id.filter_apply);
        // Apply was pressed before the first answer, yet the results still settle on the user's
        // one favourite.
        List<View> rows = results(favorites, null);
        assertEquals(1, rows.size());
        assertEquals(LISBOA, text(rows.get(0), R.id.search_cell_venue_name));
        assertEquals("Alvalade", text(rows.get(0), R.id.search_cell_zone));
        assertEquals("Desde 20€", text(rows.get(0), R.id.search_cell_venue_price));
        assertEquals("4.3", text(rows.get(0), R.id.rating_value));

        // a weekday without bookings, at the club's opening time
        int day = 3;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, day);
        // Calendar numbers Sunday 1 and Saturday 7, so DAY_OF_WEEK % 7 is below 2 only at the
        // weekend. Each weekend day moves c and day forward by one, so a start on a Saturday ends
        // on Monday at day + 2.
        for (; c.get(Calendar.DAY_OF_WEEK) % 7 < 2; day++) c.add(Calendar.DATE, 1);
        Object before = adapter(favorites);
        // Index 16 is 08:00, the club's opening time, and duration index 1 is 60 min.
        pick(favorites, day, 16, 1);
        assertEquals("08:00", text(favorites, R.id.menu_hour));
        assertEquals("60 min", text(favorites, R.id.menu_duration));
        rows = results(favorites, before);
        assertChips(rows.get(0), "", "08:00", "08:30");
        assertEquals("2 campos livres", text(rows.get(0), R.id.search_cell_view_club));

        // later that day, then in two days at 18:00, when Padel 1 is booked
        before = adapter(favorites);
        pick(favorites, day, 22, 1);
        assertEquals("2 campos livres", text(results(favorites, before).get(0), R.id.search_cell_view_club));
        before = adapter(favorites);
        // Day 2 at index 36 is 18:00, when one court is booked, so only one court is free.
        pick(favorites, 2, 36, 1);
        assertEquals("1 campo livre", text(results(favorites, before).get(0), R.id.search_cell_view_club));
        // and stays so when the same results are filtered again
        before = adapter(favorites);
        // Applying the filters again sets a new adapter over the same results, and the free count
        // must stay the same.
        click(favorites, R.id.filter_apply);
        assertEquals("1 campo livre", text(results(favorites, before).get(0), R.id.search_cell_view_club));
    }

    @Test
    public void searchMatchesOneRoofKindAtATimeAndAvailableOnlyNeedsTheChosenTimeFree() {
        SearchActivity search = lisboaPadel("09:00");
        // In search, roof and no-roof ticked together match no club, unlike in favourites, where
        // ticking both accepts either kind.
        assertEquals(List.of(), names(search, R.id.filter_roof, R.id.filter_no_roof, R.id.filter_apply));
        assertEquals(View.VISIBLE, search.findViewById(R.id.empty_view).getVisibility());

        // tomorrow 23:00, 60 min: only Belém is still open
        click(search, R.id.filter_clear);
        Object before = adapter(search);
        // Index 46 is 23:00. Without available-only both clubs are still listed, and with it only
        // the club open then remains.
        pick(search, 1, 46, 1);
        assertEquals(List.of(LISBOA, BELEM), names(results(search, before)));
        assertEquals(List.of(BELEM), names(search, R.id.btn_available_only, R.id.filter_apply));
    }

    @Test
    public void oneCourtOpensOnTheMapWithoutTheList() {
        signIn();
        // Both screens accept the single-court extras and are checked the same way.
        for (Class<? extends Activity> screen : List.of(SearchActivity.class, FavoritesActivity.class)) {
            // as the court screen opens it
            Intent intent = new Intent(app, screen);
            intent.putExtra("field", "Padel 1");
            intent.putExtra("lat", 38.7523);
            intent.putExtra("lon", -9.1442);
            intent.putExtra("price", "20.0");
            Activity map = open(screen, intent);
            // In single-court mode the list/map toggle and the empty view are hidden.
            assertEquals(View.GONE, map.findViewById(R.id.search_toggle_map).getVisibility());
            assertEquals(View.GONE, map.findViewById(R.id.empty_view).getVisibility());
            // the usual search runs again afterwards
            results(open(screen, new Intent(app, screen)), null);
        }
    }

    @Test
    public void searchThatFailsShowsItsMessage() {
        SearchActivity search = lisboaPadel("09:00");
        // Stopping the server makes the next search, started by picking a time, fail.
        server.stop();
        pick(search, 1, 20, 1);
        assertEquals(app.getString(R.string.search_error), dialogMessage());
    }

    @Test
    public void favouritesSortWithThePromotedClubFirstAndAnyRoofWhenBothAreTicked() {
        for (String club : new String[] {"2", "3", "4"}) {
            // HashMap copies each Map.of row so the store holds mutable maps. These rows add clubs
            // 2 to 4 as favourites of user 1.
            server.store().rows("favorite_clubs").add(new HashMap<>(Map.of("user_id", "1", "club_id", club)));
        }
        click(signIn(), R.id.favorites_container_view_all);
        FavoritesActivity favorites = follow(FavoritesActivity.class);
        String arena = "Arena Futebol Porto", tenis = "Ténis Clube do Porto";
        // The default order puts the promoted club first.
        assertEquals(List.of(LISBOA, tenis, BELEM, arena), names(results(favorites, null)));
        openDrawer(favorites, R.id.open_filters, Gravity.RIGHT);
        // Price order matches the default order for these four clubs.
        assertEquals(List.of(LISBOA, tenis, BELEM, arena), names(favorites, R.id.order_price, R.id.filter_apply));
        List<String> byRating = names(favorites, R.id.order_rating, R.id.filter_apply);
        // Rating order fixes only the first and last places, and the middle two are not compared.
        assertEquals(List.of(LISBOA, arena), List.of(byRating.get(0), byRating.get(3)));

        // Name order keeps the promoted club first and sorts the rest alphabetically.
        assertEquals(List.of(LISBOA, arena, BELEM, tenis), names(favorites, R.id.order_name, R.id.filter_apply));
        // Roof alone drops the arena. Adding no-roof then lists all four, since in favourites both
        // ticks accept either kind.
        assertEquals(List.of(LISBOA, BELEM, tenis), names(favorites, R.id.filter_roof, R.id.filter_apply));
        assertEquals(List.of(LISBOA, arena, BELEM, tenis), names(favorites, R.id.filter_no_roof, R.id.filter_apply));
        // Clicking roof again turns it off, leaving no-roof alone, which leaves out the promoted
        // club.
        assertEquals(List.of(arena, BELEM, tenis), names(favorites, R.id.filter_roof, R.id.filter_apply));
        // Clearing brings back the default order with all four clubs.
        assertEquals(List.of(LISBOA, tenis, BELEM, arena), names(favorites, R.id.filter_clear, R.id.filter_apply));
    }
}
