/*
 * Runs the app's home search screen: it lists sports for the chosen city, shows favourite clubs
 * and the next few bookings, and lets the user search cities or clubs by name before opening the
 * search or club screens. On resume it restores the saved city and then asks the server for that
 * city's sports and the user's favourites. Shared state lives in Globals, which holds "cities",
 * "sports" and "clubs" as JSON strings, and in the chosenCity field, which the city picker, the
 * sports list and the search launchers all read. The two slide-down lists (city search and
 * club-name autocomplete) resize themselves with 200 ms height animators and swap the same toolbar
 * views in and out.
 */
package pt.priravan.aircourts.v1;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.CityPickerAdapter;
import pt.priravan.aircourts.adapters.InitialSearchAutoCompleteListAdapter;
import pt.priravan.aircourts.adapters.InitialSearchListAdapter;
import pt.priravan.aircourts.support.DebugManager;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.support.SideBarActivity;

/**
 * Activity for the home search screen. It handles its own header buttons through onClick, receives
 * sport picks from the list adapter through the InitialSearchListActivityDelegate callback, and
 * gets date and time picker results through overrides of the SideBarActivity callbacks.
 */
public class InitialSearchActivity extends SideBarActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, InitialSearchListAdapter.InitialSearchListActivityDelegate {
    /**
     * Name of the private SharedPreferences file that stores the last city the user picked, under
     * the key "selectedCity".
     */
    public static final String PREFS_NAME = "MyPrefsFile";

	/**
	 * Reset to 0 on every onResume, and "lastChosenSport" in Globals is reset along with it.
	 */
	int chosenSportID = 0;
	/**
	 * Set by onDatePickerDateSet as a zero-padded yyyy-MM-dd string; it stays empty until a date
	 * is picked.
	 */
	String chosenDate = "";
	/**
	 * Id of the selected city, held as a string because it is compared with the cities' "id"
	 * fields and sent in request paths and intents.
	 */
	String chosenCity = "";
	/**
	 * Overwritten by onTimePickerTimeSet with a zero-padded HH:mm value.
	 */
	String chosenTime = "18:00";

    /**
     * Alias of this activity, used inside anonymous listeners where the bare word this would refer
     * to the listener.
     */
    InitialSearchActivity myself = this;
    /**
     * Adapter for the club-name list. Its contents are rebuilt by the text filter set up in
     * initAutoComplete.
     */
    InitialSearchAutoCompleteListAdapter autoCompleteListAdapter = null;
    /**
     * Country heading objects in first-seen order; getCityList clears and refills this list on
     * every call.
     */
    ArrayList<JSONObject> searchCountries = new ArrayList<JSONObject>();
    /**
     * Saved by openCitySearch before it hides the notification badge, and read by closeCitySearch
     * to decide whether to show the badge again.
     */
    boolean badgeWasVisible = false;
    /**
     * Adapter for the city search list; it is null until loadCitySearch succeeds, and
     * closeCitySearch and the city filter both depend on it.
     */
    CityPickerAdapter citySearchAdapter = null;
    /**
     * True while the club-name list is expanded. toggleAutoComplete sets it, and onResume uses it
     * to collapse the list instead of reloading the screen.
     */
    boolean searchFieldOpen = false;
    /**
     * Holds the clubs in the same order as the autocomplete adapter, so that a tapped row position
     * can be looked up here to find the club.
     */
    JSONArray autocompleteFilteredClubs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView because Android only accepts
        // feature requests before any content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_initial_search);

