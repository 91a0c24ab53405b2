/*
 * Shows one club and lets the user book one of its courts. onCreate fetches the club record and
 * merges its courts and ratings into the club JSON. init then fills the header, photos, schedule
 * and amenities, starts the price list download and the slot search, and sets up the maps one
 * second later. search asks the server for free slots on the chosen date, time and sport, and
 * addField turns each court into a row of slot buttons whose stored flags decide what a tap does.
 * A bookable tap opens a dialog whose helpers share lastField, lastSlot, durationIndexes,
 * chosenTier and complementBoxes, and they must run in the order onSlotClicked sets; prices come
 * either from the downloaded court price list or from an asynchronous server call that locks the
 * confirm button until it answers, and doBooking then passes everything to the confirmation
 * screen. The chosen date, day offset, time and sport are static, so every instance of this screen
 * shares them and the date picker rewrites them.
 */
package pt.priravan.aircourts.v1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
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
import com.google.maps.android.ui.IconGenerator;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.RatingsListAdapter;
import pt.priravan.aircourts.objects.ACPhoto;
import pt.priravan.aircourts.objects.ACPrice;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.DebugManager;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.support.StringPicker;

/**
 * The instance fields below hold one screen's state: the club JSON, the two map handles, and the
 * booking dialog's working values, which are overwritten each time another slot is tapped.
 */
