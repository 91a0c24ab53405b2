/*
 * Tops up a club card passed in as a JSON string extra. onCreate parses the card, titles the
 * screen with its name and shows its balance. recharge posts the typed amount to the recharge
 * endpoint built from that card's id. On success the card object in the reply replaces the local
 * one, so the balance shown comes from the server, and the amount field is cleared. Failure
 * reasons map to specific messages.
 */
package pt.priravan.aircourts.v1;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Activity that tops up a refundable club card
 */
public class RechargeCardActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Current card state: set from the extra, replaced by each successful recharge reply, and read
     * by showBalance and for the id in recharge.
     */
    JSONObject card = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_card);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.recharge_pay).setOnClickListener(this);

        try {
            card = new JSONObject(extras.getString("card"));
            getTextView(R.id.menu_sport).setText(card.getString("name"));
            showBalance();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the balance line from plafond and currency, so plafond "25.00" with currency "EUR"
     * ends in ": 25.00 EUR"; missing keys show as empty text.
     */
    void showBalance() {
        getTextView(R.id.recharge_balance).setText(getString(R.string.recharge_balance) + ": " + card.optString("plafond") + " " + card.optString("currency"));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.recharge_pay) {
            recharge();
        } else if (view.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Pays the amount online and shows the new balance
     */
    void recharge() {
        HashMap<String, String> params = new HashMap<>();
        // The amount is sent as typed, with no local check; the server's invalid_amount reason
        // covers values it does not accept.
        params.put("amount", getTextFromEditView(R.id.recharge_amount));

        showLoading(R.string.a_carregar, R.string.por_favor_aguarde);

        NetworkManager.getInstance().post("card_recharge", NetworkManager.api2("card_recharge/" + card.optString("id")), params, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();

                try {
                    JSONObject obj = new JSONObject(response);
                    String reason = obj.optString("reason");

                    if (obj.optBoolean("success")) {
                        // A success reply without a card object throws into the catch below, which
                        // shows the generic error and leaves the old balance on screen.
                        card = obj.getJSONObject("card");
                        showBalance();
                        getEditTextView(R.id.recharge_amount).setText("");
                        Toast.makeText(self, getString(R.string.recharge_done), Toast.LENGTH_LONG).show();
                    } else if (reason.equals("payment_refused"))
                        showError(getString(R.string.booking_payment_refused));
                    else if (reason.equals("invalid_amount"))
                        showError(getString(R.string.recharge_invalid_amount));
                    else if (reason.equals("not_allowed"))
                        showError(getString(R.string.recharge_not_allowed));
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
