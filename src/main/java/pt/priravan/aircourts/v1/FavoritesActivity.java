/*
 * Shows the signed-in user's favourite courts as a club list and as price markers on a Google map,
 * for a chosen date, start time and duration. Each full init picks the search values, sets up the
 * map and calls loadPrices, whose success fills Globals.courtPricing and calls search. Search
 * results go through filterSearchResults, which groups court rows by club and applies the roof and
 * surface filters. loadClubList then works out neighbouring time slots, applies the available-only
 * switch, adds markers and builds the adapter. The static chosen* fields and the should* flags
 * carry the search state between these steps and between instances of the activity.
 */
package pt.priravan.aircourts.v1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.ClubListAdapter;
import pt.priravan.aircourts.objects.ACPrice;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.MultiSelectionSpinner;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.support.SideBarActivity;
import pt.priravan.aircourts.support.StringPicker;

/**
 * The class handles its own button clicks and acts as the ClubListAdapter delegate, so info taps
 * in the list arrive in onInfoClicked.
 */
@SuppressWarnings("ALL")


public class FavoritesActivity extends SideBarActivity implements View.OnClickListener, ClubListAdapter.ClubListAdapterDelegate {
    /**
     * Null until the map fragment reports ready in setupMap; search and addMapMarker check for
     * null before touching it.
     */
    private GoogleMap map;
    /**
     * True while the map is shown in place of the list; the toggle button flips it right after
     * starting a transition.
     */
    private boolean mapVisible = false;
    /**
     * Set when a list/map transition starts and cleared by the animation end listener; further
     * toggle clicks are ignored while it is true.
     */
    private boolean mapTransitionAnimating = false;
    /**
     * When false, search only hides the loading view and returns, and marker clicks open no
     * description; init sets it false in single-court mode.
     */
    public static boolean shouldSearch  = true;
    /**
     * init does its work only while this is true and then clears it; onCreate sets it, so a plain
     * resume of an existing screen keeps the current results.
     */
    public static boolean shouldRefreshSearch  = true;
    /**
     * Gates centerMapOnCity and centerOnMyPosition; cleared in single-court mode so the camera
     * stays on that court.
     */
    public static boolean shouldRecenter = true;

    /**
     * When true, init keeps the current static search values instead of taking defaults and intent
     * extras; init resets it to false every time it runs past its first check.
     */
    public static boolean loadPreviousSearchValues = false;

