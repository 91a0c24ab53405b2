/*
 * Renders a flat list of JSON objects as a city picker. Rows flagged "country" become headings,
 * and every other row becomes a city cell. The list passed in is the same one ArrayAdapter holds,
 * and each getView call inflates a fresh cell of the row's type.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class CityPickerAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public CityPickerAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.city_picker_city_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * 0 = country heading, 1 = city
     */
    @Override
    public int getItemViewType(int position) {
        // ListView needs this result to fall between 0 and getViewTypeCount() - 1, so these two
        // values must stay in step with the count of 2 above.
        return values.get(position).optBoolean("country") ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);

        if (getItemViewType(position) == 0) {
            TextView heading = (TextView) inflater.inflate(R.layout.city_picker_country_cell, parent, false);
            heading.setText(Globals.getStringFromObject(ev, "name"));
            return heading;
        }
        TextView city = (TextView) inflater.inflate(R.layout.city_picker_city_cell, parent, false);
        city.setText(Globals.getString(Globals.getStringFromObject(ev, "name")));
        // Rows with a true "selected" flag are drawn bold and the rest in the normal style.
        city.setTypeface(null, ev.optBoolean("selected") ? Typeface.BOLD : Typeface.NORMAL);
        return city;
    }
}
