/*
 * Shows the confirmation screen after a booking. onCreate reads the booking's times, prices,
 * sport, payment method and optional lock code from the launching intent's extras, and parses the
 * club, field, slot, tier and complements JSON strings into fields. setupUIData then fills the
 * labels, price lines, policy texts, photo slider and sport buttons from those fields, so the
 * parsing must happen first. Clicks on the done, calendar, directions, freenow_container and share
 * views all reach onClick, which rebuilds the booking's weekday and month text from the slot day
 * before dispatching on the view id. toggleShareContainer animates a container between collapsed
 * and its measured height.
 */
package pt.priravan.aircourts.v1;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACPhoto;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;

public class BookingFinishedActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Start and end times as passed in the extras. onClick appends ':00' to each after a 'T' and
     * parses them as HH:mm:ss, so they are expected as HH:mm text, for example '18:30'.
     */
    String start = null;
    String end = null;
    /**
     * Filled from JSON text in onCreate. tier stays null whenever the 'tier' extra is absent.
     */
    JSONObject club = null;
    JSONObject field = null;
    JSONObject slot = null;
    JSONObject tier = null;
    JSONArray complements = null;

    /**
     * Prices are shown as raw float text followed by the field's currency, so 12.5 prints as
     * '12.5' and 10 prints as '10.0'.
     */
    float totalPrice = 0;
    float basePrice = 0;
    float extraPrice = 0;
    float duration = 0;
    String options = null;
    /**
     * Id of the booked sport as text, compared with each sport's 'id' to highlight its button. The
     * extra replaces this default, and Bundle.getString returns null when the key is absent, which
     * is why the comparison checks for null.
     */
    String sport = "0";
    /**
     * Set only when the extras hold 'lock_code'. When it is non-null, setupUIData reveals the lock
     * code container.
     */
    String lockCode = null;
    String paymentMethod = "none";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_booking_finished);

        Bundle b = getIntent().getExtras();
        // Without extras there is no booking to show, so the screen closes at once.
        if(b == null) {
            finish();//in this case you can't receive params
            return;
        }

        this.start = b.getString("start");
        this.end = b.getString("end");
        this.totalPrice = b.getFloat("price");
        this.basePrice = b.getFloat("base_price");
        this.extraPrice = b.getFloat("extra_price");
        this.duration = b.getFloat("duration");
        this.options = b.getString("options");
        this.sport = b.getString("sport");
        this.paymentMethod = b.getString("payment_method");

        if(b.containsKey("lock_code"))
            this.lockCode = b.getString("lock_code");

        try
        {
            // The objects are parsed in this order. A parse failure on one of them skips the rest,
            // which then stay null.
            this.club = new JSONObject( b.getString("club") );
            this.field = new JSONObject( b.getString("field") );
            this.slot = new JSONObject( b.getString("slot") );
            this.complements = new JSONArray( b.getString("complements") );
            if( b.containsKey("tier") )
                this.tier = new JSONObject( b.getString("tier") );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Called only after the JSON fields are set, because it reads all of them.
        setupUIData();

        // Each of these views routes to onClick, which tells them apart by their id.
        this.getLinearLayout(R.id.booking_done).setOnClickListener( this );
        findViewById( R.id.add_to_calendar ).setOnClickListener( this );
        findViewById( R.id.directions ).setOnClickListener( this );
        findViewById( R.id.freenow_container ).setOnClickListener( this );
        findViewById( R.id.share ).setOnClickListener( this );
        findViewById( R.id.invite_fb ).setOnClickListener( this );
        findViewById( R.id.invite_email ).setOnClickListener( this );
        findViewById( R.id.invite_whatsapp ).setOnClickListener( this );
        findViewById( R.id.invite_sms ).setOnClickListener( this );
    }

    /**
     * Fills the screen from the fields set in onCreate. Any JSONException, such as a missing key,
     * stops the filling at that point and is only logged, so later views keep their layout
     * defaults.
     */
    void setupUIData()
    {
        try
        {
            // Calendar.SUNDAY is 1, so if the day cannot be parsed the weekday name falls back to
            // Sunday's.
            int week_day = 1;

            try
            {
                SimpleDateFormat day_date_format = new SimpleDateFormat("yyyy-MM-dd");
                Calendar cal = Calendar.getInstance();
                cal.setTime(day_date_format.parse(slot.getString("day")));
                week_day = cal.get(Calendar.DAY_OF_WEEK);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // The day text is split on '-', taking the third part as the day and the second as the
            // month. A part such as '07' parses to 7, so the leading zero is dropped. This step
            // does not depend on the parse above succeeding.
            String[] day_split = slot.getString("day").split("-");
            int day = Integer.parseInt(day_split[2].toString());
            int month = Integer.parseInt(day_split[1].toString());

            // getWeekdays is indexed directly by Calendar's DAY_OF_WEEK values, from 1 to 7.
            // getMonths is zero-based, hence month-1: month 3 gives the third month name.
            String DAY = new DateFormatSymbols().getWeekdays()[week_day].toString();
            String MONTH = new DateFormatSymbols().getMonths()[month-1].toString();

            // Upper-cases only the first letter and lower-cases the rest, so 'MONDAY' becomes
            // 'Monday'.
            DAY = DAY.substring(0, 1).toUpperCase() + DAY.substring(1).toLowerCase();

            String date_paid = "";

            try
            {
                // This is the current time when the screen is built, not a value from the booking.
                // It is shown below as the payment date.
                SimpleDateFormat pay_date_format = new SimpleDateFormat("EEE, dd MMMM yyyy, HH:mm");
                date_paid = pay_date_format.format(new Date());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            DAY = DAY.substring(0, 1).toUpperCase() + DAY.substring(1).toLowerCase();

            getTextView(R.id.field_venue_name).setText( field.getString("club_name") );
            getTextView(R.id.field_name).setText( field.getString("name") );


            // Builds the weekday, the day number, the R.string.de text, and then the month name,
            // for example 'Monday, 7 <de> March'.
            getTextView(R.id.booking_date).setText( DAY + ", " + day + " " + getString(R.string.de) + " " + MONTH );

            getTextView(R.id.booking_hour).setText( start + " " + getString(R.string.as) + " " + end );
            // Duration is truncated to whole minutes, so 90.5 shows as 90.
            getTextView(R.id.booking_duration).setText(  ((int)duration) + " " + getString(R.string.minutos) );

            // Pricing version '1' puts the options text in the tier line and hides the extras and
            // the base/extra price split. Any other version uses the tier and the complements
            // instead.
            if(field.getString("pricing_system_version").equals("1"))
            {
                getTextView(R.id.booking_tier).setText( options );
                getTextView(R.id.booking_extras).setVisibility(View.GONE);
                getTextView(R.id.booking_base_price).setVisibility(View.GONE);
                getTextView(R.id.booking_extra_price).setVisibility(View.GONE);
            }
            else
            {
                //Tier
                if( this.tier == null )
                    getTextView(R.id.booking_tier).setVisibility(View.GONE);
                else
                    getTextView(R.id.booking_tier).setText( this.tier.getString("name") );

                //Extras
                if( this.complements.length() == 0 )
                {
                    getTextView(R.id.booking_extras).setVisibility(View.GONE);
                    getTextView(R.id.booking_base_price).setVisibility(View.GONE);
                    getTextView(R.id.booking_extra_price).setVisibility(View.GONE);
                }
                else
                {
                    // Joins the complement names with ', ', so the names A, B and C give 'A, B,
                    // C'.
                    String extras = "";

                    for(int i=0; i<this.complements.length(); i++)
                    {
                        if( i>0 )
                            extras += ", ";

                        extras += this.complements.getJSONObject(i).getString("name");
                    }

                    getTextView(R.id.booking_extras).setText( extras );
                }

                // The whole details block is hidden only when there is neither a tier nor any
                // complement.
                if(this.tier == null && this.complements.length() == 0 )
                {
                    getTextView(R.id.booking_details).setVisibility(View.GONE);
                }

                // These texts are set even when the lines were hidden above. Hiding only affects
                // visibility, not content.
                getTextView(R.id.booking_base_price).setText( getString(R.string.preco_campo) + ": " + this.basePrice + field.getString("currency") );
                getTextView(R.id.booking_extra_price).setText( getString(R.string.preco_complementos) + ": " + this.extraPrice + field.getString("currency") );
            }

            ((TextView)findViewById(R.id.price_title)).setText( club.optInt("uses_price_per_player", 0)==1?getString(R.string.preco_por_jogador):getString(R.string.pre_o) );
            // A club whose uses_price_per_player is 1 gets per-player labels. optInt gives 0 when
            // the key is missing, so such clubs get the booking-price labels. For example, 12.5
            // with currency 'EUR' shows as '<label>: 12.5EUR'.
            getTextView(R.id.booking_total_price).setText( (club.optInt("uses_price_per_player", 0)==1?getString(R.string.preco_total_jogador):getString(R.string.preco_reserva)) + ": " + this.totalPrice + field.getString("currency") );

            // Unlike the optInt calls above, getInt throws when uses_payment_collaterals is
            // missing, which ends setupUIData here. Only a value of 1 shows the payment container.
            // 'loyalty_card' maps to the club card label, and any other method maps to credit
            // card.
            if( this.club.getInt("uses_payment_collaterals") == 1 )
            {
                findViewById( R.id.booking_payment_container ).setVisibility(View.VISIBLE);

                if( paymentMethod.equals("loyalty_card") )
                    getTextView(R.id.booking_payment_method).setText( R.string.cartao_de_clube );
                else
                    getTextView(R.id.booking_payment_method).setText( R.string.cartao_de_credito );

                getTextView(R.id.booking_payment_date).setText( date_paid );
            }
            else
                findViewById( R.id.booking_payment_container ).setVisibility(View.GONE);

            // A policy is skipped when its value is empty or the literal text 'null'. Otherwise
            // its HTML is rendered into the text view.
            if( !this.field.getString("payment_policy").equals("") && !this.field.getString("payment_policy").equals("null") )
                getTextView(R.id.booking_payment_policy).setText( Html.fromHtml( this.field.getString("payment_policy") ) );

            if( !this.field.getString("cancel_policy").equals("") && !this.field.getString("cancel_policy").equals("null") )
                getTextView(R.id.booking_cancel_policy).setText( Html.fromHtml( this.field.getString("cancel_policy") ) );

            //photos
            ArrayList<ACPhoto> it = new ArrayList<>();
            JSONArray photos = this.field.getJSONArray("photos");

            for(int i=0; i<photos.length(); i++)
                it.add( new ACPhoto( photos.getJSONObject(i) ) );

            SliderLayout sliderIntro = findViewById(R.id.slider);
            // Auto-cycling is stopped so the slider does not advance on its own.
            sliderIntro.stopAutoCycle();

            for(int i=0; i<it.size(); i++)
            {
                ACPhoto photo = it.get(i);
                // A URL without 'http' is treated as relative and prefixed with the site URL and
                // the courts uploads path, so 'a.jpg' becomes SITE_URL + 'uploads/courts/a.jpg'.
                if( !photo.url.contains("http") )
                    photo.url = Globals.SITE_URL + "uploads/courts/" + photo.url;

                DefaultSliderView sliderView = new DefaultSliderView(this);
                sliderView
                        .description( photo.title )
                        .image( photo.url );
                sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                sliderIntro.addSlider(sliderView);
            }

            //sports
            LinearLayout.LayoutParams params = null;
            LinearLayout containerSports = this.findViewById(R.id.booking_sports);
            JSONArray sports = this.field.getJSONArray("sports");
            // Adds one disabled button per sport of the field. The buttons only display the
            // field's sports, with the booked one highlighted.
            for(int i=0; i<sports.length(); i++)
            {
                JSONObject sport = sports.getJSONObject(i);

                // The height is 100 pixels, not dp, while the right margin of 5 is passed through
                // Globals.dpToPx.
                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        100);
                params.rightMargin = Globals.dpToPx(5);

                Button btSport = new Button(this.self);
                btSport.setLayoutParams(params);
                btSport.setText( sport.getString("name") );
                btSport.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                // A null transformation method removes the button's default all-caps display, so
                // the sport name keeps its own casing.
                btSport.setTransformationMethod(null);
                btSport.setBackgroundColor( 0xCCF7F7F7 );
                btSport.setTextColor(Color.BLACK);
                btSport.setPadding(15, 5, 15, 5);
                // Both minimum heights are cleared so that the fixed height and the small padding
                // decide the button's size.
                btSport.setMinHeight(0);
                btSport.setMinimumHeight(0);
                // The sport object and an inactive flag of 0 are kept as view tags under these
                // ids.
                btSport.setTag(R.id.bv_sport, sport);
                btSport.setTag(R.id.bv_active, 0);
                btSport.setEnabled( false );

                // Matches by string id, so sport '3' highlights the button whose JSON id is '3'.
                if( this.sport != null && this.sport.equals( sport.getString("id") ) )
                {
                    btSport.setBackgroundColor( 0xCC00AFD2 );
                    btSport.setTextColor(Color.WHITE);
                }

                containerSports.addView(btSport);
            }

            if (this.lockCode != null) {
                findViewById(R.id.lock_code_container).setVisibility(View.VISIBLE);
                getTextView(R.id.booking_code).setText(lockCode);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        // Rebuilds the same booking date text as setupUIData, for use in the share message. If the
        // slot has no 'day', the click is ignored.
        int week_day = 1;

        try
        {
            SimpleDateFormat day_date_format = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            cal.setTime(day_date_format.parse(slot.getString("day")));
            week_day = cal.get(Calendar.DAY_OF_WEEK);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String[] day_split;
        try {
            day_split = slot.getString("day").split("-");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        int day = Integer.parseInt(day_split[2].toString());
        int month = Integer.parseInt(day_split[1].toString());

        String DAY = new DateFormatSymbols().getWeekdays()[week_day].toString();
        String MONTH = new DateFormatSymbols().getMonths()[month-1].toString();

        DAY = DAY.substring(0, 1).toUpperCase() + DAY.substring(1).toLowerCase();

        String bookingDate = DAY + ", " + day + " " + getString(R.string.de) + " " + MONTH;

        // Done returns to the search screen with rate_app set. finish removes this screen so that
        // back does not return to it.
        if( view.getId() == R.id.booking_done )
        {
            Intent i = new Intent(BookingFinishedActivity.this, InitialSearchActivity.class);
            i.putExtra("rate_app", true);
            startActivity(i);
            finish();
        }
        else if( view.getId() == R.id.add_to_calendar ) {
            try {
                Calendar beginTime       = Calendar.getInstance();
                Calendar endTime       = Calendar.getInstance();

                // Joins the slot day and the HH:mm times into local timestamps; start '18:30'
                // gives day + 'T18:30:00'. SimpleDateFormat parses them in the device's default
                // time zone.
                String start_day = slot.getString("day") + "T" + start + ":00";
                String end_day = slot.getString("day") + "T" + end + ":00";

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                Date date_start = df.parse(start_day);
                Date date_end = df.parse(end_day);

                beginTime.setTime(date_start);
                endTime.setTime(date_end);

                // ACTION_EDIT with the event item type opens a calendar editor for a new event.
                // Begin, end, location and a title built from the club and field names are
                // prefilled.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", beginTime.getTimeInMillis());
                intent.putExtra("endTime", endTime.getTimeInMillis());
                intent.putExtra("allDay", false);
                intent.putExtra("eventLocation", field.getString("address"));
                intent.putExtra("title", String.format( getString(R.string.reserva_em_no_campo), field.getString("club_name"), field.getString("name") ) );
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else if( view.getId() == R.id.directions )
        {
            try {
                // Starts with a destination-only maps link. When a last known location exists, it
                // is replaced by a link that also sets that location as the starting point.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + this.field.getString("lat") + "," + this.field.getString("lng")));

                if (Globals.lastKnownLocation != null) {
                    intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=" + Globals.lastKnownLocation.getLatitude() + "," + Globals.lastKnownLocation.getLongitude() + "&daddr=" + this.field.getString("lat") + "," + this.field.getString("lng")));
                }

                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if( view.getId() == R.id.freenow_container ) {
            try {
                // Opens a fixed deep link with the field's latitude and longitude appended to its
                // end.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://mytaxi.onelink.me/JfAP?pid=aircourts&c=app-integration_081220_fn_pa_inl_0_pt_mp_-_mx_mx_co_mx_af_-_ge_-_na_-_-_-_tx&is_retargeting=true&af_web_dp=https%3A%2F%2Ffree-now.com%2Fpt&af_dp=mytaxi%3A%2F%2Fde.mytaxi.passenger%2Forder%3Fdestination_coordinate%3D" + this.field.getString("lat") + "%2C" + this.field.getString("lng") )));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if( view.getId() == R.id.share ) {
            try {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The share format string is filled, in order, with the field name, club name, the
                // booking date built above, start, end, lat, lng and club id.
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format( this.getString(R.string.jogo_marcardo_atraves_da_aircourts), field.getString("name"), field.getString("club_name"), bookingDate, start, end, this.field.getString("lat"), this.field.getString("lng"), this.field.getString("club_id") ) );
                shareIntent.setType("text/plain");
                // A chooser with no title lets the user pick the receiving app.
                startActivity( Intent.createChooser( shareIntent, null ));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_finished, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The settings item is consumed without any action, and other items go to the base class.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Expands or collapses share_button_container over 200 ms by animating its layout height.
     */
    void toggleShareContainer() {
        final LinearLayout friendsContainer = this.findViewById(R.id.share_button_container);
        // Measuring gives the container's full content height, which is the target when expanding.
        friendsContainer.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int targetHeight = friendsContainer.getMeasuredHeight();

        // A current height above 50 pixels counts as open, so the target becomes 0 and the
        // container collapses. Otherwise it grows from its current height to the measured one.
        if (friendsContainer.getHeight() > 50)
            targetHeight = 0;

        ValueAnimator valueAnimator = ValueAnimator.ofInt(friendsContainer.getHeight(), targetHeight);

        valueAnimator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(final ValueAnimator animation) {
                        int animatedValue = (int) animation.getAnimatedValue();

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) friendsContainer.getLayoutParams();

                        layoutParams.height = animatedValue;

                        // requestLayout on each frame makes the new height take effect.
                        friendsContainer.requestLayout();
                    }
                });

        valueAnimator.setDuration(200);
        valueAnimator.start();
    }
}
