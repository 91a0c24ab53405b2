/*
 * Builds the autocomplete suggestion rows of the initial search from JSON objects. Each row shows
 * a name and, below it, a zone line that stays on screen only when it has text.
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

public class InitialSearchAutoCompleteListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public InitialSearchAutoCompleteListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.initial_search_autocomplete_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        View rowView = LayoutInflater.from(context).inflate(R.layout.initial_search_autocomplete_cell, parent, false);

        ((TextView) rowView.findViewById(R.id.autocomplete_cell_name)).setText(Globals.getStringFromObject(ev, "name"));
        TextView zone = (TextView) rowView.findViewById(R.id.autocomplete_cell_zone);
        zone.setText(Globals.getStringFromObject(ev, "zone"));
        // The check reads the TextView after setText, so it must stay below that call. An empty
        // zone is set to GONE so it takes no space in the row.
        zone.setVisibility(zone.length() > 0 ? View.VISIBLE : View.GONE);
        return rowView;
    }
}
