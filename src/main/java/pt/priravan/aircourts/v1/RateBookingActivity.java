/*
 * Lets the user give stars and a written review to a booking passed in as a JSON string extra.
 * onCreate parses the booking, shows its club and court, and prefills any earlier rating and
 * review. save requires at least one whole star, posts both values to the review endpoint built
 * from the booking's id, and closes the screen on success. The reasons no_rating and not_allowed
 * get their own messages; every other failure gets a generic one.
 */
package pt.priravan.aircourts.v1;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Activity where the user rates a played booking
 */
public class RateBookingActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Parsed from the "booking" extra, and its id addresses the review request; it stays null if
     * parsing fails.
     */
    JSONObject booking = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_booking);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no booking to rate, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }

        getTextView(R.id.menu_sport).setText(R.string.rate_title);
        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.rate_save).setOnClickListener(this);

        // Prefill with the current rating
        try {
            booking = new JSONObject(extras.getString("booking"));
            getTextView(R.id.rate_booking_name).setText(booking.getString("club_name") + ", " + booking.getString("court_name"));
            ((RatingBar) findViewById(R.id.rate_stars)).setRating(Globals.getIntFromObject(booking, "rating"));
            getEditTextView(R.id.rate_review).setText(booking.optString("review"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.rate_save) {
            save();
        } else if (view.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Sends the stars and review
     */
    void save() {
        // The cast drops fractions, so 3.5 stars are sent as 3, and 0.5 becomes 0 and is refused
        // below.
        int rating = (int) ((RatingBar) findViewById(R.id.rate_stars)).getRating();
        if (rating == 0) {
            showError(getString(R.string.rate_no_stars));
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // Sent as text, so a rating of 4 becomes "4".
        params.put("rating", rating + "");
        params.put("review", getTextFromEditView(R.id.rate_review));

        showLoading(R.string.a_carregar, R.string.a_carregar_por_favor_aguarde);

        NetworkManager.getInstance().post("booking_review", NetworkManager.api2("booking_review/" + booking.optString("id")), params, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();

                try {
                    JSONObject obj = new JSONObject(response);
                    String reason = obj.optString("reason");

                    // A missing success key reads as false, so the reply is then judged by its
                    // reason.
                    if (obj.optBoolean("success"))
                        showSuccessAndFinish(getString(R.string.rate_saved));
                    else if (reason.equals("no_rating"))
                        showError(getString(R.string.rate_no_stars));
                    else if (reason.equals("not_allowed"))
                        showError(getString(R.string.rate_not_allowed));
                    else
                        showError(getString(R.string.erro_pedido_nao_concluido));
                } catch (JSONException e) {
                    showError(getString(R.string.erro_pedido_nao_concluido));
                }
            }

            @Override
            public void onError(String tag, String error) {
                hideLoading();
                showError(getString(R.string.erro_pedido_nao_concluido));
            }
        });
    }
}
