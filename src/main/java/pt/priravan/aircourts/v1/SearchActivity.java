/*
 * Searches for bookable courts in one city, for one sport, date, start time and duration, and
 * shows the matching clubs both as a list and as price markers on a Google map. On resume, init()
 * fills the search settings from stored city and sport lists or from intent extras, then
 * loadPrices() fetches court prices, which calls search(); that request's response goes through
 * filterSearchResults(), which groups court rows into clubs and sorts them, and then through
 * loadClubList(), which works out three time labels per club, applies the switches and builds the
 * adapter and markers. The chosen date, time, duration, sport and place are static, so they
 * outlive this instance and feed the club screen opened from the list, a marker panel or the
 * adapter callback. The filter panel and the date dialog call search() again, while the sort
 * buttons and "clear" only change button states that the next search reads.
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
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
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
 * Acts as its own click listener for the filter panel, date bar and map toggle, and as the
 * ClubListAdapter delegate so a row's info action lands in onInfoClicked.
 */
public class SearchActivity extends SideBarActivity implements OnClickListener, ClubListAdapter.ClubListAdapterDelegate {
    /**
     * Null until the getMapAsync callback in setupMap runs; the code that adds markers or moves
     * the camera either checks for null or catches the NullPointerException.
     */
    private GoogleMap map ;
    private boolean mapVisible = false;
    /**
     * Set when a list/map transition starts and cleared in that animation's end listener, so taps
     * on the toggle during the one-second fade are ignored.
     */
    private boolean mapTransitionAnimating = false;
    /**
     * Guards against overlapping search requests; both network callbacks clear it.
     */
    private boolean searching = false;
    /**
     * Spinner labels: index 0 is the "all" entry and index i above 0 is entry i-1 of the stored
     * "surfaces" array, which the surface filter relies on.
     */
    ArrayList<String> surfaces = new ArrayList<>() ;
    /**
     * Numeric IDs sent to the search API; the chosenPlace and chosenSport names only decide
     * whether each parameter is sent and what the labels show.
     */
    int chosenPlaceID = 0 ;
    int chosenSportID = 0 ;
    /**
     * One aggregated object per club, rebuilt by every filterSearchResults call and then mutated
     * by computeClubSlots.
     */
    ArrayList<JSONObject> clubs = new ArrayList<>() ;
    JSONArray lastSearchResults = null ;
    /**
     * Marker-to-club map used for marker taps and for fitting the camera; it is emptied before
     * each new set of markers.
     */
    HashMap<Marker, JSONObject> mapClubs = new HashMap<Marker, JSONObject>() ;
    ClubListAdapter adapter = null ;
    IconGenerator iconFactory = null ;
    Marker userPosition = null ;


    /**
     * When true, init keeps the static search values from the previous visit instead of loading
     * defaults and extras; init sets it back to false after one use.
     */
    public static boolean loadPreviousSearchValues = false ;
    /**
     * False in single-field mode, where search() only hides the loading view and marker taps fall
     * back to the map's own handling.
     */
    public static boolean shouldSearch = true ;

