/*
 * Lists countries from JSON objects, each row showing a flag, a name and a dial code, and reports
 * the tapped country to an optional delegate. Flags are found at run time as drawable resources
 * named after the lowercased "code" value, with a fallback drawable named "unknown".
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;

public class CountryPickerListAdapter extends ArrayAdapter<JSONObject> {
    public CountryPickerListAdapterDelegate delegate = null;
    private final Context context;
    private ArrayList<JSONObject> values;

    public CountryPickerListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.country_picker_list_cell, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Inflates a fresh row on every call and ignores convertView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Creating inflater...
        final JSONObject ev = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Getting  view from inflater...
        View rowView = inflater.inflate(R.layout.country_picker_list_cell, parent, false);


        // Everything, including the click listener, sits in one try. A missing code, name or
        // dial_code key leaves the remaining steps undone, and the row then does not respond to
        // taps.
        try {
            // Setting elements from view...
            ImageView flag = (ImageView)rowView.findViewById(R.id.cplc_flag);
            TextView name = (TextView)rowView.findViewById(R.id.cplc_country_name);
            TextView code = (TextView)rowView.findViewById(R.id.cplc_country_code);

            // Setting flag image according to code...
            int resid = context.getResources().getIdentifier(ev.getString("code").toLowerCase(), "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, e.g. code "AB" looks for
            // "ab". In that case the "unknown" drawable is used instead.
            if (resid == 0) {
                resid = context.getResources().getIdentifier("unknown", "drawable", context.getPackageName());
            }

            flag.setImageDrawable(context.getResources().getDrawable(resid));

            // Setting text for textViews...
            name.setText(ev.getString("name"));
            code.setText(ev.getString("dial_code"));

            // Setting action when clicked...
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(delegate != null){
                        delegate.onCountryClicked(ev);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }

    /**
     * Callback receiving the tapped country's JSON object.
     */
    public interface CountryPickerListAdapterDelegate{
        void onCountryClicked(JSONObject country);
    }
}
