/*
 * Shows one court slot for booking: the user picks a duration and either a price option or
 * optional extras, sees the resulting price, and posts the booking. onCreate reads the field and
 * slot from the intent, fills the header and photo slider, and makes sure the user profile and
 * court prices are present, fetching both when no profile is cached. It then fills the spinners
 * and starts a five-minute countdown that closes the screen when it runs out. The pricing path
 * depends on field.pricingSystemVersion: with "1" the total is computed locally from
 * Globals.courtPricing, and with "2" it is requested from the server together with the checked
 * extras. Spinner and checkbox changes call calculatePrice, which keeps the shared price field
 * current, and createBooking sends that price and opens the finished screen on success.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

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
import pt.priravan.aircourts.objects.ACField;
import pt.priravan.aircourts.objects.ACPhoto;
import pt.priravan.aircourts.objects.ACPrice;
import pt.priravan.aircourts.objects.ACSlot;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.DebugManager;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Implements the click listener itself, so the pay, location and back buttons share one onClick
 * that dispatches on the view id.
 */
public class FieldActivity extends ACBaseActivity implements View.OnClickListener {
    /**
     * Court being booked, read from the "field" extra; it supplies the names, photos, booking
     * lengths, pricing version and extras JSON used throughout.
     */
    ACField field = null;
    /**
     * Chosen slot; day is expected as yyyy-MM-dd and start as hours:minutes, and fillSpinners may
     * increment its forwardSlots.
     */
    ACSlot slot = null;
    TextView timer;
    /**
     * Booking countdown, created by setTimer; it is cancelled on back navigation and after a
     * successful booking so that its onFinish does not act on a screen that is already leaving.
     */
    CountDownTimer timerObj = null;
    /**
     * Last total set by calculatePrice; in version 2 it changes only when the server reply
     * arrives, and createBooking sends whatever value it holds at that moment.
     */
    float price = 0f;
    String bookingID = "";
    /**
     * Checkboxes for the extras currently shown, in display order, each carrying its extra's JSON
     * as its tag; reloadExtras rebuilds the list.
     */
    ArrayList<CheckBox> complementBoxes = new ArrayList<>();
    HashMap<String, String> prebookingParams = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_field);
        timer = getTextView(R.id.field_time_left);

        Bundle b = getIntent().getExtras();
        // Both the field and slot extras are required; without them the screen logs and closes,
        // and the return stops the rest of onCreate from using a missing bundle.
        if (b != null && b.containsKey("field") && b.containsKey("slot")) bookingID = "";
        else {
            Log.e("[FIELD - ERROR]", "Insufficient params!");
            finish();
            return;
        }

        // The casts assume the caller stored an ACField and an ACSlot under these keys; any other
        // type fails with ClassCastException.
        field = (ACField)b.getSerializable("field");
        slot = (ACSlot)b.getSerializable("slot");

        // Set text elements
        getTextView(R.id.field_venue_name).setText(field.clubName);
        getTextView(R.id.field_name).setText(field.name);

        // The total labels stay hidden until calculatePrice has a selection to show.
        getTextView(R.id.field_reservation_full_price).setVisibility(View.GONE);
        getTextView(R.id.field_reservation_min_price).setVisibility(View.GONE);

        // Set button listeners
        getLinearLayout(R.id.field_pay).setOnClickListener(this);

        getLinearLayout(R.id.field_location).setOnClickListener(this);
        getLinearLayout(R.id.menu_back).setOnClickListener(this);

        // Load images
        SliderLayout slider = (SliderLayout) findViewById(R.id.slider);
        // Photos are swiped by hand; one centre-cropped slider page is added per field photo,
        // captioned with its title.
        slider.stopAutoCycle();
        for (int i = 0; i < field.photos.size(); i++) {
            ACPhoto p = field.photos.get(i);

            DefaultSliderView sliderView = new DefaultSliderView(this);
            sliderView
                    .description(p.title)
                    .image(p.url);
            sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
            slider.addSlider(sliderView);
        }

        // Date/time
        String[] date = slot.day.split("-");
        // slot.day must split into three dash-separated parts (year, month, day); anything shorter
        // closes the screen before the month lookup below could index out of range.
        if (date.length < 3) {
            Log.e("[FIELD - ERROR]", "Invalid date: " + slot.day);
            finish();
            return;
        }

        // The month part is 1-based, so "03" maps to getMonths()[2]; its first three letters plus
        // a dot give an abbreviation such as "Mar." in an English locale. A non-numeric month
        // throws NumberFormatException.
        String month = new DateFormatSymbols().getMonths()[Integer.parseInt(date[1]) - 1].toString().substring(0, 3) + ".";
        // Defaults to Calendar.SUNDAY (1) when parsing fails; getWeekdays() is indexed by these
        // Calendar constants, and its index 0 is empty.
        int dayOfWeek = 1;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date d = sdf.parse(slot.day);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        }
        catch (Exception x) { }
        // Label joins the weekday name, the day number as written in slot.day, the localized
        // connector string and the short month.
        String day = new DateFormatSymbols().getWeekdays()[dayOfWeek].toString() + ", " + date[2] + " " + getString(R.string.de) + " " + month;
        // The first time label uses the slot's own end; the duration spinner listener later
        // replaces it with the end for the chosen length.
        String time = slot.start + " " + getResources().getString(R.string.field_to) + " " + slot.end;

        // Pricing
        if (Globals.getUserProfile() == null) {
            loadProfile();
            loadPrices();
        }
        else {
            fillSpinners();
        }

        // Set some texts
        getTextView(R.id.field_book).setText(getResources().getString(R.string.field_pay_abbr));
        getTextView(R.id.field_date).setText(day);
        getTextView(R.id.field_time).setText(time);

        // The countdown starts only after setup has succeeded; the early returns above finish the
        // screen before any timer exists.
        setTimer();
    }

    /**
     * Fetches the profile of Globals.userID and caches it under "user_profile", where
     * Globals.getUserProfile can later find it for createBooking. A profile without a first or
     * last name sends the user to StartActivity instead; malformed JSON or a network error shows
     * an error and closes the screen.
     */
    void loadProfile() {
        log("Loading profile");
        showLoading(R.string.profile_loading_title, R.string.profile_loading_message);

        // Load user profile
        String url = NetworkManager.api("profile/" + Globals.userID);
        NetworkManager.getInstance().get("profile", url, null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String requestID, String response) {
                log("Profile data: " + response);
                hideLoading();

                try {
                    // Prepare object but we might not go through with it
                    final JSONObject jsonProfile = new JSONObject(response);

                    // Validate that mandatory fields are present
                    if (!jsonProfile.has("first_name") || !jsonProfile.has("last_name")) {
                        // An incomplete profile leaves this screen for StartActivity rather than
                        // allowing a booking without a customer name.
                        Intent intent = new Intent(self, StartActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }

                    ACUserProfile profile = new ACUserProfile(jsonProfile);

                    // Put profile info into preferences
                    Globals.put("user_profile", profile.toString());
                }
                catch (JSONException x) {
                    showErrorAndFinish(getResources().getString(R.string.profile_error_json));
                }
            }

            @Override
            public void onError(String requestID, String error) {
                log("Profile error: " + error);
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    /**
     * Replaces Globals.courtPricing with the server's price list, grouped into one list per court
     * id, and then fills the spinners. The order of the response is kept, and it becomes the order
     * of the version 1 price spinner and the index that calculatePrice and createBooking use.
     */
    void loadPrices() {
        log("Loading prices");
        showLoading(R.string.profile_loading_title, R.string.profile_loading_message);

        // Load court prices
        String url = NetworkManager.api("pricing");
        NetworkManager.getInstance().get("pricing", url, null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String requestID, String response) {
                log("Prices response: " + response);
                hideLoading();

                try {
                    // Cleared before parsing, so a parse failure partway through leaves only the
                    // prices read up to that point.
                    Globals.courtPricing.clear();
                    JSONArray jsonPricing = new JSONArray(response);

                    // Insert all prices
                    for (int i = 0; i < jsonPricing.length(); i++) {
                        JSONObject jsonPrice = jsonPricing.getJSONObject(i);

                        ACPrice price = new ACPrice();
                        price.id = jsonPrice.getInt("id");
                        price.court = jsonPrice.getInt("court");
                        price.options = jsonPrice.getString("options");
                        price.price = (float) jsonPrice.getDouble("price");

                        // Add it to the array
                        if (Globals.courtPricing.containsKey(price.court))
                            Globals.courtPricing.get(price.court).add(price);
                        else {
                            // The first price seen for a court starts its list; later prices with
                            // the same court id are appended to it.
                            ArrayList<ACPrice> pa = new ArrayList<>();
                            pa.add(price);

                            Globals.courtPricing.put(price.court, pa);
                        }
                    }

                    // Fill spinners
                    fillSpinners();
                }
                catch (JSONException x) {
                    hideLoading();
                    showErrorAndFinish(getResources().getString(R.string.prices_error_json));
                }
            }

            @Override
            public void onError(String requestID, String error) {
                log("Prices error: " + error);
                hideLoading();
                showErrorAndFinish(getResources().getString(R.string.profile_error_server));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Flag read by SearchActivity; it is set each time this screen returns to the foreground.
        SearchActivity.shouldRecenter = true;
    }

    /**
     * Builds the duration spinner and, depending on the pricing version, either the price option
     * spinner or the extras list, then attaches the listeners and computes a first price. With
     * version "1", Globals.courtPricing must hold a list for field.id.
     */
    void fillSpinners() {
        Spinner slots = getSpinnerView(R.id.field_reservation_time);
        Spinner prices = getSpinnerView(R.id.field_reservation_type);
        final LinearLayout extras = getLinearLayout(R.id.complements);

        // First spinner - times
        ArrayList<String> times = new ArrayList<>();

        // Number of calendar steps that one minimum booking spans; for example, bookingLength 60
        // and bookingCalendarLength 30 give 2. This is integer division, so a zero calendar length
        // throws ArithmeticException.
        int bookingNumSlots = field.bookingLength / field.bookingCalendarLength;
        // When a booking is exactly one calendar step long, forwardSlots is raised by one. This
        // changes the shared slot object, so every call of fillSpinners raises it again.
        if (field.bookingLength == field.bookingCalendarLength)
            slot.forwardSlots++;

        // The number of entries is min(forwardSlots, max(bookingNumSlots, maxSlots)), and entry i
        // is bookingLength plus i steps. With 60/30, forwardSlots 4 and maxSlots 3 this gives
        // three entries: 60, 90 and 120 minutes. A spinner position is therefore the number of
        // steps added to the minimum length.
        for (int i = 0; i < Math.min(slot.forwardSlots, Math.max(bookingNumSlots, field.maxSlots)); i++) {
            times.add(String.valueOf(field.bookingLength + field.bookingCalendarLength * i) + " " + getResources().getString(R.string.minutes));
        }

        ArrayAdapter<String> timesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, times);
        timesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        slots.setAdapter(timesAdapter);

        // Second spinner - court prices
        ArrayList<String> pr = new ArrayList<>();
        ArrayList<ACPrice> d = Globals.courtPricing.get(field.id);
        if (field.pricingSystemVersion.equals("1")) {
            // Position 0 is a prompt, so option k of the court's list sits at spinner position
            // k+1; calculatePrice and createBooking subtract one.
            pr.add(getResources().getString(R.string.field_pick_price));

            for (int i = 0; i < d.size(); i++) {
                pr.add(d.get(i).options);
            }

            ArrayAdapter<String> pricesAdapter = new ArrayAdapter<>(this, R.layout.ac_spinner_item, pr);
            pricesAdapter.setDropDownViewResource(R.layout.ac_spinner_item);
            prices.setAdapter(pricesAdapter);
        }
        else if (field.pricingSystemVersion.equals("2")) {
           // Version 2 prices come from the server based on the chosen extras, so the option
           // spinner is hidden and the checkbox list is shown instead.
           prices.setVisibility(View.GONE);
           extras.setVisibility(View.VISIBLE);
           complementBoxes.clear();

            reloadExtras();
        }

        // A duration change rebuilds the extras, because duration-dependent amounts scale with the
        // slot count; this clears any checked boxes. It then reprices and rewrites the date and
        // time labels for the new end.
        slots.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                reloadExtras();
                calculatePrice();

                String timeDay = "";

                try {
                    Date date = new SimpleDateFormat("yyyy-MM-dd").parse(slot.day);
                    timeDay = new SimpleDateFormat("EEE", Locale.getDefault()).format(date);
                    timeDay = timeDay.substring(0,1).toUpperCase() + timeDay.substring(1).toLowerCase();
                }
                catch (ParseException ex) {

                }

                // Same date check as in onCreate; a malformed day closes the screen.
                String[] date = slot.day.split("-");
                if (date.length < 3) {
                    Log.e("[FIELD - ERROR]", "Invalid date: " + slot.day);
                    finish();
                    return;
                }
                String month = new DateFormatSymbols().getMonths()[Integer.parseInt(date[1]) - 1].toString().substring(0, 3) + ".";

                // End = start + bookingLength + position steps, in minutes since midnight. For
                // example, start 22:30 (1350), length 60, step 30 and position 1 give 1350 + 90 =
                // 1440; hour 24 becomes 0 and minute 0, so the label reads "0:00". Hours are not
                // zero-padded, so 9:05 stays "9:05".
                String[] startTime = slot.start.split(":");
                int startMinutes = Integer.parseInt(startTime[0]) * 60 + Integer.parseInt(startTime[1]);
                int endMinutes = startMinutes + (field.bookingLength + position * field.bookingCalendarLength);
                int endHours = endMinutes / 60;
                if (endHours > 23) endHours = 0;

                int _endMinutes = endMinutes % 60;
                String endMinutesFormatted = (_endMinutes < 10) ? "0" + _endMinutes : _endMinutes + "";
                String endTimeFormatted = endHours + ":" + endMinutesFormatted;

                int dayOfWeek = 1;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date d = sdf.parse(slot.day);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                }
                catch (Exception x) { }
                String day = new DateFormatSymbols().getWeekdays()[dayOfWeek].toString() + ", " + date[2] + " " + getString(R.string.de) + " " + month;

                // Set some texts
                getTextView(R.id.field_date).setText(day);
                getTextView(R.id.field_time).setText(slot.start + " " + getResources().getString(R.string.field_to) + " " + endTimeFormatted);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        prices.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Position 0 is the prompt entry, so the pay button stays gray until an option is
                // chosen; onClick also ignores pay in that state.
                if (position == 0)
                    getLinearLayout(R.id.field_pay).setBackgroundResource(R.color.btn_gray_normal);
                else
                    getLinearLayout(R.id.field_pay).setBackgroundResource(R.color.btn_normal);

                calculatePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });

        // Computes the price for the default selections.
        calculatePrice();
    }

    /**
     * Rebuilds the extras area from the JSON array in field.extras: a bold heading when there is
     * at least one extra, then one row per extra holding a checkbox and its price. Existing rows
     * and complementBoxes are cleared first, so checked state is lost on every rebuild. A JSON
     * error stops the loop and leaves the rows added so far.
     */
    void reloadExtras() {
        LinearLayout extras = getLinearLayout(R.id.complements);
        extras.removeAllViews();
        complementBoxes.clear();

        try {
            // Add extras
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(20, 20, 20, 20);

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            p.setMargins(0, 20, 0, 20);

            JSONArray ext = new JSONArray(field.extras);
            if (ext.length() > 0) {
                TextView text = new TextView(self);
                text.setLayoutParams(p);
                text.setText(getString(R.string.complementos));
                text.setTypeface(null, Typeface.BOLD);
                extras.addView(text);

                // The split_price section is shown only when the field has extras.
                findViewById(R.id.split_price).setVisibility(View.VISIBLE);
            }
            else findViewById(R.id.split_price).setVisibility(View.GONE);

            for (int x = 0; x < ext.length(); x++) {
                JSONObject e = ext.getJSONObject(x);

                // Parent linear layout
                LinearLayout l = new LinearLayout(self);
                l.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                l.setOrientation( LinearLayout.HORIZONTAL );

                CheckBox complement = new CheckBox(this);
                LinearLayout.LayoutParams chBoxParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // The checkbox and the price text each get zero width and weight 1, so they split
                // the row evenly.
                chBoxParams.weight = 1;
                complement.setText(e.getString("name"));
                complement.setLayoutParams(chBoxParams);
                // The whole extra's JSON is stored in the tag; calculatePrice and createBooking
                // parse it back to read the id and name.
                complement.setTag(e.toString());
                complement.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                complement.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calculatePrice();
                    }
                });

                double price = e.getDouble("price_modifier");
                String type = e.getString("modifier_type");
                String priceText = "";

                // Percent modifiers display as a number followed by %, such as "10.0%". Absolute
                // modifiers display in euros and are multiplied by the current slot count when
                // duration_dependent is 1, so 2.5 over 3 slots shows "7.5€". Any other type leaves
                // the text empty.
                if (type.equals("percent"))
                    priceText = price + "%";
                else if (type.equals("absolute")) {
                    if (e.getInt("duration_dependent") == 1)
                        price *= getNumSlots();

                    priceText = price + "\u20AC";
                }

                // Add text view
                LinearLayout.LayoutParams priceTextParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                priceTextParams.weight = 1;

                TextView priceTxt = new TextView(self);
                priceTxt.setLayoutParams(priceTextParams);
                priceTxt.setGravity(Gravity.RIGHT);
                priceTxt.setText(priceText);

                l.addView(complement);
                l.addView(priceTxt);

                // Add layout
                complementBoxes.add(complement);
                extras.addView(l);
            }
        }
        catch (JSONException x) {

        }
    }

    /**
     * Number of calendar steps in the chosen duration, computed as (bookingLength + position ×
     * bookingCalendarLength) / bookingCalendarLength. With 60/30 and position 1 this is 90/30 = 3.
     * Position -1 (nothing selected) counts as 0.
     */
    int getNumSlots() {
        Spinner slots = getSpinnerView(R.id.field_reservation_time);
        int timeSelected = slots.getSelectedItemPosition();
        if (timeSelected == -1) timeSelected = 0;

        return (field.bookingLength + (timeSelected * field.bookingCalendarLength)) / field.bookingCalendarLength;
    }

    /**
     * Updates the price labels for the current selections. In version 1 it computes and returns
     * the total locally; in version 2 it starts an asynchronous request and returns 0, and price
     * and the labels are set when the reply arrives. Any other version returns 0 and leaves the
     * labels unchanged.
     */
    float calculatePrice() {
        Spinner slots = getSpinnerView(R.id.field_reservation_time);
        Spinner prices = getSpinnerView(R.id.field_reservation_type);

        int timeSelected = slots.getSelectedItemPosition();
        if (timeSelected == -1) timeSelected = 0;

        if (field.pricingSystemVersion.equals("1")) {
            int priceSelected = prices.getSelectedItemPosition();
            if (priceSelected == -1) priceSelected = 0;

            // With the prompt selected, the totals are hidden and 0 is returned; price keeps its
            // previous value.
            if (priceSelected == 0) {
                // Hide prices
                getTextView(R.id.field_reservation_full_price).setVisibility(View.GONE);
                getTextView(R.id.field_reservation_min_price).setVisibility(View.GONE);

                return 0;
            }

            ArrayList<ACPrice> d = Globals.courtPricing.get(field.id);
            // Unit price of the chosen option times the step count, where the count uses integer
            // division. For example, 12.0 per step over (60 + 1×30)/30 = 3 steps gives 36.0.
            float full = d.get(priceSelected - 1).price * ((field.bookingLength + (timeSelected * field.bookingCalendarLength)) / field.bookingCalendarLength);
            price = full;

            // Set texts
            getTextView(R.id.field_reservation_full_price).setVisibility(View.VISIBLE);
            getTextView(R.id.field_reservation_min_price).setVisibility(View.VISIBLE);

            getTextView(R.id.field_reservation_full_price).setText(getResources().getString(R.string.field_full_price) + " " + Globals.getDecimalFormat(Globals.cropDecimals(full)) + "\u20AC");
            // The scroll is posted so it runs after the newly visible labels have been laid out.
            final ScrollView scroll = ((ScrollView)findViewById(R.id.field_scroll));
            scroll.post(new Runnable() {
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });

            return full;
        }
        else if (field.pricingSystemVersion.equals("2")) {
            // Full
            getTextView(R.id.field_reservation_full_price).setVisibility(View.VISIBLE);
            getTextView(R.id.field_reservation_min_price).setVisibility(View.VISIBLE);

            String dateToQuery = slot.day;

            String[] startTime = slot.start.split(":");
            int startMinutes = Integer.parseInt(startTime[0]) * 60 + Integer.parseInt(startTime[1]);
            // The end time is derived as in the duration listener; it becomes part of the price
            // query.
            int endMinutes = startMinutes + (field.bookingLength + field.bookingCalendarLength * timeSelected);
            int endHours = endMinutes / 60;
            if (endHours > 23) endHours = 0;

            int _endMinutes = endMinutes % 60;
            String endMinutesFormatted = (_endMinutes < 10) ? "0" + _endMinutes : _endMinutes + "";
            String endTimeFormatted = endHours + ":" + endMinutesFormatted;

            // Extra ids are sent as a comma list that always starts with 0; for example, checked
            // extras 4 and 7 give "0,4,7". A box whose tag fails to parse is skipped.
            String extraIds = "0";

            int i;
            for (i = 0; i < complementBoxes.size(); i++) {
                CheckBox box = complementBoxes.get(i);
                if (box.isChecked()) {
                    try {
                        String tag = box.getTag().toString();
                        JSONObject e = new JSONObject(tag);
                        extraIds += ",";
                        extraIds += e.getString("id");
                    }
                    catch (JSONException x) {

                    }
                }
            }

            try {
                // Each time and extras segment is URL-encoded, so the colon in the times and the
                // commas in the id list are escaped.
                String startTimeToQuery = URLEncoder.encode(slot.start, "UTF-8");
                String endTimeToQuery = URLEncoder.encode(endTimeFormatted, "UTF-8");
                String extrasToQuery = URLEncoder.encode(extraIds, "UTF-8");

                String url = NetworkManager.api("calculate_booking_price/" + field.id + "/" + dateToQuery + "/" + startTimeToQuery + "/" + endTimeToQuery + "/" + extrasToQuery + "/1");

                NetworkManager.getInstance().get("calculate_booking_price", url, null, new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String requestID, String response) {
                        try {
                            JSONObject ret = new JSONObject(response);

                            // The reply carries the total, base and extras amounts; only the total
                            // is stored in price, which createBooking later sends.
                            price = (float)ret.getDouble("price");
                            float fieldPrice = (float)ret.getDouble("base");
                            float extrasPrice = (float)ret.getDouble("extras");

                            getTextView(R.id.field_reservation_field_price).setText(getString(R.string.preco_campo) + ": " + Globals.getDecimalFormat(Globals.cropDecimals(fieldPrice)) + "\u20AC");
                            getTextView(R.id.field_reservation_extras_price).setText(getString(R.string.valor_complementos) + ": " + Globals.getDecimalFormat(Globals.cropDecimals(extrasPrice)) + "\u20AC");
                            getTextView(R.id.field_reservation_full_price).setText(getString(R.string.preco_total_reserva) + ": " + Globals.getDecimalFormat(Globals.cropDecimals(price)) + "\u20AC");
                        }
                        catch (JSONException x) {
                            DebugManager.log(x);
                        }
                    }

                    @Override
                    public void onError(String requestID, String error) {
                        // On error the failure is only logged, and the labels keep their previous
                        // values.
                        DebugManager.log(error);
                    }
                });
            }
            catch (Exception x) {
                DebugManager.log(x);
            }

            return 0;
        }

        return 0;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.field_pay) {
            Spinner prices = getSpinnerView(R.id.field_reservation_type);
            // In version 1, pay does nothing while the prompt entry is selected.
            if (field.pricingSystemVersion.equals("1")) {
                int priceSelected = prices.getSelectedItemPosition();
                if (priceSelected == -1) priceSelected = 0;
                if (priceSelected == 0)
                    return;
            }

            // Book
            createBooking();
        }
        else if (view.getId() == R.id.field_location) {
            // Opens the search map for this club, passing its name and coordinates.
            Intent intent = new Intent(self, SearchActivity.class);
            intent.putExtra("field", field.clubName);
            intent.putExtra("lat", field.lat);
            intent.putExtra("lon", field.lon);

            startActivity(intent);
        }
        else if (view.getId() == R.id.menu_back) {
            // The timer is cancelled before finishing so that its onFinish cannot later show the
            // time-up error.
            if (timerObj != null)
                timerObj.cancel();
            finish();
        }
    }

    /**
     * Posts the booking for the chosen duration and options, using the last computed price as both
     * the total and the amount left to pay, and opens BookingFinishedActivity on success. It
     * requires a cached user profile, whose mobile number and full name are sent as the customer.
     */
    void createBooking() {
        ACUserProfile profile = Globals.getUserProfile();

        if (profile == null) {
            showErrorAndFinish(getResources().getString(R.string.edit_profile_no_user_error));
            return;
        }

        String[] timeSplit = slot.start.split(":");
        // The start time must be exactly hours:minutes; otherwise nothing is sent.
        if (timeSplit.length != 2) return;

        Spinner slots = getSpinnerView(R.id.field_reservation_time);
        Spinner prices = getSpinnerView(R.id.field_reservation_type);

        int timeSelected = slots.getSelectedItemPosition();
        if (timeSelected == -1) timeSelected = 0;

        int priceSelected = prices.getSelectedItemPosition();

        if (field.pricingSystemVersion.equals("1")) {
            if (priceSelected == -1) return;
            // Shifts past the prompt entry so the index matches the court's price list; onClick
            // has already excluded position 0.
            priceSelected--;
        }

        showLoading(R.string.field_loading_title, R.string.field_loading_message);

        ArrayList<ACPrice> d = Globals.courtPricing.get(field.id);
        // The stored total is used rather than recomputed; in version 2 this is the value from the
        // last server reply.
        float full = price;

        // Calculate end time
        int startMinutes = Integer.parseInt(timeSplit[0]) * 60 + Integer.parseInt(timeSplit[1]);
        int endMinutes = startMinutes + (field.bookingLength + field.bookingCalendarLength * timeSelected);
        int endHours = endMinutes / 60;
        if (endHours > 23) endHours = 0;

        int _endMinutes = endMinutes % 60;
        String endMinutesFormatted = (_endMinutes < 10) ? "0" + _endMinutes : _endMinutes + "";
        String endTimeFormatted = endHours + ":" + endMinutesFormatted;

        // Times are sent with seconds appended, so 22:30 becomes "22:30:00" and an end of 0:00
        // becomes "0:00:00".
        HashMap<String, String> params = new HashMap<>();
        params.put("court", field.id + "");
        params.put("day", slot.day);
        params.put("start_time", slot.start + ":00");
        params.put("end_time", endTimeFormatted + ":00");

        String options = "0";
        int i;

        // Version 1 sends the chosen option's text as options and leaves extras at "0". Otherwise
        // options lists the checked extras' names and extras lists their ids, each prefixed by ",
        // ", for example options ", Light, Balls" and extras "0, 4, 7".
        if (field.pricingSystemVersion.equals("1")) {
            params.put("options", d.get(priceSelected).options);
        }
        else {
            String ext;
            ext = "";

            for (i = 0; i < complementBoxes.size(); i++) {
                CheckBox box = complementBoxes.get(i);
                if (box.isChecked()) {
                    try {
                        String tag = box.getTag().toString();
                        JSONObject e = new JSONObject(tag);
                        ext += ", ";
                        ext += e.getString("name");
                        options += ", ";
                        options += e.getString("id");
                    }
                    catch (JSONException x) {

                    }
                }
            }

            params.put("options", ext);
        }

        params.put("extras", options);
        params.put("booking_type", "4");
        params.put("status", "1");
        params.put("description", "N/A");
        params.put("rating", "0");
        params.put("review", "");
        params.put("phone", profile.mobile);
        params.put("customer", profile.firstName + " " + profile.lastName);
        params.put("total_price", Float.toString(full));
        params.put("paid_online", "0");
        params.put("payment_left", Float.toString(full));
        // A HashMap keeps one value per key, so this replaces the "1" put above and the request
        // carries status "2".
        params.put("status", "2");
        params.put("trigger_email", "created");

        final String finalEndTimeFormatted = endTimeFormatted;
        NetworkManager.getInstance().post("create_booking", NetworkManager.api("create_booking"), params, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String requestID, String response) {
                hideLoading();

                try {
                    JSONObject obj = new JSONObject(response);
                    // A reply holding both booking and reason is a rejection. Known reasons lead
                    // to the login screen or close this one, unknown reasons leave the screen
                    // open, and in every case the method returns there.
                    if (obj.has("booking")) {
                        if (obj.has("reason")) {
                            String reason = obj.getString("reason");

                            if (reason.equals("no_auth")) {
                                Intent intent = new Intent(self, LoginActivity.class);
                                showErrorAndGoTo(getString(R.string.autenticacao_expirada), intent);
                            }
                            else if (reason.equals("no_such_user")) {
                                Intent intent = new Intent(self, LoginActivity.class);
                                showErrorAndGoTo(getString(R.string.autenticacao_invalida), intent);
                            }
                            else if (reason.equals("exists")) {
                                showErrorAndFinish(getResources().getString(R.string.field_slot_exists));
                            }
                            else if (reason.equals("no_booking")) {
                                showErrorAndFinish(getString(R.string.reserva_nao_pode_ser_criada_erro_configuracao_clube));
                            }

                            return;
                        }

                        // Check for timer
                        if (timerObj != null) {
                            timerObj.cancel();
                        }

                        // Go to booking finished screen
                        Intent intent = new Intent(self, BookingFinishedActivity.class);
                        intent.putExtra("field", field);
                        intent.putExtra("slot", slot);
                        intent.putExtra("price", price);
                        intent.putExtra("end_time", finalEndTimeFormatted);

                        startActivity(intent);
                        finish();
                    }
                    else showError(getResources().getString(R.string.field_prebooking_error));
                }
                catch (JSONException x) {
                    hideLoading();
                    Log.e("[BOOKING]", response);
                    showError(getResources().getString(R.string.field_prebooking_error));
                }
            }

            @Override
            public void onError(String requestID, String error) {
                hideLoading();
                showError(getResources().getString(R.string.field_prebooking_error));
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // super finishes the activity; cancelling the timer afterward keeps its onFinish from
        // running later.
        if (timerObj != null)
            timerObj.cancel();
    }

    /**
     * Five-minute (300000 ms) countdown that ticks every second; a tick at 299000 ms gives seconds
     * 299, minutes 4 and remainder 59, shown as "4:59". When the countdown ends, the screen shows
     * the time-up error and closes.
     */
    void setTimer() {
        timerObj = new CountDownTimer(300000, 1000) {
            @Override
            public void onTick(long millis) {
                // millis is cast to int before the division, which holds for values up to 300000.
                int seconds = (int)millis / 1000;
                int minutes = seconds / 60;
                seconds = seconds % 60;
                String secondsString = String.valueOf(seconds);
                if (seconds < 10) secondsString = "0" + secondsString;

                timer.setText(minutes + ":" + secondsString);
            }

            @Override
            public void onFinish() {
                showErrorAndFinish(getResources().getString(R.string.field_time_up));
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_field, menu);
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
}
