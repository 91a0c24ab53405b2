/*
 * Shows one court booking and lets the user act on it: rate, add to calendar, get directions,
 * order a ride, call the club, share, invite or cancel. onCreate reads the intent extras and calls
 * getBooking, which fetches the full booking and hands it to loadBooking. loadBooking fills the
 * views and builds the cancellation text, then requests the court's sports and calls reloadRating;
 * reloadRating may open the rating screen once. onClick reads the same shared booking object, and
 * the cancel button goes through a confirmation dialog to cancelBooking. The booking,
 * cancellationMessage and autoOpenRatings fields carry state between these steps.
 */
package pt.priravan.aircourts.v1;

import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Registered as the click listener for every action button in onCreate, so all taps go to the
 * single onClick dispatcher below.
 */
public class ViewBookingActivity extends ACBaseActivity implements View.OnClickListener {
    /**
     * Lets the anonymous network, dialog and Runnable callbacks refer to the activity as a Context
     * and reach its fields without writing ViewBookingActivity.this.
     */
    ViewBookingActivity self = this;
    /**
     * Stays null until a booking arrives, either from the "booking" extra or from the server
     * response. onClick checks for null, so before that only the back button responds. After a
     * fetch it is replaced by the server's copy, and reloadRating writes review fields into it.
     */
    JSONObject booking = null;
    /**
     * One-shot flag: set in onCreate when only an id is passed without "open_only". reloadRating
     * clears it after it opens RateBookingActivity, so later reloads do not reopen that screen.
     */
    boolean autoOpenRatings = false;
    /**
     * Filled by loadBooking with the same text shown in the alert or danger label. The cancel
     * dialog appends it, and it stays empty if the booking never loaded or loadBooking stopped
     * before the cancellation block.
     */
    String cancellationMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_booking);

        Bundle    extras  = getIntent().getExtras();
        // With no extras there is nothing to show, so the screen closes at once. The early return
        // keeps the click listeners below from being set.
        if (extras == null) {
            finish();
            return;
        }

        // Load extra
        try {
            // Two ways in: a full booking JSON string is parsed so the screen can answer clicks
            // right away, and its id is then used to fetch a fresh copy. A bare "booking_id" only
            // triggers the fetch. With neither key, booking stays null and only the back button
            // works.
            if (extras.containsKey("booking")) {
                booking = new JSONObject(extras.getString("booking"));
                getBooking(booking.getString("id"));
            } else if (extras.containsKey("booking_id")) {
                // Any caller that passes a bare id without "open_only" gets the rating screen
                // opened automatically once the review has been loaded.
                if (!extras.containsKey("open_only")) { self.autoOpenRatings = true; }
                getBooking(extras.getString("booking_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Buttons
        findViewById(R.id.rate_booking).setOnClickListener(this);
        // Every listener is attached before any data arrives. onClick therefore has to handle taps
        // that come while booking is still null.
        findViewById(R.id.add_to_calendar).setOnClickListener(this);
        findViewById(R.id.directions).setOnClickListener(this);
        findViewById(R.id.freenow_container).setOnClickListener(this);
        findViewById(R.id.call).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.invite_fb).setOnClickListener(this);
        findViewById(R.id.invite_email).setOnClickListener(this);
        findViewById(R.id.invite_whatsapp).setOnClickListener(this);
        findViewById(R.id.invite_sms).setOnClickListener(this);
        findViewById(R.id.menu_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    /**
     * Fetches the booking with its payment and player details included. On success the response's
     * "booking" object replaces the field and loadBooking redraws the screen. A response without
     * "success", or with success false, returns silently and keeps whatever booking was already
     * held. Errors are only logged.
     */
    void getBooking(final String id) {
        HashMap<String, String> data = new HashMap<>();
        data.put("include_payment", "1");
        data.put("include_players", "1");
        NetworkManager.getInstance().get("booking", NetworkManager.api2("booking/" + id), data, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String source, String responseData) {
                hideLoading();
                try {
                    JSONObject res = new JSONObject(responseData);
                    // Both a missing key and a false value end here. The has() check keeps
                    // getBoolean from throwing on a missing key.
                    if (!res.has("success") || !res.getBoolean("success")) { return; }
                    self.booking = res.getJSONObject("booking");
                    loadBooking();
                } catch (JSONException e) { e.printStackTrace(); return; }
            }

            @Override
            public void onError(String source, String errorMsg) {
                hideLoading();
                Log.e("[Booking]", errorMsg);
            }
        });
    }

    /**
     * Fetches the booking's review and updates the rating bar and date label on the UI thread,
     * since the views are changed from the callback. A network error shows the error message
     * through showSuccessAndFinish, which closes the screen. It needs booking to hold an "id", and
     * it is called from the end of loadBooking.
     */
    void reloadRating() {
        try {
            NetworkManager.getInstance().get("booking_review", NetworkManager.api2("booking_review/" + booking.getString("id")), null, new NetworkManager.NetworkManagerDelegate() {
                @Override
                public void onSuccess(String source, final String responseData) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject res = new JSONObject(responseData);
                                JSONObject review = res.getJSONObject("review");

                                int rating = Globals.getIntFromObject(review, "rating");
                                RatingBar rtbRating = (RatingBar) findViewById(R.id.rtb_booking_rating);
                                rtbRating.setRating(rating);

                                TextView tvRatingDate = (TextView) findViewById(R.id.rating_date);
                                // A rating of zero or less counts as not reviewed, so the date
                                // label is cleared instead of showing a date.
                                if (rating <= 0) {
                                    tvRatingDate.setText("");
                                } else {
                                    try {
                                        // Rating date
                                        String strRatingDate = review.getString("reviewed_on");
                                        // reviewed_on arrives as "date time", and only the part
                                        // before the first space is kept. A value such as "X Y"
                                        // shows as the localized "em" word followed by "X".
                                        String date = strRatingDate.split(" ")[0];
                                        tvRatingDate.setText(getString(R.string.em) + " " + date);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Reload rating info
                                try {
                                    // Copies the fresh review into the shared booking so that the
                                    // JSON passed to RateBookingActivity, here or from the rate
                                    // button, holds the current rating and text.
                                    booking.put("rating", review.getString("rating"));
                                    booking.put("review", review.getString("review"));
                                    booking.put("reviewed_on", review.getString("reviewed_on"));

                                    // Open rating page
                                    if (self.autoOpenRatings) {
                                        self.autoOpenRatings = false;
                                        Intent intent = new Intent(self, RateBookingActivity.class);
                                        intent.putExtra("booking", self.booking.toString());
                                        startActivity(intent);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onError(String source, String errorMsg) {
                    showSuccessAndFinish(getString(R.string.erro_pedido_nao_concluido));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills every view from the booking fields, decides which labels and buttons are visible, and
     * composes cancellationMessage. It then starts the court sports request and reloadRating. A
     * JSONException or ParseException anywhere stops the rest of the method, so later views, the
     * sports request and the rating reload are skipped for that call.
     */
    void loadBooking() {
        try {
            String str_start_time = booking.getString("start_time");
            String str_end_time   = booking.getString("end_time");

            // Times arrive as "HH:mm:ss". Keeping the first two parts turns "18:30:00" into
            // "18:30" for display.
            String[] timeStart = str_start_time.split(":");
            str_start_time     = timeStart[0] + ":" + timeStart[1];

            String[] timeEnd   = str_end_time.split(":");
            str_end_time       = timeEnd[0] + ":" + timeEnd[1];

            // Get day of week
            int dayOfWeek = 1;
            try {
                DateFormat    formatter = new SimpleDateFormat("yyyy-MM-dd");
                Calendar      cal = Calendar.getInstance();
                Date          d = formatter.parse(booking.getString("day"));
                cal.setTime(d);
                dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String[] bookingDate = new String[0];
            try { bookingDate = booking.getString("day").split("-"); } catch (JSONException e) { e.printStackTrace(); return; }
            // "day" is expected as "yyyy-MM-dd", so after splitting on "-" index 2 is the day and
            // index 1 the month. Integer.parseInt drops a leading zero, so "05" becomes 5.
            int dayOfBookingDate = Integer.parseInt(bookingDate[2]);
            int monthOfBookingDate = Integer.parseInt(bookingDate[1]);
            // getWeekdays() has an empty entry at index 0 and Sunday at index 1, so DAY_OF_WEEK
            // indexes it directly. getMonths() is zero-based, hence the minus one on the month
            // number.
            String dateOfWeekName = new DateFormatSymbols().getWeekdays()[dayOfWeek].toString();
            String dateOfMonthName = new DateFormatSymbols().getMonths()[monthOfBookingDate - 1].toString();
            // Normalizes capitalization for the default locale, for example "segunda-feira"
            // becomes "Segunda-feira". An empty weekday name would make substring(0, 1) throw.
            dateOfWeekName = dateOfWeekName.substring(0, 1).toUpperCase() + dateOfWeekName.substring(1).toLowerCase();

            getTextView(R.id.menu_sport).setText(getString(R.string.reserva_num) + booking.getString("id"));
            getTextView(R.id.field_venue_name).setText(booking.getString("club_name"));
            getTextView(R.id.field_name).setText(booking.getString("court_name"));
            getTextView(R.id.booking_date).setText(dateOfWeekName + ", " + dayOfBookingDate  + " " + getString(R.string.de) + " " + dateOfMonthName);
            getTextView(R.id.booking_hour).setText(str_start_time + " " + getString(R.string.as) + " " + str_end_time);

            if (!booking.getString("options").equals("")) {
                getTextView(R.id.booking_tier).setText(booking.getString("options"));
            } else {
                getTextView(R.id.booking_tier).setVisibility(View.GONE);
            }

            // uses_price_per_player equal to 1 switches both the title and the total label to
            // per-player wording. optInt defaults to 0 when the key is missing, which selects the
            // per-booking wording.
            getTextView(R.id.price_title).setText(booking.optInt("uses_price_per_player", 0) == 1 ? getString(R.string.preco_por_jogador) : getString(R.string.pre_o));
            getTextView(R.id.booking_total_price).setText((booking.optInt("uses_price_per_player", 0) == 1 ? getString(R.string.preco_total_jogador) : getString(R.string.preco_reserva)) + ": "+ booking.getString("total_price") + booking.getString("currency"));

            // Start hiding buttons
            if (booking.getString("past").equals("1")) { findViewById(R.id.cancel).setVisibility(View.GONE); }

            // Policies
            if (!booking.getString("payment_policy").equals("") && !booking.getString("payment_policy").equals("null")) {
                getTextView(R.id.booking_payment_policy).setText(Html.fromHtml(booking.getString("payment_policy")));
            }
            if (!booking.getString("cancel_policy").equals("") && !booking.getString("cancel_policy").equals("null")) {
                getTextView(R.id.booking_cancel_policy).setText(Html.fromHtml(booking.getString("cancel_policy")));
            }

            // Hide rating button
            findViewById(R.id.rate_booking).setVisibility(View.GONE);

            // Cancelled label
            if (booking.getInt("status") == 3) {
                findViewById(R.id.booking_cancelled_label).setVisibility(View.VISIBLE);
                findViewById(R.id.actions_container).setVisibility(View.GONE);
            } else {
                findViewById(R.id.booking_confirmed_label).setVisibility(View.VISIBLE);
                if (booking.getString("past").equals("1")) { findViewById(R.id.rate_booking).setVisibility(View.VISIBLE); }
            }

            // Handle rating
            if (booking.has("rating")) {
                int rating = Globals.getIntFromObject(booking, "rating");
                RatingBar rtbRating = (RatingBar) findViewById(R.id.rtb_booking_rating);
                rtbRating.setRating(rating);

                TextView tvRatingDate = (TextView) findViewById(R.id.rating_date);
                if (rating <= 0) {
                    tvRatingDate.setText("");
                } else {
                    // Rating date
                    String strRatingDate = booking.getString("reviewed_on");
                    String date = strRatingDate.split(" ")[0];
                    tvRatingDate.setText(getString(R.string.em) + " " + date);
                }
            }

            // Show lock_code
            if (booking.has("lock_code")) {
                findViewById(R.id.lock_code_container).setVisibility(View.VISIBLE);
                getTextView(R.id.booking_code).setText(booking.getString("lock_code"));
            }

            // Fill payment info if exists
            if (booking.has("payment")) {
                // has("payment") alone is not enough because the value may be JSON null or a
                // non-object, and optJSONObject returns null in those cases.
                if (booking.optJSONObject("payment") != null) {
                    JSONObject payment = booking.getJSONObject("payment");

                    // Fetch info from payment
                    TextView bookingPaymentMethod = (TextView) findViewById(R.id.booking_payment_method);
                    TextView bookingPaymentDate = (TextView) findViewById(R.id.booking_payment_date);

                    // A payment_method not listed here leaves the method label with its layout
                    // text.
                    switch (payment.getString("payment_method")) {
                        case "money": bookingPaymentMethod.setText(R.string.money); break;
                        case "unknown": bookingPaymentMethod.setText(R.string.unknown); break;
                        case "mb": bookingPaymentMethod.setText(R.string.mb); break;
                        case "bank_transfer": bookingPaymentMethod.setText(R.string.bank_transfer); break;
                        case "reference": bookingPaymentMethod.setText(R.string.reference); break;
                        case "bank_check": bookingPaymentMethod.setText(R.string.bank_check); break;
                        case "transfer": bookingPaymentMethod.setText(R.string.transfer); break;
                        case "loyalty_card": bookingPaymentMethod.setText(R.string.loyalty_card); break;
                        case "visa": bookingPaymentMethod.setText(R.string.visa); break;
                        case "mb_way": bookingPaymentMethod.setText(R.string.mb_way); break;
                        case "direct_debit": bookingPaymentMethod.setText(R.string.direct_debit); break;
                        case "other": bookingPaymentMethod.setText(R.string.other); break;
                    }

                    // Fetch date of payment
                    Date paymentDate;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    paymentDate = sdf.parse(payment.getString("created_on"));
                    // The localized "as" word is wrapped in single quotes so SimpleDateFormat
                    // prints it as literal text. The result reads like the short weekday, day and
                    // month, the word, then the time, such as "18:30".
                    SimpleDateFormat simpleDate =  new SimpleDateFormat("EEE, dd MMM '" + getString(R.string.as) + "' HH:mm", Locale.getDefault());
                    bookingPaymentDate.setText(simpleDate.format(paymentDate));

                    // Show payment
                    findViewById(R.id.payment_info).setVisibility(View.VISIBLE);
                }
            }

            // Cancellation
            TextView tvDanger = (TextView) findViewById(R.id.danger);
            TextView tvAlert  = (TextView) findViewById(R.id.alert);
            // Cancellation deadline: booking start minus the cancellation antecedence (in minutes)
            Date    apiStartDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(booking.getString("start"));
            long    startDateTimeInMillis = apiStartDateTime.getTime();
            long    nowInMillis = System.currentTimeMillis();
            long    cancellationTimeInMillis = (startDateTimeInMillis - ((booking.getInt("cancel_antecedence") * 60) * 1000));
            Date    cancellationDate = new Date(cancellationTimeInMillis);
            SimpleDateFormat simpleCancelDate =  new SimpleDateFormat("EEE, dd MMM '" + getString(R.string.as) + "' HH:mm", Locale.getDefault());

            String newCancellationDate = simpleCancelDate.format(cancellationDate);

            // Past the deadline the red danger label is shown; otherwise the alert label shows the
            // deadline. In both branches the displayed text is also stored in cancellationMessage
            // for the cancel dialog.
            if (cancellationTimeInMillis < nowInMillis) {
                tvAlert.setVisibility(View.GONE);
                tvDanger.setVisibility(View.VISIBLE);

                // Without payment collaterals, or when booking_type is 1, no fee is mentioned.
                // Otherwise the message includes the fee figures computed below.
                if (booking.getInt("uses_payment_collaterals") == 0 || booking.getInt("booking_type") == 1) {
                    tvDanger.setText(R.string.cancellation_expired);
                    cancellationMessage = getString(R.string.cancellation_expired);
                } else {
                    String value = "";
                    String penalty = "";
                    if (booking.getString("collateral_type").equals("percentage")) {
                        // For a percentage collateral, an amount of 0.3 gives value "30%" and
                        // penalty "70" followed by the localized "of the total amount" text. The
                        // cast truncates, so 0.295 gives 29.
                        value = ((int) (booking.getDouble("collateral_amount") * 100) + "%");
                        penalty = (100 - (int) (booking.getDouble("collateral_amount") * 100) + getString(R.string.percentage_of_the_total_amount));
                    } else {
                        // For a fixed collateral, a total of 20.0 and a collateral of 5.0 give
                        // value "5.0" plus the currency and penalty "15.00" plus the currency. The
                        // currency is appended to the format pattern itself, so a "%" in it would
                        // be read as a format specifier.
                        value = booking.getDouble("collateral_amount") + booking.getString("currency");
                        penalty = String.format("%.2f" + booking.getString("currency"), (booking.getDouble("total_price") - booking.getDouble("collateral_amount")));
                    }

                    tvDanger.setText(String.format(getString(R.string.cancellation_expired_fee), penalty, value));
                    cancellationMessage = (String.format(getString(R.string.cancellation_expired_fee), penalty, value));
                }
            } else {
                tvAlert.setVisibility(View.VISIBLE);
                tvDanger.setVisibility(View.GONE);

                if (booking.getInt("uses_payment_collaterals") == 0 || booking.getInt("booking_type") == 1) {
                    // The cancellation_valid string takes the antecedence in minutes as its first
                    // argument and the formatted deadline as its second.
                    tvAlert.setText(String.format(getString(R.string.cancellation_valid), booking.getString("cancel_antecedence"), newCancellationDate));
                    cancellationMessage = (String.format(getString(R.string.cancellation_valid), booking.getString("cancel_antecedence"), newCancellationDate));
                } else {
                    String value = "";
                    String penalty = "";
                    if (booking.getString("collateral_type").equals("percentage")) {
                        value = ((int) (booking.getDouble("collateral_amount") * 100) + "%");
                        penalty = (100 - (int) (booking.getDouble("collateral_amount") * 100) + getString(R.string.percentage_of_the_total_amount));
                    } else {
                        value = booking.getDouble("collateral_amount") + booking.getString("currency");
                        penalty = String.format("%.2f" + booking.getString("currency"), (booking.getDouble("total_price") - booking.getDouble("collateral_amount")));
                    }

                    // Same fee figures as the expired branch, placed after the antecedence and
                    // deadline in the cancellation_valid_fee string.
                    tvAlert.setText(String.format(getString(R.string.cancellation_valid_fee), booking.getString("cancel_antecedence"), newCancellationDate, penalty, value));
                    cancellationMessage = (String.format(getString(R.string.cancellation_valid_fee), booking.getString("cancel_antecedence"), newCancellationDate, penalty, value));
                }
            }

            // Photo
            Picasso.with(self)
                    .load(Globals.api("get_court_picture/" + booking.getString("court_id")))
                    .into(getImageView(R.id.field_photo));

            // Load sports
            NetworkManager.getInstance().get("court_sports", NetworkManager.api2("court_sports/" + booking.getInt("court_id")), null, new NetworkManager.NetworkManagerDelegate() {
                // Adds one button per court sport to the booking_sports container. The buttons are
                // disabled and only display; the booking's own sport gets the highlighted colours.
                // Repeated loadBooking calls keep adding buttons, since the container is never
                // cleared.
                @Override
                public void onSuccess(String source, String responseData) {
                    try {
                        LinearLayout sportsContainer = (LinearLayout) findViewById(R.id.booking_sports);
                        JSONObject res = new JSONObject(responseData);

                        JSONArray sports = res.getJSONArray("sports");
                        for (int i = 0; i < sports.length(); i++) {
                            JSONObject sport = sports.getJSONObject(i);

                            // Initialize button and add to layout
                            LinearLayout.LayoutParams buttonMargins = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 100);
                            buttonMargins.rightMargin = Globals.dpToPx(5);

                            Button b = new Button(self);
                            b.setLayoutParams(buttonMargins);
                            b.setText(Globals.getString(sport.getString("name")));
                            b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                            // Removing the transformation method stops the button from
                            // upper-casing the sport name.
                            b.setTransformationMethod(null);
                            b.setBackgroundColor(0xccf7f7f7);
                            b.setTextColor(0xff000000);
                            b.setPadding(15, 5, 15, 5);
                            b.setMinHeight(0);
                            b.setMinimumHeight(0);
                            // Each button keeps its sport object and an inactive flag as view tags
                            // under these ids.
                            b.setTag(R.id.bv_sport, sport);
                            b.setTag(R.id.bv_active, 0);
                            b.setEnabled(false);

                            // If court sport is the one from the booking
                            if (booking.has("sport") && booking.getString("sport").equals(sport.getString("id"))) {
                                b.setBackgroundColor(0xcc00afd2);
                                b.setTextColor(0xffffffff);
                            }

                            // Add to layout
                            sportsContainer.addView(b);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String source, String errorMsg) {

                }
            });

            // Load rating
            reloadRating();
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Before booking is loaded only menu_back responds. After that, every branch first rebuilds
     * the trimmed times and the localized date, because share and add-to-calendar need them. A
     * malformed start_time, end_time or day therefore blocks every button, back included, with an
     * exception.
     */
    @Override
    public void onClick(View v) {
        // Not loaded (yet): only back works
        if (booking == null) {
            if (v.getId() == R.id.menu_back)
                finish();
            return;
        }

        try {
            String str_start_time = booking.getString("start_time");
            String str_end_time   = booking.getString("end_time");

            String[] timeStart = str_start_time.split(":");
            str_start_time     = timeStart[0] + ":" + timeStart[1];

            String[] timeEnd   = str_end_time.split(":");
            str_end_time       = timeEnd[0] + ":" + timeEnd[1];

            // Get day of week
            int dayOfWeek = 1;
            try {
                DateFormat    formatter = new SimpleDateFormat("yyyy-MM-dd");
                Calendar      cal = Calendar.getInstance();
                Date          d = formatter.parse(booking.getString("day"));
                cal.setTime(d);
                dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String[] bookingDate = new String[0];
            // The same date derivation as in loadBooking. Here a JSONException ends the whole
            // click without acting on it.
            try { bookingDate = booking.getString("day").split("-"); } catch (JSONException e) { e.printStackTrace(); return; }
            int dayOfBookingDate = Integer.parseInt(bookingDate[2]);
            int monthOfBookingDate = Integer.parseInt(bookingDate[1]);
            String dateOfWeekName = new DateFormatSymbols().getWeekdays()[dayOfWeek].toString();
            String dateOfMonthName = new DateFormatSymbols().getMonths()[monthOfBookingDate - 1].toString();
            dateOfWeekName = dateOfWeekName.substring(0, 1).toUpperCase() + dateOfWeekName.substring(1).toLowerCase();

            // Build date
            String reservationDate = "";
            reservationDate = dateOfWeekName + ", " + dayOfBookingDate  + " " + getString(R.string.de) + " " + dateOfMonthName;

            if (v.getId() == R.id.booking_done) {
                Intent intent = new Intent(this, InitialSearchActivity.class);
                startActivity(intent);
                finish();

            // Rate booking
            } else if (v.getId() == R.id.rate_booking) {
                Intent intent = new Intent(this, RateBookingActivity.class);
                intent.putExtra("booking", booking.toString());
                startActivity(intent);

            // Add to calendar
            } else if (v.getId() == R.id.add_to_calendar) {
                try {
                    Calendar beginTime = Calendar.getInstance();
                    Calendar endTime = Calendar.getInstance();

                    // Rebuilds full timestamps from "day" and the trimmed times, for example
                    // "2000-01-01" plus "18:30" gives "2000-01-01T18:30:00". Seconds are forced to
                    // zero, and parsing uses the device's time zone.
                    String     strStartTime = booking.getString("day") + "T" + str_start_time + ":00";
                    String     strEndTime   = booking.getString("day") + "T" + str_end_time + ":00";
                    SimpleDateFormat sdf    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    Date       startDate  = sdf.parse(strStartTime);
                    Date       endDate    = sdf.parse(strEndTime);

                    beginTime.setTime(startDate);
                    endTime.setTime(endDate);

                    // ACTION_EDIT with the event item type opens a calendar app's new-event editor
                    // pre-filled with times, location and title. Nothing is written until the user
                    // saves there.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setType("vnd.android.cursor.item/event");
                    intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
                    intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
                    intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, booking.getString("address"));

                    intent.putExtra(CalendarContract.Events.TITLE, String.format(getString(R.string.reserva_em_no_campo), booking.getString("club_name"), booking.getString("court_name")));

                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            } else if (v.getId() == R.id.directions) {
                try {
                    // Builds a maps URL to the club's coordinates. When Globals holds a last known
                    // location it is added as the starting point, so the route begins at the
                    // user's position.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(("http://maps.google.com/maps?daddr=" + booking.getString("lat") + "," + booking.getString("lng"))));
                    if (Globals.lastKnownLocation != null) {
                        intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(("http://maps.google.com/maps?saddr=" + Globals.lastKnownLocation.getLatitude()+ "," + Globals.lastKnownLocation.getLongitude() + "&daddr=" + booking.getString("lat") + "," + booking.getString("lng"))));
                    }
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.freenow_container) {
                try {
                    // Opens a ride-hailing deep link with the club's latitude and longitude set as
                    // the URL-encoded destination coordinate.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://mytaxi.onelink.me/JfAP?pid=aircourts&c=app-integration_081220_fn_pa_inl_0_pt_mp_-_mx_mx_co_mx_af_-_ge_-_na_-_-_-_tx&is_retargeting=true&af_web_dp=https%3A%2F%2Ffree-now.com%2Fpt&af_dp=mytaxi%3A%2F%2Fde.mytaxi.passenger%2Forder%3Fdestination_coordinate%3D" + booking.getString("lat") + "%2C" + booking.getString("lng")));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (v.getId() == R.id.share) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The share text's format string takes, in order, court, club, the localized date,
                // start and end times, latitude, longitude and club id.
                sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.jogo_marcardo_atraves_da_aircourts), booking.getString("court_name"), booking.getString("club_name"), reservationDate, str_start_time, str_end_time, booking.getString("lat"), booking.getString("lng"), booking.getString("club_id")));
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, null));
            } else if (v.getId() == R.id.call) {
                try {
                    // ACTION_DIAL only fills the dialer and does not place the call. A device
                    // without a dialer raises ActivityNotFoundException, which becomes a toast.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", booking.getString("club_phone"), null));
                    startActivity(intent);
                } catch (ActivityNotFoundException ae) {
                    Toast.makeText(self, getString(R.string.nao_foi_possivel_iniciar_chamada), Toast.LENGTH_LONG).show();
                }
            } else if (v.getId() == R.id.cancel) {
                // The confirmation text is the fixed question followed by cancellationMessage, so
                // the user sees the deadline or fee that applies. Only "yes" calls cancelBooking,
                // and the neutral button dials the club instead.
                new AlertDialog.Builder(self)
                    .setMessage(getResources().getString(R.string.reservations_cancelled_are_you_sure) + "\n\n" + cancellationMessage)
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelBooking();
                            dialog.dismiss();
                        }
                    }).setNeutralButton(getString(R.string.ligar_para_campo), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // getStringFromObject is used here instead of getString because this listener
                    // runs outside the surrounding try and cannot let a JSONException escape.
                    String tel_no = "tel:" + Globals.getStringFromObject(booking, "club_phone");
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse(tel_no));
                    startActivity(dialIntent);
                }
            }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
                    .show();
            } else if (v.getId() == R.id.menu_back) {
                finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the share container between collapsed and its measured full height, animating the
     * layout height over 200 ms. Any height above 50 px counts as open and collapses to 0;
     * otherwise it expands to the measured height.
     */
    void toggleShareContainer() {
        final LinearLayout rl = (LinearLayout) findViewById(R.id.share_button_container);
        rl.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int    wantedHeight = rl.getMeasuredHeight();

        int newHeight = wantedHeight;
        if (rl.getHeight() > 50) { newHeight = 0; }

        ValueAnimator anim = ValueAnimator.ofInt(rl.getHeight(), newHeight);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // Each frame writes the animated value into the layout params, and requestLayout
                // makes the new height take effect.
                int val = (Integer) valueAnimator.getAnimatedValue();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rl.getLayoutParams();
                layoutParams.height = val;
                rl.requestLayout();
            }
        });
        anim.setDuration(200);
        anim.start();
    }

    /**
     * Sends a DELETE for the booking while a loading dialog is shown, and hides the dialog on
     * every response path. A reply holding both "booking" and "status" counts as a real answer:
     * status "error" shows the server's "error" text, and any other status shows success and
     * closes the screen.
     */
    void cancelBooking() {
        showLoading("AirCourts", getString(R.string.a_cancelar_a_sua_reserva));
        try {
            // This request goes through NetworkManager.api, whereas the fetches above use api2.
            NetworkManager.getInstance().delete("booking", NetworkManager.api("booking/" + booking.getString("id")), null, new NetworkManager.NetworkManagerDelegate() {
                @Override
                public void onSuccess(String source, String responseData) {
                    hideLoading();
                    try {
                        JSONObject response = new JSONObject(responseData);
                        if (response.has("booking") && response.has("status")) {

                            // get() returns the raw value, so equals only matches when status is
                            // the string "error". Any other status, including a non-string one, is
                            // treated as success.
                            if (response.get("status").equals("error")) {
                                showError(response.getString("error"));
                            } else {
                                showSuccessAndFinish(getResources().getString(R.string.reservations_cancelled_success));
                            }

                        } else {
                            // A reply lacking either key, or one that cannot be parsed, shows the
                            // same generic error as a network failure.
                            showError(getResources().getString(R.string.field_prebooking_error));
                        }
                    } catch (JSONException e) { e.printStackTrace();
                        Log.e("[BOOKING]", responseData);
                        showError(getResources().getString(R.string.field_prebooking_error));
                    }
                }

                @Override
                public void onError(String source, String errorMsg) {
                    hideLoading();
                    // The loading dialog is hidden before the error so the two are not shown
                    // together.
                    showError(getResources().getString(R.string.field_prebooking_error));
                }
            });
        } catch (JSONException e) { e.printStackTrace(); }
    }
}
