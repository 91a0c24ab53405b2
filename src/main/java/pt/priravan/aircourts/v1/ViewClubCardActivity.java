/*
 * Shows one club card passed in as JSON extras: its name, reference, club thumbnail, validity and
 * remaining balance, with a unit chosen by card type, followed by a transaction history fetched
 * from the server. onCreate fills the header from the card and club objects, then calls
 * loadEntryList. loadEntryList fetches card_history for the card id, reverses the entries and
 * inflates one row per entry into a LinearLayout. The card and club fields set in onCreate are
 * read again by the history callback and by onClick, which forwards both objects to
 * RechargeCardActivity.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.ClubCardsHistoryAdapter;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

public class ViewClubCardActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Parsed from the intent extras, defaulting to an empty object. An empty card makes
     * getString("name") throw, which skips the rest of onCreate.
     */
    JSONObject card = null;
    JSONObject club = null;

    ArrayList<JSONObject> history = new ArrayList<>();
    ClubCardsHistoryAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_club_card);

        findViewById(R.id.menu_back).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }
        try {
            card = new JSONObject(extras.getString("card", "{}"));
            club = new JSONObject(extras.getString("club", "{}"));

            ((TextView) findViewById(R.id.menu_sport)).setText(card.getString("name"));

            ((TextView) findViewById(R.id.card_name)).setText(card.getString("name"));
            ((TextView) findViewById(R.id.card_ref)).setText(getString(R.string.reference) + " #" + card.getString("id"));
            findViewById(R.id.recharge_container).setOnClickListener(this);
            // optInt yields 0 when the flag is absent, so cards without is_refund_card also hide
            // the recharge button.
            if (card.optInt("is_refund_card") == 0) {
                findViewById(R.id.recharge_container).setVisibility(View.GONE);
            }
            // The thumbnail URL uses the club id. optInt falls back to 0 if the club has no id.
            Picasso.with(self).load(Globals.BASE_URL + "get_club_thumbnail/" + club.optInt("id")).into(getImageView(R.id.picture));

            // The currency is the default unit, and it stays in place for any card type the switch
            // below does not match.
            String unit = card.optString("currency");
            try {
                SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy");
                // Reformats yyyy-MM-dd into day, short month name and year. Refund cards then
                // overwrite this with "never", and any failure, such as a missing expiration_date,
                // also shows "never".
                Date date = originalFormat.parse(card.getString("expiration_date"));
                ((TextView) findViewById(R.id.validity)).setText(targetFormat.format(date));
                if (card.optInt("is_refund_card") == 1) {
                    ((TextView) findViewById(R.id.validity)).setText(getString(R.string.never));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ((TextView) findViewById(R.id.validity)).setText(getString(R.string.never));
            }

            // Unit names here carry no leading space, because the plafond line below inserts one.
            switch (card.getString("type")) {
                case "hours":
                    unit = getApplicationContext().getString(R.string.minutos);
                    break;
                case "money":
                    unit = card.optString("currency");
                    break;
                case "games":
                    unit = getApplicationContext().getString(R.string.jogos);
                    break;
                case "classes":
                    unit = getApplicationContext().getString(R.string.aulas);
                    break;
                case "items":
                    unit = getApplicationContext().getString(R.string.itens);
                    break;
            }
            // For example, plafond 120 on an "hours" card shows "120 " followed by the minutes
            // string.
            getTextView(R.id.plafond).setText(card.optString("plafond") + " " + unit);

            // getJSONArray throws if the club has no "cards" key, and then the history fetch is
            // never started.
            loadEntryList(club.getJSONArray("cards"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void loadEntryList(JSONArray array) throws JSONException {
        // Requests the history through the api2 route, keyed by the card's integer id.
        String url = NetworkManager.api2("card_history/" + card.getInt("id"));
        NetworkManager.getInstance().get("card_history", url, null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();
                try {
                    history.clear();
                    // Entries are taken only when success is true. Otherwise the history stays
                    // empty and the empty-state view is shown.
                    JSONObject j = new JSONObject(response);
                    if (j.has("success") && j.getBoolean("success")) {
                        JSONArray arr = j.getJSONArray("history");
                        for (int i=0; i<arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            history.add(obj);
                        }
                    }
                    // After reversal, the last row corresponds to the first entry in the server's
                    // order. The sale-or-recharge labelling below relies on this.
                    Collections.reverse(history);

                    final LinearLayout list = (LinearLayout) findViewById(R.id.history_list);
                    // Clears rows from any earlier response so they are not duplicated.
                    list.removeAllViews();

                    for (int i=0; i<history.size(); i++) {

                        JSONObject entry = history.get(i);

                        LayoutInflater inflater = (LayoutInflater)
                                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View view = inflater.inflate(R.layout.club_cards_history_cell, null, false);

                        TextView description = (TextView) view.findViewById(R.id.description);
                        TextView type_letter = (TextView) view.findViewById(R.id.type_letter);
                        TextView type = (TextView) view.findViewById(R.id.type);
                        TextView amount = (TextView) view.findViewById(R.id.amount);

                        try {
                            // The result is unused, but this throws when plafond is missing or not
                            // an integer. The catch then skips the rest of the row's setup while
                            // still adding the row.
                            entry.getInt("plafond");

                            // Row units other than money get a leading space because amounts are
                            // concatenated directly. For example, 3 on a "games" card shows "3 "
                            // plus the games string, while money shows the plafond immediately
                            // followed by the currency.
                            String unit = card.optString("currency");

                            type_letter.setVisibility(View.GONE);

                            SimpleDateFormat in_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // The output date pattern comes from a string resource, so it follows
                            // the app's locale resources.
                            String format = getResources().getString(R.string.date_format_dd_de_mmmm_de_yyyy_hh_mm);
                            SimpleDateFormat out_format = new SimpleDateFormat(format);
                            Date date;
                            date = in_format.parse(entry.getString("created_on"));
                            type.setText(out_format.format(date));

                            switch (card.getString("type")) {
                                case "hours":
                                    unit = " " + getString(R.string.minutos);
                                    break;
                                case "money":
                                    unit = card.optString("currency");
                                    break;
                                case "games":
                                    unit = " " + getString(R.string.jogos);
                                    break;
                                case "classes":
                                    unit = " " + getString(R.string.aulas);
                                    break;
                                case "items":
                                    unit = " " + getString(R.string.itens);
                                    break;
                            }

                            // A payment entry counts only if it is present, is not a boolean, and
                            // is not the text "null". Otherwise the booking and fallback branches
                            // are tried.
                            if (entry.has("payment_entry") && entry.get("payment_entry") != null && !(entry.get("payment_entry") instanceof Boolean) && !entry.getString("payment_entry").equals("null")) {
                                // Payment
                                JSONObject paymentEntry = entry.getJSONObject("payment_entry");
                                description.setText(paymentEntry.getString("description"));

                                // Card sales and recharges, by entity_type or by "recharge" in
                                // extra_data, are shown as positive credits. Every other payment
                                // is shown as a deduction with a minus sign.
                                if (paymentEntry.getString("entity_type").equals("card_sell") ||
                                        paymentEntry.getString("entity_type").equals("card_recharge")) {
                                    amount.setText(entry.getString("plafond") + unit);
                                } else if (paymentEntry.getString("extra_data").contains("recharge")) {
                                    amount.setText(entry.getString("plafond") + unit);
                                } else {
                                    amount.setText("-" + entry.getString("plafond") + unit);
                                }
                            } else if (entry.has("booking_entry") && entry.get("booking_entry") != null && !(entry.get("booking_entry") instanceof Boolean) && !entry.getString("booking_entry").equals("null")) {
                                // Booking
                                JSONObject bookingEntry = entry.getJSONObject("booking_entry");

                                String bookingText;
                                // Class bookings use a separate description template, and both
                                // templates are filled with the booking_id.
                                if (bookingEntry.getString("card_type").equals("classes")) {
                                    bookingText = getResources().getString(R.string.pagamento_aula_avulso_cartao);
                                    description.setText(String.format(bookingText, bookingEntry.getString("booking_id")));
                                } else {
                                    bookingText = getResources().getString(R.string.pagamento_reserva_cartao);
                                    description.setText(String.format(bookingText, bookingEntry.getString("booking_id")));
                                }

                                // The amount field depends on the booking's card_type: paid_hours,
                                // paid, paid_games for both games and classes, or paid_items. Any
                                // other type shows N/A. The unit still comes from the card's own
                                // type.
                                switch (bookingEntry.getString("card_type")) {
                                    case "hours":
                                        amount.setText("-" + bookingEntry.getString("paid_hours") + unit);
                                        break;
                                    case "money":
                                        amount.setText("-" + bookingEntry.getString("paid") + unit);
                                        break;
                                    case "games":
                                    case "classes":
                                        amount.setText("-" + bookingEntry.getString("paid_games") + unit);
                                        break;
                                    case "items":
                                        amount.setText("-" + bookingEntry.getString("paid_items") + unit);
                                        break;
                                    default:
                                        amount.setText("N/A");
                                        break;
                                }

                            } else {
                                // Entries with neither a payment nor a booking are labelled card
                                // sale for the final row after reversal, and recharge for every
                                // other row.
                                if (i == history.size()-1) {
                                    description.setText(getResources().getString(R.string.venda_de_cartao));
                                } else {
                                    description.setText(getResources().getString(R.string.recarga_de_cartao));
                                }
                                amount.setText(entry.getString("plafond") + unit);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The row is added even when setting it up failed part way, so it may show
                        // only its layout defaults.
                        list.addView(view);
                    }
                    // Shows the empty-state view when there are no entries. Nothing here hides it
                    // again.
                    if (history.size() == 0) {
                        findViewById(R.id.cards_history_empty).setVisibility(View.VISIBLE);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String tag, String response) {
                // A failed request only hides the loading indicator and logs the error, and the
                // history list stays as it was.
                hideLoading();
                Log.e("[Cards]", response);
            }
        });
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.menu_back) {
            finish();
        } else if (v.getId() == R.id.recharge_container) {
            // Passes the current club and card JSON so the recharge screen can act on this card.
            Intent intent = new Intent(this, RechargeCardActivity.class);
            intent.putExtra("club", club.toString());
            intent.putExtra("card", card.toString());
            startActivity(intent);
        }
    }
}
