/*
 * Shows one movement of a club card per row. The description comes from the linked payment entry
 * when there is one, the created_on text goes in the type field, and the plafond value is the
 * amount.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class ClubCardsHistoryAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public ClubCardsHistoryAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.club_cards_history_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        View rowView = LayoutInflater.from(context).inflate(R.layout.club_cards_history_cell, parent, false);

        // optJSONObject gives null when "payment_entry" is absent or not an object, and such rows
        // fall back to the R.string.recarga_de_cartao text.
        JSONObject payment = ev.optJSONObject("payment_entry");
        ((TextView) rowView.findViewById(R.id.description)).setText(payment != null
                ? Globals.getStringFromObject(payment, "description") : context.getString(R.string.recarga_de_cartao));
        // The type letter badge is hidden on every row of this list.
        rowView.findViewById(R.id.type_letter).setVisibility(View.GONE);
        ((TextView) rowView.findViewById(R.id.type)).setText(Globals.getStringFromObject(ev, "created_on"));
        ((TextView) rowView.findViewById(R.id.amount)).setText(Globals.getStringFromObject(ev, "plafond"));
        return rowView;
    }
}
