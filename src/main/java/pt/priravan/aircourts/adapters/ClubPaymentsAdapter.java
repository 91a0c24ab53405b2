/*
 * Shows payment entries as checkable rows and tracks the selection by writing a "checked" value of
 * "yes" or "no" into each entry's own JSON object. getView builds the row, and a checkbox change
 * records the state and then notifies the delegate. getNumChecked and getSelected later scan the
 * same list for entries marked "yes". Because the mark lives in the shared objects, selections
 * survive rows being rebuilt and are visible to whoever holds the list.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;

public class ClubPaymentsAdapter extends ArrayAdapter<JSONObject> {
    public ClubPaymentsAdapterDelegate delegate = null;
    public boolean showCheckboxes = true;
    private final Context context;
    private ArrayList<JSONObject> values;

    public ClubPaymentsAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.payments_list_cell, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Inflates a fresh row per call. The checkbox is hidden when checkboxes are turned off or the
     * entry's type is "paid". Otherwise it is restored from the stored "checked" value.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        // 2. Get rowView from inflater
        final JSONObject ev = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.payments_list_cell, parent, false);

        CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.checkbox);
        TextView type = (TextView)rowView.findViewById(R.id.type);
        TextView description = (TextView)rowView.findViewById(R.id.description);
        TextView date = (TextView)rowView.findViewById(R.id.date);
        TextView price = (TextView)rowView.findViewById(R.id.price);

        try {
            // A missing key throws here and skips the remaining text fields, which keep their
            // layout defaults.
            if (!showCheckboxes || ev.getString("type").equals("paid")) {
                checkBox.setVisibility(View.GONE);
            } else {
                boolean checkedState = ev.has("checked") && ev.getString("checked").equals("yes") ? true : false;
                checkBox.setChecked(checkedState);
            }

            type.setText(ev.getString("type_letter"));
            description.setText(ev.getString("description"));
            date.setText(ev.getString("date"));
            price.setText(ev.getString("price"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        rowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate != null){
                    delegate.onPaymentClicked(ev);
                }
            }
        });

        // Registered after setChecked, so restoring the saved state while building the row neither
        // writes back nor notifies the delegate.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    String checked = isChecked ? "yes" : "no";
                    ev.put("checked", checked);
                    if (delegate != null) {
                        delegate.onPaymentSelected(buttonView, ev);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return rowView;
    }

    /**
     * Counts entries marked "yes" and sums their remaining_value, e.g. two marked entries with
     * 10.5 and 4.5 give (2, 15.0). If remaining_value is missing, the exception is caught after
     * the count was raised, so that entry counts but adds nothing to the total.
     */
    public Pair<Integer,Float> getNumChecked(){
        int numChecked = 0;
        float totalValue = 0;
        for (int i = 0; i < values.size(); i++) {
            try {
                JSONObject ev = values.get(i);
                if (ev.has("checked") && ev.getString("checked").equals("yes")) {
                    numChecked++;
                    totalValue += ev.getDouble("remaining_value");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new Pair(numChecked,totalValue);
    }

    /**
     * Returns the marked entries themselves in list order, not copies, so later changes to them
     * show in the array.
     */
    public JSONArray getSelected(){
        JSONArray arr = new JSONArray();
        for (int i = 0;i < values.size(); i++) {
            try {
                JSONObject ev = values.get(i);
                if (ev.has("checked") && ev.getString("checked").equals("yes")) {
                    arr.put(ev);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * Callbacks for a checkbox change, with the checkbox and the updated entry, and for a tap on
     * the row.
     */
    public interface ClubPaymentsAdapterDelegate{
        void onPaymentSelected(CompoundButton cb, JSONObject json);
        void onPaymentClicked(JSONObject json);
    }
}