    /**
     * These strings are static, so they outlive the activity instance; chosenDate is kept as
     * yyyy-MM-dd and chosenTime as zero-padded HH:mm, which is what the slot comparisons expect.
     */
    static String chosenPlace = "";
    static String chosenSport = "";
    static String chosenDate = "";
    static String chosenTime = "";
    /**
     * Number of days after today picked in the dialog: 0 shows the "today" label, 1 the "tomorrow"
     * label, and higher values show a weekday and day.
     */
    static int chosenDateIndex = 0;
    /**
     * The dialog maps its index to 30, 60, 90 or 120; filterSearchResults divides this by a
     * court's calendar slot length to get the number of slots a booking needs.
     */
    static int chosenDuration = 60; // minutes
    /**
     * Blocks a second search while a request is pending; both network callbacks clear it.
     */
    private boolean searching = false;
    /**
     * Picker labels: index 0 is the "all" entry and index i is surface i-1 of Globals "surfaces",
     * and the surface filter relies on that offset.
     */
    ArrayList<String> surfaces = new ArrayList<>();
    int chosenPlaceID = 0;
    int chosenSportID = 0;
    /**
     * One aggregated JSON object per club, rebuilt by filterSearchResults and sorted before
     * loadClubList filters it into the adapter.
     */
    ArrayList<JSONObject> clubs = new ArrayList<>();
    /**
     * The raw results of the last successful search, kept so Apply can filter again without a new
     * request.
     */
    JSONArray lastSearchResults = null;
    /**
     * Links each club marker to its club object, so a marker click can find the club and
     * centerMapOnCity can fit all markers.
     */
    HashMap<Marker, JSONObject> mapClubs = new HashMap<>();
    ClubListAdapter adapter = null;
    /**
     * Generator for the blue text-bubble marker icons; addMapMarker replaces it with a fresh one
     * for every marker.
     */
    IconGenerator iconFactory = null;
    /**
     * The single marker for the user's position; centerOnMyPosition removes and re-adds it on each
     * call.
     */
    Marker userPosition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_favorites);
        // Forces the onResume that follows creation to run init's full body.
        shouldRefreshSearch = true;

        getTextView(R.id.menu_title).setText(getString(R.string.campos_favoritos));
        initFilterControls();
        setupSidebar();
    }

    /**
     * On every resume init runs first, and the description panel under the map is collapsed so a
     * card opened earlier does not remain open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        init();
        collapse(getLinearLayout(R.id.search_description));
    }

    /**
     * Sets the default date and time, the place and sport, and the map, and can switch to
     * single-court mode; it ends with loadPrices, which chains into search.
     */
    public void init(){
        // Later resumes return here until something sets shouldRefreshSearch again.
        if(!shouldRefreshSearch)
            return;
        shouldRefreshSearch = false;
        // Both flags are restored on each full init, so an earlier single-court view cannot leave
        // searching or recentring turned off.
        shouldRecenter = true;
        shouldSearch = true;

        // Created before the single-court branch below, which uses it for its marker icon.
        iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);

        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes the flag synchronously before init goes on.
        editor.putBoolean("logged_once", true);
        editor.commit();

        // Set date
        chosenDate = getTodayAsString();
        chosenTime = "00:00";

        Calendar c = Calendar.getInstance();
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int minutes = c.get(Calendar.MINUTE);

        // Rounds the current time up to the next half hour: 14:10 becomes 14:30 and 14:45 becomes
        // 15:00; a time exactly on :30 also moves to the next hour.
        if(minutes < 30)
            minutes = 30;
        else {
            minutes = 0;
            hours++;
        }

        // 23:40 would give 24:00, so the hour wraps to 00:00; chosenDate stays today.
        if(hours >= 24){
            hours = 0;
        }

        // Zero-pads both parts, for example 9 and 30 become "09:30", matching the slot "start"
        // strings.
        chosenTime = ((hours < 10) ? "0" + hours : hours + "") + ":" + ((minutes < 10) ? "0" + minutes : minutes + "");

        // Load place and sport
        try {
            // Without city and sport lists in Globals, the user is sent to LoginActivity and this
            // activity finishes; the return skips the map setup and the price load.
            if(Globals.get("cities") == null || Globals.get("sports") == null){
                Intent intent = new Intent(this, LoginActivity.class);
                this.startActivity(intent);
                finish();
                return;
            }

            // Defaults are the first city and first sport; after that each intent extra that is
            // present overrides just its own value, so extras holding only "date" keep the rounded
            // time.
            if(!loadPreviousSearchValues) {
                chosenPlace = new JSONArray(Globals.get("cities")).getJSONObject(0).getString("name");
                chosenSport = new JSONArray(Globals.get("sports")).getJSONObject(0).getString("name");
                chosenPlaceID = new JSONArray(Globals.get("cities")).getJSONObject(0).getInt("id");
                chosenSportID = new JSONArray(Globals.get("sports")).getJSONObject(0).getInt("id");

                Bundle extras = getIntent().getExtras();

                if (extras != null) {
                    if (extras.containsKey("place"))
                        chosenPlaceID = extras.getInt("place");

                    if (extras.containsKey("sport"))
                        chosenSportID = extras.getInt("sport");

                    if (extras.containsKey("date"))
                        chosenDate = extras.getString("date");

                    if (extras.containsKey("time"))
                        chosenTime = extras.getString("time");

                    if (extras.containsKey("place_name"))
                        chosenPlace = extras.getString("place_name");

                    if (extras.containsKey("sport_name"))
                        chosenSport = extras.getString("sport_name");
                }
            }

            // Reset here so the next full init goes back to defaults and extras.
            loadPreviousSearchValues = false;
            updateDateBar();

            // Stores the values in Globals.
            Globals.put("lastChosenDate", chosenDate);
            Globals.put("lastChosenTime", chosenTime);
        } catch (JSONException e) { }

        // If a JSON error happens above, the fields set before it keep their values and init
        // carries on from here.
        setupMap();
        getRelativeLayout(R.id.date_picker_container).setOnClickListener(this);
        findViewById(R.id.search_toggle_map).setOnClickListener(this);
        findViewById(R.id.members_only).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Single-court mode needs a "field" extra plus non-zero "lat" and "lon" extras; a zero
            // coordinate counts as missing.
            if(extras.containsKey("field") && extras.getDouble("lat", 0) != 0 && extras.getDouble("lon", 0) != 0){
                findViewById(R.id.search_toggle_map).setVisibility(View.GONE);
                try {
                    // The marker label comes from the booking's total_price, or else from the
                    // "price" extra, or else stays empty.
                    String price = "";
                    if(extras.getString("booking") != null)
                        price = new JSONObject(extras.getString("booking")).getString("total_price");
                    else if(extras.getString("price") != null)
                        price = extras.getString("price");

                    // Keeps the integer part of the price: "12.50" gives "12"; an empty price
                    // splits to one empty part, so the label is just "€".
                    String [] splits = price.split("\\.");
                    String smallPrice = (splits.length > 0) ? splits[0] : price;
                    // Built now but added only once the map is ready, since the map object does
                    // not exist yet.
                    final MarkerOptions marker = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(smallPrice + "€"))).position(new LatLng(extras.getDouble("lat", 0), extras.getDouble("lon", 0))).anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
                    // The map is ready only later: mark the court and move to it then
                    ((MapFragment) getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.addMarker(marker);
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15.0f));
                        }
                    });
                } catch (JSONException e) { }
                // Switches to the map before hiding the empty view; the two flags below then stop
                // search from replacing the view and the camera from being moved away from the
                // court.
                showMap();
                findViewById(R.id.empty_view).setVisibility(View.GONE);
                findViewById(R.id.search_map).setVisibility(View.GONE);
                shouldSearch = false;
                shouldRecenter = false;
                hideLoading();
            }
        }

        // Runs in both modes; in single-court mode the chain stops at search's shouldSearch check,
        // which hides the loading view.
        loadPrices();
    }


    /**
     * Fills the date, hour and duration labels from the static search values; it needs chosenDate
     * in yyyy-MM-dd form, since the split and parse further down are outside the try.
     */
    void updateDateBar(){
        // 1 is used when parsing fails, and DateFormatSymbols weekday arrays are indexed by
        // Calendar day constants starting at 1.
        int dayOfweek = 1;
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Calendar c = Calendar.getInstance();
            c.setTime(sdf.parse(chosenDate));
            dayOfweek = c.get(Calendar.DAY_OF_WEEK);
        } catch (Exception e){
            dayOfweek = 1;
        }

        String [] splits = chosenDate.split("-");
        int day = Integer.parseInt(splits[2]);
        int month = Integer.parseInt(splits[1]);
        // getWeekdays is indexed by Calendar.DAY_OF_WEEK (1 to 7) and getMonths from 0, hence
        // month - 1.
        String weekDay = new DateFormatSymbols().getWeekdays()[dayOfweek].toString();
        String monthName = new DateFormatSymbols().getMonths()[(month - 1)].toString();

        monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1).toLowerCase();
        // Capitalises only the first letter, so "monday" becomes "Monday" before the first three
        // letters are taken.
        weekDay = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1).toLowerCase();

        // Index 0 and 1 use the today and tomorrow strings; otherwise it shows, for example, "Fri,
        // 07", with the day copied from the date string including any leading zero.
        String formatedDate = (chosenDateIndex == 0) ? getString(R.string.hoje) : ((chosenDateIndex == 1) ? getString(R.string.amanha) : weekDay.substring(0, 3) + ", " + splits[2]);
        getTextView(R.id.menu_date).setText(formatedDate);
        getTextView(R.id.menu_hour).setText(chosenTime);
        getTextView(R.id.menu_duration).setText(chosenDuration + " " + getString(R.string.min));
    }

    /**
     * Builds today's date as zero-padded yyyy-MM-dd from the local calendar, the same form
     * chosenDate and the search request use.
     */
    @Override
    public String getTodayAsString() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH starts at 0, so values above 8 (October on) already have two digits;
        // March is 2 and becomes "03".
        String month = (c.get(Calendar.MONTH) > 8) ? "" + (c.get(Calendar.MONTH) + 1) : "0" + (c.get(Calendar.MONTH) + 1);
        String day   = (c.get(Calendar.DAY_OF_MONTH) > 9) ? "" + c.get(Calendar.DAY_OF_MONTH) : "0" + c.get(Calendar.DAY_OF_MONTH);
        return c.get(Calendar.YEAR) + "-" + month + "-" + day;
    }

    /**
     * Loads every court price rule and groups them by court id in Globals.courtPricing, then runs
     * search; a parse error or network error shows a message and finishes the activity.
     */
    void loadPrices(){
        showLoading(R.string.loading_title, R.string.profile_loading_message);
        NetworkManager.getInstance().get("pricing", NetworkManager.api("pricing"), null, new NetworkManager.NetworkManagerDelegate() {

            @Override
            public void onSuccess(String requestID, String response) {
                log("Prices: " + response);
                try {
                    // Cleared first so rules from an earlier load do not stay mixed with the new
                    // ones.
                    Globals.courtPricing.clear();
                    JSONArray jsonArray = new JSONArray(response);
                    for(int a = 0; a < jsonArray.length(); a++){
                        JSONObject json = jsonArray.getJSONObject(a);
                        ACPrice price = new ACPrice();
                        price.id = json.getInt("id");
                        price.court = json.getInt("court");
                        price.options = json.getString("options");
                        price.price = (float) json.getDouble("price");

                        // Courts with several rules get one list each; the first rule for a court
                        // creates its list.
                        if(Globals.courtPricing.containsKey(price.court)){
                            Globals.courtPricing.get(price.court).add(price);
                        } else {
                            ArrayList<ACPrice> array = new ArrayList<>();
                            array.add(price);
                            Globals.courtPricing.put(price.court, array);
                        }
                    }

                    // search hides the loading view shown at the start of this method when it
                    // completes or when it skips the request.
                    search();
                } catch (JSONException e){
                    hideLoading();
                    showErrorAndFinish(getResources().getString(R.string.prices_error_json));
                }
            }

            @Override
            public void onError(String requestID, String error) {
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    /**
     * Requests the user's favourite courts for the chosen date and time and hands the results to
     * filterSearchResults.
     */
    void search(){
        // A call made while a request is pending does nothing; the pending response will refresh
        // the screen.
        if(searching)
            return;

        if(!shouldSearch){
            hideLoading();
            return;
        }

        searching = true;

        String time = chosenTime;
        // One page of up to 9999 rows, favourites only, with -1 for both sport and city.
        String url = NetworkManager.api("search") + "?page_size=9999&page=1&time_override=1&favorites=1&sport=-1&city=-1&user_id=" + Globals.userID;

        try {
            // URL-encodes the date before adding it.
            if(!TextUtils.isEmpty(chosenDate))
                url += "&date=" + URLEncoder.encode(chosenDate, "utf-8");
            // A start time is sent unless the date is today and the time is "00:00".
            if(!chosenDate.equals(getTodayAsString()) || !time.equals("00:00")) {
                String[] splits = time.split(":");
                // The request starts two hours before the chosen time, clamped at midnight:
                // "15:30" sends "13:30" and "01:00" sends "00:00"; chosenTime itself is unchanged.
                int hour = Integer.parseInt(splits[0]) - 2;
                if (hour < 0) hour = 0;
                time = (hour < 10 ? "0" + hour : "" + hour) + ":" + splits[1];
                url += "&start_time=" + URLEncoder.encode(time, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("[SEARCH - ERROR]", e.getMessage());
            return;
        }

        NetworkManager.getInstance().get("search", url, null, new NetworkManager.NetworkManagerDelegate() {

            // Markers and stored marker links are cleared before parsing, so old markers are gone
            // even when the server answers with an error status.
            @Override
            public void onSuccess(String requestID, String response) {
                log("Search: " + response);
                searching = false;
                hideLoading();
                try {
                    Log.e("[SEARCH]", response);
                    JSONObject jsonObject = new JSONObject(response);
                    if(mapClubs != null)
                        mapClubs.clear();
                    if(map != null)
                        map.clear();

                    // On an error status the empty view is shown and lastSearchResults keeps its
                    // previous value.
                    if(jsonObject.has("status") && jsonObject.getString("status").equals("error")){
                        getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    // Kept so Apply can filter these rows again.
                    lastSearchResults = jsonArray;
                    filterSearchResults(jsonArray);
                    // Runs after filterSearchResults has added the markers that the camera bounds
                    // are built from.
                    centerMapOnCity();
                } catch (JSONException e) {
                    showError(getResources().getString(R.string.search_error));
                    Log.e("[SEARCH - ERROR]", e.getMessage());
                }
            }

            // Clears the guard so a later search can run after a failure.
            @Override
            public void onError(String requestID, String error) {
                searching = false;
                hideLoading();
                showError(getResources().getString(R.string.search_error));
            }
        });
    }

    /**
     * Each row describes one court with its club id, name, zone, flags, price, rating and time
     * slots; rows are merged into one object per club in a map keyed by club id, and the filters
     * decide which courts count toward their club.
     */
    void filterSearchResults(JSONArray array){
        clubs.clear();
        closeNavigationDrawer(Gravity.RIGHT);
        HashMap<Integer, JSONObject> containter = new HashMap<>();

        for(int a = 0; a < array.length(); a++){
            try {
                JSONObject json = array.getJSONObject(a);

                // Procura o clube no container
                JSONObject clubObject = containter.get(json.getInt("club_id"));
                // The first passing row for a club creates its object; price starts at
                // Float.MAX_VALUE so the first court's price replaces it, and ratings start at
                // zero.
                if(clubObject == null){
                    clubObject = new JSONObject();
                    clubObject.put("id", json.getInt("club_id"));
                    clubObject.put("name", json.getString("club_name"));
                    clubObject.put("zone", json.getString("zone"));
                    clubObject.put("price", Float.MAX_VALUE);
                    clubObject.put("rating_total", 0);
                    clubObject.put("rating_count", 0);
                    clubObject.put("rating", 0);
                    clubObject.put("smart", 0);
                    clubObject.put("lat", 0);
                    clubObject.put("lon", 0);
                    clubObject.put("available_fields", 0);
                    clubObject.put("fields", new JSONArray());
                    clubObject.put("promoted", json.getString("promoted"));
                    clubObject.put("members_only", json.getString("members_only"));
                    clubObject.put("currency", json.getString("currency"));

                    clubObject.put("slot1", "");
                    clubObject.put("slot2", "");
                    clubObject.put("slot3", "");
                    clubObject.put("slot1_locked", true);
                    clubObject.put("slot2_locked", true);
                    clubObject.put("slot3_locked", true);
                }

                // Filters
                Button roofSelected = (Button)findViewById(R.id.filter_roof);
                // The filter controls are read again for every row; the "filters applied" mark
                // reflects roof, no-roof and available-only, but not the surface choice.
                Button noRoofSelected = (Button)findViewById(R.id.filter_no_roof);
                Switch availableOnly = (Switch) findViewById(R.id.btn_available_only);

                if(roofSelected.isSelected() || noRoofSelected.isSelected() || availableOnly.isChecked())
                    findViewById(R.id.filters_applied).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.filters_applied).setVisibility(View.INVISIBLE);

                MultiSelectionSpinner multiSelectionSpinner = (MultiSelectionSpinner)findViewById(R.id.surface_picker);
                List<Integer> selectedSurfaces = multiSelectionSpinner.getSelectedIndicies();
                // Roof: with both or neither button selected nothing is filtered; with only "roof"
                // a court needs roof 1, with only "no roof" it needs roof 0.
                boolean show = true;

                //  Roof
                if(roofSelected.isSelected() == noRoofSelected.isSelected())
                    show &= true;
                else
                    show &= (roofSelected.isSelected() && !noRoofSelected.isSelected() && Globals.getIntFromObject(json, "roof") == 1) || (!roofSelected.isSelected() && noRoofSelected.isSelected() && Globals.getIntFromObject(json, "roof") == 0);

                // Surface
                if(!selectedSurfaces.contains(0) && selectedSurfaces.size() > 0){
                    // Surface filter applies only when "all" (index 0) is not selected and
                    // something is; picker index i is compared with surface i-1 by name, so
                    // choosing index 2 matches the second surface.
                    try {
                        String surfaceList = Globals.get("surfaces");
                        JSONArray jsonArray = new JSONArray(surfaceList);

                        boolean containsSurface = false;
                        for(int z = 0; z < selectedSurfaces.size(); z++){
                            JSONObject surface = jsonArray.getJSONObject(selectedSurfaces.get(z) - 1);
                            if(surface.getString("name").equals(Globals.getStringFromObject(json, "surface"))) {
                                containsSurface = true;
                                break;
                            }
                        }

                        show &= containsSurface;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // -----------------------------------------
                // Slot availability for the chosen time and duration
                boolean isValid = true;
                // booking_length is the minimum booking and booking_calendar_length the length of
                // one slot, both in minutes.
                int bookingLength = json.getInt("booking_length");
                int bookingCalendarLength = json.getInt("booking_calendar_length");
                // Extra slots needed after the start slot: 90 minutes on 30-minute slots gives 3 -
                // 1 = 2, and 60 gives 1.
                int lengthInSlots = (chosenDuration / bookingCalendarLength) - 1;

                // Re-pads the hour, so "9:30" and "09:30" both give "09:30".
                String [] splits = chosenTime.split(":");
                int hour = Integer.parseInt(splits[0]);
                String foundStartTime = (hour < 10 ? "0" : "") + Integer.parseInt(splits[0]) + ":" + splits[1];

                // Finds the slot that starts at chosenTime and records the previous, chosen and
                // next start times on the club; computeClubSlots later clears and recomputes these
                // keys.
                JSONArray slots = json.getJSONArray("slots");
                for(int s = 0; s < slots.length(); s++){
                    JSONObject slot = slots.getJSONObject(s);

                    // Slots that do not start at the chosen time are skipped.
                    if(!slot.getString("start").equals(chosenTime)){
                        continue;
                    }

                    // The previous slot is marked free only if it and the next lengthInSlots slots
                    // all exist and are unlocked; with lengthInSlots 1, the previous and chosen
                    // slots must both be free.
                    if(s - 1 >= 0) {
                        JSONObject pre = slots.getJSONObject(s - 1);
                        boolean preLocked = true;

                        for(int z = s - 1; z < s + lengthInSlots; z++){
                            if(z < slots.length() && !slots.getJSONObject(z).getBoolean("locked")){
                                continue;
                            } else {
                                preLocked = false;
                                break;
                            }
                        }

                        if(preLocked){
                            clubObject.put("slot1_locked", false);
                        }

                        clubObject.put("slot1", pre.getString("start"));
                    }

                    // The chosen slot is free only if it and the next lengthInSlots slots are
                    // unlocked and inside the array.
                    boolean slotLocked = true;
                    for(int z = s; z < s + lengthInSlots + 1; z++){
                        if(z < slots.length() && !slots.getJSONObject(z).getBoolean("locked")){
                            continue;
                        } else {
                            slotLocked = false;
                            break;
                        }
                    }

                    if (slotLocked)
                        clubObject.put("slot2_locked", false);

                    clubObject.put("slot2", slot.getString("start"));

                    // Same check for the slot after the chosen one, covering lengthInSlots + 1
                    // slots from it.
                    if(s + 1 < slots.length()) {
                        JSONObject pos = slots.getJSONObject(s + 1);

                        boolean posLocked = true;
                        for(int z = s + 1; z < s + lengthInSlots + 2; z++){
                            if(z < slots.length() && !slots.getJSONObject(z).getBoolean("locked")){
                                continue;
                            } else {
                                posLocked = false;
                                break;
                            }
                        }

                        if(posLocked){
                            clubObject.put("slot3_locked", false);
                        }

                        clubObject.put("slot3", pos.getString("start"));
                    }

                    // Only the first slot matching chosenTime is used.
                    break;

                }

                // Second pass: slots that cannot be followed by enough free slots become locked,
                // then the longest run of free slots is measured in minutes.
                int maxSlotSequence = 0;
                int tempSlotSequence = 0;
                boolean bookSlotSequence = false;

                for(int s = 0; s < slots.length(); s++){
                    JSONObject slot = slots.getJSONObject(s);

                    int count = 0;
                    // Counts the unlocked slots right after this one, stopping at the first locked
                    // slot.
                    for(int z = s + 1; z < slots.length(); z++){
                        if(z < slots.length() && !slots.getJSONObject(z).getBoolean("locked")){
                            count++;
                            continue;
                        } else {
                            break;
                        }
                    }

                    // The change is made on the slot object inside the results array, so it also
                    // stays in lastSearchResults and in the club's fields.
                    if(count < lengthInSlots)
                        slot.put("locked", true);


                    // Each free slot adds one slot length to the current run and a locked slot
                    // ends it: on 30-minute slots free, free, locked, free gives runs of 60 and
                    // 30, so the maximum is 60.
                    if(slot.getBoolean("locked")){
                        if(tempSlotSequence > maxSlotSequence)
                            maxSlotSequence = tempSlotSequence;
                        tempSlotSequence = 0;
                    } else {
                        tempSlotSequence+=bookingCalendarLength;
                        if(tempSlotSequence > maxSlotSequence)
                            maxSlotSequence = tempSlotSequence;
                    }

                    // True only when the slot starting at the chosen time is still free after the
                    // locking step; it stays false if no slot starts then.
                    if(slot.getString("start").equals(foundStartTime))
                        bookSlotSequence = !slot.getBoolean("locked") & slot.getString("start").equals(foundStartTime);
                }

                // A court is valid when its longest free run covers both booking_length and
                // chosenDuration and its chosen start slot is free; a longest run of 60 fails a
                // 90-minute request.
                if(maxSlotSequence < bookingLength)
                    isValid = false;

                if(maxSlotSequence < chosenDuration)
                    isValid = false;

                if(!bookSlotSequence)
                    isValid = false;

                // available_fields counts courts that are both valid and pass the filters.
                if(isValid && show) {
                    clubObject.put("available_fields", clubObject.getInt("available_fields") + 1);
                }

                // Only a court that passes the filters counts for its club
                if(show) {
                    // Faz o preço do modal
                    float modalPrice = Globals.getFloatFromObject(json, "booking_length") / Globals.getFloatFromObject(json, "booking_calendar_length");
                    // Price per minimum booking: with price "7.5" per 30-minute slot and
                    // booking_length 60, 2 times 7.5 gives 15; the club keeps the lowest of these.
                    double betterPrice = Float.parseFloat(Globals.getStringFromObject(json, "price")) * modalPrice;

                    // Vê se o preço mais baixo
                    if(betterPrice < clubObject.getDouble("price"))
                        clubObject.put("price", betterPrice);

                    // Adiciona um campo
                    JSONArray fields = clubObject.getJSONArray("fields");
                    // put on the array held by the club object updates it in place; the club's
                    // position comes from each passing court in turn, so the last one wins, and
                    // "lng" is stored as "lon".
                    fields.put(json);
                    clubObject.put("fields", fields);
                    clubObject.put("lat", json.getDouble("lat"));
                    clubObject.put("lon", json.getDouble("lng"));

                    // Avalia
                    float sumRating = Globals.getFloatFromObject(json, "rating");
                    // Sums rating times count, so the later division gives a weighted mean: 4 with
                    // 10 ratings and 5 with 30 gives (40 + 150) / 40 = 4.75.
                    float numberOfRatings = Globals.getFloatFromObject(json, "rating_count");
                    clubObject.put("rating_total", clubObject.getDouble("rating_total") + (sumRating * numberOfRatings));
                    clubObject.put("rating_count", clubObject.getDouble("rating_count") + numberOfRatings);
                    clubObject.put("smart", clubObject.getDouble("smart") + Globals.getFloatFromObject(json, "smart"));

                    // Only passing courts store the club, so a club whose courts all fail the
                    // filters never reaches the list.
                    containter.put(json.getInt("club_id"), clubObject);
                }
            } catch (JSONException e) {
                // A JSON error skips only the current row.
                e.printStackTrace();
            }
        }

        // Removes every old marker from the map, using the iterator so entries can be removed
        // during the loop.
        Iterator<Map.Entry<Marker, JSONObject>> iter = mapClubs.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<Marker, JSONObject> entry = iter.next();
            entry.getKey().remove();
            iter.remove();
        }

        // clear also removes any other markers, such as the user position marker.
        if(map != null)
            map.clear();

        for(JSONObject json : containter.values()){
            try {
                // The average is computed only for clubs with ratings; the others keep rating 0.
                if(json.getInt("rating_count") > 0)
                    json.put("rating", json.getDouble("rating_total") / json.getDouble("rating_count"));
                clubs.add(json);
            } catch (JSONException e) { }
        }

        // The comparator reads the order buttons, so the sort follows whichever order is selected
        // now.
        Collections.sort(clubs, new CustomComparator());
        loadClubList();
    }

    /**
     * For each club, merges the slots of all its courts by start time and fills slot1, slot2 and
     * slot3 with the times before, at and after the chosen time, with a lock flag for each.
     */
    void computeClubSlots(){
        for(int a = 0; a < clubs.size(); a++) {
            try {
                // Get all slots
                HashMap<Long, JSONObject> allSlots = new HashMap<>();
                // A JSON error for one club leaves it partly updated and goes on to the next.
                JSONObject club = clubs.get(a);
                JSONArray fields = club.getJSONArray("fields");
                for(int z = 0; z < fields.length(); z++){
                    JSONArray slots = fields.getJSONObject(z).getJSONArray("slots");
                    for(int x = 0; x < slots.length(); x++){
                        JSONObject slot = slots.getJSONObject(x);
                        // Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss", hence the added ":00";
                        // the time is read in the default time zone and converted to seconds.
                        long timestamp = Timestamp.valueOf(slot.getString("date") + " " + slot.getString("start") + ":00").getTime() / 1000;

                        if(allSlots.containsKey(timestamp)){
                            // A merged time stays locked only if it is locked on every court:
                            // court A locked at 10:00 and court B free gives a free 10:00.
                            allSlots.get(timestamp).put("locked", allSlots.get(timestamp).getBoolean("locked") && slot.getBoolean("locked"));
                            if(slot.getString("status").equals("available"))
                                allSlots.get(timestamp).put("status", "available");
                        } else {
                            // A copy: merging the other courts' slots must not change this court's own
                            allSlots.put(timestamp, new JSONObject(slot.toString()));
                        }
                    }
                }

                ArrayList<Long> slotsArray = new ArrayList<>();

                for (Map.Entry<Long, JSONObject> entry : allSlots.entrySet()) {
                    slotsArray.add(entry.getKey());
                }

                // Sorted so neighbours in the list are the previous and next start times across
                // all courts.
                Collections.sort(slotsArray);
                long chosenDateTimeTimestamp = Timestamp.valueOf(chosenDate + " " + chosenTime + ":00").getTime() / 1000;
                boolean found = allSlots.containsKey(chosenDateTimeTimestamp);

                // Clear previous values
                club.put("slot1", "");
                // Every lock flag starts at true because each assignment below ANDs with the
                // current value, so true leaves the computed value as it is.
                club.put("slot2", "");
                club.put("slot3", "");
                club.put("slot1_locked", true);
                club.put("slot2_locked", true);
                club.put("slot3_locked", true);

                // When no court has a slot at the chosen time, slot2 stays empty and locked, and
                // slot1 and slot3 take the nearest earlier and later times: with 09:00, 10:00 and
                // 11:00 and a choice of 10:30, they are 10:00 and 11:00.
                if(!found){
                    int lastIndex = -1, nextIndex = -1;
                    for(int z = 0; z < slotsArray.size(); z++){
                        if(slotsArray.get(z) < chosenDateTimeTimestamp) {
                            lastIndex = z;
                            continue;
                        } else if(slotsArray.get(z) > chosenDateTimeTimestamp) {
                            nextIndex = z;
                            break;
                        }
                    }

                    club.put("slot2", "");
                    club.put("slot2_locked", true);

                    if(lastIndex != -1){
                        JSONObject pre = allSlots.get(slotsArray.get(lastIndex));
                        club.put("slot1", pre.getString("start"));
                        // A neighbour counts as locked if its merged slot is locked or its start
                        // is already in the past, compared in seconds.
                        club.put("slot1_locked", club.getBoolean("slot1_locked") && (pre.getBoolean("locked") || slotsArray.get(lastIndex) < (System.currentTimeMillis() / 1000)));
                    }

                    if(nextIndex != -1){
                        JSONObject next = allSlots.get(slotsArray.get(nextIndex));
                        club.put("slot3", next.getString("start"));
                        club.put("slot3_locked", club.getBoolean("slot3_locked") && (next.getBoolean("locked") || slotsArray.get(nextIndex) < (System.currentTimeMillis() / 1000)));
                    }

                } else {
                    // Process new slots
                    for(int z = 0; z < slotsArray.size(); z++) {

                        // Neighbours are the sorted entries just before and after the match; the
                        // first time has no slot1 and the last has no slot3.
                        if (slotsArray.get(z).equals(chosenDateTimeTimestamp)) {

                            if ((z - 1) >= 0) {
                                JSONObject slot = allSlots.get(slotsArray.get(z - 1));
                                club.put("slot1", slot.getString("start"));
                                club.put("slot1_locked", club.getBoolean("slot1_locked") && (slot.getBoolean("locked") || slotsArray.get(z - 1) < (System.currentTimeMillis() / 1000)));
                            }

                            JSONObject slot = allSlots.get(slotsArray.get(z));
                            club.put("slot2", slot.getString("start"));
                            club.put("slot2_locked", club.getBoolean("slot2_locked") && (slot.getBoolean("locked") || slotsArray.get(z) < (System.currentTimeMillis() / 1000)));

                            // Moves to the next index only to read slot3; the loop ends at the
                            // break below.
                            z++;

                            if (z < slotsArray.size()) {
                                JSONObject nextSlot = allSlots.get(slotsArray.get(z));
                                club.put("slot3", nextSlot.getString("start"));
                                club.put("slot3_locked", club.getBoolean("slot3_locked") && (nextSlot.getBoolean("locked") || slotsArray.get(z) < (System.currentTimeMillis() / 1000)));
                            }


                            break;
                        }

                    }

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void loadClubList(){
        if(clubs.size() == 0)
            getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
        else
            getLinearLayout(R.id.empty_view).setVisibility(View.GONE);

        // Compute slots
        computeClubSlots();

        // Whether the empty view shows depends on the full club list above, checked before this
        // available-only filter.
        Switch availableOnly = (Switch) findViewById(R.id.btn_available_only);
        ArrayList<JSONObject> filteredClubs = new ArrayList<>();
        for(int a = 0; a < clubs.size(); a++){
            JSONObject club = clubs.get(a);

            try {
                // With available-only on, a club is dropped if any of its three slots at the
                // chosen time is locked, and also if none of them is at the chosen time, as when
                // slot2 stays empty.
                if(availableOnly.isChecked()){
                    boolean slot1Unavailable = club.has("slot1_locked") && club.has("slot1") && club.getString("slot1").equals(chosenTime) && club.getBoolean("slot1_locked");
                    boolean slot2Unavailable = club.has("slot2_locked") && club.has("slot2") && club.getString("slot2").equals(chosenTime) && club.getBoolean("slot2_locked");
                    boolean slot3Unavailable = club.has("slot3_locked") && club.has("slot3") && club.getString("slot3").equals(chosenTime) && club.getBoolean("slot3_locked");

                    if(slot1Unavailable || slot2Unavailable || slot3Unavailable)
                        continue;

                    boolean slot1Available = club.has("slot1") && club.getString("slot1").equals(chosenTime);
                    boolean slot2Available = club.has("slot2") && club.getString("slot2").equals(chosenTime);
                    boolean slot3Available = club.has("slot3") && club.getString("slot3").equals(chosenTime);

                    if(!(slot1Available || slot2Available || slot3Available))
                        continue;
                }

                // Markers are added only for the clubs that reach the list.
                filteredClubs.add(club);
                addMapMarker(club);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new adapter is created on every refresh with the current time; its delegate is set so
        // info taps reach onInfoClicked.
        adapter = new ClubListAdapter(this, filteredClubs, chosenTime);
        adapter.delegate = this;
        getListView(R.id.search_list).setAdapter(adapter);
    }

    /**
     * Adds one club marker labelled with the integer part of its lowest price, or with a lock
     * image for members-only clubs, and links it to the club.
     */
    void addMapMarker(JSONObject json){
        // A price of 15.0 becomes "15.0" and then the label "15€".
        String price = Float.toString(Globals.getFloatFromObject(json, "price"));
        String [] splits = price.split("\\.");
        String smallPrice = (splits.length > 0) ? splits[0] : price;
        // A fresh generator each time, so the lock content view set for a members-only club does
        // not carry over to the next marker.
        iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(smallPrice + "€"))).position(new LatLng(Globals.getFloatFromObject(json, "lat"), Globals.getFloatFromObject(json, "lon"))).anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        // members_only == 1 swaps the price bubble for a lock image of 70 by 60 pixels with 10
        // pixels of padding.
        if(Globals.getIntFromObject(json, "members_only") == 1){
            ImageView imageView = new ImageView(self);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(70, 60);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.lock));
            imageView.setLayoutParams(params);

            int padding = 10;
            imageView.setPadding(padding, padding, padding, padding);

            iconFactory.makeIcon("");
            iconFactory.setContentView(imageView);
            markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon())).position(new LatLng(Globals.getFloatFromObject(json, "lat"), Globals.getFloatFromObject(json, "lon"))).anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
        }

        // Before the map is ready the options are built but no marker is added or stored.
        if(map == null)
            return;
        Marker marker = map.addMarker(markerOptions);
        // Stored so marker clicks and centerMapOnCity can find the club and its position.
        mapClubs.put(marker, json);
    }

    /**
     * Places or replaces the user position marker; it does not move the camera.
     */
    void centerOnMyPosition(Location lastKnown) {
        if(!shouldRecenter)
            return;

        // A fixed fallback position used when no last known location is given.
        double lat = 41.1621;
        double lon = -8.622;

        if(lastKnown != null){
            lat = lastKnown.getLatitude();
            lon = lastKnown.getLongitude();
        }

        if(userPosition == null) {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.userpos)).position(new LatLng(lat, lon));
            userPosition = map.addMarker(options);
        } else {
            MarkerOptions options = new MarkerOptions();
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.userpos)).position(new LatLng(lat, lon));
            userPosition.remove();
            userPosition = map.addMarker(options);
        }
    }

    /**
     * Moves the camera so that all club markers fit on screen.
     */
    void centerMapOnCity(){
        if(!shouldRecenter)
            return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        int count = 0;
        for (Map.Entry<Marker, JSONObject> entry : mapClubs.entrySet()) {
            builder.include(entry.getKey().getPosition());
            count++;
        }

        // LatLngBounds.Builder.build throws when no point was included, so with no markers the
        // camera is left as it is.
        if(count == 0){
            return;
        }

        LatLngBounds bounds = builder.build();
        // 50 pixels of padding keeps markers away from the map edges.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);
        map.animateCamera(cu);
    }

    /**
     * Called by the list adapter; opens the club screen with the club JSON and the current search
     * values, using the "all sports" label and sport id 0.
     */
    @Override
    public void onInfoClicked(JSONObject club) {
        Intent intent = new Intent(this, ClubViewActivity.class);
        intent.putExtra("club", club.toString());
        intent.putExtra("date", chosenDate);
        intent.putExtra("date_index", chosenDateIndex);
        intent.putExtra("time", chosenTime);
        intent.putExtra("duration", chosenDuration);
        intent.putExtra("sport", getString(R.string.todos));
        intent.putExtra("sport_id", 0);
        startActivity(intent);
    }

    /**
     * Fills the surface picker with "all" plus each surface name and connects the filter and order
     * buttons; smart order starts selected.
     */
    void initFilterControls(){
        try {
            String surfaceList = Globals.get("surfaces");
            JSONArray jsonArray = new JSONArray(surfaceList);

            // Holds every picker index 0 to n, "all" included: three surfaces give [0, 1, 2, 3].
            int [] surfaceIDs = new int[jsonArray.length() + 1];
            surfaces.add(getString(R.string.todos));
            for(int a = 0; a < jsonArray.length(); a++){
                JSONObject json = jsonArray.getJSONObject(a);
                surfaces.add(Globals.getString(json.getString("name")));
                surfaceIDs[a] = a;
            }

            surfaceIDs[jsonArray.length()] = jsonArray.length();

            final MultiSelectionSpinner multiSelectionSpinner = (MultiSelectionSpinner) findViewById(R.id.surface_picker);
            multiSelectionSpinner.setItems(surfaces);
            // Keeps the picker consistent: picking "all" selects everything, unticking one surface
            // unticks "all", and an empty selection falls back to everything.
            multiSelectionSpinner.delegate = new MultiSelectionSpinner.MultiSelectionSpinnerDelegate() {
                @Override
                public void onItemClicked(int position) {
                    if(position == 0 && multiSelectionSpinner.isIndexSelected(0))
                        multiSelectionSpinner.setSelection(surfaceIDs);
                    else {
                        if (position != 0 && !multiSelectionSpinner.isIndexSelected(position))
                            multiSelectionSpinner.setIndexSelected(0, false);
                        if (multiSelectionSpinner.getSelectedIndicies().size() == 0)
                            multiSelectionSpinner.setSelection(surfaceIDs);
                    }
                }
            };

            // Every surface starts selected, so the surface filter is off at first.
            multiSelectionSpinner.setSelection(surfaceIDs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Button filterApply = (Button) findViewById(R.id.filter_apply);
        Button filterClear = (Button) findViewById(R.id.filter_clear);
        Button orderSmart = (Button) findViewById(R.id.order_smart);
        Button orderClubName = (Button) findViewById(R.id.order_name);
        Button orderPrice = (Button) findViewById(R.id.order_price);
        Button orderRating = (Button) findViewById(R.id.order_rating);
        Button filterRoof = (Button) findViewById(R.id.filter_roof);
        Button filterNoRoof = (Button) findViewById(R.id.filter_no_roof);
        filterApply.setOnClickListener(this);
        filterClear.setOnClickListener(this);

        orderSmart.setOnClickListener(this);
        orderClubName.setOnClickListener(this);
        orderPrice.setOnClickListener(this);
        orderRating.setOnClickListener(this);
        filterRoof.setOnClickListener(this);
        filterNoRoof.setOnClickListener(this);

        orderSmart.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        // The picker dialog's OK button sets the new search values, refreshes the date bar and
        // runs a new search.
        if(v.getId() == R.id.date_picker_container){
            final Dialog dialog = openDemonPicker(chosenDate, chosenTime, chosenDuration);
            dialog.findViewById(R.id.demon_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StringPicker datePicker = (StringPicker)dialog.findViewById(R.id.pick_day);
                    StringPicker durationPicker = (StringPicker)dialog.findViewById(R.id.pick_duration);
                    StringPicker timePicker = (StringPicker)dialog.findViewById(R.id.pick_hour);

                    // The day picker gives days from today, so 1 is tomorrow in yyyy-MM-dd.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, datePicker.getCurrent());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    chosenDate = sdf.format(calendar.getTime());
                    chosenDateIndex = datePicker.getCurrent();

                    // The hour picker counts half hours: index 19 gives hour 9 and an odd index,
                    // so "09:30".
                    int actualHour = timePicker.getCurrent() / 2;
                    String hour = (actualHour < 10 ? "0" + actualHour : actualHour + "");
                    String minute = (timePicker.getCurrent() % 2 > 0 ? "30" : "00");
                    chosenTime = hour + ":" + minute;

                    // Indexes 0 to 3 become 30, 60, 90 and 120 minutes; any other value is used as
                    // it is.
                    chosenDuration = durationPicker.getCurrent();

                    if(chosenDuration == 0)
                        chosenDuration = 30;
                    else if(chosenDuration == 1)
                        chosenDuration = 60;
                    else if(chosenDuration == 2)
                        chosenDuration = 90;
                    else if(chosenDuration == 3)
                        chosenDuration = 120;

                    Globals.put("lastChosenDate", chosenDate);
                    Globals.put("lastChosenTime", chosenTime);

                    // search hides this loading view when it completes or skips.
                    showLoading(R.string.loading_title, R.string.profile_loading_message);
                    search();

                    dialog.dismiss();
                    updateDateBar();
                }
            });

            dialog.findViewById(R.id.demon_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

        } else if(v.getId() == R.id.members_only){
            // The members-only button only shows a message.
            Toast.makeText(self, getString(R.string.clube_reservado_socios), Toast.LENGTH_LONG).show();
        } else if(v.getId() == R.id.search_toggle_map){
            // Clicks during a transition are ignored; mapVisible flips as soon as the transition
            // starts.
            if(mapTransitionAnimating)
                return;

            mapTransitionAnimating = true;

            if(mapVisible)
                showList();
            else
                showMap();

            mapVisible = !mapVisible;
        } else if(v.getId() == R.id.filter_roof) {
            // Roof buttons only toggle; the filter applies when Apply is pressed.
            v.setSelected(!v.isSelected());
        } else if(v.getId() == R.id.filter_no_roof){
            v.setSelected(!v.isSelected());
        } else if(v.getId() == R.id.filter_apply){
            // Apply filters the stored results again without a network call; before the first
            // search it does nothing.
            if(lastSearchResults != null)
                filterSearchResults(lastSearchResults);
        } else {
            Button orderSmart = (Button) findViewById(R.id.order_smart);
            Button orderClubName = (Button) findViewById(R.id.order_name);
            Button orderPrice = (Button) findViewById(R.id.order_price);
            Button orderRating = (Button) findViewById(R.id.order_rating);

            // The order buttons act as a single choice; the new order takes effect on the next
            // filtering, such as Apply.
            if(v.getId() == R.id.order_smart){
                orderSmart.setSelected(true);
                orderClubName.setSelected(false);
                orderPrice.setSelected(false);
                orderRating.setSelected(false);
            } else if(v.getId() == R.id.order_name){
                orderSmart.setSelected(false);
                orderClubName.setSelected(true);
                orderPrice.setSelected(false);
                orderRating.setSelected(false);
            } else if(v.getId() == R.id.order_price){
                orderSmart.setSelected(false);
                orderClubName.setSelected(false);
                orderPrice.setSelected(true);
                orderRating.setSelected(false);
            } else if(v.getId() == R.id.order_rating){
                orderSmart.setSelected(false);
                orderClubName.setSelected(false);
                orderPrice.setSelected(false);
                orderRating.setSelected(true);
            } else if(v.getId() == R.id.filter_clear){
                // Clear resets the order to smart, both roof buttons and the surface choice, but
                // leaves the available-only switch and the results as they are until Apply.
                orderSmart.setSelected(true);
                orderClubName.setSelected(false);
                orderPrice.setSelected(false);
                orderRating.setSelected(false);

                Button filterRoof = (Button) findViewById(R.id.filter_roof);
                Button filterNoRoof = (Button) findViewById(R.id.filter_no_roof);
                filterRoof.setSelected(false);
                filterNoRoof.setSelected(false);

                try {
                    String surfaceList = Globals.get("surfaces");
                    JSONArray jsonArray = new JSONArray(surfaceList);

                    // Same all-indices array as in initFilterControls, so every surface and "all"
                    // become selected.
                    int [] surfaceIDs = new int[jsonArray.length() + 1];
                    for(int a = 0; a < jsonArray.length(); a++){
                        surfaceIDs[a] = a;
                    }
                    surfaceIDs[jsonArray.length()] = jsonArray.length();
                    ((MultiSelectionSpinner) findViewById(R.id.surface_picker)).setSelection(surfaceIDs);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Every click also reaches SideBarActivity after the handling above.
        super.onClick(v);
    }

    /**
     * The list fades out first (500 ms), then the map fades in while the date bar fades out; at
     * the end the list and date bar are hidden and the toggle is unlocked.
     */
    void showMap(){
        findViewById(R.id.search_map).setVisibility(View.VISIBLE);
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha", 1f, 0f);
        listAnimator.setDuration(500);

        ObjectAnimator dateAnimator = ObjectAnimator.ofFloat(findViewById(R.id.date_picker_container), "alpha", 1f, 0f);
        dateAnimator.setDuration(500);

        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha", 0f, 1f);
        mapAnimator.setDuration(500);
        AnimatorSet set = new AnimatorSet();
        // after(list) delays the map and the date bar, which run together once the list fade ends.
        set.play(mapAnimator).after(listAnimator).with(dateAnimator);
        set.start();

        // Added after start, but it still fires because the set ends later.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.search_list).setVisibility(View.GONE);
                findViewById(R.id.date_picker_container).setVisibility(View.GONE);
                mapTransitionAnimating = false;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.search_toggle_map);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_white_48dp));
        // Recentres at once, without waiting for the fade.
        centerMapOnCity();
    }

    /**
     * Reverse of showMap: the map fades out first, then the list and date bar fade in, and the map
     * is hidden at the end.
     */
    void showList(){
        findViewById(R.id.search_list).setVisibility(View.VISIBLE);
        findViewById(R.id.date_picker_container).setVisibility(View.VISIBLE);
        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha", 1f, 0f);
        mapAnimator.setDuration(500);

        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha", 0f, 1f);
        listAnimator.setDuration(500);

        ObjectAnimator dateAnimator = ObjectAnimator.ofFloat(findViewById(R.id.date_picker_container), "alpha", 0f, 1f);
        dateAnimator.setDuration(500);

        AnimatorSet set = new AnimatorSet();
        set.play(listAnimator).after(mapAnimator).with(dateAnimator);
        set.start();

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.search_map).setVisibility(View.GONE);
                mapTransitionAnimating = false;
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.search_toggle_map);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_map_white_48dp));
    }

    /**
     * Requests the map asynchronously, keeps it in map, sets its start view and connects the
     * marker and map click handlers.
     */
    void setupMap(){
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.search_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                // Starts at a fixed position at zoom 15, then zooms out to 10 over two seconds.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.558, 9.927), 15.0f));
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);

                map.getUiSettings().setZoomControlsEnabled(false);
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning false leaves the map's default marker handling in place; in
                        // single-court mode no description is shown.
                        if(!shouldSearch)
                            return false;

                        JSONObject json = mapClubs.get(marker);

                        if(json != null) {
                            expand(getLinearLayout(R.id.search_description));
                            fillDescriptionCell(json);
                        }
                        // Markers that are not in mapClubs, such as the user position, open no
                        // description.
                        return false;
                    }
                });

                // Tapping the map itself closes the description card.
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        collapse(getLinearLayout(R.id.search_description));
                    }
                });
            }
        });
        // Starting fully transparent makes showMap's 0-to-1 fade begin from an invisible map.
        findViewById(R.id.search_map).setAlpha(0);
    }

    /**
     * Fills the description card under the map for a club and makes a tap on it open the club
     * screen with the chosen date and time.
     */
    void fillDescriptionCell(final JSONObject club){
        // Imagem
        ImageView imageView = (ImageView)getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_image);
        TextView name = (TextView)getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_venue_name);
        TextView zone = (TextView)getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_zone);
        // The card hides its view-club button, rating and price parts and shows only the image,
        // name and zone.
        getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_view_club).setVisibility(View.GONE);

        // Remove stars
        getLinearLayout(R.id.search_description).findViewById(R.id.rating_container).setVisibility(View.GONE);
        getLinearLayout(R.id.search_description).findViewById(R.id.price_container).setVisibility(View.GONE);

        try {
            JSONArray fields = club.getJSONArray("fields");

            // The image is the thumbnail of the club's first court, loaded by Picasso into the
            // card.
            if(fields.length() > 0){
                String url = Globals.api("get_court_thumbnail/" + Globals.getIntFromObject(fields.getJSONObject(0), "id"));
                Picasso.with(self).load(url).into(imageView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        name.setText(Globals.getStringFromObject(club, "name"));
        zone.setText(Globals.getStringFromObject(club, "zone"));

        // The listener is replaced on every fill, so a tap opens the club shown last.
        findViewById(R.id.search_description).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(self, ClubViewActivity.class);
                intent.putExtra("club", club.toString());
                intent.putExtra("date", chosenDate);
                intent.putExtra("time", chosenTime);
                startActivity(intent);
            }
        });
    }

    /**
     * Inflates the search menu; returning true lets it show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Orders clubs with promoted ones first, then by the selected order: smart and rating high to
     * low, price low to high, and name in case-sensitive order.
     */
    public class CustomComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            // The buttons are read on every comparison, so the order follows their state when the
            // sort runs.
            Button orderSmart = (Button) findViewById(R.id.order_smart);
            Button orderClubName = (Button) findViewById(R.id.order_name);
            Button orderPrice = (Button) findViewById(R.id.order_price);
            Button orderRating = (Button) findViewById(R.id.order_rating);

            // A higher promoted value sorts earlier, whatever order is selected.
            if(Globals.getIntFromObject(lhs, "promoted") != Globals.getIntFromObject(rhs, "promoted"))
                return Integer.compare(Globals.getIntFromObject(rhs, "promoted"), Globals.getIntFromObject(lhs, "promoted"));

            // With no order selected it returns 0, and Collections.sort is stable, so the grouped
            // order is kept.
            if(orderSmart.isSelected())
                return Double.compare(Globals.getDoubleFromObject(rhs, "smart"), Globals.getDoubleFromObject(lhs, "smart"));
            else if(orderClubName.isSelected())
                return Globals.getStringFromObject(lhs, "name").compareTo(Globals.getStringFromObject(rhs, "name"));
            else if(orderPrice.isSelected())
                return Double.compare(Globals.getDoubleFromObject(lhs, "price"), Globals.getDoubleFromObject(rhs, "price"));
            else if(orderRating.isSelected())
                return Double.compare(Globals.getDoubleFromObject(rhs, "rating"), Globals.getDoubleFromObject(lhs, "rating"));
            else
                return 0;
        }
    }

}
