/*
 * Renders one club review per row from a JSON object: the whole-number rating fills a RatingBar,
 * then come the author name, the review text and the review date. If reviewed_on has no space,
 * split yields the whole string, so the date line shows it unchanged.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class RatingsListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public RatingsListAdapter(Context context, ArrayList<JSONObject> values, JSONObject club) {
        super(context, R.layout.ratings_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        // A new cell is inflated on every call, so each row's views are set from scratch below.
        View rowView = LayoutInflater.from(context).inflate(R.layout.ratings_list_cell, parent, false);

        ((RatingBar) rowView.findViewById(R.id.ratings_cell_stars)).setRating(Globals.getIntFromObject(ev, "rating"));
        ((TextView) rowView.findViewById(R.id.ratings_cell_author)).setText(Globals.getStringFromObject(ev, "user_name"));
        ((TextView) rowView.findViewById(R.id.ratings_cell_review)).setText(Globals.getStringFromObject(ev, "review"));

        // Date part of "yyyy-MM-dd HH:mm:ss"
        ((TextView) rowView.findViewById(R.id.ratings_cell_date)).setText(Globals.getStringFromObject(ev, "reviewed_on").split(" ")[0]);
        return rowView;
    }
}