public class ClubViewActivity extends ACBaseActivity implements View.OnClickListener {
    /**
     * Public static switch read by search: while it is false a search only hides the loading
     * overlay and returns, so no slots are fetched.
     */
    public static boolean shouldSearch = true;
    /**
     * Expected as yyyy-MM-dd; updateDateBar splits it on dashes and parses the third part, so
     * another format makes that parse throw. Being static, it is shared by every instance of this
     * screen.
     */
    static String chosenDate = "";
    /**
     * Offset in days from today, as produced by the date picker: 0 shows the today label, 1 the
     * tomorrow label, anything else a short weekday and the day number.
     */
    static int chosenDateIndex;
    /**
     * Start time as HH:mm; it is sent URL-encoded to the server and shown unchanged in the date
     * bar.
     */
    static String chosenTime = "";
    /**
     * Sport id used in both server queries; 0 matches the synthetic all-sports entry that onCreate
     * puts at the head of sports.
     */
    static int chosenSport;
    IconTextView favIcon;
    /**
     * Small embedded map in the address section; its tap handler opens the full-screen map held in
     * mapBig.
     */
    private GoogleMap map;
    /**
     * Full-screen map shown by showMap; centerMap moves its camera, so it has to be assigned by
     * initMap's callback first.
     */
    private GoogleMap mapBig;
    /**
     * Club marker on the small map; centerMap reads its position, which exists only after
     * addMapMarker ran inside the small map's ready callback.
     */
    Marker marker = null;
    Marker markerBig = null;
    /**
     * True while the full-screen map is open; onClick then makes the share button close the map
     * instead of sharing.
     */
    private boolean mapVisible = false;
    private boolean mapTransitionAnimating = false;
    /**
     * Club record as rebuilt in onCreate: the server's club object plus fields (the courts),
     * ratings, lat and lon from the first court, a rating rounded to one decimal and rating_count.
     * init and nearly every later method read from it.
     */
    JSONObject club = null;
    boolean isFavorite = false;
    /**
     * Court and slot of the dialog currently open; onSlotClicked sets both before building the
     * dialog contents, and fillSpinners, reloadExtras, calculatePrice and doBooking read them.
     */
    JSONObject lastField = null;
    JSONObject lastSlot = null;
    /**
     * Ratings array from the latest search, handed to the all-ratings screen through a global when
     * that button is tapped.
     */
    JSONArray clubRatings = null;
    Dialog lastDialog = null;
    /**
     * Id of the selected price tier, or 0 when the court has no tiers; reloadExtras filters extras
     * by it and calculatePrice sends it as the tier query parameter.
     */
    int chosenTier = 0;
    /**
     * Set while a second-system price request is in flight; doBooking returns at once while it is
     * true, so the confirm action is ignored until the reply or its failure arrives.
     */
    boolean calculatingPrice = false;
    /**
     * Last computed total; the first pricing system sets it at once, the second from the server
     * reply. doBooking forwards it together with basePrice and extraPrice.
     */
    float price = 0f;
    float basePrice = 0f;
    float extraPrice = 0f;
    /**
     * Check boxes for the extras currently listed in the dialog; each box's tag holds its extra as
     * a JSON string, which calculatePrice and doBooking parse back to collect the checked ids or
     * objects.
     */
    ArrayList<CheckBox> complementBoxes = new ArrayList<CheckBox>();
    /**
     * Every sport seen on any searched court, keyed by the sport id as a string; updateDateBar
     * looks up the chosen sport's name here, so the label can only resolve after a search has
     * added courts.
     */
    HashMap<String, JSONObject> clubSports = new HashMap<String, JSONObject>();
    /**
     * Sport list for the picker, with the all-sports entry of id 0 first and the rest sorted by
     * id; the picker's row index is mapped back to a sport id through this list.
     */
    ArrayList<JSONObject> sports = new ArrayList<JSONObject>();
    IconGenerator iconFactory = null;
    /**
     * Guards search against overlapping requests; both network callbacks clear it.
     */
    boolean searching = false;
    /**
     * Reset by search and increased by addField; search only compares it with zero to decide
     * whether the empty view shows.
     */
    int totalSlots = 0;
    View emptyView = null;
    /**
     * Handler that processRatings uses to delay the final scroll and the reveal of the preview
     * list.
     */
    final Handler handler = new Handler();
    /**
     * Built by fillSpinners in the same order as the duration spinner's rows: first is the row
     * index, second the duration in minutes. getDurationFromIndex reads it by spinner position, so
     * it must be rebuilt whenever that spinner's adapter is.
     */
    ArrayList<Pair<Integer,Integer>> durationIndexes = new ArrayList<Pair<Integer,Integer>>();
    /**
     * Orders sport objects by ascending numeric id, which places the all-sports entry of id 0
     * ahead of any positive id.
     */
    public static Comparator<JSONObject> sportsComparator = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject o1, JSONObject o2) {

            try {
                return Integer.valueOf(o1.getInt("id")).compareTo(
                        o2.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // When either object lacks a numeric id the pair counts as equal and the sort goes on
            // instead of aborting.
            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_club_view);

        Bundle extras = getIntent().getExtras();
        // The screen needs either a full club JSON or just its id; with neither it logs and
        // finishes at once.
        if (extras != null && (extras.containsKey("club") || extras.containsKey("club_id"))) {
            // Missing extras leave the statics as null strings or 0; the date and time are
            // URL-encoded below and the date is parsed later by updateDateBar.
            ClubViewActivity.chosenDate = extras.getString("date");
            ClubViewActivity.chosenDateIndex = extras.getInt("date_index");
            ClubViewActivity.chosenTime = extras.getString("time");
            ClubViewActivity.chosenSport = extras.getInt("sport_id");

            try {
                showLoading(getString(R.string.a_carregar), getString(R.string.a_carregar_informacao_do_campo));

                // Stays -1 only if neither key is present, which the enclosing check already
                // excludes.
                int clubId = -1;

                // A passed club object is parsed only for its id here; on success it is replaced
                // by the server's fuller version.
                if (extras.containsKey("club")) {
                    club = new JSONObject(extras.getString("club"));
                    clubId = club.getInt("id");
                }
                else if (extras.containsKey("club_id"))
                    clubId = extras.getInt("club_id");

                // The date and time are encoded so characters such as the colon travel inside the
                // query, for example 18:30 becomes 18%3A30 in the time parameter.
                String apiCall = "club/" + clubId + "?sport=" + ClubViewActivity.chosenSport + "&date=" + URLEncoder.encode(ClubViewActivity.chosenDate, "UTF-8") + "&time=" + URLEncoder.encode(ClubViewActivity.chosenTime, "UTF-8");
                String clubUrl = NetworkManager.api2(apiCall);

                // The overlay shown above is hidden by the failure branches here, or later by
                // search once init starts it.
                NetworkManager.getInstance().get("club", clubUrl, null, new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String tag, String response) {

                        try {
                            // Get the club data and its courts and ratings
                            JSONObject dataObj = new JSONObject(response);

                            // Only a success flag of true builds the club; false hides the overlay
                            // and shows a generic error, while a malformed body only hides the
                            // overlay.
                            if (dataObj.getBoolean("success")) {

                                club = dataObj.getJSONObject("club");
                                // Courts and ratings are folded into club so every later method
                                // can read them from one object.
                                club.put("fields", dataObj.getJSONArray("courts"));
                                JSONArray ratingsArray = dataObj.getJSONArray("ratings");
                                club.put("ratings", ratingsArray);

                                JSONObject clubDetail = dataObj.getJSONObject("club");

                                // Rounds to one decimal by scaling: a club_rating of 4.26 becomes
                                // 42.6, rounds to 43 and divides back to 4.3.
                                double clubRating = Math.round(clubDetail.getDouble("club_rating") * 10.0d) / 10.0d;

                                // Coordinates come from the first court, and its lng key is stored
                                // as lon, the key initMap and the markers read. With no courts,
                                // club keeps whatever lat and lon it already had.
                                if (dataObj.getJSONArray("courts").length() > 0) {
                                    JSONObject court = dataObj.getJSONArray("courts").getJSONObject(0);

                                    club.put("lat", court.getString("lat"));
                                    club.put("lon", court.getString("lng"));
                                }

                                club.put("rating", clubRating);
                                club.put("rating_count", clubDetail.getInt("club_rating_count"));

                                /* Populate the sports array */
                                sports.clear();

                                // A synthetic entry with id 0 stands for all sports; it is added
                                // before sorting and ends up at index 0 of the picker list.
                                JSONObject allSportsObj = new JSONObject();
                                allSportsObj.put("id", 0);
                                allSportsObj.put("name", getString(R.string.todos));
                                sports.add(allSportsObj);

                                JSONArray sportsArray = dataObj.getJSONArray("sports");
                                for (int i = 0; i < sportsArray.length(); i++) {
                                    sports.add(sportsArray.getJSONObject(i));
                                }

                                Collections.sort(sports, sportsComparator);
                                // Passing true makes init start a slot search as well.
                                ClubViewActivity.this.init(true);
                            }
                            else {
                                hideLoading();
                                showError(getString(R.string.erro_pedido_nao_concluido));
                            }
                        } catch (JSONException e) {
                            hideLoading();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String tag, String response) {
                        // A network failure only removes the overlay; the screen stays empty with
                        // no message.
                        hideLoading();
                    }
                });

            } catch (JSONException e) {
                hideLoading();
                DebugManager.log(e);
            } catch (UnsupportedEncodingException e) {
                hideLoading();
                DebugManager.log(e);
            }
        }
        else {
            // Without any club reference the screen cannot load, so it closes immediately.
            Log.e("[FIELD - ERROR]", "Insufficient params!");
            finish();
        }
    }

    /**
     * Fills the static parts of the screen from club and starts the follow-up work; when search is
     * true it also triggers a slot search. A JSONException stops the remaining setup wherever it
     * occurs and is only printed.
     */
    public void init(final boolean search) {

        // The icon generator must exist before initMap's callbacks build the price markers from
        // it.
        iconFactory = new IconGenerator(this);
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);

        try {
            String name = club.getString("name");
            String address = "";
            String about = "";
            String material = "";
            String park = "";
            String balneary = "";
            String payment = "";
            String bar = "";

            JSONObject schedule = null;

            getTextView(R.id.field_venue_name).setText(name);

            // clubSports is still empty at this point, so the sport label shows the all-sports
            // text until search calls this again after adding the courts.
            updateDateBar();

            findViewById(R.id.menu_back).setOnClickListener(this);
            findViewById(R.id.share).setOnClickListener(this);

            emptyView = findViewById(R.id.fields_empty_view);

            RatingBar clubRatingBar = (RatingBar) findViewById(R.id.rtbProductRating);
            // The two rating bars and the two numeric labels show the same club rating and count
            // in two places of the layout.
            clubRatingBar.setRating((float) Globals.getDoubleFromObject(club, "rating"));

            getTextView(R.id.search_cell_rating_count).setText(club.getInt("rating_count") + " " + getString(R.string.avaliacoes));

            // String.format without a locale uses the device locale, so 4.3 may show as 4,3.
            getTextView(R.id.rating_value).setText("" + String.format("%.1f", club.getDouble("rating")));

            RatingBar ratingsStars = (RatingBar) findViewById(R.id.ratings_stars);
            ratingsStars.setRating((float) Globals.getDoubleFromObject(club, "rating"));
            getTextView(R.id.ratings_count).setText(club.getInt("rating_count") + " " + getString(R.string.avaliacoes));
            getTextView(R.id.ratings_club).setText("" + String.format("%.1f", club.getDouble("rating")));
            favIcon = (IconTextView)findViewById(R.id.favorite);
            favIcon.setOnClickListener(this);

            findViewById(R.id.view_all_ratings).setOnClickListener(this);

            JSONArray fieldList = club.getJSONArray("fields");
            ArrayList<ACPhoto> photos = new ArrayList<ACPhoto>();

            // Two passes over all courts put every cover photo first, in court order, and then
            // every other photo, so the header slider starts with covers.
            for (int i = 0; i < fieldList.length(); i++) {
                JSONArray photoList = fieldList.getJSONObject(i).getJSONArray("photos");

                for (int j = 0; j < photoList.length(); j++) {
                    JSONObject photoObj = photoList.getJSONObject(j);

                    if (photoObj.getInt("is_cover") == 1)
                        photos.add(new ACPhoto(photoObj));
                }
            }

            for (int i = 0; i < fieldList.length(); i++) {

                // Club-wide texts, amenity flags and the weekly schedule all come from the first
                // court only; with no courts they stay empty and the schedule block is skipped.
                if (i == 0) {
                    address = fieldList.getJSONObject(i).getString("address");
                    about = fieldList.getJSONObject(i).getString("club_description");
                    // available_material is optional; a court without it shows N/D.
                    material = fieldList.getJSONObject(i).has("available_material") ? fieldList.getJSONObject(i).getString("available_material") : "N/D";
                    park = fieldList.getJSONObject(0).getString("has_park");
                    balneary = fieldList.getJSONObject(0).getString("has_balneary");
                    payment = fieldList.getJSONObject(0).getString("payment_methods");
                    bar = fieldList.getJSONObject(0).getString("has_bar");
                    schedule = fieldList.getJSONObject(i).getJSONObject("schedules");
                }

                JSONArray photoList = fieldList.getJSONObject(i).getJSONArray("photos");

                for (int j = 0; j < photoList.length(); j++) {
                    JSONObject photoObj = photoList.getJSONObject(j);

                    // Covers are in already
                    if (photoObj.getInt("is_cover") != 1)
                        photos.add(new ACPhoto(photoObj));
                }
            }

            // The members-only and online-payment badges also follow the first court; with no
            // courts their visibility stays as laid out.
            if (fieldList.length() > 0) {
                int membersOnly = fieldList.getJSONObject(0).getInt("members_only");
                int onlinePaymentsOnly = fieldList.getJSONObject(0).getInt("uses_payment_collaterals");

                if (membersOnly == 1)
                    findViewById(R.id.members_only).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.members_only).setVisibility(View.GONE);

                if (onlinePaymentsOnly == 1)
                    findViewById(R.id.online_payments_only).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.online_payments_only).setVisibility(View.GONE);
            }

            getTextView(R.id.club_address).setText(address);
            getTextView(R.id.about).setText(about);
            getTextView(R.id.material).setText(material);
            getTextView(R.id.park).setText(park);
            getTextView(R.id.balneary).setText(balneary);
            getTextView(R.id.payment).setText(payment);
            getTextView(R.id.bar).setText(bar);

            // These views all route to onClick, which tells them apart by id.
            findViewById(R.id.date_picker_container).setOnClickListener(this);
            findViewById(R.id.get_directions).setOnClickListener(this);
            findViewById(R.id.get_uber).setOnClickListener(this);

            findViewById(R.id.members_only).setOnClickListener(this);
            findViewById(R.id.online_payments_only).setOnClickListener(this);

            // Each day line is the open and close time with seconds removed, for example 09:00:00
            // and 22:00:00 become 09:00 - 22:00.
            if (schedule != null) {
                TextView mondaySchedule = getTextView(R.id.monday_schedule);
                TextView tuesdaySchedule = getTextView(R.id.tuesday_schedule);
                TextView wednesdaySchedule = getTextView(R.id.wednesday_schedule);
                TextView thursdaySchedule = getTextView(R.id.thursday_schedule);
                TextView fridaySchedule = getTextView(R.id.friday_schedule);
                TextView saturdaySchedule = getTextView(R.id.saturday_schedule);
                TextView sundaySchedule = getTextView(R.id.sunday_schedule);

                String mondayText = removeSeconds(schedule.getString("monday_open")) + " - " + removeSeconds(schedule.getString("monday_close"));
                String tuesdayText = removeSeconds(schedule.getString("tuesday_open")) + " - " + removeSeconds(schedule.getString("tuesday_close"));
                String wednesdayText = removeSeconds(schedule.getString("wednesday_open")) + " - " + removeSeconds(schedule.getString("wednesday_close"));
                String thursdayText = removeSeconds(schedule.getString("thursday_open")) + " - " + removeSeconds(schedule.getString("thursday_close"));
                String fridayText = removeSeconds(schedule.getString("friday_open")) + " - " + removeSeconds(schedule.getString("friday_close"));
                String saturdayText = removeSeconds(schedule.getString("saturday_open")) + " - " + removeSeconds(schedule.getString("saturday_close"));
                String sundayText = removeSeconds(schedule.getString("sunday_open")) + " - " + removeSeconds(schedule.getString("sunday_close"));

                mondaySchedule.setText(mondayText);
                tuesdaySchedule.setText(tuesdayText);
                wednesdaySchedule.setText(wednesdayText);
                thursdaySchedule.setText(thursdayText);
                fridaySchedule.setText(fridayText);
                saturdaySchedule.setText(saturdayText);
                sundaySchedule.setText(sundayText);
            }

            SliderLayout slider = (SliderLayout) findViewById(R.id.slider);

            for (int i = 0; i < photos.size(); i++) {
                ACPhoto photo = photos.get(i);

                // Photo URLs without http are treated as file names under the site's court uploads
                // folder and prefixed accordingly.
                if (!photo.url.contains("http"))
                    photo.url = "https://www.courtbooking.example/uploads/courts/" + photo.url;

                DefaultSliderView sliderView = new DefaultSliderView(this);
                sliderView.description(photo.title).image(photo.url);
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                // Tapping any header photo opens the full-screen slider, which rebuilds the same
                // photo order.
                sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                    @Override
                    public void onSliderClick(BaseSliderView baseSliderView) {
                        openClubPhotoSlider();
                    }
                });
                slider.addSlider(sliderView);
            }

            // Auto cycling is stopped so the header photos change only when swiped.
            slider.stopAutoCycle();
            // The price list download runs alongside the search; the first pricing system in the
            // booking dialog depends on it having filled the global court pricing map.
            loadPrices();

            if (search) search();

            // initMap is deferred by one second through a fresh handler; it also hides the
            // full-screen map and fills its description cell, so those parts keep their layout
            // state until then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    initMap();
                }
            }, 1000);

            // Only wires the close button of the full-screen slider; the two open methods do the
            // opening.
            initCourtPhotoSlider();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one court's row of slot buttons to the fields list and records the court's sports in
     * clubSports. Each slot object is annotated in place with forward_slots and
     * insufficient_forward_slots, which getSlot and fillSpinners read later. A court with no slots
     * adds its sports but no row.
     */
    void addField(final JSONObject field) throws JSONException{

        /* Populate court sports */
        JSONArray sports = field.getJSONArray("sports");

        // Later courts overwrite earlier entries with the same id, so each sport is kept once.
        for (int i = 0; i < sports.length(); i++) {
            JSONObject sport = sports.getJSONObject(i);
            clubSports.put(sport.getString("id"), sport);
        }

        /* Set up the slot list */
        final JSONArray slots = field.getJSONArray("slots");
        int slotIndex = 0;
        int forwardSlots = 0;


        // Returns before inflating, so a court with no slots gets no cell and adds nothing to
        // totalSlots.
        if (slots.length() == 0) return;

        View fieldCell = LayoutInflater.from(this).inflate(R.layout.field_search_list_cell, null, false);
        ImageView fieldImage = (ImageView) fieldCell.findViewById(R.id.search_cell_image);
        TextView venueName = (TextView) fieldCell.findViewById(R.id.search_cell_venue_name);
        TextView fieldName = (TextView) fieldCell.findViewById(R.id.search_cell_venue_field_name);

        fieldImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCourtPhotoSlider(field);
            }
        });

        // The thumbnail comes from a per-court API path, loaded by Picasso straight into the
        // cell's image.
        Picasso.with(self).load(Globals.api("get_court_thumbnail/" + field.getInt("id"))).into(fieldImage);

        venueName.setText(field.getString("name"));

        // Roof codes 1, 0 and 2 pick the covered, uncovered and indoor labels; any other value
        // leaves the layout's default text.
        if (field.getInt("roof") == 1) {
            fieldName.setText(getString(R.string.coberto));
        }
        else if (field.getInt("roof") == 0) {
            fieldName.setText(getString(R.string.descoberto));
        }
        else if (field.getInt("roof") == 2) {
            fieldName.setText(getString(R.string.indoor));
        }

        // totalForwardSlots is how many further free slots a minimum-length booking needs after
        // its start slot: 90-minute bookings on a 30-minute grid give 90 / 30 - 1 = 2. A
        // booking_calendar_length of 0 makes this division throw.
        int bookingLength = Globals.getIntFromObject(field, "booking_length");
        int bookingCalendarLength = Globals.getIntFromObject(field, "booking_calendar_length");
        int totalForwardSlots = (bookingLength / bookingCalendarLength) - 1;

        LinearLayout slotContainer = (LinearLayout)fieldCell.findViewById(R.id.search_cell_container);
        int bookingCounter = 0;
        // bookingCounter tracks the current run of free minutes and bookingMax the longest run
        // seen so far in this court.
        int bookingMax = 0;
        while (slotIndex < slots.length() ) {
            JSONObject slot = slots.getJSONObject(slotIndex);
            int i = slotIndex + 1;
            forwardSlots = 0;

            // Counts the unbroken free slots after the current one, whatever the current one's
            // state: for free, free, locked, free the four slots get 1, 0, 1 and 0.
            while (i < slots.length() && !slots.getJSONObject(i).getBoolean("locked")) {
                forwardSlots++;
                i++;
            }

            // A locked slot closes the current run; a free one extends it by one grid step, so
            // three free 30-minute slots in a row reach 90.
            if (slot.getBoolean("locked")) {
                if (bookingCounter > bookingMax)
                    bookingMax = bookingCounter;
                bookingCounter = 0;
            }
            else {
                bookingCounter += bookingCalendarLength;
                if (bookingCounter > bookingMax)
                    bookingMax = bookingCounter;
            }

            // Every slot gets the flag explicitly, so getSlot's getBoolean always finds it.
            slots.getJSONObject(slotIndex).put("insufficient_forward_slots", false);

            // When the server lists durations they decide bookability; only without that list is
            // the free run compared with the required count, so 1 free follow-up slot against 2
            // needed marks the slot.
            if (slots.getJSONObject(slotIndex).has("durations")) {
                // An empty durations array means no duration can be booked from this slot
                if (slots.getJSONObject(slotIndex).getJSONArray("durations").length() == 0) {
                    slots.getJSONObject(slotIndex).put("insufficient_forward_slots", true);
                }
            }
            else if (forwardSlots < totalForwardSlots) {
                slots.getJSONObject(slotIndex).put("insufficient_forward_slots", true);
            }

            // Adds the court's slot count once per slot, so a court with 4 slots adds 16; search
            // only tests the total against zero.
            totalSlots += slots.length();

            // forward_slots is stored on the slot so fillSpinners can work out the longest
            // durations it allows.
            slots.getJSONObject(slotIndex).put("forward_slots", forwardSlots);
            View slotView = getSlot(slots.getJSONObject(slotIndex), field);
            slotContainer.addView(slotView);
            slotIndex++;
        }

        // Centres the slot row vertically inside its frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL;
        slotContainer.setLayoutParams(lp);

        getLinearLayout(R.id.fields).addView(fieldCell);
    }

    /**
     * Trims a time to hours and minutes: two parts are returned as given, three drop the seconds,
     * and any other shape gives an empty string, so 9 alone becomes empty.
     */
    String removeSeconds(String time) {
        String[] parts = time.split(":");
        if (parts.length == 2)
            return time;
        else if (parts.length == 3)
            return parts[0] + ":" + parts[1];
        else
            return "";
    }

    /**
     * Builds one 60 dp wide vertical button for a slot, coloured by lock state and labelled with
     * its start time. The tap handler reads the flags addField stored, so this must run after they
     * are set.
     */
    View getSlot(final JSONObject slot, final JSONObject field) throws JSONException {

        LinearLayout.LayoutParams slotParams =
                new LinearLayout.LayoutParams(Globals.dpToPx(60), LinearLayout.LayoutParams.WRAP_CONTENT);
        slotParams.setMargins(0, 0, Globals.dpToPx(10), 0);

        LinearLayout slotView = new LinearLayout(self);
        slotView.setPadding(Globals.dpToPx(5), Globals.dpToPx(8), Globals.dpToPx(5), Globals.dpToPx(8));
        slotView.setGravity(Gravity.CENTER_HORIZONTAL);
        slotView.setOrientation(LinearLayout.VERTICAL);

        // The flat colour is set first and then replaced by the drawable background.
        if (slot.getBoolean("locked")) {
            slotView.setBackgroundColor(0xFF787878);

            // setBackground does not exist on the oldest platform versions, so the
            // NoSuchMethodError falls back to the older setBackgroundDrawable.
            try {
                slotView.setBackground(getResources().getDrawable(R.drawable.gray_buttons));
            }
            catch (java.lang.NoSuchMethodError err) {
                slotView.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_buttons));
            }
        }
        else {
            slotView.setBackgroundColor(0xFF00AFD2);

            try {
                slotView.setBackground(getResources().getDrawable(R.drawable.blue_buttons));
            }
            catch (java.lang.NoSuchMethodError err) {
                slotView.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_buttons));
            }
        }

        slotView.setLayoutParams(slotParams);
        slotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    // Locked slots ignore taps silently; free slots without enough room after them
                    // show a toast; only the rest open the booking dialog.
                    if (slot.getBoolean("locked") || slot.getBoolean("insufficient_forward_slots")) {
                        if (slot.getBoolean("insufficient_forward_slots"))
                            Toast.makeText(self, getString(R.string.hora_corresponde_espaco_vazio), Toast.LENGTH_LONG).show();
                    }
                    else
                        onSlotClicked(field, slot);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        LinearLayout.LayoutParams startParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        startParams.weight = 1.0f;
        startParams.setMargins(0, 0, 0, 0);
        startParams.gravity = Gravity.CENTER_HORIZONTAL;

        TextView startField = new TextView(self);
        startField.setGravity(Gravity.CENTER_HORIZONTAL);
        startField.setTextColor(Color.WHITE);
        startField.setTextSize(14.0f);
        startField.setText(slot.getString("start"));
        startField.setLayoutParams(startParams);

        slotView.addView(startField);

        // An unbookable free slot keeps the blue background but loses its label, so it reads as an
        // empty gap in the row.
        if (slot.getBoolean("insufficient_forward_slots") && !slot.getBoolean("locked")) {
            slotView.setBackgroundColor(0xFF00AFD2);
            startField.setText("");
        }

        return slotView;
    }

    /**
     * Builds and shows the booking dialog for one slot. The order inside matters: lastField and
     * lastSlot must be set before the helpers read them, loadPriceTiers sets chosenTier before
     * fillSpinners lists extras for that tier, and fillSpinners fills durationIndexes before
     * onSlotPickerChanged(0) reads its first entry.
     */
    public void onSlotClicked(JSONObject field, JSONObject slot) {
        lastDialog = createCustomDialog(R.layout.booking_dialog, getString(R.string.confirmar_reserva));
        lastDialog.findViewById(R.id.booking_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastDialog.dismiss();
            }
        });

        // doBooking returns without doing anything while a price request is running.
        lastDialog.findViewById(R.id.booking_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBooking();
            }
        });

        lastField = field;
        lastSlot = slot;

        try {
            // Copies the slot's date into day, the key onSlotPickerChanged, calculatePrice and
            // doBooking read; lastSlot is the same object as slot, so the second put writes the
            // same value again.
            slot.put("day", slot.getString("date"));
            lastSlot.put("day", slot.getString("date"));

            String[] dateParts = slot.getString("day").split("-");

            // A date without three dash-separated parts closes the whole screen and skips showing
            // the dialog.
            if (dateParts.length < 3) {
                Log.e("[FIELD - ERROR]", "Invalid date: " + slot.getString("day"));
                finish();
                return;
            }
            else {
                // The month part is 1-based and the month names array 0-based, so a month part of
                // 03 reads index 2.
                String monthText = new DateFormatSymbols().getMonths()[Integer.parseInt(dateParts[1]) - 1].toString();
                String dateText = "";

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Date date = formatter.parse(slot.getString("day"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // DAY_OF_WEEK runs from 1 for Sunday, matching the weekday names array, whose slot
                // 0 is empty.
                int day = calendar.get(Calendar.DAY_OF_WEEK);
                String weekDay = new DateFormatSymbols().getWeekdays()[day].toString();

                dateText = weekDay + ", " + dateParts[2] + " " + getString(R.string.de) + " " + monthText;
                String timeText = slot.getString("start") + " " + getResources().getString(R.string.field_to) + " " + slot.getString("end");

                ((TextView)lastDialog.findViewById(R.id.field_date)).setText(dateText);
                ((TextView)lastDialog.findViewById(R.id.field_time)).setText(timeText);

                loadPriceTiers();
                fillSpinners();
                onSlotPickerChanged(0);
            }

        } catch (Exception e) {
            // Any failure while filling the dialog is printed and the dialog is still shown with
            // whatever was set.
            e.printStackTrace();
        }

        lastDialog.show();
    }

    /**
     * Adds or removes this club from the user's favourites depending on isFavorite. The loading
     * overlay is shown first and hidden in every branch, and isFavorite and the heart icon change
     * only after the server confirms.
     */
    void toggleFavorite() {
        showLoading(getString(R.string.a_carregar), getString(R.string.por_favor_aguarde));

        ACUserProfile profile = Globals.getUserProfile();

        // Without a logged-in profile no request is made and an error is shown.
        if (profile == null) {
            hideLoading();
            showError(getString(R.string.edit_profile_no_user_error));
            return;
        }

        if (!isFavorite) {

            try {
                // Adding is a POST to club_favorites with the club id in the path and the user id
                // as a query parameter; removal below uses DELETE on the same path.
                NetworkManager.getInstance().post("club_favorites", NetworkManager.api("club_favorites/" + club.getInt("id") + "?user_id=" + profile.id), null, new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String tag, String response) {
                        hideLoading();
                        Toast.makeText(self, getString(R.string.campo_adicionado_favoritos), Toast.LENGTH_LONG).show();
                        favIcon.setText("{md-favorite}");
                        isFavorite = true;
                    }

                    @Override
                    public void onError(String tag, String response) {
                        hideLoading();
                        Toast.makeText(self, getString(R.string.nao_foi_possivel_adicionar_campo_favoritos), Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
        }
        else {
            try {
                NetworkManager.getInstance().delete("club_favorites", NetworkManager.api("club_favorites/" + club.getString("id") + "?user_id=" + profile.id), null, new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String tag, String response) {
                        hideLoading();
                        Toast.makeText(self, getString(R.string.campo_removido_favoritos), Toast.LENGTH_LONG).show();
                        favIcon.setText("{md-favorite-border}");
                        isFavorite = false;
                    }

                    @Override
                    public void onError(String tag, String response) {
                        hideLoading();
                        Toast.makeText(self, getString(R.string.nao_foi_possivel_remover_campo_favoritos), Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (JSONException e) {
                hideLoading();
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the free slots of every court for the chosen sport, date and time, then rebuilds the
     * court rows, the favourite icon, the empty view, the ratings block and the date bar from the
     * reply. Only one search runs at a time, and nothing is fetched while shouldSearch is false.
     */
    void search() throws JSONException {
        if (searching) return;
        if (!shouldSearch) { hideLoading(); return; }

        searching = true;
        // totalSlots restarts at zero so the empty-view decision reflects only this reply.
        totalSlots = 0;
        showLoading(R.string.search_loading_title, R.string.search_loading_message);

        String apiUrl = NetworkManager.api("search_with_club/" + club.getInt("id"));

        try {
            // The date and time are URL-encoded; the sport id is a plain integer.
            apiUrl += "?sport=" + chosenSport;
            apiUrl += "&date=" + URLEncoder.encode(chosenDate, "utf-8");
            apiUrl += "&start_time=" + URLEncoder.encode(chosenTime, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("[SEARCH - ERROR]", e.getMessage());
            return;
        }

        NetworkManager.getInstance().get("search_with_club", apiUrl, null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                log("Search: " + response);
                searching = false;
                hideLoading();

                try {
                    Log.e("[SEARCH]", response);

                    JSONObject responseObj = new JSONObject(response);

                    // An error status shows the empty view and returns before the old court rows
                    // are cleared.
                    if (responseObj.has("status") && responseObj.getString("status").equals("error")) {
                        getLinearLayout(R.id.empty_view).setVisibility(View.VISIBLE);
                        return;
                    }

                    // A missing favorite key counts as not a favourite.
                    isFavorite = responseObj.has("favorite") && responseObj.getBoolean("favorite");
                    if (isFavorite)
                        favIcon.setText("{fa-heart}");
                    else
                        favIcon.setText("{fa-heart-o}");


                    // Old court rows are cleared before addField appends new ones, so repeated
                    // searches do not pile rows up.
                    getLinearLayout(R.id.fields).removeAllViews();

                    JSONArray resArray = responseObj.getJSONArray("results");
                    final RelativeLayout playtomicContainer = (RelativeLayout) findViewById(R.id.playtomic);
                    final RelativeLayout datePickerContainer = (RelativeLayout) findViewById(R.id.date_picker_container);
                    Button openInPlaytomicBtn = (Button) findViewById(R.id.open_playtomic);
                    final LinearLayout fieldsLayout = (LinearLayout) findViewById(R.id.fields);

                    // By default the date picker and court list show and the external booking
                    // panel hides.
                    playtomicContainer.setVisibility(View.GONE);
                    datePickerContainer.setVisibility(View.VISIBLE);
                    fieldsLayout.setVisibility(View.VISIBLE);

                    // A club with an external booking link swaps the court list and date picker
                    // for a panel that opens that link. The literal string null is rejected too,
                    // because getString renders a JSON null that way.
                    if (club.has("playtomic_url"))
                    {
                        final String playtomicUrl = club.getString("playtomic_url");

                        if (playtomicUrl != null && !playtomicUrl.equals("null")) {
                            playtomicContainer.setVisibility(View.VISIBLE);
                            datePickerContainer.setVisibility(View.GONE);
                            fieldsLayout.setVisibility(View.GONE);

                            playtomicContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openExternalLink(playtomicUrl);
                                }
                            });

                            openInPlaytomicBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openExternalLink(playtomicUrl);
                                }
                            });
                        }
                    }

                    // Court rows are still built while the list is hidden, so clubSports and
                    // totalSlots are filled either way.
                    for (int i = 0 ; i < resArray.length() ; ++i) {
                        addField(resArray.getJSONObject(i));
                    }

                    // Runs again now that clubSports holds the courts' sports, so the sport label
                    // can show a real name.
                    updateDateBar();

                    if (totalSlots == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else
                        emptyView.setVisibility(View.GONE);

                    // Ratings come from the search reply, so they refresh with each search.
                    processRatings(responseObj.getJSONArray("ratings"));
                    // The map section is revealed only after a successful search, through
                    // runOnUiThread.
                    runOnUiThread(() -> findViewById(R.id.address_map_container).setVisibility(View.VISIBLE));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    showError(getResources().getString(R.string.search_error));
                    Log.e("[SEARCH - ERROR]", e.getMessage());
                }
            }

            @Override
            public void onError(String tag, String response) {
                // A failed request clears the busy flag so the next search may run.
                searching = false;
                hideLoading();
                showError(getResources().getString(R.string.search_error));
            }
        });
    }

    /**
     * Fills the star breakdown, the five progress bars and a preview list of the first three
     * ratings. Percentages are rounded to whole numbers; with no ratings each division is 0 / 0,
     * which is NaN, and Math.round of NaN is 0, so every label shows 0% and every bar gets zero
     * width.
     */
    void processRatings(JSONArray ratings) throws JSONException {
        ArrayList<JSONObject> lastRatings = new ArrayList<JSONObject>();
        // The full array is kept for the all-ratings screen.
        this.clubRatings = ratings;

        int ratings5 = 0;
        int ratings4 = 0;
        int ratings3 = 0;
        int ratings2 = 0;
        int ratings1 = 0;
        int allRatings = 0;

        for (int i = 0 ; i < ratings.length() ; i++) {
            JSONObject r = ratings.getJSONObject(i);

            // Ratings outside 1 to 5 fall through every branch yet still count in allRatings,
            // which lowers every percentage.
            if (r.getInt("rating") == 5)
                ratings5++;
            else if (r.getInt("rating") == 4)
                ratings4++;
            else if (r.getInt("rating") == 3)
                ratings3++;
            else if (r.getInt("rating") == 2)
                ratings2++;
            else if (r.getInt("rating") == 1)
                ratings1++;

            allRatings++;

            // The preview takes the first three ratings in the server's order.
            if (lastRatings.size() < 3)
                lastRatings.add(r);
        }

        TextView fiveStarsPerc = (TextView) findViewById(R.id.five_star_percent);
        TextView fourStarsPerc = (TextView) findViewById(R.id.four_star_percent);
        TextView threeStarsPerc = (TextView) findViewById(R.id.three_star_percent);
        TextView twoStarsPerc = (TextView) findViewById(R.id.two_star_percent);
        TextView oneStarPerc = (TextView) findViewById(R.id.one_star_percent);

        // For example 6 five-star ratings out of 10 give 60.0, shown as 60%.
        float fiveStarsPercentage = ratings5 * 100f / (float) allRatings;
        fiveStarsPerc.setText(Math.round(fiveStarsPercentage) + "%");

        float fourStarsPercentage = ratings4 * 100f / (float) allRatings;
        fourStarsPerc.setText(Math.round(fourStarsPercentage) + "%");

        float threeStarsPercentage = ratings3 * 100f / (float) allRatings;
        threeStarsPerc.setText(Math.round(threeStarsPercentage) + "%");

        float twoStarsPercentage = ratings2 * 100f / (float) allRatings;
        twoStarsPerc.setText(Math.round(twoStarsPercentage) + "%");

        float oneStarPercentage = ratings1 * 100f / (float) allRatings;
        oneStarPerc.setText(Math.round(oneStarPercentage) + "%");

        RelativeLayout fiveStarBar = (RelativeLayout) findViewById(R.id.five_star_progress_bar);
        RelativeLayout fourStarBar = (RelativeLayout) findViewById(R.id.four_star_progress_bar);
        RelativeLayout threeStarBar = (RelativeLayout) findViewById(R.id.three_star_progress_bar);
        RelativeLayout twoStarBar = (RelativeLayout) findViewById(R.id.two_star_progress_bar);
        RelativeLayout oneStarBar = (RelativeLayout) findViewById(R.id.one_star_progress_bar);

        // Bar widths derive from the width of each bar's parent, which is 0 until that parent has
        // been laid out.
        int fiveStartProgressBarMaxWidth = ((View)fiveStarBar.getParent()).getWidth();
        int fourStartProgressBarMaxWidth = ((View)fourStarBar.getParent()).getWidth();
        int threeStartProgressBarMaxWidth = ((View)threeStarBar.getParent()).getWidth();
        int twoStartProgressBarMaxWidth = ((View)twoStarBar.getParent()).getWidth();
        int oneStartProgressBarMaxWidth = ((View)oneStarBar.getParent()).getWidth();

        // The first parent with a measured width is copied to all five, so one laid-out row is
        // enough to size every bar; if none is measured all widths stay 0.
        if (fiveStartProgressBarMaxWidth > 0) {
            fourStartProgressBarMaxWidth = fiveStartProgressBarMaxWidth;
            threeStartProgressBarMaxWidth = fiveStartProgressBarMaxWidth;
            twoStartProgressBarMaxWidth = fiveStartProgressBarMaxWidth;
            oneStartProgressBarMaxWidth = fiveStartProgressBarMaxWidth;
        }
        else if (fourStartProgressBarMaxWidth > 0) {
            fiveStartProgressBarMaxWidth = fourStartProgressBarMaxWidth;
            threeStartProgressBarMaxWidth = fourStartProgressBarMaxWidth;
            twoStartProgressBarMaxWidth = fourStartProgressBarMaxWidth;
            oneStartProgressBarMaxWidth = fourStartProgressBarMaxWidth;
        }
        else if (threeStartProgressBarMaxWidth > 0) {
            fiveStartProgressBarMaxWidth = threeStartProgressBarMaxWidth;
            fourStartProgressBarMaxWidth = threeStartProgressBarMaxWidth;
            twoStartProgressBarMaxWidth = threeStartProgressBarMaxWidth;
            oneStartProgressBarMaxWidth = threeStartProgressBarMaxWidth;
        }
        else if (twoStartProgressBarMaxWidth > 0) {
            fiveStartProgressBarMaxWidth = twoStartProgressBarMaxWidth;
            fourStartProgressBarMaxWidth = twoStartProgressBarMaxWidth;
            threeStartProgressBarMaxWidth = twoStartProgressBarMaxWidth;
            oneStartProgressBarMaxWidth = twoStartProgressBarMaxWidth;
        }
        else if (oneStartProgressBarMaxWidth > 0) {
            fiveStartProgressBarMaxWidth = oneStartProgressBarMaxWidth;
            fourStartProgressBarMaxWidth = oneStartProgressBarMaxWidth;
            threeStartProgressBarMaxWidth = oneStartProgressBarMaxWidth;
            twoStartProgressBarMaxWidth = oneStartProgressBarMaxWidth;
        }

        // The five-star width is kept multiplied by 100 here and divided when assigned below; the
        // other four divide at once. With a 300 px parent and 60%, 300 × 60 = 18000 becomes 180
        // px, and 30% on the four-star bar gives 300 × 30 / 100 = 90 px.
        int fiveStarProgressBarWidth = fiveStartProgressBarMaxWidth * Math.round(fiveStarsPercentage);
        int fourStarProgressBarWidth = (int) (fourStartProgressBarMaxWidth * Math.round(fourStarsPercentage) / 100d * 1d);
        int threeStarProgressBarWidth = (int) (threeStartProgressBarMaxWidth * Math.round(threeStarsPercentage) / 100d * 1d);
        int twoStarProgressBarWidth = (int) (twoStartProgressBarMaxWidth * Math.round(twoStarsPercentage) / 100d * 1d);
        int oneStarProgressBarWidth = (int) (oneStartProgressBarMaxWidth * Math.round(oneStarPercentage) / 100d * 1d);

        RelativeLayout.LayoutParams fiveStarBarLayoutParams = (RelativeLayout.LayoutParams) fiveStarBar.getLayoutParams();
        fiveStarBarLayoutParams.width = (int) (fiveStarProgressBarWidth / 100d * 1d);

        RelativeLayout.LayoutParams fourStarBarLayoutParams = (RelativeLayout.LayoutParams) fourStarBar.getLayoutParams();
        fourStarBarLayoutParams.width = fourStarProgressBarWidth;

        RelativeLayout.LayoutParams threeStarBarLayoutParams = (RelativeLayout.LayoutParams) threeStarBar.getLayoutParams();
        threeStarBarLayoutParams.width = threeStarProgressBarWidth;

        RelativeLayout.LayoutParams twoStarBarLayoutParams = (RelativeLayout.LayoutParams) twoStarBar.getLayoutParams();
        twoStarBarLayoutParams.width = twoStarProgressBarWidth;

        RelativeLayout.LayoutParams oneStarBarLayoutParams = (RelativeLayout.LayoutParams) oneStarBar.getLayoutParams();
        oneStarBarLayoutParams.width = oneStarProgressBarWidth;

        // invalidate and requestLayout make the changed width params take effect.
        fiveStarBar.invalidate();
        fourStarBar.invalidate();
        threeStarBar.invalidate();
        twoStarBar.invalidate();
        oneStarBar.invalidate();

        fiveStarBar.requestLayout();
        fourStarBar.requestLayout();
        threeStarBar.requestLayout();
        twoStarBar.requestLayout();
        oneStarBar.requestLayout();

        // The adapter gets the club as well as the three preview ratings.
        RatingsListAdapter ratingsListAdapter = new RatingsListAdapter(self, lastRatings, club);
        ListView ratingList = (ListView) findViewById(R.id.ratings_list);
        ratingList.setAdapter(ratingsListAdapter);

        // Two seconds later the page scrolls back to the top and the preview list appears;
        // runOnUiThread keeps that view work on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ScrollView scrollView = (ScrollView) findViewById(R.id.field_scroll);
                        scrollView.scrollTo(0, 0);
                        findViewById(R.id.ratings_list).setVisibility(View.VISIBLE);
                    }
                });

            }
        }, 2000);
    }

    /**
     * Fills the top bar with the chosen day, time and sport name. chosenDate must split into at
     * least three dash parts with numeric day and month, or the parseInt calls throw out of this
     * method.
     */
    void updateDateBar() {

        // Calendar.SUNDAY is 1, so a date that fails to parse leaves the weekday at Sunday.
        int day = 1;

        try {
            String inputFormat = "yyyy-MM-dd";
            SimpleDateFormat formatter = new SimpleDateFormat(inputFormat);
            Date date = formatter.parse(chosenDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            day = calendar.get(Calendar.DAY_OF_WEEK);
        } catch (Exception e) { }

        String[] parts = chosenDate.split("-");
        int dayNumber = Integer.parseInt(parts[2]);
        int monthNumber = Integer.parseInt(parts[1]);
        String weekDay = new DateFormatSymbols().getWeekdays()[day].toString();
        String monthStr = new DateFormatSymbols().getMonths()[monthNumber - 1].toString();

        // Capitalises the first letter and lowercases the rest.
        weekDay = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1).toLowerCase();
        String formatted = weekDay;

        // Offsets 0 and 1 use the today and tomorrow strings; other days use the first three
        // letters of the weekday and the day part, so Saturday on the 14th gives Sat, 14.
        if (ClubViewActivity.chosenDateIndex == 0)
            formatted = getString(R.string.hoje);
        else if (ClubViewActivity.chosenDateIndex == 1)
            formatted = getString(R.string.amanha);
        else
            formatted = formatted.substring(0, 3) + ", " + parts[2];

        // Looks up the sport by id string; 0, or an id not seen on any court, falls back to the
        // all-sports label.
        JSONObject sport = clubSports.get(String.valueOf(chosenSport));

        String sportName = getString(R.string.todos);

        if (sport != null) {
            sportName = Globals.getStringFromObject(sport, "name");
        }

        getTextView(R.id.menu_date).setText(formatted);
        getTextView(R.id.menu_hour).setText(chosenTime);
        getTextView(R.id.menu_sport).setText(Globals.getString(sportName));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_club_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches taps by view id for every view init registered; the share button doubles as the
     * close button of the full-screen map.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        if (v.getId() == R.id.slider) {
            openClubPhotoSlider();
        }
        else if (v.getId() == R.id.view_all_ratings) {
            JSONObject clubJson = null;
            try {
                // Copies club through its string form so removing fields and ratings leaves the
                // live object intact; the ratings travel through the global lastReviews instead of
                // the intent.
                clubJson = new JSONObject(club.toString());
                clubJson.remove("fields");
                clubJson.remove("ratings");

                Intent clubIntent = new Intent(self, ViewRatingActivity.class);
                clubIntent.putExtra("club", clubJson.toString());
                Globals.lastReviews = clubRatings;

                startActivity(clubIntent);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (v.getId() == R.id.date_picker_container) {
            // Finds the picker row of the chosen sport; an id not in sports leaves row 0, the
            // all-sports entry.
            int chosenIndex = 0;

            for (int i = 0 ; i < sports.size() ; i++) {
                JSONObject sport = sports.get(i);
                if (Globals.getIntFromObject(sport, "id") == ClubViewActivity.chosenSport) {
                    chosenIndex = i;
                    break;
                }
            }

            try {
                /* Set up maximum days to pick */
                JSONArray fieldList = club.getJSONArray("fields");
                // The largest booking_advance over all courts is handed to the picker.
                int maxBookingAdvance = 0;
                for (int j = 0 ; j < fieldList.length() ; j++) {
                    maxBookingAdvance = Math.max(maxBookingAdvance, fieldList.getJSONObject(j).getInt("booking_advance"));
                }

                /* Open the date picker */
                final Dialog dialog = openDemonPickerWithSports(ClubViewActivity.chosenDate, ClubViewActivity.chosenTime, chosenIndex, sports, maxBookingAdvance);

                // The confirm button turns the three picker positions into the new static
                // selection, stores date and time in Globals, reruns the search and refreshes the
                // bar.
                dialog.findViewById(R.id.demon_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StringPicker dayPicker = (StringPicker)dialog.findViewById(R.id.pick_day);
                        StringPicker sportPicker = (StringPicker)dialog.findViewById(R.id.pick_duration);
                        StringPicker hourPicker = (StringPicker)dialog.findViewById(R.id.pick_hour);

                        Calendar cal = Calendar.getInstance();
                        // The day picker's position is an offset from today: position 2 means two
                        // days ahead, formatted as yyyy-MM-dd.
                        cal.add(Calendar.DAY_OF_MONTH, dayPicker.getCurrent());

                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        ClubViewActivity.chosenDate = dateFormat.format(cal.getTime());

                        // Hour picker rows are half-hour steps from midnight: row 19 gives 19 / 2
                        // = 9 and an odd remainder, so 09:30; row 36 gives 18:00.
                        int chosenHour = hourPicker.getCurrent() / 2;
                        String chosenMinute = hourPicker.getCurrent() % 2 > 0 ? "30" : "00";

                        String chosenHourStr = "";

                        if (chosenHour < 10)
                            chosenHourStr = "0" + chosenHour;
                        else
                            chosenHourStr = chosenHour + "";

                        // The same offset is stored as chosenDateIndex, which drives the today and
                        // tomorrow labels.
                        ClubViewActivity.chosenDateIndex = dayPicker.getCurrent();
                        ClubViewActivity.chosenTime = chosenHourStr + ":" + chosenMinute;

                        // The picker with id pick_duration supplies the sport row, which is mapped
                        // back to an id through sports.
                        int sportIndex = sportPicker.getCurrent();
                        ClubViewActivity.chosenSport = Globals.getIntFromObject(sports.get(sportIndex), "id");

                        Globals.put("lastChosenDate", ClubViewActivity.chosenDate);
                        Globals.put("lastChosenTime", ClubViewActivity.chosenTime);

                        // Errors from search are swallowed so the dialog still closes.
                        try {
                            ClubViewActivity.this.search();
                        }
                        catch (Exception e) { }

                        dialog.dismiss();
                        // Refreshes the bar immediately; search refreshes it again after its
                        // reply.
                        updateDateBar();
                    }
                });

                dialog.findViewById(R.id.demon_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
            catch (Exception e) {
                // Any failure while preparing the picker shows a toast and restarts this screen
                // with the same intent.
                Toast.makeText(self, getString(R.string.nao_foi_possivel_obter_detalhes_do_campo), Toast.LENGTH_LONG).show();
                finish();
                startActivity(getIntent());
            }
        }
        else if (v.getId() == R.id.favorite) {
            toggleFavorite();
        }
        else if (v.getId() == R.id.members_only) {
            Toast.makeText(self, getString(R.string.clube_reservado_socios), Toast.LENGTH_LONG).show();
        }
        else if (v.getId() == R.id.online_payments_only) {
            Toast.makeText(self, Globals.getString("Reserve com pagamento online imediato, sem ter que pagar na receção do clube. A forma mais conveniente de reservar pela AirCourts."), Toast.LENGTH_LONG).show();
        }
        else if (v.getId() == R.id.menu_back) {
            finish();
        }
        else if (v.getId() == R.id.share) {
            // While the full-screen map is open the share icon reads close and hides the map.
            if (mapVisible)
                hideMap();
            else
                openShareDialog();
        }
        else if (v.getId() == R.id.get_uber) {
            try {
                // Coordinates come from the first court's lat and lng; with no courts nothing
                // happens. The pickup is the user's current location and the drop-off carries the
                // club name, URL-encoded.
                JSONArray fieldList = club.getJSONArray("fields");

                if (fieldList.length() > 0) {
                    String lat = fieldList.getJSONObject(0).getString("lat");
                    String lon = fieldList.getJSONObject(0).getString("lng");
                    String url = "https://m.uber.com/ul/?client_id=YOUR_UBER_CLIENT_ID&action=setPickup&pickup[nickname]=" + URLEncoder.encode(getString(R.string.a_minha_localizacao), "utf-8") + "&pickup=my_location&dropoff[nickname]=" + URLEncoder.encode(club.getString("name"), "utf-8");
                    url += "&dropoff[latitude]=" + lat;
                    url += "&dropoff[longitude]=" + lon;
                    // The back-link parameters are already percent-encoded and end with the club
                    // id.
                    url += "&link_text=Ver%20clube&partner_deeplink=aircourts%3A%2F%2Fview_club%2F" + club.getString("id");

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        else if (v.getId() == R.id.get_directions) {
            try {
                // Directions use the first court's address as destination, URL-encoded, with the
                // current location as start; no courts means no action.
                JSONArray fieldList = club.getJSONArray("fields");

                if (fieldList.length() > 0) {
                    String address = fieldList.getJSONObject(0).getString("address");
                    String url = "https://maps.google.com?saddr=Current+Location&daddr=" + URLEncoder.encode(address, "utf-8");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares a plain-text line made of a localised prefix, the club name and a link built from the
     * club id; the chooser has no title.
     */
    void openShareDialog() {
        try {
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.encontrei_este_campo_na_aircourts) + club.getString("name") + " - https://www.courtbooking.example/site/view_club/" + club.getString("id"));
            sharingIntent.setType("text/plain");
            startActivity(Intent.createChooser(sharingIntent, null));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the dialog's duration spinner and either the price option spinner or the extras list,
     * wires both spinners and computes an initial price. It needs lastDialog, lastField and
     * lastSlot set, and for the first pricing system a price list for the court in
     * Globals.courtPricing.
     */
    void fillSpinners() throws JSONException {
        Spinner timeSpinner = (Spinner)lastDialog.findViewById(R.id.field_reservation_time);
        Spinner typeSpinner = (Spinner)lastDialog.findViewById(R.id.field_reservation_type);
        LinearLayout complements = (LinearLayout)lastDialog.findViewById(R.id.complements);

        /* Setup spinner data */
        ArrayList<String> durationSpinnerData = new ArrayList<String>();

        // durationIndexes is replaced, and its rows line up one to one with durationSpinnerData.
        this.durationIndexes = new ArrayList<>();

        // A server-sent durations list is used as it stands, one row per value in minutes.
        if (lastSlot.has("durations")) {
            JSONArray durations = lastSlot.getJSONArray("durations");

            for (int i = 0 ; i < durations.length() ; i++) {
                durationSpinnerData.add(durations.getInt(i) + " " + getString(R.string.minutos));
                this.durationIndexes.add(new Pair<Integer,Integer>(i, durations.getInt(i)));
            }
        }
        else {
            // Without that list, durations are generated on the court's grid from booking_length
            // up to booking_maxlength, limited by the free slots after the start.
            int bookingLength = Globals.getIntFromObject(lastField, "booking_length");
            int bookingCalendarLength = Globals.getIntFromObject(lastField, "booking_calendar_length");
            int bookingMax = Globals.getIntFromObject(lastField, "booking_maxlength");

            if (!lastSlot.has("forward_slots"))
                lastSlot.put("forward_slots", 0);

            int tmpForwardSlots = lastSlot.getInt("forward_slots");

            lastSlot.put("forward_slots", tmpForwardSlots);
            int totalForwardSlots = bookingLength / bookingCalendarLength;
            // allowedForwardSlots is how many grid steps beyond the minimum fit. With
            // booking_length 60, grid 30, booking_maxlength 120 and 3 free slots after the start:
            // 60 / 30 = 2 slots, 3 - (2 - 1) = 2 extra steps, so 60, 90 and 120 minutes are
            // offered.
            int allowedForwardSlots = tmpForwardSlots - (totalForwardSlots - 1);
            int bookingMinimum = bookingLength;
            int bookingCountTwo = 0;

            // The loop stops at booking_maxlength or when no free steps remain, whichever comes
            // first; a negative allowance adds no row at all.
            while (bookingMinimum <= bookingMax && bookingCountTwo <= allowedForwardSlots) {
                int minutes = bookingCountTwo * bookingCalendarLength + bookingLength;
                durationSpinnerData.add(String.valueOf(minutes) + " " + getResources().getString(R.string.minutes));
                this.durationIndexes.add(new Pair<Integer,Integer>(bookingCountTwo, minutes));
                bookingMinimum += bookingCalendarLength;
                bookingCountTwo++;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.ac_spinner_list_item, durationSpinnerData);
        adapter.setDropDownViewResource(R.layout.ac_spinner_list_item);
        timeSpinner.setAdapter(adapter);

        ArrayList<String> typeSpinnerData = new ArrayList<String>();
        // Price options are looked up by court id in the shared map that loadPrices fills.
        ArrayList<ACPrice> priceList = Globals.courtPricing.get(lastField.getInt("id"));
        String pricingSystemVersion = lastField.getString("pricing_system_version");

        // Pricing system 1 shows a placeholder row followed by one row per price option; the
        // placeholder means no price is chosen yet.
        if (pricingSystemVersion.equals("1")) {
            typeSpinnerData.add(getResources().getString(R.string.field_pick_price));

            for (int i = 0 ; i < priceList.size() ; i++)
                typeSpinnerData.add(priceList.get(i).options);

            ArrayAdapter<String> typeSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.ac_spinner_item, typeSpinnerData);
            typeSpinnerAdapter.setDropDownViewResource(R.layout.ac_spinner_item);
            typeSpinner.setAdapter(typeSpinnerAdapter);
        }
        else if (pricingSystemVersion.equals("2")) {
            // Pricing system 2 has no option spinner; extras show as check boxes instead and the
            // server computes the price.
            typeSpinner.setVisibility(View.GONE);
            complements.setVisibility(View.VISIBLE);
            complementBoxes.clear();
            reloadExtras();
        }

        // Choosing another duration recomputes the end time, extras and price through
        // onSlotPickerChanged.
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSlotPickerChanged(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the placeholder, so the pay area turns grey until a real option is
                // picked.
                if (position == 0)
                    getLinearLayout(R.id.field_pay).setBackgroundResource(R.color.btn_gray_normal);
                else
                    getLinearLayout(R.id.field_pay).setBackgroundResource(R.color.btn_normal);

               try { calculatePrice(); }
               catch (JSONException e) { e.printStackTrace(); }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // An initial price is computed with whatever rows the spinners currently report.
        calculatePrice();
    }

    /**
     * Reacts to a duration choice: rebuilds the extras so duration-dependent prices use the new
     * length, recalculates the price and rewrites the dialog's date and time lines with the new
     * end time.
     */
    void onSlotPickerChanged(int position) {
        int bookingLength = Globals.getIntFromObject(lastField, "booking_length");
        int bookingCalendarLength = Globals.getIntFromObject(lastField, "booking_calendar_length");

        try {
            reloadExtras();
            float amount = calculatePrice();

            try {
                String dateInput = lastSlot.getString("day");
                Date dateObj = new SimpleDateFormat("yyyy-MM-dd").parse(dateInput);
                String weekDay = new SimpleDateFormat("EEE", Locale.getDefault()).format(dateObj);
                String weekDayStr = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1).toLowerCase();
            } catch (ParseException e) { }

            // A day without three parts closes the screen, as in onSlotClicked.
            String[] dateParts = lastSlot.getString("day").split("-");

            if (dateParts.length < 3) {
                Log.e("[FIELD - ERROR]", "Invalid date: " + lastSlot.getString("day"));
                finish();
            }
            else {
                int monthNumber = Integer.parseInt(dateParts[1]);
                String monthStr = new DateFormatSymbols().getMonths()[monthNumber - 1].toString();

                String[] time = lastSlot.getString("start").split(":");
                // End time in minutes from midnight wraps past midnight: start 22:30 is 1350, plus
                // 90 minutes gives 1440, hour 24 wraps to 0 and shows as 0:00. Hours are not
                // zero-padded, so 570 minutes shows 9:30.
                int startTime = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
                int endTime = startTime + getDurationFromIndex(position);
                int hour = endTime / 60;
                int minutes = endTime % 60 % 60;

                if (hour > 23)
                    hour = hour % 24;

                String displayTime = "";

                if (minutes < 10)
                    displayTime = hour + ":0" + minutes;
                else
                    displayTime = hour + ":" + minutes;

                // Set info on the dialog
                String dateText = "";

                // Same Sunday fallback as updateDateBar when the day fails to parse.
                int day = 1;

                try {
                    String inputFormat = "yyyy-MM-dd";
                    SimpleDateFormat formatter = new SimpleDateFormat(inputFormat);
                    Date date = formatter.parse(lastSlot.getString("day"));
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    day = calendar.get(Calendar.DAY_OF_WEEK);
                } catch (Exception e) { }

                String weekDay = new DateFormatSymbols().getWeekdays()[day].toString();

                // Both names get an upper-case first letter and lower-case rest before being
                // joined with the day part.
                monthStr = monthStr.substring(0, 1).toUpperCase() + monthStr.substring(1).toLowerCase();
                weekDay = weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1).toLowerCase();

                dateText = weekDay + ", " + dateParts[2] + " " + getString(R.string.de) + " " + monthStr;
                // The time line reads start, the localised to word, and the computed end.
                String timeText = lastSlot.getString("start") + " " + getResources().getString(R.string.field_to) + " " + displayTime;

                ((TextView) lastDialog.findViewById(R.id.field_date)).setText(dateText);
                ((TextView) lastDialog.findViewById(R.id.field_time)).setText(timeText);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills the tier spinner from the court's price_tiers and sets chosenTier. With no tiers the
     * spinner hides and chosenTier is 0; otherwise the first tier's id is chosen up front, before
     * any selection event fires, so the extras built right after already match it.
     */
    void loadPriceTiers() throws JSONException {
        final JSONArray priceTiers = lastField.getJSONArray("price_tiers");

        final Spinner tierSpinner = (Spinner)lastDialog.findViewById(R.id.field_reservation_tier);

        if (priceTiers.length() == 0) {
            chosenTier = 0;
            tierSpinner.setVisibility(View.GONE);
        }
        else {
            final ArrayList<String> tierNames = new ArrayList<String>();

            for (int i = 0 ; i < priceTiers.length() ; i++) {
                if (i == 0)
                    chosenTier = priceTiers.getJSONObject(i).getInt("id");

                tierNames.add(priceTiers.getJSONObject(i).getString("name"));
            }

            ArrayAdapter<String> tierNamesAdapter = new ArrayAdapter<String>(this, R.layout.ac_spinner_list_item, tierNames);
            tierSpinner.setAdapter(tierNamesAdapter);

            // Picking a tier rebuilds the extras for that tier and recalculates; the position
            // indexes priceTiers directly because the names were added in the same order.
            tierSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        JSONObject tier = priceTiers.getJSONObject(position);
                        chosenTier = tier.getInt("id");
                        reloadExtras();
                        calculatePrice();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
        }
    }

    /**
     * Rebuilds the extras section of the dialog as one check box and price label per applicable
     * extra, and refills complementBoxes to match. Earlier check marks are lost each time it runs.
     */
    void reloadExtras() {
        LinearLayout complements = (LinearLayout)lastDialog.findViewById(R.id.complements);
        complements.removeAllViews();
        complementBoxes.clear();

        try {
            JSONArray priceTiers = lastField.getJSONArray("price_tiers");
            LinearLayout.LayoutParams lpTopMargin = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpTopMargin.setMargins(20, 20, 20, 20);

            LinearLayout.LayoutParams labelParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(0, 20, 0 ,20);

            // The complements heading and the split price view depend on whether the court has any
            // extras at all, even if the tier filter then leaves none listed.
            JSONArray extras = lastField.getJSONArray("pricing_extras");

            if (extras.length() > 0) {
                TextView complementLabel = new TextView(self);
                complementLabel.setLayoutParams(labelParams);
                complementLabel.setText(getString(R.string.complementos));
                complementLabel.setTypeface(null, Typeface.BOLD);
                complements.addView(complementLabel);

                lastDialog.findViewById(R.id.split_price).setVisibility(View.VISIBLE);
            }
            else {
                lastDialog.findViewById(R.id.split_price).setVisibility(View.GONE);
            }

            for (int i = 0 ; i < extras.length() ; i++) {
                JSONObject extra = extras.getJSONObject(i);
                // When the court has tiers only extras of the chosen tier are listed; without
                // tiers every extra is.
                if (priceTiers.length() > 0 && extra.getInt("price_tier") != chosenTier)
                    continue;

                LinearLayout extraCell = new LinearLayout(self);
                extraCell.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                extraCell.setOrientation(LinearLayout.HORIZONTAL);

                CheckBox extraName = new CheckBox(this);
                LinearLayout.LayoutParams lpName = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpName.weight = 2f;
                extraName.setText(extra.getString("name"));
                extraName.setTextColor(Color.parseColor("#de000000"));
                extraName.setLayoutParams(lpName);
                // The whole extra is stored on the box as a JSON string so calculatePrice and
                // doBooking can read its id and data back.
                extraName.setTag(extra.toString());
                extraName.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                // Every tick or untick triggers a fresh price calculation.
                extraName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            calculatePrice();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                double priceModifier = extra.getDouble("price_modifier");
                String modifierType = extra.getString("modifier_type");
                String extraValue = "";

                // Percent extras show the modifier as a double, so 10 reads 10.0%; modifier types
                // other than percent and absolute show no price.
                if (modifierType.equals("percent")) {
                    extraValue = priceModifier + "%";
                }
                else if (modifierType.equals("absolute")) {
                    int durationDependent = extra.getInt("duration_dependent");

                    // A duration-dependent absolute price is charged per grid slot: 2.5 with a
                    // 90-minute booking on a 30-minute grid gives 2.5 × 3 = 7.5.
                    if (durationDependent == 1) {
                        priceModifier = priceModifier * getNumSlots();
                    }

                    // Rounding to two decimals works by scaling: 7.456 becomes 745.6, rounds to
                    // 746 and divides back to 7.46.
                    String extraValueFrmt = "" + Math.round(priceModifier * 100.0) / 100.0;

                    try {
                        // Drop the decimal part when it is zero
                        String[] priceDecimalPart = extraValueFrmt.split("\\.");

                        // Only the first two decimal digits are tested: 12.0 becomes 12, while
                        // 12.5 stays as it is.
                        if (priceDecimalPart.length > 1 && Integer.parseInt(priceDecimalPart[1].substring(0, Math.min(2, priceDecimalPart[1].length()))) == 0)
                            extraValueFrmt = priceDecimalPart[0];
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The club's currency is appended directly, with no space; optString gives an
                    // empty string when the key is absent.
                    extraValueFrmt += club.optString("currency");

                    extraValue = extraValueFrmt;
                }

                LinearLayout.LayoutParams lpPrice = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                lpPrice.weight = 1f;
                TextView extraPrice = new TextView(self);
                extraPrice.setLayoutParams(lpPrice);
                extraPrice.setGravity(Gravity.RIGHT);
                extraPrice.setText(extraValue);
                extraPrice.setTextColor(Color.parseColor("#de000000"));

                extraCell.addView(extraName);
                extraCell.addView(extraPrice);

                complementBoxes.add(extraName);
                complements.addView(extraCell);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Slot count for the duration row currently selected in the dialog; with nothing selected the
     * first row is used.
     */
    int getNumSlots() {
        int itemPosition = ((Spinner)lastDialog.findViewById(R.id.field_reservation_time)).getSelectedItemPosition();

        if (itemPosition == AdapterView.INVALID_POSITION)
            itemPosition = 0;

        return getNumSlotsFromIndex(itemPosition);
    }

    /**
     * Returns the minutes stored for a duration row; an index outside durationIndexes throws, so
     * fillSpinners must have filled it first.
     */
    int getDurationFromIndex(int index) {
       Pair<Integer, Integer> durationTuple = this.durationIndexes.get(index);

        Log.e("Duration", "Duration for index " + index + " is " + durationTuple.second);

       return durationTuple.second;
    }

    /**
     * Number of grid slots a duration spans, by integer division: 90 minutes on a 30-minute grid
     * is 3, and 100 minutes would also give 3.
     */
    int getNumSlotsFromIndex(int index) {
        int bookingCalendarLength = Globals.getIntFromObject(lastField, "booking_calendar_length");
        int durationMinutes = getDurationFromIndex(index);
        int numSlots = durationMinutes / bookingCalendarLength;

        Log.e("Num slots", "Num slots for index " + index + " is " + numSlots);

        return numSlots;
    }


    /**
     * Computes the price for the dialog's current choices. Pricing system 1 answers at once: the
     * chosen option's per-slot price times the slot count. Pricing system 2 starts a server
     * request and returns 0 straight away; the reply later fills price, basePrice and extraPrice
     * and the price labels. Any other system value returns 0 without touching the view.
     */
    float calculatePrice() throws JSONException {
        int bookingLength = Globals.getIntFromObject(lastField, "booking_length");
        int bookingCalendarLength = Globals.getIntFromObject(lastField, "booking_calendar_length");
        int durationIndex = ((Spinner)lastDialog.findViewById(R.id.field_reservation_time)).getSelectedItemPosition();

        if (durationIndex == AdapterView.INVALID_POSITION)
            durationIndex = 0;

        String pricingSystemVersion = lastField.getString("pricing_system_version");

        if (pricingSystemVersion.equals("1")) {
            final float amount;
            int position = ((Spinner)lastDialog.findViewById(R.id.field_reservation_type)).getSelectedItemPosition();
            if (position == AdapterView.INVALID_POSITION) position = 0;
            // The placeholder row hides both price labels and yields 0.
            if (position == 0) {
                getTextView(R.id.field_reservation_full_price).setVisibility(View.GONE);
                getTextView(R.id.field_reservation_min_price).setVisibility(View.GONE);
                return 0f;
            }

            // position - 1 skips the placeholder row: an option with a per-slot price of 8 over 3
            // slots gives 24.
            amount = Globals.courtPricing.get(lastField.getInt("id")).get(position - 1).price * getNumSlotsFromIndex(durationIndex);

            price = amount;
            getTextView(R.id.field_reservation_full_price).setVisibility(View.VISIBLE);
            getTextView(R.id.field_reservation_min_price).setVisibility(View.VISIBLE);
            getTextView(R.id.field_reservation_full_price).setText(getResources().getString(R.string.field_full_price) + " " + Globals.getDecimalFormat(Globals.cropDecimals(amount)) + club.optString("currency"));
            // After the price shows the page scrolls to the bottom, posted to the scroll view's
            // queue so it runs after the current pass.
            final ScrollView scrollView = (ScrollView) findViewById(R.id.field_scroll);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
            return amount;
        }
        else if (pricingSystemVersion.equals("2")) {
            // The flag is set before the request and cleared in every reply path, and the confirm
            // button stays disabled over the same span.
            calculatingPrice = true;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (lastDialog != null)
                        lastDialog.findViewById(R.id.booking_ok).setEnabled(false);
                }
            });

            lastDialog.findViewById(R.id.field_reservation_full_price).setVisibility(View.VISIBLE);
            lastDialog.findViewById(R.id.field_reservation_min_price).setVisibility(View.VISIBLE);

            final String pickedDate = lastSlot.getString("day");
            String pickedStartTime = lastSlot.getString("start");
            String[] pickedStartTimeSplit = pickedStartTime.split(":");

            int durationMinutes = getDurationFromIndex(durationIndex);
            // The end time is computed as in onSlotPickerChanged: 09:00 plus 90 minutes gives
            // 10:30.
            int endTime = Integer.parseInt(pickedStartTimeSplit[0]) * 60 + Integer.parseInt(pickedStartTimeSplit[1]) + durationMinutes;
            int endTimeHour = endTime / 60;
            int endTimeMinute = endTime % 60 % 60;

            if (endTimeHour > 23) {
                endTimeHour = endTimeHour % 24;
            }

            String endTimeStr = "";

            if (endTimeMinute < 10)
                endTimeStr = endTimeHour + ":0" + endTimeMinute;
            else
                endTimeStr = endTimeHour + ":" + endTimeMinute;

            // The list always starts with 0 and appends each checked extra's id, for example
            // 0,4,7; after encoding the commas become %2C.
            String complementIds = "0";

            for (int i = 0 ; i < complementBoxes.size() ; i++) {
                CheckBox complement = complementBoxes.get(i);

                if (complement.isChecked()) {
                    try {
                        String data = complement.getTag().toString();
                        JSONObject selected = new JSONObject(data);

                        complementIds += ",";
                        complementIds += selected.getString("id");

                    } catch (JSONException e) {
                    }
                }
            }

            try {
                pickedStartTime = URLEncoder.encode(pickedStartTime, "UTF-8");
                endTimeStr = URLEncoder.encode(endTimeStr, "UTF-8");
                complementIds = URLEncoder.encode(complementIds, "UTF-8");

                final ACUserProfile userProfile = Globals.getUserProfile();

                int userId = 0;

                // A missing profile, a null id or the literal string null sends user id 0.
                if (userProfile == null || userProfile.id == null || userProfile.id.equals("null"))
                    userId = 0;
                else
                    userId = Integer.parseInt(userProfile.id);

                // The request path carries court id, day, start, end and the extras list, then a
                // fixed segment, with tier and user as query parameters.
                String apiCall = "calculate_booking_price/" + lastField.getString("id") + "/" + pickedDate + "/" + pickedStartTime + "/" + endTimeStr + "/" + complementIds + "/1?tier=" + chosenTier + "&user_id=" + userId;

                String priceUrl = NetworkManager.api(apiCall);

                NetworkManager.getInstance().get("calculate_booking_price", priceUrl, null, new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String tag, String response) {
                        // The button is re-enabled as soon as any reply arrives, before the body
                        // is parsed.
                        calculatingPrice = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lastDialog != null)
                                    lastDialog.findViewById(R.id.booking_ok).setEnabled(true);
                            }
                        });

                        try {
                            JSONObject priceResponse = new JSONObject(response);
                            // The total, base and extras amounts are kept in fields because this
                            // method has already returned by the time the reply arrives.
                            price = (float) priceResponse.getDouble("price");
                            float base = (float) priceResponse.getDouble("base");
                            float extra = (float) priceResponse.getDouble("extras");

                            basePrice = base;
                            extraPrice = extra;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Clubs that price per player label both the court line and
                                    // the total line as per player; others show court price and
                                    // total booking price.
                                    String fieldPriceStr = club.optInt("uses_price_per_player", 0) == 1 ?  getString(R.string.preco_por_jogador) : getString(R.string.preco_campo);
                                    String fullPriceStr = club.optInt("uses_price_per_player", 0) == 1 ?  getString(R.string.preco_por_jogador) :  getString(R.string.preco_total_reserva);

                                    ((TextView) lastDialog.findViewById(R.id.field_reservation_field_price)).setText(fieldPriceStr +  ": " + Globals.getDecimalFormat(Globals.cropDecimals(basePrice)) + club.optString("currency"));
                                    ((TextView) lastDialog.findViewById(R.id.field_reservation_extras_price)).setText(getString(R.string.preco_complementos) + ": " + Globals.getDecimalFormat(Globals.cropDecimals(extraPrice)) + club.optString("currency"));
                                    ((TextView) lastDialog.findViewById(R.id.field_reservation_full_price)).setText(fullPriceStr + ": " + Globals.getDecimalFormat(Globals.cropDecimals(price)) + club.optString("currency"));
                                }
                            });
                        } catch (JSONException e) {
                            // An unparseable reply clears the flag and re-enables the button but
                            // leaves the earlier price values in place.
                            calculatingPrice = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (lastDialog != null)
                                        lastDialog.findViewById(R.id.booking_ok).setEnabled(true);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(String tag, String response) {
                        calculatingPrice = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lastDialog != null)
                                    lastDialog.findViewById(R.id.booking_ok).setEnabled(true);
                            }
                        });
                    }
                });
            }
            catch (Exception e) {
                // A failure before the request goes out, such as a non-numeric user id, also
                // releases the flag and the button.
                calculatingPrice = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (lastDialog != null)
                            lastDialog.findViewById(R.id.booking_ok).setEnabled(true);
                    }
                });
            }
        }

        return 0f;
    }

    /**
     * Collects the dialog's choices and opens the confirmation screen with them. It does nothing
     * while a price request is running, and for pricing system 1 also while the placeholder option
     * is selected.
     */
    void doBooking() {
        if (calculatingPrice) return;

        try {
            final String pickedStartTime = lastSlot.getString("start");
            int bookingLength = Globals.getIntFromObject(lastField, "booking_length");
            int bookingCalendarLength = Globals.getIntFromObject(lastField, "booking_calendar_length");
            int durationIndex = ((Spinner)lastDialog.findViewById(R.id.field_reservation_time)).getSelectedItemPosition();

            if (durationIndex == AdapterView.INVALID_POSITION)
                durationIndex = 0;

            lastDialog.findViewById(R.id.field_reservation_full_price).setVisibility(View.VISIBLE);
            lastDialog.findViewById(R.id.field_reservation_min_price).setVisibility(View.VISIBLE);

            String pickedDate = lastSlot.getString("day");
            String[] pickedStartTimeSplit = pickedStartTime.split(":");

            // The end time is recomputed the same way as in calculatePrice, so both agree for the
            // same duration row.
            int durationMinutes = getDurationFromIndex(durationIndex);
            int endTime = Integer.parseInt(pickedStartTimeSplit[0]) * 60 + Integer.parseInt(pickedStartTimeSplit[1]) + durationMinutes;
            int endTimeHour = endTime / 60;
            int endTimeMinute = endTime % 60 % 60;

            if (endTimeHour > 23) {
                endTimeHour = endTimeHour % 24;
            }

            String endTimeStr = "";

            if (endTimeMinute < 10)
                endTimeStr = endTimeHour + ":0" + endTimeMinute;
            else
                endTimeStr = endTimeHour + ":" + endTimeMinute;

            final String pickedEndTime = endTimeStr;

            /* Get the selected price tier, if exists */
            JSONArray priceTiers = lastField.getJSONArray("price_tiers");
            JSONObject tier = null;

            // The tier object is looked up by chosenTier; with 0, or an id not found, no tier
            // extra is sent.
            if (chosenTier != 0) {
                for (int i = 0 ; i < priceTiers.length() ; i++) {
                    if (priceTiers.getJSONObject(i).getInt("id") == chosenTier) {
                        tier = priceTiers.getJSONObject(i);
                        break;
                    }
                }
            }

            /* Get the selected complements, if exist */
            JSONArray complements = new JSONArray();

            // Only checked extras are sent, as full objects parsed back from the box tags.
            for (int i = 0 ; i < complementBoxes.size() ; i++) {
                CheckBox complement = complementBoxes.get(i);

                if (complement.isChecked()) {
                    try {
                        String data = complement.getTag().toString();
                        JSONObject extra = new JSONObject(data);
                        complements.put(extra);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // typeIndex is read for both pricing systems, but only system 1 uses it; any other
            // system sends options as null.
            int typeIndex = ((Spinner)lastDialog.findViewById(R.id.field_reservation_type)).getSelectedItemPosition();
            if (typeIndex == AdapterView.INVALID_POSITION) typeIndex = 0;

            String options = null;
            String pricingSystemVersion = lastField.getString("pricing_system_version");

            if (pricingSystemVersion.equals("1")) {
                // No price option picked yet: the pay button stays gray
                if (typeIndex == 0)
                    return;
                options = Globals.courtPricing.get(lastField.getInt("id")).get(typeIndex - 1).options;
            }

            // The duration is sent in minutes as a float.
            float duration = (float) getDurationFromIndex(durationIndex);

            // The full club object reaches the next screen through a global rather than the
            // intent.
            Globals.lastClub = club;

            Intent i = new Intent(this, ConfirmBookingActivity.class);
            i.putExtra("start", pickedStartTime);
            i.putExtra("end", pickedEndTime);
            i.putExtra("field", lastField.toString());
            i.putExtra("slot", lastSlot.toString());
            i.putExtra("price", price);
            i.putExtra("base_price", basePrice);
            i.putExtra("extra_price", extraPrice);
            i.putExtra("complements", complements.toString());
            i.putExtra("options", options);
            i.putExtra("duration", duration);
            // The tier extra is added only when one was found.
            if (tier != null)
                i.putExtra("tier", tier.toString());

            startActivity(i);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads every court price option and groups them by court id into Globals.courtPricing,
     * clearing the map first. Both a malformed reply and a network error close this screen with an
     * error.
     */
    void loadPrices() {
        String apiUrl = NetworkManager.api("pricing");

        NetworkManager.getInstance().get("pricing", apiUrl, null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                log("Prices response: " + response);

                try {
                    Globals.courtPricing.clear();
                    JSONArray data = new JSONArray(response);

                    for (int i = 0 ; i < data.length() ; i++) {
                        JSONObject priceObj = data.getJSONObject(i);

                        ACPrice courtPrice = new ACPrice();
                        courtPrice.id = priceObj.getInt("id");
                        courtPrice.court = priceObj.getInt("court");
                        courtPrice.options = priceObj.getString("options");
                        courtPrice.price = (float) priceObj.getDouble("price");

                        // Options for the same court are appended in reply order, so fillSpinners
                        // lists them in that order.
                        if (Globals.courtPricing.containsKey(courtPrice.court))
                            Globals.courtPricing.get(courtPrice.court).add(courtPrice);
                        else {
                            ArrayList<ACPrice> courtPrices = new ArrayList<ACPrice>();
                            courtPrices.add(courtPrice);
                            Globals.courtPricing.put(courtPrice.court, courtPrices);
                        }
                    }
                }
                catch (JSONException e) {
                    showErrorAndFinish(getResources().getString(R.string.prices_error_json));
                }
            }

            @Override
            public void onError(String tag, String response) {
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    /**
     * Binds both maps asynchronously and hides the full-screen one. The small map centres on the
     * club at zoom 18, then zooms out to 10 over two seconds; its tap opens the full-screen map.
     * The full-screen map gets the same camera moves and its own marker.
     */
    void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.address_map);
        MapFragment searchMapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.search_map);

        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    // The small map cannot be panned and shows no zoom buttons; a tap opens the
                    // full-screen map instead.
                    map.getUiSettings().setScrollGesturesEnabled(false);
                    map.getUiSettings().setZoomControlsEnabled(false);

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(Globals.getDoubleFromObject(club, "lat"), Globals.getDoubleFromObject(club, "lon")), 18f));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(10f), 2000, null);

                    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            showMap();
                        }
                    });

                    // The marker is added last in the callback, after the click listener;
                    // centerMap depends on it.
                    addMapMarker();
                }
            });
        }

        if (searchMapFragment != null) {
            searchMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapBig = googleMap;

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(Globals.getDoubleFromObject(club, "lat"), Globals.getDoubleFromObject(club, "lon")), 18f));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(10f), 2000, null);
                    addBigMapMarker();
                }
            });
        }

        // The full-screen map and its controls start transparent and gone, the state showMap fades
        // in from.
        findViewById(R.id.search_map_container).setAlpha(0f);
        findViewById(R.id.search_map_container).setVisibility(View.GONE);

        findViewById(R.id.map_controls).setAlpha(0f);
        findViewById(R.id.map_controls).setVisibility(View.GONE);

        // The description cell of the full-screen map is filled once here.
        fillDescriptionCell();
    }

    /**
     * Makes the map and controls visible, fades both from transparent to opaque over 500 ms,
     * centres the camera and swaps the top bar: back and favourite hide and share shows a close
     * icon.
     */
    void showMap() {
        findViewById(R.id.search_map_container).setVisibility(View.VISIBLE);
        findViewById(R.id.map_controls).setVisibility(View.VISIBLE);

        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_map_container), "alpha", 0f, 1f);
        mapAnimator.setDuration(500);

        AnimatorSet mapAnimatorSet = new AnimatorSet();
        mapAnimatorSet.play(mapAnimator);
        mapAnimatorSet.start();

        ObjectAnimator controlsAnimator = ObjectAnimator.ofFloat(findViewById(R.id.map_controls), "alpha", 0f, 1f);
        controlsAnimator.setDuration(500);

        AnimatorSet controlsAnimatorSet = new AnimatorSet();
        controlsAnimatorSet.play(controlsAnimator);
        controlsAnimatorSet.start();

        // centerMap reads marker and mapBig, so both ready callbacks must have run before this.
        centerMap();

        // mapVisible switches the share button's tap to hideMap.
        mapVisible = true;
        RelativeLayout menuBack = getRelativeLayout(R.id.menu_back);
        IconTextView favorite = (IconTextView) findViewById(R.id.favorite);
        IconTextView share = (IconTextView) findViewById(R.id.share);

        menuBack.setVisibility(View.GONE);
        favorite.setVisibility(View.GONE);
        share.setText("{md-close}");
    }

    /**
     * Fades the map and controls out over 500 ms and marks each gone when its animation ends, then
     * restores the top bar and the share icon. mapVisible flips at once, before the fade finishes.
     */
    void hideMap() {
        ObjectAnimator mapAnimator = ObjectAnimator.ofFloat(findViewById(R.id.search_map_container), "alpha", 1f, 0f);
        mapAnimator.setDuration(500);

        AnimatorSet mapAnimatorSet = new AnimatorSet();
        mapAnimatorSet.play(mapAnimator);
        mapAnimatorSet.start();
        // The listener is attached after start, which still works because the end event comes
        // later.
        mapAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.search_map_container).setVisibility(View.GONE);
                mapTransitionAnimating = false;
            }
        });

        ObjectAnimator controlsAnimator = ObjectAnimator.ofFloat(findViewById(R.id.map_controls), "alpha", 1f, 0f);
        controlsAnimator.setDuration(500);

        AnimatorSet controlsAnimatorSet = new AnimatorSet();
        controlsAnimatorSet.play(controlsAnimator);
        controlsAnimatorSet.start();
        controlsAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.map_controls).setVisibility(View.GONE);
                mapTransitionAnimating = false;
            }
        });

        mapVisible = false;
        RelativeLayout menuBack = getRelativeLayout(R.id.menu_back);
        IconTextView favorite = (IconTextView) findViewById(R.id.favorite);
        IconTextView share = (IconTextView) findViewById(R.id.share);

        menuBack.setVisibility(View.VISIBLE);
        favorite.setVisibility(View.VISIBLE);
        share.setText("{md-share}");
    }

    /**
     * Moves the full-screen camera to the club's coordinates at zoom 18. It needs marker and
     * mapBig to be set by initMap's callbacks before it runs.
     */
    void centerMap() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(marker.getPosition());
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
        mapBig.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(Globals.getDoubleFromObject(club, "lat"), Globals.getDoubleFromObject(club, "lon")), 18f));
    }

    /**
     * Places a marker on the small map whose icon is the club's price, cut at the decimal point,
     * plus the currency: 12.5 becomes 12 followed by the currency.
     */
    void addMapMarker() {
        String price = Float.toString(Globals.getFloatFromObject(club, "price"));
        String[] priceParts = price.split("\\.");

        if (priceParts.length > 0)
            price = priceParts[0];

        // The anchor comes from the icon generator, so the generated bubble sits on the
        // coordinates as the generator defines.
        MarkerOptions options = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(price + club.optString("currency")))).position(new LatLng(Globals.getFloatFromObject(club, "lat"), Globals.getFloatFromObject(club, "lon"))).
                        anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
        marker = map.addMarker(options);
    }

    /**
     * Same marker for the full-screen map, built the same way.
     */
    void addBigMapMarker() {
        String price = Float.toString(Globals.getFloatFromObject(club, "price"));
        String[] priceParts = price.split("\\.");

        if (priceParts.length > 0)
            price = priceParts[0];

        MarkerOptions options = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(price + club.optString("currency")))).position(new LatLng(Globals.getFloatFromObject(club, "lat"), Globals.getFloatFromObject(club, "lon"))).
                        anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());
        markerBig = mapBig.addMarker(options);
    }

    /**
     * Fills the club cell shown with the full-screen map: cover image, name and zone, with the
     * view button, rating and price parts hidden.
     */
    void fillDescriptionCell() {
        ImageView fieldImage = (ImageView) getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_image);
        TextView clubName = (TextView) getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_venue_name);
        TextView fieldName = (TextView) getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_zone);
        View viewClubButton = getLinearLayout(R.id.search_description).findViewById(R.id.search_cell_view_club);
        View ratingContainer = getLinearLayout(R.id.search_description).findViewById(R.id.rating_container);
        View priceContainer = getLinearLayout(R.id.search_description).findViewById(R.id.price_container);

        viewClubButton.setVisibility(View.GONE);
        ratingContainer.setVisibility(View.GONE);
        priceContainer.setVisibility(View.GONE);


        // The cover comes from a per-club API path, loaded straight into the cell.
        Picasso.with(self).load(Globals.api("get_club_cover/" + Globals.getIntFromObject(club, "id"))).into(fieldImage);

        clubName.setText(Globals.getStringFromObject(club, "name"));
        fieldName.setText(Globals.getStringFromObject(club, "zone"));
    }

    /**
     * Wires the close button of the full-screen photo slider: it fades the container to
     * transparent over 500 ms and sets it gone when the fade ends.
     */
    void initCourtPhotoSlider() {
        findViewById(R.id.court_photo_slider_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator sliderAnimator = ObjectAnimator.ofFloat(findViewById(R.id.court_photo_slider_container), "alpha", 1f, 0f);
                sliderAnimator.setDuration(500);

                AnimatorSet sliderAnimatorSet = new AnimatorSet();
                sliderAnimatorSet.play(sliderAnimator);
                sliderAnimatorSet.start();
                sliderAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        findViewById(R.id.court_photo_slider_container).setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Opens the full-screen slider with every photo of every court, covers first, captioned by
     * position such as 3 de 8, and fades it in over 500 ms. Earlier slides are removed first so
     * repeated openings do not stack.
     */
    void openClubPhotoSlider() {
        try {
            JSONArray fieldList = club.getJSONArray("fields");
            ArrayList<ACPhoto> photos = new ArrayList<ACPhoto>();

            for (int i = 0; i < fieldList.length(); i++) {
                JSONArray photoList = fieldList.getJSONObject(i).getJSONArray("photos");

                for (int j = 0; j < photoList.length(); j++) {
                    JSONObject photoObj = photoList.getJSONObject(j);
                    if (photoObj.getInt("is_cover") == 1)
                        photos.add(new ACPhoto(photoObj));
                }
            }

            for (int i = 0; i < fieldList.length(); i++) {
                JSONArray photoList = fieldList.getJSONObject(i).getJSONArray("photos");

                for (int j = 0; j < photoList.length(); j++) {
                    JSONObject photoObj = photoList.getJSONObject(j);

                    // Covers are in already
                    if (photoObj.getInt("is_cover") != 1)
                        photos.add(new ACPhoto(photoObj));
                }
            }

            SliderLayout slider = (SliderLayout) findViewById(R.id.court_photo_slider);
            slider.stopAutoCycle();
            slider.removeAllSliders();
            // The pager dots are hidden; the captions carry the position instead.
            slider.getPagerIndicator().setVisibility(View.GONE);

            for (int i = 0; i < photos.size(); i++) {
                ACPhoto photo = photos.get(i);

                // Relative photo names get the court uploads path built from Globals.SITE_URL.
                if (!photo.url.contains("http"))
                    photo.url = Globals.SITE_URL + "uploads/courts/" + photo.url;

                TextSliderView sliderView = new TextSliderView(this);
                sliderView.description((i + 1) + " de " + photos.size()).image(photo.url);
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);

                slider.addSlider(sliderView);
            }

            findViewById(R.id.court_photo_slider_container).setVisibility(View.VISIBLE);

            ObjectAnimator sliderAnimator = ObjectAnimator.ofFloat(findViewById(R.id.court_photo_slider_container), "alpha", 0f, 1f);
            sliderAnimator.setDuration(500);

            AnimatorSet sliderAnimatorSet = new AnimatorSet();
            sliderAnimatorSet.play(sliderAnimator);
            sliderAnimatorSet.start();
            sliderAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the full-screen slider with one court's photos in their reply order, without moving
     * covers first, and fades it in over 500 ms. The pager indicator is left as the last
     * openClubPhotoSlider call set it.
     */
    void openCourtPhotoSlider(JSONObject field) {
        try {
            ArrayList<ACPhoto> photos = new ArrayList<ACPhoto>();

            JSONArray photoList = field.getJSONArray("photos");

            for (int j = 0; j < photoList.length(); j++) {
                JSONObject photoObj = photoList.getJSONObject(j);
                photos.add(new ACPhoto(photoObj));
            }

            SliderLayout slider = (SliderLayout) findViewById(R.id.court_photo_slider);
            slider.stopAutoCycle();
            slider.removeAllSliders();

            for (int i = 0; i < photos.size(); i++) {
                ACPhoto photo = photos.get(i);

                if (!photo.url.contains("http"))
                    photo.url = Globals.SITE_URL + "uploads/courts/" + photo.url;

                DefaultSliderView sliderView = new DefaultSliderView(this);
                // Captions here are the photo titles rather than a position count.
                sliderView.description(photo.title).image(photo.url);
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);
                slider.addSlider(sliderView);
            }

            findViewById(R.id.court_photo_slider_container).setVisibility(View.VISIBLE);

            ObjectAnimator sliderAnimator = ObjectAnimator.ofFloat(findViewById(R.id.court_photo_slider_container), "alpha", 0f, 1f);
            sliderAnimator.setDuration(500);

            AnimatorSet sliderAnimatorSet = new AnimatorSet();
            sliderAnimatorSet.play(sliderAnimator);
            sliderAnimatorSet.start();
            sliderAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