        // Without cached cities and sports the screen has nothing to show, so control goes back to
        // StartActivity. The return keeps the rest of onCreate from running against the missing
        // data.
        if (Globals.get("cities") == null || Globals.get("sports") == null) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
            return;
        }

        // The sidebar is set up first so the sidebar booking data can later reach the
        // fillSidebarBookings override.
        setupSidebar();

        // Click handler for the name picker
        findViewById(R.id.initial_search_name_picker).setOnClickListener(this);
        findViewById(R.id.close_autocomplete).setOnClickListener(this);

        // Click handlers for the view all buttons
        findViewById(R.id.booking_container_view_all).setOnClickListener(this);
        findViewById(R.id.favorites_container_view_all).setOnClickListener(this);
        findViewById(R.id.favorites_container_empty).setOnClickListener(this);

        // Parses the cached city list once; if the JSON is malformed, the exception is only
        // printed.
        try {
            JSONArray cities = new JSONArray(Globals.get("cities"));

            final String[] cityNames = new String[cities.length()];

            for (int i = 0; i < cities.length(); i++) {
                JSONObject obj = cities.getJSONObject(i);
                cityNames[i] = Globals.getString(obj.getString("name"));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // The autocomplete adapter and its filter are built here, once, from the cached "clubs"
        // JSON.
        initAutoComplete();

        // Check if we were passed a rate_app var. In that case, open the rating
        // dialog
        Bundle extras = this.getIntent().getExtras();
        // The rating dialog opens only when the launching intent carries a "rate_app" extra set to
        // true.
        if(extras != null && extras.containsKey("rate_app") && extras.getBoolean("rate_app")) {
            openRatingDialog();
        }

        // Sends this device's push id to the backend under the current user id every time the
        // screen is created.
        updateOneSignalUserID(Globals.userID);
	}

    /**
     * Runs on every return to the screen and reloads the city, the sports and the favourites each
     * time, unless the club-name search is still open.
     */
    protected void onResume() {
        super.onResume();

        // If the name search was left open, resuming only collapses it, and the city, sports and
        // favourites are not reloaded on this pass.
        if (searchFieldOpen) {
            toggleAutoComplete();
            return;
        }

        final String selectedCityVar = "selectedCity";

        // Clears the last sport pick on each resume so that later screens reading
        // "lastChosenSport" see 0 until a new sport is chosen.
        chosenSportID = 0;
        Globals.put("lastChosenSport", "" + chosenSportID);

        final TextView cityPicker = this.getTextView(R.id.initial_search_city_picker_name);
        // Tapping the city name opens the city search, or closes it if it is already showing.
        findViewById(R.id.initial_search_city_picker_click_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCitySearch();
            }
        });

        //City picker
        try {
            JSONArray cities = new JSONArray(Globals.get("cities"));
            final String[] cityNames = new String[cities.length()];
            ArrayList<JSONObject> sportList = new ArrayList<JSONObject>();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject obj = cities.getJSONObject(i);
                cityNames[i] = Globals.getString(obj.getString("name"));
            }
            InitialSearchListAdapter adapter = new InitialSearchListAdapter(myself, sportList);
            adapter.delegate = myself;

            // Get the saved selected city
            SharedPreferences settings = myself.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The stored value is read as a string, with a default of "0". Older installs stored
            // it as an int, and reading that as a string throws ClassCastException, which the
            // fallback below handles.
            String selectedCityID = "-1";
            try {
                selectedCityID = settings.getString(selectedCityVar, "0");
            }
            // Just in case there are still users who have the older preference var type (int)
            catch(ClassCastException e) {
                // Fallback for the older int preference: an int 12 turns into the string "12" so
                // that it can be compared with the "id" fields.
                try {
                    selectedCityID = Integer.toString(settings.getInt(selectedCityVar, 0));
                }
                catch(Exception ee) {
                    ee.printStackTrace();
                }
            }

            // Looks for the saved id among the cached cities. On a match it shows that city's
            // name, sets chosenCity and requests that city's sports. Entries that are not objects
            // are skipped.
            boolean foundPreviousVal = false;
            for (int i = 0; i < cities.length(); i++) {
                final JSONObject obj = cities.optJSONObject(i);
                if(obj == null || !obj.optString("id", "0").equals(selectedCityID)) {
                    continue;
                }

                foundPreviousVal = true;

                // Select it!
                cityPicker.setText(Globals.getString(obj.optString("name")));
                chosenCity = obj.getString("id");
                getSports();
                break;
            }

            // Couldn't find the previously selected city (outdated...most likely)
            // Default to the first one simply
            if(!foundPreviousVal && cities.length() > 0) {
                // Reached when the saved id matches no city. The first city becomes the selection,
                // but it is not written back to preferences; only a pick in the city list saves a
                // city.
                final JSONObject obj = cities.optJSONObject(0);
                cityPicker.setText(Globals.getString(obj.optString("name")));
                chosenCity = obj.getString("id");
                getSports();
            }

            // Load the city search
            loadCitySearch();

            // Fetch favorite clubs
            getFavorites();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Push notification redirect
        if(Globals.pushNotificationAction != null) {
            // Handles a pending push-notification action once. "payments" opens the payments
            // screen. "view_booking" with action "rate_booking" opens that booking. Any other page
            // does nothing, and the action is cleared in every case.
            String page = Globals.pushNotificationAction.optString("page", null);

            try {
                // Payment notifications
                if ("payments".equals(page)) {
                    Intent intent = new Intent(this, PaymentsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                }
                // Rating notifications
                else if ("view_booking".equals(page)) {
                    String action = Globals.pushNotificationAction.optString("action", null);
                    if (action != null && action.equals("rate_booking")) {
                        Intent intent = new Intent(this, ViewBookingActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // A missing "booking_id" throws JSONException here; the catch prints it
                        // and the action is still cleared below.
                        intent.putExtra("booking_id", Globals.pushNotificationAction.getString("booking_id"));
                        startActivity(intent);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Reset notification data
            Globals.pushNotificationAction = null;
        }
    }

    @Override
    protected void fillSidebarBookings(JSONObject data) {
        // The parent fills the sidebar first; this override then adds at most three bookings to
        // the home screen list from the same data.
        super.fillSidebarBookings(data);

        try {
            // If the "bookings" array is missing, the outer catch skips the whole home list and
            // the container keeps its current visibility.
            JSONArray bookings = data.getJSONArray("bookings");
            LinearLayout bookingsContainer = (LinearLayout) findViewById(R.id.booking_container_list);

            // Clean container
            bookingsContainer.removeAllViews();

            // A separator goes above the first cell and after each cell, so n shown bookings
            // produce n + 1 separators. A booking that fails to parse adds no cell and no trailing
            // separator.
            for (int i = 0; i < bookings.length(); i++) {

                // Only 3 in the initial search!
                if (i >= 3) {
                    // Stops after index 2, so at most three bookings are shown here whatever the
                    // server returns.
                    break;
                }

                // Separator for top of list
                if (i == 0) {
                    getLayoutInflater().inflate(R.layout.separator, bookingsContainer, true);
                }

                try {
                    View reservationListCell = getLayoutInflater().inflate(R.layout.home_reservation_list_cell, bookingsContainer, false);
                    final JSONObject booking = bookings.getJSONObject(i);

                    // Drop the seconds from the times (HH:mm)
                    String from[] = booking.getString("start_time").split(":");
                    // A time such as "09:30:00" is cut to "09:30". A value without a colon gives
                    // "N/A".
                    String to[] = booking.getString("end_time").split(":");

                    String timeFrom = from.length >= 2 ? from[0] + ":" + from[1] : "N/A";
                    String timeTo = to.length >= 2 ? to[0] + ":" + to[1] : "N/A";

                    String timeAndDate = timeFrom + " " + getString(R.string.as) + " " + timeTo;

                    // Prettify the date
                    // We're doing our own formatting here since we received the actual date from the server
                    String wDay = "";
                    // Turns "day" into a weekday name in the device locale, such as "Monday," with
                    // a capital first letter and a trailing comma. If parsing fails, wDay stays
                    // empty.
                    try {
                        SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = simpleDateformat.parse(booking.getString("day"));
                        simpleDateformat = new SimpleDateFormat("EEEE", Locale.getDefault());
                        wDay = simpleDateformat.format(date);
                        // Capitalize first letter, and lowerCase everything else
                        wDay = wDay.substring(0, 1).toUpperCase() + wDay.substring(1).toLowerCase()+",";
                    }
                    catch (ParseException e) {}

                    // Photo
                    ImageView reservationView = (ImageView) reservationListCell.findViewById(R.id.reservation_photo);
                    // Loads the court thumbnail asynchronously into the cell's image view, using
                    // the court_id as part of the request path.
                    Picasso.with(self).load(Globals.api("get_court_thumbnail/" + booking.getString("court_id"))).into(reservationView);

                    // Splits "day" on "-"; the middle field is the month number, so "03" picks
                    // months[2], the third month name in the locale.
                    String date[] = booking.getString("day").split("-");

                    // Use the locale's month names
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    String months[] = dfs.getMonths();
                    String month = months[Integer.parseInt(date[1]) - 1].toString();

                    // The result is the weekday, the day-of-month digits as sent and the month
                    // name, for example a day field "07" and month index 2 give the weekday, then
                    // "07", then the third month's name.
                    String thumbDate = wDay + " " + date[2] + " " + month;

                    // Fill fields
                    TextView reservationName = (TextView) reservationListCell.findViewById(R.id.reservation_name);
                    TextView reservationDesc = (TextView) reservationListCell.findViewById(R.id.reservation_description);
                    TextView reservationTime = (TextView) reservationListCell.findViewById(R.id.reservation_time);
                    // Long club names are cut to 25 characters.
                    reservationName.setText(Globals.ellipsize(booking.getString("club_name"), 25));
                    reservationDesc.setText(thumbDate + ", " + timeAndDate);
                    reservationTime.setText(booking.getString("court_name"));

                    // Click listener
                    reservationListCell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping a booking opens it with the "open_only" flag set.
                            Intent intent = new Intent(self, ViewBookingActivity.class);
                            intent.putExtra("booking_id", booking.optString("id"));
                            intent.putExtra("open_only", true);
                            startActivity(intent);
                        }
                    });

                    // Add to list
                    bookingsContainer.addView(reservationListCell);

                    // Add separator
                    getLayoutInflater().inflate(R.layout.separator, bookingsContainer, true);
                }
                catch (JSONException e) {
                    // Skip bookings that can't be read
                }
            }

            // The container is only ever made visible here. An empty bookings array leaves it in
            // whatever state it was already in.
            if(bookings.length() > 0) {
                findViewById(R.id.booking_container).setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches every favourite court of the user in one request and shows each club once. A loading
     * overlay covers the screen until hideLoading runs, which happens in each success, parse-error
     * and failure path below.
     */
    void getFavorites() {
        showLoading(R.string.a_carregar, R.string.a_carregar_por_favor_aguarde);
        try {
            // Rounds the current time up to the next half-hour slot. 14:10 gives 14:30, 14:45
            // gives 15:00, and 23:40 moves the hour to 24, which wraps to 0, giving "00:00".
            Calendar c = Calendar.getInstance();
            int hour = c.get(c.HOUR_OF_DAY);

            int minute = c.get(c.MINUTE);

            if (minute >= 30) {
                hour++;
                minute = 00;
            } else {
                minute = 30;
            }

            if (hour >= 24) {
                hour = 0;
            }

            // Zero-pads both parts, so hour 9 and minute 0 give "09:00".
            String hourStr = "" + hour;

            if (hour < 10) {
                hourStr = "0" + hour;
            }

            String minuteStr = "" + minute;

            if (minute < 10) {
                minuteStr = "0" + minute;
            }

            // Will stay the same since we're looking for ALL favorites
            String today = getTodayAsString();

            // Time of course is hour changed
            String time = hourStr + ":" + minuteStr;

            // Here we pass today's date and the next half-hour slot
            String url = NetworkManager.api("search");
            // page_size=9999 returns all favourites on one page. sport=-1 and city=-1 are sent
            // together with favorites=1 and the user id.
            url += "?page_size=9999&page=1&time_override=1&favorites=1&sport=-1&city=-1&user_id=" + Globals.userID;
            url += "&date=" + URLEncoder.encode(today, "utf-8");
            url += "&start_time=" + URLEncoder.encode(time, "utf-8");

            NetworkManager nm = NetworkManager.getInstance();
            nm.get("favorites", url, null, new NetworkManager.NetworkManagerDelegate() {
                @Override
                public void onSuccess(String caller, String result) {
                    try {
                        // Results are favourite courts, not clubs, so several results can share a
                        // club_id.
                        JSONObject jObj = new JSONObject(result);
                        JSONArray results = jObj.getJSONArray("results");

                        // Keyed by club_id so that results with club ids 5, 5 and 8 produce two
                        // club entries. The first result for a club supplies its name.
                        HashMap<Integer, JSONObject> favoriteClubs = new HashMap<Integer, JSONObject>();

                        // Maps are unique, so we're using this to remove duplicates
                        // => clubs with more than 1 favorite court will appear only once here
                        for (int i = 0; i < results.length(); i++) {
                            try {
                                final JSONObject favorite = results.getJSONObject(i);
                                // A result without club_id or club_name throws JSONException; that
                                // result is skipped and the loop continues.
                                final int clubId = favorite.getInt("club_id");
                                JSONObject club = favoriteClubs.get(clubId);

                                // Fill an object with just what the club page needs
                                if (club == null) {
                                    club = new JSONObject();
                                    club.put("id", clubId);
                                    club.put("name", favorite.getString("club_name"));
                                }

                                favoriteClubs.put(clubId, club);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // Get the UI containers
                        HorizontalScrollView favoritesScrollView = (HorizontalScrollView) findViewById(R.id.favorites_container_scroll);
                        // Each cell is inflated against the container so it picks up the
                        // container's layout parameters, but it is attached later by addView.
                        LinearLayout favoritesContainer = (LinearLayout) findViewById(R.id.favorites_container_list);

                        // Wipe the clubs shown before; the "default" text that says
                        // no favorites have been set yet shows only when there are none
                        favoritesContainer.removeViews(1, favoritesContainer.getChildCount() - 1);
                        // Removes everything after the first child, clearing clubs added by an
                        // earlier call. With only one child the count is 0 and nothing is removed.
                        // The empty-state view is shown only when no favourite club was found.
                        findViewById(R.id.favorites_container_empty).setVisibility(favoriteClubs.size() > 0 ? View.GONE : View.VISIBLE);

                        // Iterate our map, creating views
                        for (final JSONObject club : favoriteClubs.values()) {
                            try {
                                // A failure while building one cell is printed and that club is
                                // left out; the other clubs are still added.
                                RelativeLayout listCell = (RelativeLayout) getLayoutInflater().inflate(R.layout.club_list_cell, favoritesContainer, false);
                                ImageView image = (ImageView)listCell.findViewById(R.id.club_image);
                                TextView name = (TextView)listCell.findViewById(R.id.club_name);
                                Button chooser = (Button)listCell.findViewById(R.id.chooser);

                                // The club thumbnail is loaded asynchronously by club id; a club
                                // without an id requests the path with an empty id.
                                Picasso.with(self).load(Globals.BASE_URL + "get_club_thumbnail/" + club.optString("id", "")).into(image);

                                // Shorten long names
                                name.setText(Globals.ellipsize(club.optString("name", ""), 18));

                                chooser.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(self, ClubViewActivity.class);
                                        // Opens the club screen for today, at the next half-hour
                                        // slot, with a 60-minute duration and sport 0, passing
                                        // only the club id.
                                        intent.putExtra("club_id", club.optInt("id"));
                                        intent.putExtra("date", getTodayAsString());
                                        intent.putExtra("date_index", 0);
                                        intent.putExtra("time", getNowAsString(true));
                                        intent.putExtra("duration", 60);
                                        intent.putExtra("sport", 0);
                                        intent.putExtra("search_by_name", true);
                                        startActivity(intent);
                                    }
                                });

                                favoritesContainer.addView(listCell);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Reveal container
                        findViewById(R.id.favorites_container).setVisibility(View.VISIBLE);

                        // Invalidate parent to force relayout
                        favoritesContainer.forceLayout();
                        // Both the list and its horizontal scroll view are marked for layout again
                        // so the scroll range covers the new cells.
                        favoritesContainer.requestLayout();
                        favoritesScrollView.forceLayout();
                        favoritesScrollView.requestLayout();

                        hideLoading();
                    } catch (JSONException e) {
                        // A response that is not the expected JSON hides the overlay and shows the
                        // generic server error.
                        hideLoading();
                        showError(getResources().getString(R.string.login_error_server));
                    }
                }

                @Override
                public void onError(String domain, String error) {
                    // A network failure is only logged; the favourites area keeps whatever it
                    // showed before.
                    DebugManager.log(error);
                    hideLoading();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

	/**
	 * Requests the sports offered by clubs in chosenCity and draws them as cells in two columns.
	 * The raw response replaces "sports" in Globals, which onSportClicked later indexes by
	 * position.
	 */
	void getSports() {
		Log.e("[SPORTS]", "Fetching sports");
		try {
			NetworkManager nm = NetworkManager.getInstance();
            // The city id is appended to the request path, so chosenCity must already be set
            // before this is called.
            nm.get("get_sports_with_clubs", NetworkManager.api("get_sports_with_clubs/" + chosenCity), null, new NetworkManager.NetworkManagerDelegate() {
				@Override
                public void onSuccess(String caller, String result) {
					Log.e("[SPORTS]", "Response: " + result);
					try {
						// A reply that is not a JSON array stops here: the cached sports stay as
						// they were, the overlay is hidden and an error is shown.
						Globals.put("sports", new JSONArray(result).toString());
					} catch (JSONException e) {
						hideLoading();
						showError(getResources().getString(R.string.login_error_server));
						return;
					}

					try {
						// Re-parses the cached string that was just stored, so the cells are built
						// from the same data that Globals now holds.
						JSONArray sports = new JSONArray(Globals.get("sports"));
						LinearLayout leftContainer = (LinearLayout) findViewById(R.id.sports_container_left_col);
						LinearLayout rightContainer = (LinearLayout) findViewById(R.id.sports_container_right_col);
						// Decides which column the next shown cell goes into.
						boolean addingToLeft = true;

						// Cell height is based on the column width
						int photoHeight = leftContainer.getWidth();

                        // Cleanup in case we have something here
                        leftContainer.removeAllViews();
                        rightContainer.removeAllViews();

						for (int i = 0; i < sports.length(); i++) {
							final JSONObject sport = sports.optJSONObject(i);
                            // Sports with no courts are skipped before the column flag changes, so
                            // for court counts 3, 0, 2 the first sport goes left and the third
                            // goes right.
                            if(sport.getInt("num_courts") <= 0) {
                                continue;
                            }
							// The cell is inflated against the column it will join but attached by
							// addView below.
							View listCell = getLayoutInflater().inflate(R.layout.sports_list_cell, addingToLeft ? leftContainer : rightContainer, false);
							ImageView image = (ImageView)listCell.findViewById(R.id.sport_image);
							TextView name = (TextView)listCell.findViewById(R.id.sport_name);

							final Button chooser = (Button)listCell.findViewById(R.id.chooser);

							// Set the height so that it scales with the screen size
							RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, photoHeight - (int)Math.round(photoHeight * .3));
							// The cell height is 70% of the column width, for example a 400 px
							// column gives 400 - 120 = 280 px, with a 30 px bottom margin.
							imageParams.setMargins(0, 0, 0, 30);
							listCell.setLayoutParams(imageParams);

							Picasso.with(self).load(sport.optString("cover_photo", "")).into(image);
							name.setText(sport.optString("name", ""));

							// Fills the columns in turn: cells 1, 3, 5 go to the left and 2, 4, 6
							// to the right.
							if (addingToLeft) {
								leftContainer.addView(listCell);
							} else {
								rightContainer.addView(listCell);
							}

							addingToLeft = !addingToLeft;

							chooser.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
                                    // Each cell's button passes its own sport object on, so the
                                    // search uses that sport's id and name directly.
                                    onSportClickedWithObject(sport);
								}
							});
						}
					}
					catch (JSONException e) {
						hideLoading();
						DebugManager.log(e);
						showError(getResources().getString(R.string.login_error_server));
						return;
					}
				}

				@Override
                public void onError(String domain, String error) {
					// Network failures are only logged, and the columns keep their previous cells.
					DebugManager.log(error);
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onBackPressed() {
        // Back first closes the city list if it is showing.
        if (((ListView)findViewById(R.id.initial_search_cities_list)).getVisibility() == View.VISIBLE) {
            closeCitySearch();
            return;
        }

        // super.onBackPressed is never called, so back never finishes this activity from here;
        // with no search list open it does nothing.
        if (!searchFieldOpen) {
            return;
        }

        toggleAutoComplete();
    }

    /**
     * Builds the city search list from the full grouped city list and handles taps on it. An
     * unreadable city cache shows an unknown-error toast and leaves citySearchAdapter unset.
     */
    void loadCitySearch() {
        try {
            ArrayList<JSONObject> cities = getCityList(null);

            if (cities == null) {
                Toast.makeText(self, getString(R.string.erro_desconhecido), Toast.LENGTH_LONG).show();
                return;
            }

            // The adapter receives headings and cities in one list; each item's "country" flag
            // tells the two apart.
            citySearchAdapter = new CityPickerAdapter(this, cities);

            ListView citySearchList = (ListView)findViewById(R.id.initial_search_cities_list);
            citySearchList.setAdapter(citySearchAdapter);
            citySearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the adapter's current contents, which the filter in
                    // openCitySearch may have replaced.
                    JSONObject obj = citySearchAdapter.getItem(position);

                    // Country headings do nothing
                    if (obj.optBoolean("country", false)) {
                        return;
                    }

                    // Select it!
                    chosenCity = obj.optString("id", "0");
                    // Shows the picked city and closes the list before saving and reloading, so
                    // the list shrinks while the sports request is in flight.
                    TextView cityPicker = getTextView(R.id.initial_search_city_picker_name);
                    cityPicker.setText(Globals.getString(obj.optString("name", "")));
                    closeCitySearch();

                    // Store the selected id
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    // apply() writes the preference in the background, and onResume reads this key
                    // back as a string.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("selectedCity", chosenCity);
                    editor.apply();

                    // Get sports for this new city
                    getSports();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cities grouped under country headings, in the order each country first appears,
     * so cities A(PT), B(ES), C(PT) become [PT, A, C, ES, B]. Returns null if the cached JSON
     * cannot be read, and an empty list if nothing matches.
     */
    ArrayList<JSONObject> getCityList(final String filter) {
        try {
            // The shared heading list is cleared so that each call starts its groups again.
            searchCountries.clear();

            // Parses the cache fresh on each call, so the "selected" and "country" flags set below
            // are written on new objects and never reach the cached string.
            JSONArray cities = new JSONArray(Globals.get("cities"));
            HashMap<String, JSONObject> groupMap = new HashMap<String, JSONObject>();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject obj = cities.getJSONObject(i);

                // If city does not supply country, ignore
                String country = obj.optString("country", null);
                // Cities without a country are never listed, whether or not a filter is given.
                if (country == null) {
                    continue;
                }

                // Filter out non-matching results
                if (filter != null) {
                    // Only the name is lowercased here, so callers must pass a filter that is
                    // already lowercase; both callers do. An empty filter matches every name.
                    String name = obj.getString("name").toLowerCase();

                    // A substring match, so "sb" matches a name containing "sb" anywhere.
                    if (!name.contains(filter)) {
                        continue;
                    }
                }

                // Group cities under their country
                if (!groupMap.containsKey(country)) {
                    // A heading object is created the first time a country is seen and is both
                    // stored in the map and appended to searchCountries, so the order of first
                    // appearance is kept.
                    JSONObject groupObj = new JSONObject();
                    groupObj.put("name", country);
                    groupObj.put("country", true);
                    groupObj.put("cities", new JSONArray());

                    groupMap.put(country, groupObj);
                    searchCountries.add(groupObj);
                }

                // Add city
                groupMap.get(country).getJSONArray("cities").put(obj);
            }

            // Flattens the groups: each heading is followed by its cities.
            ArrayList<JSONObject> finalArray = new ArrayList<JSONObject>();

            for (int i = 0; i < searchCountries.size(); i++) {
                JSONObject country = searchCountries.get(i);
                String countryName = country.getString("name");
                JSONArray cityList = country.getJSONArray("cities");

                // Add heading
                finalArray.add(country);

                // Add cities
                for (int j = 0; j < cityList.length(); j++) {
                    // A city marks itself selected when its id equals chosenCity; a city without
                    // an id compares as "0".
                    JSONObject city = cityList.optJSONObject(j);
                    if (city == null) {
                        continue;
                    }

                    // Check if it should be selected
                    city.put("selected", city.optString("id", "0").equals(chosenCity));

                    // Used by adapter to know which template to use (country/city)
                    city.put("country", false);

                    // Every city is added with "country" set to false, so the adapter draws it
                    // with the city layout.
                    finalArray.add(city);
                }
            }

            // Headings are included only for countries that have at least one matching city,
            // because a heading is created only when a city is added under it.
            return finalArray;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only after a JSONException.
        return null;
    }

    /**
     * Toggles the city search. If the list is already showing it closes; otherwise it attaches the
     * filter, saves and hides the badge, and grows the list to fill the container.
     */
    void openCitySearch() {
        final EditText searchField = (EditText)findViewById(R.id.initial_search_city_name);
        final ListView citiesView = (ListView)findViewById(R.id.initial_search_cities_list);

        // The search view is already visible. Then, close it
        if (citiesView.getVisibility() == View.VISIBLE) {
            // Calling this while the list is open turns it into a close.
            closeCitySearch();
            return;
        }

        // Show the listview
        citiesView.setVisibility(View.VISIBLE);

        // The filter listener, used to filter cities as the user types
        searchField.addTextChangedListener(new TextWatcher() {
            // Runs on every edit: it lowercases the text, rebuilds the grouped list through
            // getCityList and refills the adapter with the result.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String filter = searchField.getText().toString().toLowerCase();

                ArrayList<JSONObject> cities = getCityList(filter);
                // The adapter is emptied and refilled item by item, and one notify follows once
                // all items are in.
                citySearchAdapter.clear();

                for (int i = 0; i < cities.size(); i++) {
                    citySearchAdapter.add(cities.get(i));
                }

                // All items added, notify the UI
                citySearchAdapter.notifyDataSetChanged();
            }
        });

        // We're going to search for the container's bottom to calculate our final height
        final RelativeLayout container = (RelativeLayout)findViewById(R.id.initial_search_container);

        // Target height
        final int targetHeight = container.getBottom() - citiesView.getTop();

        // We got to hide the notification badge
        badgeWasVisible = findViewById(R.id.top_notifications_badge).getVisibility() == View.VISIBLE;
        // The badge state is saved before hiding it so that closeCitySearch can bring it back only
        // if it was showing.
        findViewById(R.id.top_notifications_badge).setVisibility(View.GONE);

        // Create the height animator
        ValueAnimator heightAnimator = ValueAnimator.ofInt(citiesView.getHeight(), targetHeight);
        // Grows from the current height to the space below the list's top. For a container bottom
        // of 1800 and a list top of 400, the list animates to 1400 px over 200 ms.
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();

                // Each animation frame writes the height straight into the layout params and asks
                // for a new layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) citiesView.getLayoutParams();
                params.height = value;

                // City search container
                citiesView.requestLayout();
            }
        });

        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // The end callback applies the same header state as the start callback, and also
                // hides the badge again, so the final state holds whatever changed during the
                // animation.
                citiesView.setVisibility(View.VISIBLE);
                searchField.setVisibility(View.VISIBLE);
                searchField.requestFocus();

                // Regular view we're gonna hide
                findViewById(R.id.open_drawer).setVisibility(View.INVISIBLE);
                // Regular view we're gonna show
                findViewById(R.id.close_autocomplete).setVisibility(View.VISIBLE);
                // Thats right, the search field is not needed anymore since we are opening 
                // a new search field
                findViewById(R.id.initial_search_name_picker).setVisibility(View.GONE);
                // ...and notifications badge
                findViewById(R.id.top_notifications_badge).setVisibility(View.GONE);

                // The selected city
                getTextView(R.id.initial_search_city_picker_name).setVisibility(View.INVISIBLE);
                getTextView(R.id.initial_search_city_picker_name_icon).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
                // Open that thing up
                searchField.setVisibility(View.VISIBLE);
                // At the start the text field takes focus, the drawer button and the name picker
                // give way, and the close button appears in their place.
                searchField.requestFocus();

                // The selected city
                getTextView(R.id.initial_search_city_picker_name).setVisibility(View.INVISIBLE);
                getTextView(R.id.initial_search_city_picker_name_icon).setVisibility(View.INVISIBLE);

                // Regular view we're gonna hide
                findViewById(R.id.open_drawer).setVisibility(View.INVISIBLE);
                // Thats right, the search field is not needed anymore since we are opening
                // a new search field
                findViewById(R.id.initial_search_name_picker).setVisibility(View.GONE);
                // Regular view we're gonna show
                findViewById(R.id.close_autocomplete).setVisibility(View.VISIBLE);
            }
        });

        // Same 200 ms duration as the close and autocomplete animations.
        heightAnimator.setDuration(200);
        heightAnimator.start();
    }

    /**
     * Resets the city filter to the full list and shrinks the list back to zero height. It needs
     * citySearchAdapter set by loadCitySearch.
     */
    void closeCitySearch() {
        final EditText searchField = (EditText)findViewById(R.id.initial_search_city_name);
        final ListView citiesView = (ListView)findViewById(R.id.initial_search_cities_list);

        // Reset the listview adapter to the unfiltered list
        ArrayList<JSONObject> cities = getCityList(null);
        // Refilling before shrinking means the list shows every city the next time it opens, even
        // if the search text is still in the field.
        citySearchAdapter.clear();

        for (int i = 0; i < cities.size(); i++) {
            citySearchAdapter.add(cities.get(i));
        }

        // All items added, notify the UI
        citySearchAdapter.notifyDataSetChanged();

        final RelativeLayout container = (RelativeLayout)findViewById(R.id.initial_search_container);

        // Create the height animator
        ValueAnimator heightAnimator = ValueAnimator.ofInt(citiesView.getHeight(), 0);
        // Shrinks from the current height to 0 over 200 ms.
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) citiesView.getLayoutParams();
                params.height = value;

                // City search container
                citiesView.requestLayout();
            }
        });

        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Only at the end do the list and field become GONE; the drawer button, name
                // picker and close button are already restored at the start.
                citiesView.setVisibility(View.GONE);
                searchField.setVisibility(View.GONE);

                // Regular view we're gonna show
                findViewById(R.id.open_drawer).setVisibility(View.VISIBLE);

                // Hide the close button
                findViewById(R.id.close_autocomplete).setVisibility(View.GONE);

                // Show the name search picker again
                findViewById(R.id.initial_search_name_picker).setVisibility(View.VISIBLE);

                // ...and the notifications badge if it was visible
                findViewById(R.id.top_notifications_badge).setVisibility(badgeWasVisible ? View.VISIBLE : View.GONE);

                // The selected city
                getTextView(R.id.initial_search_city_picker_name).setVisibility(View.VISIBLE);
                getTextView(R.id.initial_search_city_picker_name_icon).setVisibility(View.VISIBLE);

                // Hide the keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard that the focused search field brought up.
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
                // Show the drawer button again
                findViewById(R.id.open_drawer).setVisibility(View.VISIBLE);

                // We're gonna have to show it back though
                findViewById(R.id.initial_search_name_picker).setVisibility(View.VISIBLE);

                // Hide the close button
                findViewById(R.id.close_autocomplete).setVisibility(View.GONE);
            }
        });

        heightAnimator.setDuration(200);
        heightAnimator.start();
    }

	@Override
	public void onClick(View v) {
		// The name picker and the close button both work through toggleAutoComplete, which decides
		// whether to open or close from the list's height.
		if (v.getId() == R.id.initial_search_name_picker) {
            toggleAutoComplete();
		}
        else if (v.getId() == R.id.close_autocomplete) {
            // The close button is shared by the city search and the name search
            if (((ListView)findViewById(R.id.initial_search_cities_list)).getVisibility() == View.VISIBLE) {
                // Close applies to the city list when it is visible, and otherwise to the name
                // search.
                closeCitySearch();
            }
            else {
                toggleAutoComplete();
            }
        }
        else if (v.getId() == R.id.booking_container_view_all) {
            startActivity(new Intent(self, UserReservationsActivity.class));
        }
        else if (v.getId() == R.id.favorites_container_view_all) {
            startActivity(new Intent(self, FavoritesActivity.class));
        }
        else if (v.getId() == R.id.favorites_container_empty) {
            // Tapping the empty favourites view only shows a toast with a hint.
            Toast.makeText(self, "Adiciona os teus clubes favoritos clicando no cora\u00e7\u00e3o.", Toast.LENGTH_LONG).show();
        }

		// Every click, including the ones handled above, is also passed to the SideBarActivity
		// handler.
		super.onClick(v);
	}

    /**
     * Toggles the autocomplete search field
     */
    void toggleAutoComplete() {
        // Opens or closes the club-name list in one call: it animates the list height and the
        // search field width together, then adjusts the header views and the keyboard.
        final RelativeLayout container = (RelativeLayout)findViewById(R.id.initial_search_container);
        final ListView nameSearchList = (ListView)findViewById(R.id.initial_search_name_list);
        final EditText searchField = (EditText)findViewById(R.id.initial_search_club_name);

        // We're going to search for the container's bottom to calculate our final height
        final int containerHeight = container.getBottom();
        // The open height is the space from the list's top to the container's bottom, as in
        // openCitySearch.
        int tempTargetHeight = containerHeight - nameSearchList.getTop();

        // If the element's height is already higher the "almost 0"ish height
        // Let's retract it. Otherwise, expand
        boolean isOpening = !(nameSearchList.getHeight() > 50);
        // A list taller than 50 px counts as open and is collapsed to 0; anything at or below 50
        // px counts as closed and is expanded.
        if (!isOpening) {
            tempTargetHeight = 0;
        }
        // Set before the animation runs, so onResume sees the new state even if the animation has
        // not finished.
        searchFieldOpen = isOpening;

        // Hide or show if we have notifications
        if(!isOpening && SideBarActivity.sidebarBookingCount != 0) {
            // On close the badge comes back only when the sidebar reports a non-zero booking
            // count; on open it is always hidden.
            findViewById(R.id.top_notifications_badge).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.top_notifications_badge).setVisibility(View.GONE);
        }

        // We'll protect the values inside the animator by keeping a final var with them
        final int targetHeight = tempTargetHeight;

        // Create the height animator
        ValueAnimator heightAnimator = ValueAnimator.ofInt(nameSearchList.getHeight(), targetHeight);
        // Animates the list height over 200 ms by rewriting its layout params on each frame.
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nameSearchList.getLayoutParams();
                params.height = value;

                // Autocomplete list
                nameSearchList.requestLayout();
            }
        });

        heightAnimator.setDuration(200);
        heightAnimator.start();

        // Animate the search field width
        final int editTextWidth = isOpening ? (findViewById(R.id.initial_search_name_picker).getLeft() - findViewById(R.id.open_drawer).getRight()) : 0;
        Log.e("Width", "Target width: " + editTextWidth);
        // On open, the field widens to the gap between the drawer button's right edge and the name
        // picker's left edge, for example 900 - 120 = 780 px. On close it narrows to 0.
        ValueAnimator widthAnimator = ValueAnimator.ofInt(searchField.getWidth(), editTextWidth);
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) searchField.getLayoutParams();
                params.width = value;

                // Search field
                searchField.requestLayout();
            }
        });

        // Copied into a final local so the listener can tell which direction it is finishing.
        final boolean animatingSearchField = isOpening;
        widthAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // Final touches
                if (!animatingSearchField) {
                    // On close, the field is hidden only after it has narrowed, and then the city
                    // name returns and the keyboard is dismissed.
                    searchField.setVisibility(View.GONE);

                    // The selected city
                    getTextView(R.id.initial_search_city_picker_name).setVisibility(View.VISIBLE);
                    getTextView(R.id.initial_search_city_picker_name_icon).setVisibility(View.VISIBLE);

                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                }
                else {
                    // On open, focus and the keyboard request come at the end, once the field is
                    // at full width.
                    searchField.requestFocus();

                    // Open the keyboard
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationStart(Animator arg0) {
                // Change visibilty for the show function. Hide does it at the end
                if (animatingSearchField) {
                    // On open, the field is made visible at the start so the widening can be seen,
                    // and the city name, drawer button and name picker are swapped out for the
                    // close button.
                    searchField.setVisibility(View.VISIBLE);
                    searchField.requestFocus();

                    // The selected city
                    getTextView(R.id.initial_search_city_picker_name).setVisibility(View.INVISIBLE);
                    getTextView(R.id.initial_search_city_picker_name_icon).setVisibility(View.INVISIBLE);

                    // Regular view we're gonna hide
                    findViewById(R.id.open_drawer).setVisibility(View.INVISIBLE);
                    // Thats right, the search field is not needed anymore since we are opening
                    // a new search field
                    findViewById(R.id.initial_search_name_picker).setVisibility(View.GONE);
                    // Regular view we're gonna show
                    findViewById(R.id.close_autocomplete).setVisibility(View.VISIBLE);
                }
				else {
                    // Regular view we're gonna show
                    findViewById(R.id.open_drawer).setVisibility(View.VISIBLE);
                    // Show the name search picker again
                    findViewById(R.id.initial_search_name_picker).setVisibility(View.VISIBLE);
                    // Hide the close button
                    findViewById(R.id.close_autocomplete).setVisibility(View.GONE);
                }
            }
        });

        widthAnimator.setDuration(200);
        widthAnimator.start();
    }

	/**
	 * Builds the club-name autocomplete from the cached "clubs" JSON and wires up tapping and
	 * filtering. The adapter and autocompleteFilteredClubs are kept in the same order so that a
	 * row position maps to a club.
	 */
	public void initAutoComplete() {
        // Autocomplete view with the clubs
        JSONArray autocomplete = null;
        try {
            // If the cache cannot be parsed, autocomplete stays null and is passed on like that to
            // the filtered list and to Globals.getJSONAsArrayList.
            autocomplete = new JSONArray(Globals.get("clubs"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The filtered list starts with all clubs
        autocompleteFilteredClubs = autocomplete;

        ArrayList<JSONObject> finalAutocomplete = Globals.getJSONAsArrayList(autocomplete);

        // Set adapter
        autoCompleteListAdapter = new InitialSearchAutoCompleteListAdapter(this, finalAutocomplete);
        ListView autocompleteListView = (ListView)findViewById(R.id.initial_search_name_list);
        autocompleteListView.setAdapter(autoCompleteListAdapter);
        autocompleteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> adapter, View view, int position, long id) {
                // Reads the filtered array at tap time, so the position matches the rows currently
                // shown.
                JSONArray autocomplete = autocompleteFilteredClubs;
                try {
                    // Prevent the keyboard from popping up again
                    InputMethodManager inputManager = (InputMethodManager) InitialSearchActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    EditText editText = (EditText)findViewById(R.id.initial_search_club_name);
                    if (editText != null) {
                        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }

                    // Open the club's page
                    JSONObject club = autocomplete.getJSONObject(position);
                    // Opens the club screen with the whole club JSON, for today at the next
                    // half-hour slot, with 60 minutes and sport 0.
                    Intent intent = new Intent(self, ClubViewActivity.class);
                    intent.putExtra("club", club.toString());
                    intent.putExtra("date", getTodayAsString());
                    intent.putExtra("date_index", 0);
                    intent.putExtra("time", getNowAsString(true));
                    intent.putExtra("duration", 60);
                    intent.putExtra("sport", 0);
                    intent.putExtra("search_by_name", true);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        final EditText clubSearch = (EditText)findViewById(R.id.initial_search_club_name);
        clubSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-reads the full club cache and keeps the clubs whose lowercased name
                // contains the lowercased text; an empty text keeps them all.
                final String filter = clubSearch.getText().toString().toLowerCase();

                JSONArray clubs = null;
                try {
                    clubs = new JSONArray(Globals.get("clubs"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                autoCompleteListAdapter.clear();
                // A new array replaces the old one, and the loop below adds the same clubs in the
                // same order as the adapter.
                autocompleteFilteredClubs = new JSONArray();

                for (int i = 0; i < clubs.length(); i++) {
                    try {
                        JSONObject club = clubs.getJSONObject(i);
                        String name = club.getString("name");
                        // Clubs without a readable name throw JSONException and are left out of
                        // both lists.
                        if (!name.toLowerCase().contains(filter)) {
                            continue;
                        }

                        autoCompleteListAdapter.add(club);
                        autocompleteFilteredClubs.put(club);
                    } catch (JSONException e) {}
                }

                // All items added, notify the UI
                autoCompleteListAdapter.notifyDataSetChanged();
            }
        });
	}

    /**
     * monthOfYear comes in 0-based, as DatePicker gives it, and is shifted to 1-based. The
     * resulting yyyy-MM-dd date is saved in chosenDate and in Globals as "lastChosenDate".
     */
    @Override
    public void onDatePickerDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Log.e("[SEARCH]", "Date picked: " + dayOfMonth+"/"+monthOfYear+"/"+year);

        DateFormatSymbols dfs = new DateFormatSymbols();
        String months[] = dfs.getMonths();
        String month = months[monthOfYear].toString().substring(0, 3);

        String paddedMonthOfYear = "";
        // Index 8 is September, so it becomes "09"; indexes 9 to 11 become "10" to "12" without
        // padding.
        if (monthOfYear > 8) {
            paddedMonthOfYear = "" + (monthOfYear + 1);
        }
        else {
            paddedMonthOfYear = "0" + (monthOfYear + 1);
        }

        // Pads single-digit days, so 5 becomes "05".
        String paddedDayOfMonth = dayOfMonth > 9 ? "" + dayOfMonth : "0" + dayOfMonth;

        chosenDate = year + "-" + paddedMonthOfYear + "-" + paddedDayOfMonth;

        // Stored in Globals so that other screens can read the last date picked.
        Globals.put("lastChosenDate", chosenDate);

        String wDay = "";
        try {
            SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = simpleDateformat.parse(chosenDate);
            simpleDateformat = new SimpleDateFormat("EEEE", Locale.getDefault());
            wDay = simpleDateformat.format(date);
            wDay = wDay.substring(0, 1).toUpperCase() + wDay.substring(1).toLowerCase();
        } catch (ParseException e) {}
    }

    /**
     * Zero-pads the picked time into chosenTime, so 9:05 becomes "09:05".
     */
    @Override
    public void onTimePickerTimeSet(TimePicker view, int hourOfDay, int minute) {

        String hourOfDayStr = "" + hourOfDay;
        String minuteStr = "" + minute;

        if (hourOfDay < 10) {
            hourOfDayStr = "0" + hourOfDay;
        }

        if (minute < 10) {
            minuteStr = "0" + minute;
        }

        chosenTime = hourOfDayStr + ":" + minuteStr;
    }

    /**
     * Builds the current local date as yyyy-MM-dd, using the same padding rules as
     * onDatePickerDateSet. Favourites, autocomplete and the sports search all use it for the date
     * they send.
     */
    @Override
    public String getTodayAsString() {
        Calendar c = Calendar.getInstance();

        String month = "";
        String day = "";

        // Calendar.MONTH is 0-based, so values above 8 (October to December) already have two
        // digits after adding 1.
        if (c.get(c.MONTH) > 8) {
            month = "" + (c.get(c.MONTH) + 1);
        } else {
            month = "0" + (c.get(c.MONTH) + 1);
        }

        if (c.get(c.DAY_OF_MONTH) > 9) {
            day = "" + c.get(c.DAY_OF_MONTH);
        } else {
            day = "0" + c.get(c.DAY_OF_MONTH);
        }

        // The year is written as Calendar returns it, with no padding.
        return c.get(c.YEAR) + "-" + month + "-" + day;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_initial_search, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is reported as handled but does nothing.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Both list callbacks hand the row position to onSportClicked, which uses it as an index into
	 * the cached "sports" array.
	 */
	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {
		onSportClicked(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
		onSportClicked(position);
	}

	/**
	 * Starts a search for the sport at the given index in the cached "sports" array, in
	 * chosenCity, for today at the next half-hour slot. Any JSONException, such as an index past
	 * the end, is swallowed and nothing opens.
	 */
	void onSportClicked(int position) {
		try {
			String placeName = "";
			// Finds the display name of chosenCity; if no city matches, place_name is sent as an
			// empty string.
			JSONArray cities = new JSONArray(Globals.get("cities"));
			for (int i = 0; i < cities.length(); i++) {
				JSONObject obj = cities.getJSONObject(i);
				String id = obj.getString("id");
				if (id.equals(chosenCity)) {
					placeName = obj.getString("name");
					break;
				}
			}
			JSONArray sports = new JSONArray(Globals.get("sports"));
			// The index refers to the full cached array, which includes sports with no courts that
			// the two-column view does not show.
			JSONObject sport = sports.getJSONObject(position);

			int sportID = sport.getInt("id");
			String sportName = sport.getString("name");

			Calendar c = Calendar.getInstance();
			int hour = c.get(c.HOUR_OF_DAY);

			int minute = c.get(c.MINUTE);

			// Same rounding as getFavorites: 10:29 gives 10:30 and 10:30 gives 11:00.
			if (minute >= 30) {
				hour++;
				minute = 00;
			} else {
				minute = 30;
			}

			if (hour >= 24) {
				hour = 0;
			}

			String hourStr = "" + hour;

			if (hour < 10) {
				hourStr = "0" + hour;
			}

			String minuteStr = "" + minute;

			if (minute < 10) {
				minuteStr = "0" + minute;
			}

			String today = getTodayAsString();

			String time = hourStr + ":" + minuteStr;

			// Saves the sport id so that it survives in Globals after this screen is left.
			Globals.put("lastChosenSport", "" + sportID);
			Intent myIntent = new Intent(this, SearchActivity.class);
			// The city id is passed here as a String extra.
			myIntent.putExtra("place", chosenCity);
			myIntent.putExtra("sport", sportID);
			myIntent.putExtra("place_name", placeName);
			myIntent.putExtra("sport_name", sportName);
			myIntent.putExtra("date", today);
			myIntent.putExtra("time", time);
			startActivity(myIntent);
		} catch (JSONException e) {}
	}

    /**
     * Delegate entry used by the sport cells. It launches SearchActivity just as onSportClicked
     * does, but it takes the sport object directly instead of an index.
     */
    @Override
    public void onSportClickedWithObject(JSONObject sport) {
        try {
            String placeName = "";
            JSONArray cities = new JSONArray(Globals.get("cities"));
            for (int i = 0; i < cities.length(); i++) {
                JSONObject obj = cities.getJSONObject(i);
                String id = obj.getString("id");
                if (id.equals(chosenCity)) {
                    placeName = obj.getString("name");
                    break;
                }
            }

            int sportID = sport.getInt("id");
            String sportName = sport.getString("name");

            Calendar c = Calendar.getInstance();
            int hour = c.get(c.HOUR_OF_DAY);

            int minute = c.get(c.MINUTE);

            if (minute >= 30) {
                hour++;
                minute = 00;
            } else {
                minute = 30;
            }

            if (hour >= 24) {
                hour = 0;
            }

            String hourStr = "" + hour;

            if (hour < 10) {
                hourStr = "0" + hour;
            }

            String minuteStr = "" + minute;

            if (minute < 10) {
                minuteStr = "0" + minute;
            }

            String today = getTodayAsString();

            String time = hourStr + ":" + minuteStr;

            Globals.put("lastChosenSport", "" + sportID);
            Intent myIntent = new Intent(this, SearchActivity.class);
            // Here the city id is converted to an Integer extra, while onSportClicked sends the
            // String.
            myIntent.putExtra("place", Integer.valueOf(chosenCity));
            myIntent.putExtra("sport", sportID);
            myIntent.putExtra("place_name", placeName);
            myIntent.putExtra("sport_name", sportName);
            myIntent.putExtra("date", today);
            myIntent.putExtra("time", time);
            startActivity(myIntent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this device's push id with the backend for the given user. It does nothing until
     * the push SDK has a device state and a user id for the device.
     */
    public void updateOneSignalUserID(String userID) {
        OSDeviceState device = OneSignal.getDeviceState();
        // Either check returns early, so no request is sent before the device is registered with
        // the push service.
        if(device == null) {
            return;
        }

        String oneSignalId = device.getUserId();
        if(oneSignalId == null) {
            return;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        // The concatenation turns a null userID into the text "null" rather than failing.
        data.put("id", "" + userID);
        data.put("os_token", oneSignalId);
        data.put("platform", "android");
        data.put("app_id", "0");
        // The request goes through the api2 endpoint set, and the reply is only logged on both
        // success and failure.
        NetworkManager.getInstance().post("user_notification_token", NetworkManager.api2("user_notification_token"), data, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String caller, String result) {
                Log.d("ONESIGNAL", result);
            }

            @Override
            public void onError(String domain, String error) {
                Log.d("ONESIGNAL", error);
            }
        });
    }
}