    /**
     * Static search state in the forms "yyyy-MM-dd" for the date, "HH:mm" for the time and minutes
     * for the duration; chosenDateIndex is the day offset from today picked in the dialog.
     */
    static String chosenDate = "" ;
    static int chosenDateIndex = 0 ;
    static String chosenTime = "" ;
    static int chosenDuration = 60 ;
    static String chosenSport = "" ;
    static String chosenPlace = "" ;
    /**
     * When false, centerMapOnCity and centerOnMyPosition return without doing anything.
     */
    public static boolean shouldRecenter = true ;
    /**
     * Gate for init(): onCreate sets it, init clears it, so later onResume calls skip the whole
     * setup unless something sets it again.
     */
    public static boolean shouldRefreshSearch = true ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_search);

        // Ensures the first onResume after creation runs the full init.
        shouldRefreshSearch = true ;

        sidebarGravity = Gravity.RIGHT ;

        findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish() ;
            }
        });

        // Run once here rather than in init, since it appends the surface labels to the surfaces
        // list and would duplicate them on each call.
        initFilterControls();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Does nothing past its first line unless shouldRefreshSearch is set.
        init();

        // The marker description panel starts hidden each time the screen resumes.
        collapse(getLinearLayout(R.id.search_description));
    }

    /**
     * Loads the search settings, prepares the map and listeners, switches to single-field mode
     * when the intent carries a field position, and starts the price and search requests.
     */
    public void init() {
        if (!shouldRefreshSearch) return ;
        shouldRefreshSearch = false ;

        // A full refresh re-enables searching and camera fitting, which single-field mode below
        // may switch off again.
        shouldRecenter = true ;
        shouldSearch = true ;

        iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);

        // remember that the user has logged in once
        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("logged_once", true);
        editor.apply();

        // Today at "00:00" is the default; search() treats exactly that pair as "no start time"
        // and sends no start_time parameter.
        chosenDate = getTodayAsString() ;
        chosenTime = "00:00" ;

        try {
            // Both lists must already be in Globals; without them the screen opens LoginActivity
            // and closes itself, and no request is made.
            if(Globals.get("cities") != null && Globals.get("sports") != null) {
                if(!loadPreviousSearchValues) {
                    // Defaults are the first city and first sport; any intent extras below
                    // override them one by one, so an ID can come from extras while its name stays
                    // the default.
                    chosenPlace = new JSONArray(Globals.get("cities")).getJSONObject(0).getString("name");
                    chosenSport = new JSONArray(Globals.get("sports")).getJSONObject(0).getString("name");
                    chosenPlaceID = new JSONArray(Globals.get("cities")).getJSONObject(0).getInt("id") ;
                    chosenSportID = new JSONArray(Globals.get("sports")).getJSONObject(0).getInt("id") ;

                    Bundle b = getIntent().getExtras() ;
                    if(b != null) {
                        if(b.containsKey("place")) chosenPlaceID = b.getInt("place") ;
                        if(b.containsKey("sport")) chosenSportID = b.getInt("sport") ;
                        if(b.containsKey("date")) chosenDate = b.getString("date") ;
                        if(b.containsKey("time")) chosenTime = b.getString("time") ;
                        if(b.containsKey("place_name")) chosenPlace = b.getString("place_name") ;
                        if(b.containsKey("sport_name")) chosenSport = b.getString("sport_name") ;
                    }
                }
                // Cleared after use so only the single visit that set it keeps the old values.
                loadPreviousSearchValues = false ;

                getTextView(R.id.menu_sport).setText(Globals.getString(chosenSport)) ;
                updateDateBar();

                // The chosen date and time are also kept in Globals under these keys; the date
                // dialog updates them too.
                Globals.put("lastChosenDate", chosenDate);
                Globals.put("lastChosenTime", chosenTime);
            } else {
                startActivity(new Intent(this, LoginActivity.class)) ;
                finish() ;
                return ;
            }
        } catch (JSONException e) {
        }


        setupMap();
        getRelativeLayout(R.id.date_picker_container).setOnClickListener(this);
        findViewById(R.id.search_toggle_map).setOnClickListener(this) ;
        findViewById(R.id.members_only).setOnClickListener(this);


        Bundle b = getIntent().getExtras() ;
        // Single-field mode needs a "field" extra plus non-zero "lat" and "lon"; a position
        // exactly on zero latitude or longitude falls back to the normal search.
        if(b != null && b.containsKey("field") && b.getDouble("lat", 0) != 0 && b.getDouble("lon", 0) != 0) {
            // don't let them toggle the map
            findViewById(R.id.search_toggle_map).setVisibility(View.GONE);

            // set up the single club view
            try {
                // The label price comes from the "booking" extra's total_price when present, else
                // from the "price" extra; only the part before the dot is shown, so "12.50" gives
                // "12€".
                String priceString = "";
                if(b.getString("booking") != null) {
                    JSONObject booking = new JSONObject(b.getString("booking") ) ;

                    priceString = booking.getString("total_price");
                } else if (b.getString("price") != null) {
                    priceString = b.getString("price") ;
                }
                String[] priceStringParts = priceString.split("\\.");

                String displayPrice = priceStringParts.length > 0 ? priceStringParts[0] : priceString;

                final MarkerOptions mo = new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(displayPrice + "€")))
                        .position(new LatLng( b.getDouble("lat", 0), b.getDouble("lon", 0)) )
                        .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

                // the map is ready only later: mark the club and move to it then
                ((MapFragment) getFragmentManager().findFragmentById(R.id.search_map)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        // Placed inside the callback because the map object is not available until
                        // the fragment reports it ready; the camera goes to the field at zoom 15.
                        googleMap.addMarker(mo) ;
                        googleMap.animateCamera( CameraUpdateFactory.newLatLngZoom( mo.getPosition(), 15.f) );
                    }
                });
            }catch (JSONException e) {
            }
            showMap();

            // The empty-results view is hidden and searching and recentering are switched off, so
            // the search() reached from loadPrices only dismisses the loading view.
            findViewById(R.id.empty_view).setVisibility(View.GONE);
            findViewById(R.id.search_map).setVisibility(View.GONE);
            shouldSearch = false ;
            shouldRecenter = false ;
            hideLoading();
        }

        // Runs in both modes; the price request's success handler is what starts search().
        loadPrices();
    }

    /**
     * Fills the date bar from the static search state: the date label, the time and the duration
     * in minutes.
     */
    void updateDateBar() {
        int day = 1  ;
        try {String myFormat = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat);

            Calendar c = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs 1 (Sunday) to 7, matching the index layout of
            // DateFormatSymbols.getWeekdays(), whose slot 0 is empty; if parsing fails, day stays
            // 1.
            c.setTime(sdf.parse(chosenDate));
            day = c.get(Calendar.DAY_OF_WEEK);
        } catch(Exception e) {

        }
        // Expects exactly "yyyy-MM-dd"; the month and day parts are parsed to ints, so another
        // format throws here.
        String [] sdatetime = chosenDate.split("-") ;
        int month = Integer.parseInt(sdatetime[1]);
        int dayOfMonth = Integer.parseInt(sdatetime[2]);
        String dayName = new DateFormatSymbols().getWeekdays()[day].toString() ;
        String monthName = new DateFormatSymbols().getMonths()[month - 1].toString() ;
        monthName.substring(0, 1).toUpperCase() ;
        monthName.substring(1).toLowerCase() ;
        // Weekday name in the default locale with the first letter upper-cased and the rest
        // lower-cased.
        String dayOfWeekName =  dayName.substring(0, 1).toUpperCase() + dayName.substring(1).toLowerCase();

        // Index 0 shows the "today" string, index 1 the "tomorrow" string, and any other index the
        // first three letters of the weekday plus the day part, for example "Fri, 07".
        String chosenDateName = chosenDateIndex == 0 ? getString(R.string.hoje) : chosenDateIndex == 1 ? getString(R.string.amanha) : (dayOfWeekName.substring(0, 3) + ", " + sdatetime[2]) ;

        getTextView(R.id.menu_date).setText( chosenDateName ) ;
        getTextView(R.id.menu_hour).setText( chosenTime );
        getTextView(R.id.menu_duration).setText( chosenDuration + " " + getString(R.string.min) );


    }

    /**
     * Builds today's date as "yyyy-MM-dd" from the local calendar, the same form the search and
     * the date bar expect.
     */
    @Override
    public String getTodayAsString() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added and a leading zero is used for indexes 0 to
        // 8; for month index 2 and day 5 the result ends in "-03-05".
        String todayDate =   c.get(Calendar.YEAR) +
                "-" +(
                c.get(Calendar.MONTH) > 8 ? ("" + (c.get(Calendar.MONTH) + 1)) : (  "0" + (c.get(Calendar.MONTH) + 1) )
        )  +
                "-" + (
                c.get(Calendar.DAY_OF_MONTH) > 9 ? ("" + c.get(Calendar.DAY_OF_MONTH)) : (  "0" + c.get(Calendar.DAY_OF_MONTH) )
        );

        return todayDate ;
    }

    /**
     * Downloads all court prices into Globals.courtPricing, grouped by court ID, and then starts
     * the search; a parse or network failure shows an error through showErrorAndFinish instead.
     */
    void loadPrices() {

        // get the pricing info
        showLoading(R.string.loading_title, R.string.profile_loading_message);
        NetworkManager.getInstance().get("pricing", NetworkManager.api("pricing"), null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {

                log("Prices: " + response) ;
                try {
                    // Cleared before refilling so prices from an earlier load do not mix with the
                    // new response.
                    Globals.courtPricing.clear();

                    JSONArray jsonArray = new JSONArray(response) ;
                    for (int i = 0 ; i < jsonArray.length() ; i++){
                        JSONObject pricing = jsonArray.getJSONObject(i) ;
                        ACPrice price = new ACPrice() ;
                        price.id = pricing.getInt("id") ;
                        price.court = pricing.getInt("court") ;
                        price.options = pricing.getString("options") ;
                        price.price = (float)pricing.getDouble("price") ;

                        // Groups entries by court ID: the first price for a court creates its list
                        // and later ones append to it.
                        if ( Globals.courtPricing.containsKey(price.court) ) {
                            Globals.courtPricing.get(price.court).add(price) ;
                        } else {
                            ArrayList<ACPrice> arr = new ArrayList<ACPrice>() ;
                            arr.add(price) ;

                            Globals.courtPricing.put(price.court, arr) ;
                        }
                    }

                    // Called only after prices are stored, so the search always follows a
                    // completed price load.
                    search() ;

                } catch (JSONException e) {
                    hideLoading();
                    showErrorAndFinish(getResources().getString(R.string.prices_error_json));
                }
            }

            @Override
            public void onError(String tag, String response) {
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });

    }

    /**
     * Sends the search request for the current settings and hands the "results" array to
     * filterSearchResults.
     */
    void search() {
        // A request already in flight makes extra calls return immediately, so a second tap on
        // "apply" does not start a second request.
        if (searching) return ;

        // searching is disabled while a single field is shown on the map
        if(!shouldSearch) {
            hideLoading();
            return ;
        }

        searching = true ;

        String time = chosenTime ;

        // Asks for a single page of up to 9999 rows, so the client receives and filters the whole
        // result set itself.
        String url = NetworkManager.api("search") + "?page_size=9999&page=1&time_override=1" ;
        try {
            if(!TextUtils.isEmpty(chosenPlace)) url += "&city=" + chosenPlaceID ;
            if(!TextUtils.isEmpty(chosenSport)) url += "&sport=" + chosenSportID ;
            if(!TextUtils.isEmpty(chosenDate)) {
                url += "&date=" + URLEncoder.encode(chosenDate, "utf-8");
            }

            // A start time is sent only when the search is not for today at "00:00"; the time sent
            // is earlier than the chosen one so the response includes the slots before it.
            if(!chosenDate.equals(getTodayAsString()) || !time.equals("00:00")) {
                // Give a two hour gap before
                int slotHours = 2 ;
                int slotMinutes = 30 ;
                String [] hours = time.split(":") ;
                int hour = Integer.parseInt(hours[0]) ;
                int minutes = Integer.parseInt(hours[1]) ;

                // Subtract two hours, clamped at 0, and then add 30 minutes by moving to the next
                // half hour: "18:00" gives "16:30", "18:30" gives "17:00", and "01:00" gives
                // "00:30".
                int useHour = hour - slotHours < 0 ? 0 : hour - slotHours ;
                useHour = (minutes >= slotMinutes) ? (useHour + 1) : useHour ;
                int useMinutes = minutes >= slotMinutes ? 0 : slotMinutes ;

                time = ((useHour < 10) ? ("0" + useHour) : ("" + useHour)) + ":" + ((useMinutes < 10) ? ("0" + useMinutes) : ("" + useMinutes)) ;

                url += "&start_time=" +  URLEncoder.encode(time, "utf-8") ;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("[SEARCH - ERROR]", e.getMessage()) ;
            return ;
        }

        Log.e("SEARCH", "Search: " + url) ;

        // Make the request
        NetworkManager.getInstance().get("search", url, null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                log("Search: " + response) ;

                // Cleared first so that a parse error below still lets the next search run.
                searching = false ;
                hideLoading() ;

                try {
                    Log.e("[SEARCH]", response) ;

                    JSONObject jsonObject = new JSONObject(response) ;

                    // Old markers are dropped before the new results are read, including when the
                    // API returns an error status.
                    if(mapClubs != null) mapClubs.clear() ;
                    if(map != null) map.clear() ;
                    // An error status only shows the empty view; the adapter on the list is left
                    // as it was.
                    if(jsonObject.has("status") && jsonObject.getString("status").equals("error")) {
                        getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);

                        return ;
                    }

                    JSONArray jsonArray = jsonObject.getJSONArray("results") ;
                    lastSearchResults = jsonArray ;

                    // Filtering and sorting come first, so the markers that centerMapOnCity fits
                    // are the ones for the new results.
                    filterSearchResults(jsonArray);
                    // center the map on the city
                    centerMapOnCity();

                } catch (JSONException e) {
                    showError(getResources().getString(R.string.search_error));
                    Log.e("[SEARCH - ERROR]", e.getMessage()) ;
                }
            }

            @Override
            public void onError(String tag, String response) {
                searching = false ;
                hideLoading() ;

                showError(getResources().getString(R.string.search_error));
            }
        });
    }

    /**
     * Turns per-court search rows into one object per club: each row is checked against the roof
     * and surface filters and the chosen time and duration, and a club keeps its lowest scaled
     * price, a count of matching courts and the list of courts that passed the filters.
     */
    void filterSearchResults(JSONArray jsonArray) {
        if (jsonArray == null) {
            // A null array shows this fixed message and leaves the list and markers unchanged.
            Toast.makeText(self, "Ocorreu um erro na pesquisa e não foi possível obter os resultados", Toast.LENGTH_LONG).show();

            return;
        }


        // filter the search results
        clubs.clear();

        closeNavigationDrawer();

        HashMap<Integer, JSONObject> clubList = new HashMap<Integer, JSONObject>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                int venueID = item.getInt("club_id");

                JSONObject listItem = clubList.get(venueID);

                // First row for a club: the price starts at Float.MAX_VALUE so the first court
                // that passes replaces it, and the slot labels start empty and locked until
                // computeClubSlots fills them.
                if (listItem == null) {
                    listItem = new JSONObject();
                    listItem.put("id", venueID);
                    listItem.put("name", item.getString("club_name"));
                    listItem.put("zone", item.getString("zone"));
                    listItem.put("price", Float.MAX_VALUE);
                    listItem.put("rating_total", item.getString("club_rating"));
                    listItem.put("rating_count", item.getString("club_rating_count"));
                    listItem.put("rating", item.getString("club_rating"));
                    listItem.put("smart", 0);
                    listItem.put("lat", 0);
                    listItem.put("lon", 0);
                    listItem.put("available_fields", 0);
                    listItem.put("fields", new JSONArray());
                    listItem.put("promoted", item.getString("promoted"));
                    listItem.put("members_only", item.getString("members_only"));
                    listItem.put("currency", item.getString("currency"));
                    listItem.put("uses_payment_collaterals", item.getString("uses_payment_collaterals"));
                    listItem.put("slot1", "");
                    listItem.put("slot2", "");
                    listItem.put("slot3", "");
                    listItem.put("slot1_locked", true);
                    listItem.put("slot2_locked", true);
                    listItem.put("slot3_locked", true);
                }

                Button roofButton = (Button) findViewById(R.id.filter_roof);
                Button nonRoofButton = (Button) findViewById(R.id.filter_no_roof);
                Button indoorButton = (Button) findViewById(R.id.filter_indoor);
                Switch availableOnly = (Switch) findViewById(R.id.btn_available_only);
                Switch onlinePayments = (Switch) findViewById(R.id.online_payment_switch);

                // The "filters applied" marker is visible when any roof button is selected or
                // either switch is on.
                if (roofButton.isSelected() || nonRoofButton.isSelected() || indoorButton.isSelected() || availableOnly.isChecked() || onlinePayments.isChecked()) {
                    findViewById(R.id.filters_applied).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.filters_applied).setVisibility(View.INVISIBLE);
                }

                MultiSelectionSpinner surface = (MultiSelectionSpinner) findViewById(R.id.surface_picker);
                List<Integer> surfaces = surface.getSelectedIndicies();

                boolean roofMatches = true;
                // Passes only when exactly one roof button is selected and the court's "roof"
                // value is 1, 0 or 2 for roof, no roof and indoor; with two or three buttons
                // selected, no court passes.
                if (roofButton.isSelected() || nonRoofButton.isSelected() || indoorButton.isSelected()) {
                    roofMatches = (roofButton.isSelected() && !nonRoofButton.isSelected() && !indoorButton.isSelected() && Globals.getIntFromObject(item, "roof") == 1) ||
                            (!roofButton.isSelected() && nonRoofButton.isSelected() && !indoorButton.isSelected() && Globals.getIntFromObject(item, "roof") == 0) ||
                            (!roofButton.isSelected() && !nonRoofButton.isSelected() && indoorButton.isSelected() && Globals.getIntFromObject(item, "roof") == 2);
                }

                boolean surfaceMatches = true;

                // With the "all" entry (index 0) unselected, the court's "surface" must equal the
                // name of one selected surface; spinner index 2 is read from element 1 of the
                // stored array.
                if (!surfaces.contains(0) && surfaces.size() > 0) {
                    // we have to choose from the surface
                    try {
                        JSONArray surfaceJSONArray = new JSONArray(Globals.get("surfaces"));

                        boolean found = false;
                        for (int c = 0; c < surfaces.size(); c++) {
                            if (surfaceJSONArray.getJSONObject(surfaces.get(c) - 1).getString("name").equals(Globals.getStringFromObject(item, "surface"))) {
                                found = true;
                                break;
                            }
                        }
                        surfaceMatches = found;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                boolean match = (roofMatches && surfaceMatches);


                // also take into account the time
                int itemBookingLength = item.getInt("booking_length");
                int minSlotTime = item.getInt("booking_calendar_length");

                int slotsToBook = (chosenDuration / minSlotTime) - 1;
                String t = chosenTime;
                String[] th = t.split(":");
                // Pads the hour so the chosen time compares as text with the slot "start" values,
                // for example "9:30" becomes "09:30".
                t = (Integer.parseInt(th[0]) < 10 ? "0" : "") + (Integer.parseInt(th[0])) + ":" + th[1];

                JSONArray slots = item.getJSONArray("slots");

                // free time from the slot at the chosen time on (the search asks for earlier slots too)
                int chosen = 0;
                while (chosen < slots.length() && !slots.getJSONObject(chosen).getString("start").equals(t)) chosen++;
                int fCounter = 0;

                // Adds up free minutes from the chosen slot until the first locked one: 30-minute
                // slots that are free, free, then locked give 60.
                for (int c = chosen; c < slots.length(); c++) {
                    JSONObject slot = slots.getJSONObject(c);
                    if (!slot.getBoolean("locked")) {
                        fCounter += minSlotTime;
                    } else break;
                }

                // longest run of free time
                int maxCounter = 0;
                int cCounter = 0;

                boolean startTimeMatched = false;
                // A slot with fewer free slots directly after it than slotsToBook is marked locked
                // in the row itself, and computeClubSlots later reads that flag; with 60 minutes
                // and 30-minute slots, a free slot followed by a locked one, or the last slot, is
                // marked.
                for (int c = 0; c < slots.length(); c++) {
                    JSONObject slot = slots.getJSONObject(c);

                    int f = c + 1;
                    int fslotsToBook = 0;
                    while (f < slots.length()) {
                        JSONObject fslot = slots.getJSONObject(f);
                        if (!fslot.getBoolean("locked")) {
                            fslotsToBook++;
                        } else break;
                        f++;
                    }

                    if (fslotsToBook < slotsToBook) {
                        slot.put("locked", true);
                    }

                    // maxCounter ends as the longest run of free minutes left after that marking.
                    if (slot.getBoolean("locked")) {
                        if (cCounter > maxCounter) {
                            maxCounter = cCounter;
                        }
                        cCounter = 0;
                    } else {
                        cCounter += minSlotTime;
                        if (cCounter > maxCounter) {
                            maxCounter = cCounter;
                        }
                    }

                    if (c == chosen) {
                        // the slot at the chosen time must be free
                        startTimeMatched = slot.getString("start").equals(t) & !slot.getBoolean("locked");
                    }
                }

                // consider the booking time, as well
                match = maxCounter < itemBookingLength ? false : match;
                Log.i("Club " + item.getString("club_name"), "Court " + item.getString("id") + ": " + fCounter + " " + chosenDuration);

                match = fCounter < chosenDuration ? false : match;
                match = !startTimeMatched ? false : match;

                if (match) {
                    listItem.put("available_fields", listItem.getInt("available_fields") + 1);
                }

                // only a field that passes the filters counts for its club
                if (roofMatches && surfaceMatches) {
                    // The stored "price" is parsed as a float; a value that is not numeric throws
                    // NumberFormatException.
                    float price = Float.parseFloat(Globals.getStringFromObject(item, "price"));

                    // scale the slot price to the booking length
                    // the club keeps the lowest price of its fields
                    price *= Globals.getFloatFromObject(item, "booking_length") / Globals.getFloatFromObject(item, "booking_calendar_length");

                    if (price < listItem.getDouble("price"))
                        listItem.put("price", price);

                    JSONArray fieldJSONArray = listItem.getJSONArray("fields");
                    fieldJSONArray.put(item);

                    listItem.put("fields", fieldJSONArray);
                    // The club's position is taken from the last court that passed, and its
                    // "smart" score is the sum over those courts.
                    listItem.put("lat", item.getDouble("lat"));
                    listItem.put("lon", item.getDouble("lng"));
                    listItem.put("smart", listItem.getDouble("smart") + Globals.getFloatFromObject(item, "smart"));

                    clubList.put(venueID, listItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // remove all the pins from the map
        for (Iterator<Map.Entry<Marker, JSONObject>> it = mapClubs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Marker, JSONObject> pair = it.next();

            pair.getKey().remove();
            it.remove();
        }

        if(map != null) {
            map.clear();
        }

        // clubList is a HashMap, so the order here is arbitrary until the sort below.
        for (JSONObject lItem : clubList.values()) {
            try {
                clubs.add(lItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        // The comparator reads the sort buttons' current selection, so the order follows whichever
        // one was selected when the search returned.
        Collections.sort(clubs, new CustomComparator());
        loadClubList();
    }

    /**
     * For each club, merges the slots of its roof-matching courts by start time and fills slot1,
     * slot2 and slot3 with the slot before the chosen time, the chosen one and the one after, each
     * with a locked flag.
     */
    void computeClubSlots() {
        Button roofButton = (Button) findViewById(R.id.filter_roof);
        Button nonRoofButton = (Button) findViewById(R.id.filter_no_roof);
        Button indoorButton = (Button) findViewById(R.id.filter_indoor);

        for (int i = 0; i < clubs.size(); i++) {
            try {
                Map<Long, JSONObject> availableSlots = new HashMap<>();

                JSONObject item = clubs.get(i);
                JSONArray fields = item.getJSONArray("fields");

                for (int c = 0; c < fields.length(); c++) {
                    JSONObject fitem = fields.getJSONObject(c);
                    JSONArray fslots = fitem.getJSONArray("slots");

                    boolean roofMatches = true;
                    if (roofButton.isSelected() || nonRoofButton.isSelected() || indoorButton.isSelected()) {
                        roofMatches = (roofButton.isSelected() && !nonRoofButton.isSelected() && !indoorButton.isSelected() && Globals.getIntFromObject(fitem, "roof") == 1) ||
                                (!roofButton.isSelected() && nonRoofButton.isSelected() && !indoorButton.isSelected() && Globals.getIntFromObject(fitem, "roof") == 0) ||
                                (!roofButton.isSelected() && !nonRoofButton.isSelected() && indoorButton.isSelected() && Globals.getIntFromObject(fitem, "roof") == 2);
                    }
                    if (!roofMatches) continue;

                    for (int d = 0; d < fslots.length(); d++) {
                        JSONObject fslot = fslots.getJSONObject(d);

                        String stime = fslot.getString("date") + " " + fslot.getString("start") + ":00";
                        // Timestamp.valueOf reads the text as local time and throws
                        // IllegalArgumentException on a bad format, which skips the rest of this
                        // club and leaves the labels set in filterSearchResults.
                        long unixTime = Timestamp.valueOf(stime).getTime() / 1000L;

                        if (availableSlots.containsKey(unixTime)) {
                            // a slot shared by several fields stays locked only if it is locked on all of them
                            availableSlots.get(unixTime).put("locked", availableSlots.get(unixTime).getBoolean("locked") && fslot.getBoolean("locked"));
                            // The merged slot's status becomes "available" if any court lists it
                            // so.
                            if (fslot.getString("status").equals("available")) {
                                availableSlots.get(unixTime).put("status", "available");
                            }
                        } else {
                            // a copy: merging the other fields' slots must not change this field's own
                            availableSlots.put(unixTime, new JSONObject(fslot.toString()));
                        }
                    }
                }

                ArrayList<Long> slots = new ArrayList<Long>();
                for (Map.Entry<Long, JSONObject> entry : availableSlots.entrySet()) {
                    slots.add(entry.getKey());
                }
                // Keys are seconds since the epoch, so sorting them puts the slots in time order.
                Collections.sort(slots);

                // finally, pick the slots around the chosen time
                long chosenSlot = (Timestamp.valueOf(chosenDate + " " + chosenTime + ":00").getTime() / 1000L);
                boolean available = availableSlots.containsKey(chosenSlot);

                int position = -1;
                int slot1 = -1;
                int slot2 = -1;

                // Labels are reset to empty and locked first, so a position without a neighbouring
                // slot shows an empty, locked label.
                item.put("slot1", "");
                item.put("slot2", "");
                item.put("slot3", "");

                item.put("slot1_locked", true);
                item.put("slot2_locked", true);
                item.put("slot3_locked", true);

                // slot1 becomes the last slot before the chosen time and slot2 the first one after
                // it; their texts go to the first and third labels while the middle keeps its
                // empty label.
                if(!available) {
                    // no slot at the chosen time: take the closest ones before and after it
                    for (int c = 0; c < slots.size(); c++) {
                        if (slots.get(c) < chosenSlot) {
                            slot1 = c;
                        } else {
                            if (slots.get(c) > chosenSlot) {
                                slot2 = c;
                            }

                            break;
                        }
                    }



                    if (slot2 == -1) {
                        item.put("slot2", item.getString("slot2"));
                        item.put("slot2_locked", true);
                    }

                    if (slot1 != -1) {
                        JSONObject slot1Item = availableSlots.get(slots.get(slot1));

                        item.put("slot1", slot1Item.getString("start"));
                        // The locked flag was just set to true, so the result is the slot's own
                        // flag or a start time already past: a free 10:00 slot seen at 11:00 shows
                        // locked.
                        item.put("slot1_locked", item.getBoolean("slot1_locked") == false ? false : slot1Item.getBoolean("locked") || slots.get(slot1) < System.currentTimeMillis() / 1000L);
                    }

                    if (slot2 != -1) {
                        JSONObject slot2Item = availableSlots.get(slots.get(slot2));

                        item.put("slot3", slot2Item.getString("start"));
                        item.put("slot3_locked", item.getBoolean("slot3_locked") == false ? false : slot2Item.getBoolean("locked") || slots.get(slot2) < System.currentTimeMillis() / 1000L);
                    }
                }

                // position is the chosen slot's index; its neighbours fill the first and third
                // labels when they exist.
                if (available) {
                    for (int c = 0; c < slots.size(); c++) {
                        if (slots.get(c) == chosenSlot) {
                            position = c;
                            break;
                        }
                    }

                    if ((position-1) >= 0) {
                        JSONObject prevItem = availableSlots.get(slots.get(position-1));

                        item.put("slot1", prevItem.getString("start"));
                        item.put("slot1_locked", item.getBoolean("slot1_locked") == false ? false : prevItem.getBoolean("locked") || slots.get(position-1) < System.currentTimeMillis() / 1000L);
                    }

                    JSONObject chosenItem = availableSlots.get(slots.get(position));

                    item.put("slot2",  chosenItem.getString("start"));
                    item.put("slot2_locked", item.getBoolean("slot2_locked") ==  false ? false : chosenItem.getBoolean("locked") || slots.get(position) < System.currentTimeMillis() / 1000L);

                    if ((position+1) < slots.size()) {
                        JSONObject nextItem = availableSlots.get(slots.get(position+1));

                        item.put("slot3", nextItem.getString("start"));
                        item.put("slot3_locked", item.getBoolean("slot3_locked") == false ? false : nextItem.getBoolean("locked") || slots.get(position+1) < System.currentTimeMillis() / 1000L);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace() ;
            }

        }
    }


    /**
     * Shows or hides the empty view, fills the slot labels, applies the two switches, adds a
     * marker for each kept club and puts a new adapter on the list.
     */
    void loadClubList() {
        // Uses the club count before the switches below, so the empty view stays hidden when the
        // switches remove every club.
        if (clubs.size() == 0) {
            getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
        } else {
            getLinearLayout(R.id.empty_view).setVisibility(View.GONE);

        }

        computeClubSlots() ;

        Switch availableOnly = (Switch) findViewById(R.id.btn_available_only);
        Switch onlinePayments = (Switch) findViewById(R.id.online_payment_switch);

        ArrayList<JSONObject> filteredClubs = new ArrayList<>() ;

        for(int i = 0 ; i < clubs.size() ; i++) {
            JSONObject item = clubs.get(i) ;
            try {
                // With "available only" on, a club is skipped if the label that equals the chosen
                // time is locked, and also if no label equals the chosen time at all.
                if (availableOnly.isChecked()) {
                    if ((item.has("slot1_locked") && item.has("slot1") && item.getString("slot1").equals(chosenTime) && item.getBoolean("slot1_locked")) ||
                            (item.has("slot2_locked") && item.has("slot2") && item.getString("slot2").equals(chosenTime) && item.getBoolean("slot2_locked")) ||
                            (item.has("slot3_locked") && item.has("slot3") && item.getString("slot3").equals(chosenTime) && item.getBoolean("slot3_locked"))) {
                        continue;
                    }

                    boolean available = false ;
                    if(item.has("slot1") && item.getString("slot1").equals(chosenTime)) {
                        available = true ;
                    }

                    if(item.has("slot2") && item.getString("slot2").equals(chosenTime)) {
                        available = true ;
                    }

                    if(item.has("slot3") && item.getString("slot3").equals(chosenTime)) {
                        available = true ;
                    }

                    if(!available) {
                        continue ;
                    }
                }

                // getInt also accepts a numeric string, which is how filterSearchResults stored
                // this value; a club with 0 is skipped while the online payment switch is on.
                if (onlinePayments.isChecked() && item.getInt("uses_payment_collaterals") == 0) {
                    continue;
                }

                filteredClubs.add(item) ;

                // Markers are added only for clubs that pass the switches, so the map and the list
                // show the same clubs.
                addMapMarker(item) ;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // A new adapter per search receives the chosen time and the delegate, which routes its
        // info action to onInfoClicked.
        adapter = new ClubListAdapter(this, filteredClubs, chosenTime);
        adapter.delegate = this ;

        getListView(R.id.search_list).setAdapter(adapter);

    }

    /**
     * Adds one marker for a club, labelled with the whole-number part of its price and its
     * currency, or with a lock image for members-only clubs, and records it in mapClubs.
     */
    void addMapMarker(JSONObject item) {
        // Float.toString always has a dot, so 17.5 gives "17" and 20.0 gives "20".
        String priceString = Float.toString(Globals.getFloatFromObject(item, "price"));
        String[] priceStringParts = priceString.split("\\.");

        String displayPrice = priceStringParts.length > 0 ? priceStringParts[0] : priceString;

        iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);

        MarkerOptions mo = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(displayPrice + item.optString("currency"))))
                .position(new LatLng( Globals.getFloatFromObject(item, "lat"), Globals.getFloatFromObject(item, "lon")) )
                .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        // For members-only clubs the price icon is replaced by the lock image, so those markers
        // show no price.
        if(Globals.getIntFromObject(item, "members_only") == 1) {
            ImageView imageView = new ImageView(self);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(70,60);

            imageView.setImageDrawable(getResources().getDrawable(R.drawable.lock));
            imageView.setLayoutParams(params);
            imageView.setPadding(10, 10, 10, 10);

            iconFactory.makeIcon("");
            iconFactory.setContentView(imageView);

            mo = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon()))
                    .position(new LatLng( Globals.getFloatFromObject(item, "lat"), Globals.getFloatFromObject(item, "lon")) )
                    .anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        }


        // A marker that cannot be added is not recorded either, so centerMapOnCity and marker taps
        // never see it.
        try {
            Marker mk = map.addMarker(mo) ;
            mapClubs.put(mk, item) ;
        } catch(NullPointerException e) {
            // the map may not be ready yet
            e.printStackTrace();
        }
    }

    /**
     * Places a single user-position marker at the given location, or at fixed fallback coordinates
     * when loc is null; the map must already be ready.
     */
    void centerOnMyPosition(Location loc) {
        if (!shouldRecenter) return ;

        double lat = 41.1621 ;
        double lon = -8.622 ;

        if(loc != null) {
            lat = loc.getLatitude() ;
            lon = loc.getLongitude() ;
        }

        if(userPosition == null) {
            MarkerOptions mo = new MarkerOptions();

            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.userpos));
            mo.position(new LatLng(lat, lon));

            userPosition = map.addMarker(mo) ;
        } else {
            MarkerOptions mo = new MarkerOptions();

            mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.userpos));
            mo.position(new LatLng(lat, lon));

            // The old marker is removed before the new one is added, so only one user marker
            // exists.
            userPosition.remove() ;
            userPosition = map.addMarker(mo) ;
        }
    }
    /**
     * Animates the camera so every recorded club marker is in view, with 50 pixels of padding.
     */
    void centerMapOnCity() {
        if (!shouldRecenter) return ;

        int count = 0 ;
        // fit the map to all the club markers
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (Map.Entry<Marker, JSONObject> entry: mapClubs.entrySet()) {
            builder.include(entry.getKey().getPosition()) ;

            count ++;
        }

        // LatLngBounds.Builder.build() throws when no point was included, so with no markers the
        // camera is left alone.
        if(count == 0) return ;

        int padding = 50 ;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding) ;

        if(map != null) {
            map.animateCamera(cu);
        }
    }

    /**
     * Adapter callback: opens the club screen with the club JSON and every search setting,
     * including the day index, duration and sport.
     */
    @Override
    public void onInfoClicked(JSONObject club) {
        Intent i = new Intent(this, ClubViewActivity.class);

        i.putExtra("club", club.toString());
        i.putExtra("date", chosenDate);
        i.putExtra("date_index", chosenDateIndex) ;
        i.putExtra("time", chosenTime);
        i.putExtra("duration", chosenDuration);
        i.putExtra("sport", chosenSport);
        i.putExtra("sport_id", chosenSportID);

        startActivity(i);
    }

    /**
     * Builds the surface spinner with "all" plus every stored surface, all selected, wires the
     * filter and sort buttons to onClick and selects the smart sort.
     */
    void initFilterControls() {
        try {
            JSONArray surfaceJSONArray = new JSONArray(Globals.get("surfaces")) ;
            // One more slot than there are surfaces because index 0 is "all": with 3 surfaces this
            // holds {0, 1, 2, 3} and selects everything.
            int indexes[] = new int[surfaceJSONArray.length() + 1] ;
            surfaces.add(getString(R.string.todos)) ;
            for (int i = 0 ; i < surfaceJSONArray.length() ; i++) {
                JSONObject surface = surfaceJSONArray.getJSONObject(i) ;
                surfaces.add(Globals.getString(surface.getString("name"))) ;
                indexes[i] = i ;
            }
            indexes[surfaceJSONArray.length()] = surfaceJSONArray.length() ;

            MultiSelectionSpinner spinner = (MultiSelectionSpinner) findViewById(R.id.surface_picker);
            spinner.setItems(surfaces);

            spinner.delegate = new MultiSelectionSpinner.MultiSelectionSpinnerDelegate() {

                @Override
                public void onItemClicked(int pos) {
                    // Choosing "all" selects every entry; unselecting a specific surface also
                    // unselects "all"; if nothing is left selected, everything is selected again,
                    // so the filter is never empty.
                    if (pos == 0 && spinner.isIndexSelected(0)) {
                        // selecting "all" selects every surface
                        spinner.setSelection(indexes);
                    } else {
                        if(pos != 0 && !spinner.isIndexSelected(pos)) {
                            spinner.setIndexSelected(0, false);
                        }
                        if(spinner.getSelectedIndicies().size() == 0) {
                            spinner.setSelection(indexes);
                        }
                    }
                }
            };

            spinner.setSelection(indexes);
        } catch (JSONException e){
            e.printStackTrace();
        }


        Button applyButton = (Button) findViewById(R.id.filter_apply) ;
        Button clearButton = (Button) findViewById(R.id.filter_clear) ;
        // sorting
        Button smartSorter = (Button) findViewById(R.id.order_smart) ;
        Button nameSorter = (Button) findViewById(R.id.order_name) ;
        Button priceSorter = (Button) findViewById(R.id.order_price) ;
        Button ratingSorter = (Button) findViewById(R.id.order_rating) ;
        // filters
        Button roofFilter = (Button) findViewById(R.id.filter_roof) ;
        Button nonRoofFilter = (Button) findViewById(R.id.filter_no_roof) ;
        Button indoorFilter = (Button) findViewById(R.id.filter_indoor) ;

        applyButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        smartSorter.setOnClickListener(this);
        nameSorter.setOnClickListener(this);
        priceSorter.setOnClickListener(this);
        ratingSorter.setOnClickListener(this);

        roofFilter.setOnClickListener(this);
        nonRoofFilter.setOnClickListener(this);
        indoorFilter.setOnClickListener(this);

        // sort by smartness by default
        smartSorter.setSelected(true);
    }

    /**
     * Handles the date bar dialog, the members-only notice, the list/map toggle, the filter and
     * sort buttons and "clear"; roof, sort and "clear" taps only change selection states, which
     * take effect on the next search.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.date_picker_container) {
            final Dialog dialog = openDemonPicker(chosenDate, chosenTime, chosenDuration);

            //adding button click event
            dialog.findViewById(R.id.demon_ok).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringPicker dayPicker = (StringPicker) dialog.findViewById(R.id.pick_day);
                    StringPicker dPicker = (StringPicker) dialog.findViewById(R.id.pick_duration);
                    StringPicker hPicker = (StringPicker) dialog.findViewById(R.id.pick_hour);

                    // save current day
                    Calendar c = Calendar.getInstance(); // this takes current date
                    // The day picker value is the offset in days from today and is also kept as
                    // chosenDateIndex for the "today"/"tomorrow" labels.
                    c.add(Calendar.DATE, dayPicker.getCurrent());

                    chosenDate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
                    chosenDateIndex = dayPicker.getCurrent() ;

                    // The hour picker moves in half hours: value 37 gives hour 18 and, being odd,
                    // "18:30".
                    int hour = hPicker.getCurrent() / 2;
                    chosenTime = (hour < 10 ? "0" : "") + hour + ":" + (hPicker.getCurrent() % 2 > 0 ? "30" : "00");

                    chosenDuration = dPicker.getCurrent();

                    // Duration picker values 0 to 3 become 30, 60, 90 and 120 minutes.
                    if (chosenDuration == 0) {
                        chosenDuration = 30;
                    } else if (chosenDuration == 1) {
                        chosenDuration = 60;
                    } else if (chosenDuration == 2) {
                        chosenDuration = 90;
                    } else if (chosenDuration == 3) {
                        chosenDuration = 120;
                    }

                    Globals.put("lastChosenDate", chosenDate);
                    Globals.put("lastChosenTime", chosenTime);

                    // The new search starts before the dialog closes; its results arrive later,
                    // while the date bar below updates at once.
                    showLoading(R.string.loading_title, R.string.profile_loading_message);
                    search();

                    dialog.dismiss();

                    // update the resume strip
                    updateDateBar();
                }
            });
            dialog.findViewById(R.id.demon_cancel).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } else if (v.getId() == R.id.members_only) {
            Toast.makeText(self, getString(R.string.clube_reservado_socios), Toast.LENGTH_LONG).show();
        } else if( v.getId() == R.id.search_toggle_map) {
            // Ignores taps while a transition is running; the animation's end listener clears the
            // flag.
            if(mapTransitionAnimating) return ;
            mapTransitionAnimating = true ;

            // animate between map / list
            if(mapVisible) {
                showList();
            } else {
                showMap();
            }

            // Flipped right away, so mapVisible already describes the target view while the fade
            // is running.
            mapVisible = !mapVisible ;
        } else if(v.getId() == R.id.filter_roof) {
            // set the selection state on a button
            v.setSelected(!v.isSelected());
        } else if(v.getId() == R.id.filter_no_roof) {
            v.setSelected(!v.isSelected());
        } else if(v.getId() == R.id.filter_indoor) {
            v.setSelected(!v.isSelected());
        } else if(v.getId() == R.id.filter_apply) {
            showLoading(R.string.loading_title, R.string.profile_loading_message);
            // Reruns the whole search so that every filter and the selected sort apply to fresh
            // results.
            search();
        }  else {

            // sorting
            Button smartSorter = (Button) findViewById(R.id.order_smart) ;
            Button nameSorter = (Button) findViewById(R.id.order_name) ;
            Button priceSorter = (Button) findViewById(R.id.order_price) ;
            Button ratingSorter = (Button) findViewById(R.id.order_rating) ;

            // The four sort buttons act as one group with exactly one selected; the list is
            // re-sorted only when the next search returns.
            if(v.getId() == R.id.order_smart) {
                smartSorter.setSelected(true) ;
                nameSorter.setSelected(false) ;
                priceSorter.setSelected(false) ;
                ratingSorter.setSelected(false) ;
            } else if(v.getId() == R.id.order_name) {
                smartSorter.setSelected(false) ;
                nameSorter.setSelected(true) ;
                priceSorter.setSelected(false) ;
                ratingSorter.setSelected(false) ;
            } else if(v.getId() == R.id.order_price) {
                smartSorter.setSelected(false) ;
                nameSorter.setSelected(false) ;
                priceSorter.setSelected(true) ;
                ratingSorter.setSelected(false) ;
            } else if(v.getId() == R.id.order_rating) {
                smartSorter.setSelected(false) ;
                nameSorter.setSelected(false) ;
                priceSorter.setSelected(false) ;
                ratingSorter.setSelected(true) ;
            } else if(v.getId() == R.id.filter_clear) {
                smartSorter.setSelected(true) ;
                nameSorter.setSelected(false) ;
                priceSorter.setSelected(false) ;
                ratingSorter.setSelected(false) ;

                // filters
                Button roofFilter = (Button) findViewById(R.id.filter_roof) ;
                Button nonRoofFilter = (Button) findViewById(R.id.filter_no_roof) ;
                Button indoorFilter = (Button) findViewById(R.id.filter_indoor) ;
                Switch availableOnlyFilter = (Switch) findViewById(R.id.btn_available_only);
                Switch onlineFilter = (Switch) findViewById(R.id.online_payment_switch);

                roofFilter.setSelected(false);
                nonRoofFilter.setSelected(false);
                indoorFilter.setSelected(false);

                try {
                    JSONArray surfaceJSONArray = new JSONArray(Globals.get("surfaces")) ;
                    int indexes[] = new int[surfaceJSONArray.length() + 1] ;

                    for (int i = 0 ; i < surfaceJSONArray.length() ; i++) {
                        indexes[i] = i ;
                    }

                    indexes[surfaceJSONArray.length()] = surfaceJSONArray.length() ;

                    MultiSelectionSpinner spinner = (MultiSelectionSpinner) findViewById(R.id.surface_picker);
                    spinner.setSelection(indexes);
                } catch (JSONException e){
                    e.printStackTrace();
                }


                availableOnlyFilter.setChecked(false);
                onlineFilter.setChecked(false);
            }
        }

        // Also passes the click to SideBarActivity's handler, except when a toggle tap was ignored
        // during a transition.
        super.onClick(v);
    }


    /**
     * Fades the list and date bar out for 500 ms, then fades the map in for another 500 ms; when
     * done, the list and date bar are hidden and toggling is allowed again.
     */
    void showMap() {
        findViewById(R.id.search_map).setVisibility(View.VISIBLE);

        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha", 1.f, 0.f);
        listAnimator.setDuration(500) ;
        ObjectAnimator dateAnimator = ObjectAnimator.ofFloat(findViewById(R.id.date_picker_container), "alpha", 1.f, 0.f);
        dateAnimator.setDuration(500) ;

        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha", 0.f, 1.f);
        mapAnimator.setDuration(500) ;

        AnimatorSet animatorSet = new AnimatorSet();
        // play(map).after(list).with(date) runs the list and date fades together and starts the
        // map fade after them.
        animatorSet.play(mapAnimator).after(listAnimator).with(dateAnimator);
        animatorSet.start();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.search_list).setVisibility(View.GONE);
                findViewById(R.id.date_picker_container).setVisibility(View.GONE);
                mapTransitionAnimating = false ;
            }
        });

        ((FloatingActionButton)findViewById(R.id.search_toggle_map)).setImageDrawable(getResources().getDrawable(R.drawable.ic_list_white_48dp));

        // center the map when it's visible
        centerMapOnCity();
    }

    /**
     * The reverse of showMap: the map fades out first, then the list and date bar fade in, and the
     * map is hidden when done.
     */
    void showList() {
        findViewById(R.id.search_list).setVisibility(View.VISIBLE);
        findViewById(R.id.date_picker_container).setVisibility(View.VISIBLE);

        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_map), "alpha", 1.f, 0.f);
        mapAnimator.setDuration(500) ;

        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_list), "alpha", 0.f, 1.f);
        listAnimator.setDuration(500) ;

        ObjectAnimator dateAnimator = ObjectAnimator.ofFloat(findViewById(R.id.date_picker_container), "alpha", 0.f, 1.f);
        dateAnimator.setDuration(500) ;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(listAnimator).after(mapAnimator).with(dateAnimator);
        animatorSet.start();

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.search_map).setVisibility(View.GONE);
                mapTransitionAnimating = false ;
            }
        });

        ((FloatingActionButton)findViewById(R.id.search_toggle_map)).setImageDrawable(getResources().getDrawable(R.drawable.ic_map_white_48dp));

    }

    /**
     * Asks for the map asynchronously, stores it when ready and hooks marker taps to the
     * description panel and map taps to closing it.
     */
    void setupMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.search_map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap ;

                // The camera starts at fixed coordinates at zoom 15 and zooms out to 10 over two
                // seconds; centerMapOnCity later moves it to the results.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.558, 9.927), 15f));
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                map.getUiSettings().setZoomControlsEnabled(false);

                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning false lets the map run its default marker handling; in
                        // single-field mode that is all that happens.
                        if(!shouldSearch) return false  ;

                        JSONObject obj = mapClubs.get(marker) ;
                        if(obj != null) {
                            LinearLayout descriptionLayout = getLinearLayout(R.id.search_description) ;

                            expand(descriptionLayout);

                            fillDescriptionCell(obj);
                        }
                        return false;
                    }
                }) ;

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // the user clicked outside any of the markers
                        collapse(getLinearLayout(R.id.search_description));
                    }
                });

            }
        });

        // The map starts fully transparent; showMap fades it in.
        findViewById(R.id.search_map).setAlpha(0.f);
    }

    /**
     * Fills the panel shown under the map for one club: promoted badge, members-only notice or
     * price, rating, first court's thumbnail, free-court count, the three time labels and a tap
     * action that opens the club.
     */
    void fillDescriptionCell(final JSONObject club) {
        final LinearLayout layout = getLinearLayout(R.id.search_description) ;
        LinearLayout lclick = (LinearLayout)layout.findViewById(R.id.search_cell_info) ;


        if(Globals.getIntFromObject(club, "promoted") > 0) {
            layout.findViewById(R.id.search_cell_venue_promoted).setVisibility(View.VISIBLE);
        } else {
            layout.findViewById(R.id.search_cell_venue_promoted).setVisibility(View.GONE);
        }

        ImageView image = (ImageView) layout.findViewById(R.id.search_cell_image);

        TextView name = (TextView) layout.findViewById(R.id.search_cell_venue_name);
        TextView zone = (TextView) layout.findViewById(R.id.search_cell_zone);
        TextView price = (TextView) layout.findViewById(R.id.search_cell_venue_price);

        Button viewClub = (Button) layout.findViewById(R.id.search_cell_view_club);

        if(Globals.getIntFromObject(club, "members_only") > 0) {
            price.setVisibility(View.GONE);

            layout.findViewById(R.id.members_only).setVisibility(View.VISIBLE);
        } else {
            price.setVisibility(View.VISIBLE);

            layout.findViewById(R.id.members_only).setVisibility(View.GONE);
        }

        // set the club rating and rating count (if any)
        RatingBar ratingBar = layout.findViewById(R.id.rtbProductRating);
        // Sets the stars and the one-decimal text from the same "rating" value.
        ratingBar.setRating ( (float) Globals.getDoubleFromObject(club, "rating") ) ;
        TextView ratingCount = layout.findViewById(R.id.search_cell_rating_count);
        TextView ratingTextView = layout.findViewById(R.id.rating_value);

        ratingCount.setText( "" + Globals.getIntFromObject(club, "rating_count"));
        ratingTextView.setText(String.format("%.1f", (float) Globals.getDoubleFromObject(club, "rating")) ) ;



        try {
            JSONArray fields = club.getJSONArray("fields") ;

            // The thumbnail comes from the first court in the club's list; a club with no courts
            // keeps the previous image.
            if(fields.length() > 0) {
                JSONObject f = fields.getJSONObject(0);
                Picasso.with(self).load(Globals.api("get_court_thumbnail/" + Globals.getIntFromObject(f, "id"))).into(image);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        name.setText(Globals.getStringFromObject(club, "name"));
        zone.setText(Globals.getStringFromObject(club, "zone"));

        int available = Globals.getIntFromObject(club, "available_fields");

        // One free court uses the singular string, any other count the plural; zero is replaced by
        // the "unavailable" text in a grey colour.
        if(available == 1) {
            viewClub.setText(""+available + " " + getString(R.string.campo_livre)) ;
        } else {
            viewClub.setText(""+available + " " + getString(R.string.campos_livres)) ;
        }

        if(available == 0) {
            viewClub.setSelected(true);
            viewClub.setTextColor(Color.rgb(202, 202, 202));
            viewClub.setText(getString(R.string.indisponivel));
        }

        final LinearLayout rowView = layout ;
        // The three touch listeners only shade the panel while pressed and return false, so the
        // click listener still fires.
        rowView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rowView.setBackgroundColor(Color.parseColor("#efefef")) ;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rowView.setBackgroundColor(Color.parseColor("#ffffff")) ;
                } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });

        lclick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rowView.setBackgroundColor(Color.parseColor("#efefef")) ;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rowView.setBackgroundColor(Color.parseColor("#ffffff")) ;
                } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });


        viewClub.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    rowView.setBackgroundColor(Color.parseColor("#efefef")) ;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    rowView.setBackgroundColor(Color.parseColor("#ffffff")) ;
                } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });

        String priceString = "" + Float.parseFloat(Globals.getStringFromObject(club, "price"));
        String[] priceStringParts = priceString.split("\\.");

        // Drops a zero fraction and keeps any other: "20.0" becomes "20" and "17.5" stays "17.5".
        String displayPrice = priceStringParts.length > 1 ? (Integer.parseInt(priceStringParts[1]) == 0 ? priceStringParts[0] : priceString) : priceString;

        price.setText(getString(R.string.desde) + " " + displayPrice + club.optString("currency"));

        // add the time slots
        try {
            LinearLayout slot1Layout = (LinearLayout) rowView.findViewById(R.id.slot1_container);
            LinearLayout slot2Layout = (LinearLayout) rowView.findViewById(R.id.slot2_container);
            LinearLayout slot3Layout = (LinearLayout) rowView.findViewById(R.id.slot3_container);

            TextView slot1TextView = (TextView) rowView.findViewById(R.id.slot1);
            TextView slot2TextView = (TextView) rowView.findViewById(R.id.slot2);
            TextView slot3TextView = (TextView) rowView.findViewById(R.id.slot3);

            // Locked labels get the grey background and free ones the blue background; the label
            // text is the same either way.
            if (club.getBoolean("slot1_locked")) {
                slot1Layout.setBackgroundColor(self.getResources().getColor(R.color.ac_e0e0e0));
                slot1TextView.setTextColor(self.getResources().getColor(R.color.ac_white));
                slot1TextView.setText(club.getString("slot1"));
            } else {
                slot1Layout.setBackgroundColor(self.getResources().getColor(R.color.ac_00afd2));
                slot1TextView.setTextColor(self.getResources().getColor(R.color.ac_white));
                slot1TextView.setText(club.getString("slot1"));
            }

            if (club.getBoolean("slot2_locked")) {
                slot2Layout.setBackgroundColor(self.getResources().getColor(R.color.ac_e0e0e0));
                slot2TextView.setTextColor(self.getResources().getColor(R.color.ac_white));
                slot2TextView.setText(club.getString("slot2"));
            } else {
                slot2Layout.setBackgroundColor(self.getResources().getColor(R.color.ac_00afd2));
                slot2TextView.setTextColor(self.getResources().getColor(R.color.ac_white));
                slot2TextView.setText(club.getString("slot2"));
            }

            if (club.getBoolean("slot3_locked")) {
                slot3Layout.setBackgroundColor(self.getResources().getColor(R.color.ac_e0e0e0));
                slot3TextView.setTextColor(self.getResources().getColor(R.color.ac_white));
                slot3TextView.setText(club.getString("slot3"));
            } else {
                slot3Layout.setBackgroundColor(self.getResources().getColor(R.color.ac_00afd2));
                slot3TextView.setTextColor(self.getResources().getColor(R.color.ac_white));
                slot3TextView.setText(club.getString("slot3"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is the same view as the panel above; a tap opens the club with only the club JSON,
        // date and time, unlike onInfoClicked, which also sends duration, day index and sport.
        findViewById(R.id.search_description).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the club when touched
                Intent i = new Intent(self, ClubViewActivity.class) ;

                i.putExtra("club", club.toString()) ;
                i.putExtra("date", chosenDate) ;
                i.putExtra("time", chosenTime) ;

                startActivity(i) ;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);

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
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Orders clubs with promoted ones first (higher "promoted" value first), then by the selected
     * sort: smart and rating from high to low, name and price from low to high; with no sort
     * selected, clubs compare equal.
     */
    public class CustomComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {
            // The buttons are looked up on every comparison, so the sort follows their selection
            // state at the time the sort runs.
            Button smartSorter = (Button) findViewById(R.id.order_smart) ;
            Button nameSorter = (Button) findViewById(R.id.order_name) ;
            Button priceSorter = (Button) findViewById(R.id.order_price) ;
            Button ratingSorter = (Button) findViewById(R.id.order_rating) ;

            if(Globals.getIntFromObject(o1, "promoted") != Globals.getIntFromObject(o2, "promoted") )
                return Integer.compare(Globals.getIntFromObject(o2, "promoted"), Globals.getIntFromObject(o1, "promoted")) ;

            if(smartSorter.isSelected()) {
                return Double.compare(Globals.getDoubleFromObject(o2, "smart"), Globals.getDoubleFromObject(o1, "smart"));
            } else if(nameSorter.isSelected()) {
                return Globals.getStringFromObject(o1, "name").compareTo(Globals.getStringFromObject(o2, "name")) ;
            } else if(priceSorter.isSelected()) {
                return Double.compare(Globals.getDoubleFromObject(o1, "price"), Globals.getDoubleFromObject(o2, "price")) ;
            } else if(ratingSorter.isSelected()) {
                return Double.compare(Globals.getDoubleFromObject(o2, "rating"), Globals.getDoubleFromObject(o1, "rating")) ;
            }

            return 0 ;
        }
    }
}
