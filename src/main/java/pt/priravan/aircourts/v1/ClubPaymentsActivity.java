/*
 * Lists one club's payments from the "club" extra; the "type" extra picks pending mode, with
 * checkboxes and a footer of count and total, or paid mode, where tapping a row opens
 * ViewPaymentActivity for it. Paying posts the ticked entries as JSON to the v2 pay_charges
 * endpoint and finishes on success. The adapter holds which rows are ticked; this activity reads
 * that back through getNumChecked and getSelected.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.ClubPaymentsAdapter;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Activity with a club's pending or paid payments; pending ones can be ticked and paid
 */
public class ClubPaymentsActivity extends ACBaseActivity implements View.OnClickListener, ClubPaymentsAdapter.ClubPaymentsAdapterDelegate {

    /**
     * Parsed from the "club" extra and needed for its name, payments and currency.
     */
    JSONObject club = null;
    /**
     * Replaced by the "type" extra in onCreate.
     */
    String type = "pending";
    ClubPaymentsAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_club_payments);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            // Without extras there is no club to show, so the screen closes.
            finish();
            return;
        }

        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.club_payments_pay).setOnClickListener(this);

        try {
            club = new JSONObject(extras.getString("club"));
            type = extras.getString("type");

            getTextView(R.id.menu_sport).setText(club.getString("name"));

            adapter = new ClubPaymentsAdapter(this, Globals.getJSONAsArrayList(club.getJSONArray("payments")));
            adapter.delegate = this;
            // Only pending payments can be ticked and paid.
            adapter.showCheckboxes = type.equals("pending");
            ((ListView) findViewById(R.id.club_payments_list)).setAdapter(adapter);

            // In paid mode the footer with the total and the pay button is hidden.
            if (adapter.showCheckboxes)
                updateTotal();
            else
                findViewById(R.id.club_payments_footer).setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the count and total of the ticked payments
     */
    void updateTotal() {
        Pair<Integer, Float> checked = adapter.getNumChecked();
        // Locale.US forces a '.' separator, so a total of 12.5 shows "12.50" followed by the
        // club's currency; the count is passed as a string.
        getTextView(R.id.club_payments_total).setText(String.format(getString(R.string.club_payments_selected),
                checked.first + "", String.format(Locale.US, "%.2f", checked.second) + club.optString("currency")));
    }

    @Override
    public void onPaymentSelected(CompoundButton cb, JSONObject json) {
        // Recounted on every tick change, so the footer always matches the checkboxes.
        updateTotal();
    }

    @Override
    public void onPaymentClicked(JSONObject json) {
        // Pending rows are handled by their checkboxes; only paid rows open the payment view.
        if (!type.equals("paid")) return;

        Intent intent = new Intent(self, ViewPaymentActivity.class);
        intent.putExtra("club", club.toString());
        // The payment view gets the tapped row as a one-element "entries" array.
        intent.putExtra("entries", new JSONArray().put(json).toString());
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.club_payments_pay) {
            pay();
        } else if (view.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Pays the ticked payments online
     */
    void pay() {
        JSONArray selected = adapter.getSelected();
        // With nothing ticked, a message is shown and no request is sent.
        if (selected.length() == 0) {
            showError(getString(R.string.club_payments_none));
            return;
        }

        JSONArray entries = new JSONArray();
        try {
            for (int i = 0; i < selected.length(); i++) {
                JSONObject entry = selected.getJSONObject(i);
                // Each ticked payment is sent as only its payment_set_type and id, so two ticked
                // rows become a two-element array of {type, id}.
                entries.put(new JSONObject().put("type", entry.getString("payment_set_type")).put("id", entry.get("id")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed entry stops the whole payment; no partial list is sent.
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // The whole list goes as JSON text in one form field.
        params.put("entries", entries.toString());

        showLoading(R.string.a_carregar, R.string.por_favor_aguarde);

        NetworkManager.getInstance().post("pay_charges", NetworkManager.api2("pay_charges"), params, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();

                try {
                    JSONObject obj = new JSONObject(response);

                    // Only success true closes the screen; a refused payment gets its own message
                    // and every other outcome the generic one, leaving the ticks for a retry.
                    if (obj.optBoolean("success"))
                        showSuccessAndFinish(getString(R.string.club_payments_paid));
                    else if (obj.optString("reason").equals("payment_refused"))
                        showError(getString(R.string.booking_payment_refused));
                    else
                        showError(getString(R.string.erro_pedido_nao_concluido));
                } catch (JSONException e) {
                    // An unparseable body is treated like a failed request.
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
