/*
 * Shows the user's saved cards and lets the user delete them. loadPaymentMethods fetches the list
 * from the second API and rebuilds the list view with one inflated row per card. Each row's remove
 * button is bound to that card's id. removePaymentMethod sends a DELETE and, on success, calls
 * loadPaymentMethods again so the screen matches what the server holds. An empty-state view is
 * shown only when the server returns no cards.
 */
package pt.priravan.aircourts.v1;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Activity that lists the user's saved payment methods and removes them
 */
public class PaymentMethodsActivity extends ACBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_methods);

        getTextView(R.id.menu_sport).setText(R.string.payment_methods_title);
        findViewById(R.id.menu_back).setOnClickListener(this);

        loadPaymentMethods();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Fetches the cards and rebuilds the list; it runs from onCreate and again after each
     * successful removal.
     */
    void loadPaymentMethods() {
        showLoading(R.string.a_carregar, R.string.a_carregar_por_favor_aguarde);

        NetworkManager.getInstance().get("payment_methods", NetworkManager.api2("payment_methods"), null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();

                try {
                    JSONArray methods = new JSONObject(response).getJSONArray("payment_methods");
                    LinearLayout list = getLinearLayout(R.id.payment_methods_list);
                    // Clearing first keeps a reload from appending a second copy of every row
                    // under the old ones.
                    list.removeAllViews();

                    for (int i = 0; i < methods.length(); i++) {
                        // Final so the remove listener below captures this card's own object, not
                        // a loop variable that keeps changing.
                        final JSONObject method = methods.getJSONObject(i);
                        // Passing the list as parent with attachToRoot false gives the row the
                        // list's layout params without adding it yet; addView adds it after its
                        // texts are set. With brand "Visa" and last4 "4242" the card line reads
                        // "Visa •••• 4242".
                        View row = getLayoutInflater().inflate(R.layout.payment_methods_list_cell, list, false);

                        ((TextView) row.findViewById(R.id.payment_methods_card)).setText(method.getString("brand") + " •••• " + method.getString("last4"));
                        ((TextView) row.findViewById(R.id.payment_methods_expiry)).setText(getString(R.string.payment_methods_expiry) + " " + method.getString("expiry"));
                        row.findViewById(R.id.payment_methods_remove).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Reads the id at click time from the captured card object;
                                // optString gives an empty string when the key is missing.
                                removePaymentMethod(method.optString("id"));
                            }
                        });

                        list.addView(row);
                    }

                    // When parsing fails partway, rows added so far stay on screen and this
                    // visibility keeps its earlier value.
                    findViewById(R.id.payment_methods_empty).setVisibility(methods.length() == 0 ? View.VISIBLE : View.GONE);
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

    /**
     * Removes a payment method on the server and reloads the list
     */
    void removePaymentMethod(String id) {
        showLoading(R.string.a_carregar, R.string.por_favor_aguarde);

        NetworkManager.getInstance().delete("payment_methods", NetworkManager.api2("payment_methods/" + id), null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();
                // The list is reloaded from the server rather than the row being removed locally,
                // so the screen shows exactly what remains.
                loadPaymentMethods();
            }

            @Override
            public void onError(String tag, String error) {
                hideLoading();
                showError(getString(R.string.erro_pedido_nao_concluido));
            }
        });
    }
}
