/*
 * Shows the detail of one payment to a club: a row per payment entry, plus the club's thumbnail
 * and name, the payment method and the date. The club and the entries both arrive as JSON string
 * extras. onCreate parses them, builds the rows through loadEntryList, then fills the header from
 * the club and the first entry. loadEntryList also writes the shared screen title and
 * payment-method label, so after the loop these show the last entry that reached them.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;

public class ViewPaymentActivity extends ACBaseActivity implements View.OnClickListener {

    LinearLayout paymentsList = null;
    /**
     * Single label shared by all entries; each entry overwrites it with its own method.
     */
    TextView paymentMethod = null;
    JSONObject club = null;
    JSONArray entries = null;
    String hash = null;
    String viewsetID = null;
    float total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_payment);

        paymentsList = (LinearLayout)findViewById(R.id.payments_list);
        paymentMethod = (TextView)findViewById(R.id.payment_method);

        findViewById(R.id.menu_back).setOnClickListener(this);

        // Grab entries
        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
            return;
        }


        try {

            club = new JSONObject(extras.getString("club"));

            // A missing "entries" extra becomes an empty array, which leaves the list empty and
            // makes the first-entry date lookup below throw.
            entries = new JSONArray(extras.getString("entries", "[]"));

            // Rows are built before the header, so a failure while filling the header still leaves
            // the list on screen.
            loadEntryList(entries);

            ImageView clubPhoto = (ImageView)findViewById(R.id.club_photo);
            TextView clubName = (TextView)findViewById(R.id.club_name);
            TextView paymentDate = (TextView)findViewById(R.id.payment_date);

            // The thumbnail URL is built from the club's id through Globals.api and loaded
            // asynchronously by Picasso into the image view.
            Picasso.with(self).load(Globals.api("get_club_thumbnail/" + Globals.getIntFromObject(club, "id"))).into(clubPhoto);

            clubName.setText(club.getString("name"));

            // The stored timestamp is parsed with this fixed pattern and reformatted with a
            // pattern taken from string resources; only the first entry's "created_on" is used.
            SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            SimpleDateFormat outFormat = new SimpleDateFormat(getString(R.string.date_format_dd_de_mmmm_de_yyyy_hh_mm));

            String date = outFormat.format(inFormat.parse(entries.getJSONObject(0).getString("created_on")));

            

            paymentDate.setText(date);

        }  catch (Exception e) {

            // Any failure above, from JSON or from date parsing, is only logged, so header fields
            // not yet set keep their layout defaults.
            e.printStackTrace();

        }

        


        
    }


    void loadEntryList(JSONArray payments) {

        // Clearing first keeps repeated calls from stacking duplicate rows.
        paymentsList.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int i = 0;

        for (i = 0; i < payments.length(); i++) {

            // Each entry has its own try, so an entry with a missing key is skipped and the
            // remaining entries are still added.
            try {

                // Each entry also rewrites the screen title with the payment-number label plus its
                // id, so the title ends up showing the id of the last entry that reaches that
                // step.
                JSONObject payment = payments.getJSONObject(i);

                // Inflating against the list with attachToRoot false gives the row the container's
                // layout params without attaching it; it is added only after it is filled.
                View view = inflater.inflate(R.layout.payments_list_cell, paymentsList, false);

                ((TextView)findViewById(R.id.menu_sport)).setText(getString(R.string.pagamento_num) + payment.getString("id"));

                CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox);

                TextView type = (TextView)view.findViewById(R.id.type);

                TextView description = (TextView)view.findViewById(R.id.description);

                TextView date = (TextView)view.findViewById(R.id.date);

                TextView price = (TextView)view.findViewById(R.id.price);

                // The shared cell layout is trimmed here: the checkbox and date are hidden,
                // although the date text is still set.
                checkbox.setVisibility(View.GONE);
                date.setVisibility(View.GONE);

                type.setText(payment.getString("type_letter"));

                description.setText(payment.getString("description"));

                date.setText(payment.getString("date"));

                price.setText(payment.getString("price"));


                // Maps the payment method code to a label; "bank_transfer" and "transfer" share
                // one label, and any other code shows the unknown label.
                switch(payment.getString("payment_method")) {

                    case "visa":

                        paymentMethod.setText(getString(R.string.cartao_credito));

                        break;

                    case "mb_way":

                        paymentMethod.setText(getString(R.string.mbway));

                        break;

                    case "mb":

                        paymentMethod.setText(getString(R.string.multibanco));

                        break;
                    case "bank_transfer":
                    case "transfer":

                        paymentMethod.setText(getString(R.string.transferencia_bancaria));

                        break;

                    case "reference":

                        paymentMethod.setText(getString(R.string.ref_mb));

                        break;

                    case "money":

                        paymentMethod.setText(getString(R.string.dinheiro));

                        break;

                    case "bank_check":

                        paymentMethod.setText(getString(R.string.cheque));

                        break;
                    case "loyalty_card":

                        paymentMethod.setText(getString(R.string.cartao_virtual));

                        break;
                    default:

                        paymentMethod.setText(getString(R.string.desconhecido));
                        break;



                }


                paymentsList.addView(view);


            } catch (JSONException e) {

                e.printStackTrace();

            }

        }


    }



    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.menu_back:
                finish();
                break;

        }

    }

    
}
