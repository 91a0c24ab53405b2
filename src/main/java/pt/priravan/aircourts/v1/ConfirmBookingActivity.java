/*
 * Shows the booking chosen on earlier screens (court, slot, times, duration, price, tier or
 * pricing option, complements) from the Intent extras and Globals.lastClub, and creates it when
 * the user confirms. createBooking needs the logged-in profile from Globals, posts the
 * create_booking form and, on success, opens BookingFinishedActivity with every received extra
 * plus club, sport, payment method and any lock code. Server "reason" values map to messages; some
 * send the user to login and some close the screen.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Activity that shows the chosen booking, takes the payment method and creates the booking
 */
public class ConfirmBookingActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Kept for createBooking, which reads the same extras and forwards all of them on success.
     */
    Bundle extras = null;
    JSONObject field = null;
    JSONObject slot = null;
    JSONObject tier = null;
    /**
     * Parsed from the required "complements" extra; tier comes only when its extra is present.
     */
    JSONArray complements = null;
    /**
     * Set from lastClub's uses_payment_collaterals; decides whether the payment picker shows and
     * whether payment_method is sent.
     */
    boolean usesCollaterals = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_booking);

        extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        getTextView(R.id.menu_sport).setText(R.string.confirmar_reserva);
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.confirm_book).setOnClickListener(this);

        try {
            field = new JSONObject(extras.getString("field"));
            slot = new JSONObject(extras.getString("slot"));
            complements = new JSONArray(extras.getString("complements"));
            if (extras.containsKey("tier"))
                tier = new JSONObject(extras.getString("tier"));

            // Tier or pricing option, then the complements
            String details = tier != null ? tier.getString("name") : extras.getString("options", "");
            for (int i = 0; i < complements.length(); i++)
                details += (details.isEmpty() ? "" : ", ") + complements.getJSONObject(i).getString("name");

            getTextView(R.id.confirm_club).setText(Globals.lastClub.getString("name"));
            getTextView(R.id.confirm_court).setText(field.getString("name"));
            // The float duration is cast to int, so 90.0 shows "90" followed by the minutes
            // string.
            getTextView(R.id.confirm_date).setText(slot.getString("day") + ", " + extras.getString("start") + " " + getString(R.string.as) + " " + extras.getString("end")
                    + " (" + (int) extras.getFloat("duration") + " " + getString(R.string.minutos) + ")");
            getTextView(R.id.confirm_details).setText(details);
            // The price is appended through string concatenation, so 12.5 shows "12.5" followed by
            // the court's currency.
            getTextView(R.id.confirm_price).setText(getString(R.string.preco_reserva) + ": " + extras.getFloat("price") + field.getString("currency"));

            // getIntFromObject gives 0 when the field is missing, so such a club hides the payment
            // choice.
            usesCollaterals = Globals.getIntFromObject(Globals.lastClub, "uses_payment_collaterals") == 1;
            if (!usesCollaterals)
                findViewById(R.id.confirm_payment_container).setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirm_book) {
            createBooking();
        } else if (view.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Creates the booking as FieldActivity does, plus sport, tier and payment method
     */
    void createBooking() {
        ACUserProfile profile = Globals.getUserProfile();

        if (profile == null) {
            showErrorAndFinish(getString(R.string.edit_profile_no_user_error));
            return;
        }

        // null when the club doesn't use collaterals; otherwise "loyalty_card" when that button is
        // checked and "visa" for any other state, including none checked.
        final String paymentMethod = !usesCollaterals ? null
                : ((RadioGroup) findViewById(R.id.confirm_payment)).getCheckedRadioButtonId() == R.id.confirm_loyalty_card ? "loyalty_card" : "visa";
        // Read from ClubViewActivity's static field when the user taps, not when the screen
        // opened.
        final String sport = String.valueOf(ClubViewActivity.chosenSport);
        // Float.toString turns 12.5f into "12.5"; the same string is sent as payment_left because
        // nothing is paid online.
        String total = Float.toString(extras.getFloat("price"));

        HashMap<String, String> params = new HashMap<>();
        try {
            // Pricing v1 sends its option; v2 the complement names and ids
            String options = extras.getString("options");
            String ids = "0";
            if (options == null) {
                options = "";
                for (int i = 0; i < complements.length(); i++) {
                    // Both get a leading separator: complements A (id 4) and B (id 9) give options
                    // ", A, B" and extras "0, 4, 9".
                    options += ", " + complements.getJSONObject(i).getString("name");
                    ids += ", " + complements.getJSONObject(i).getString("id");
                }
            }

            params.put("court", field.getString("id"));
            params.put("day", slot.getString("day"));
            params.put("options", options);
            params.put("extras", ids);
            // "0" when no tier was chosen.
            params.put("tier", tier != null ? tier.getString("id") : "0");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The extras' times get a ":00" seconds suffix, so "18:30" is sent as "18:30:00".
        params.put("start_time", extras.getString("start") + ":00");
        params.put("end_time", extras.getString("end") + ":00");
        params.put("booking_type", "4");
        params.put("status", "2");
        params.put("description", "N/A");
        params.put("rating", "0");
        params.put("review", "");
        // Phone and customer name come from the stored profile, not from anything typed on this
        // screen.
        params.put("phone", profile.mobile);
        params.put("customer", profile.firstName + " " + profile.lastName);
        params.put("total_price", total);
        params.put("paid_online", "0");
        params.put("payment_left", total);
        params.put("trigger_email", "created");
        params.put("sport", sport);
        // Sent only when the club uses collaterals.
        if (paymentMethod != null)
            params.put("payment_method", paymentMethod);

        showLoading(R.string.field_loading_title, R.string.field_loading_message);

        NetworkManager.getInstance().post("create_booking", NetworkManager.api("create_booking"), params, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();

                try {
                    JSONObject obj = new JSONObject(response);
                    // A response with neither field gets the generic error and the screen stays
                    // open.
                    if (!obj.has("booking") && !obj.has("reason")) {
                        showError(getString(R.string.field_prebooking_error));
                        return;
                    }

                    if (obj.has("reason")) {
                        String reason = obj.getString("reason");

                        // Expired or invalid login sends the user to LoginActivity; a taken slot
                        // or a club configuration error closes the screen; refused payment and low
                        // balance keep it open so the user can pick another payment method.
                        if (reason.equals("no_auth"))
                            showErrorAndGoTo(getString(R.string.autenticacao_expirada), new Intent(self, LoginActivity.class));
                        else if (reason.equals("no_such_user"))
                            showErrorAndGoTo(getString(R.string.autenticacao_invalida), new Intent(self, LoginActivity.class));
                        else if (reason.equals("exists"))
                            showErrorAndFinish(getString(R.string.field_slot_exists));
                        else if (reason.equals("no_booking"))
                            showErrorAndFinish(getString(R.string.reserva_nao_pode_ser_criada_erro_configuracao_clube));
                        else if (reason.equals("payment_refused"))
                            showError(getString(R.string.booking_payment_refused));
                        else if (reason.equals("insufficient_balance"))
                            showError(getString(R.string.booking_insufficient_balance));
                        else
                            showError(getString(R.string.field_prebooking_error));
                        return;
                    }

                    // Go to booking finished screen with the extras we got and the booking's data
                    JSONObject booking = obj.getJSONObject("booking");
                    Intent intent = new Intent(self, BookingFinishedActivity.class);
                    intent.putExtras(extras);
                    intent.putExtra("club", Globals.lastClub.toString());
                    intent.putExtra("sport", sport);
                    // payment_method is null when the club doesn't use collaterals.
                    intent.putExtra("payment_method", paymentMethod);
                    if (booking.has("lock_code"))
                        intent.putExtra("lock_code", booking.getString("lock_code"));

                    startActivity(intent);
                    // Finishing means Back from the finished screen skips this confirmation.
                    finish();
                } catch (JSONException e) {
                    // Also covers a "booking" field that is not an object.
                    showError(getString(R.string.field_prebooking_error));
                }
            }

            @Override
            public void onError(String tag, String error) {
                hideLoading();
                showError(getString(R.string.field_prebooking_error));
            }
        });
    }
}
