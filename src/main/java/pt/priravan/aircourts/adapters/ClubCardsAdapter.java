/*
 * Fills one list row per club from a JSON object. The club thumbnail comes through Picasso from an
 * API path built with the club id, the name is set directly, and the names of the club's cards are
 * joined into one line.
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

import org.json.JSONArray;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class ClubCardsAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public ClubCardsAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.club_cards_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        View rowView = LayoutInflater.from(context).inflate(R.layout.club_cards_list_cell, parent, false);

        ImageView image = (ImageView) rowView.findViewById(R.id.club_cards_cell_photo);
        // Picasso fetches the image in the background and sets it on the ImageView when it
        // arrives, so the row is returned before the photo shows.
        Picasso.with(context)
                .load(Globals.api("get_club_thumbnail/" + Globals.getIntFromObject(ev, "id")))
                .into(image);
        ((TextView) rowView.findViewById(R.id.club_cards_cell_name)).setText(Globals.getStringFromObject(ev, "name"));

        // The club's card names
        JSONArray cards = ev.optJSONArray("cards");
        String names = "";
        for (int i = 0; i < cards.length(); i++) {
            // The separator goes before every name but the first, so cards named A, B and C give
            // "A, B, C".
            names += (i > 0 ? ", " : "") + Globals.getStringFromObject(cards.optJSONObject(i), "name");
        }
        ((TextView) rowView.findViewById(R.id.club_cards_cell_cards)).setText(names);
        return rowView;
    }
}
