/*
 * Groups the user's payments by club. Each row shows the club thumbnail fetched through Picasso,
 * the club name, how many payments the club has and their summed amount with the club's currency.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class PaymentClubsAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public PaymentClubsAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.payment_clubs_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        View rowView = LayoutInflater.from(context).inflate(R.layout.payment_clubs_list_cell, parent, false);

        ImageView image = (ImageView) rowView.findViewById(R.id.payment_clubs_cell_photo);
        Picasso.with(context)
                .load(Globals.api("get_club_thumbnail/" + Globals.getIntFromObject(ev, "id")))
                .into(image);
        ((TextView) rowView.findViewById(R.id.payment_clubs_cell_name)).setText(Globals.getStringFromObject(ev, "name"));

        // Paid entries carry their value, pending ones what is left to pay
        String valueKey = "paid".equals(ev.optString("type")) ? "value" : "remaining_value";
        JSONArray payments = ev.optJSONArray("payments");
        double total = 0;
        for (int i = 0; i < payments.length(); i++) {
            total += Globals.getDoubleFromObject(payments.optJSONObject(i), valueKey);
        }

        // Exactly 1 picks the singular string, while 0 and every higher count use
        // R.string.payment_clubs_many. Formatting the total with Locale.US keeps a dot as the
        // decimal separator on every device.
        int count = payments.length();
        ((TextView) rowView.findViewById(R.id.payment_clubs_cell_count)).setText(count + " "
                + context.getString(count == 1 ? R.string.payment_clubs_one : R.string.payment_clubs_many));
        ((TextView) rowView.findViewById(R.id.payment_clubs_cell_total)).setText(String.format(Locale.US, "%.2f", total)
                + Globals.getStringFromObject(ev, "currency"));
        return rowView;
    }
}
