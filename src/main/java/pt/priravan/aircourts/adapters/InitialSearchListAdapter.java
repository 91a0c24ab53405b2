/*
 * Shows the sports of the initial search as rows with a cover photo and the sport name. Picasso
 * loads the photo straight from the object's "cover_photo" URL. A tap on the row's chooser view
 * hands the sport object to the delegate.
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

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class InitialSearchListAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Set by the owner after construction; taps are ignored while it is null.
     */
    public InitialSearchListActivityDelegate delegate = null;
    private final Context context;
    private ArrayList<JSONObject> values;

    public InitialSearchListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.sports_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        View rowView = LayoutInflater.from(context).inflate(R.layout.sports_list_cell, parent, false);

        Picasso.with(context).load(Globals.getStringFromObject(ev, "cover_photo")).into((ImageView) rowView.findViewById(R.id.sport_image));
        ((TextView) rowView.findViewById(R.id.sport_name)).setText(Globals.getStringFromObject(ev, "name"));
        // The listener sits on the chooser view and not on rowView, so only taps on that view
        // reach the delegate. ev is captured per row, so the right sport is reported.
        rowView.findViewById(R.id.chooser).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onSportClickedWithObject(ev);
                }
            }
        });
        return rowView;
    }

    public interface InitialSearchListActivityDelegate {
        void onSportClickedWithObject(JSONObject sport);
    }
}
