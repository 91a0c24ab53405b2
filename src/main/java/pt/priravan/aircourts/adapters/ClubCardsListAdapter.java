/*
 * Lists the user's club cards. Each row shows the name, the remaining balance with a unit picked
 * by card type, and a validity line. A tap on a row passes that row's card object to the delegate,
 * if one is set.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class ClubCardsListAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Public field that the owning screen sets after construction; while it is null, row taps do
     * nothing.
     */
    public ClubCardsAdapterDelegate delegate = null;
    private final Context context;
    private ArrayList<JSONObject> values;

    public ClubCardsListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.club_card_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        View rowView = LayoutInflater.from(context).inflate(R.layout.club_card_list_cell, parent, false);

        ((TextView) rowView.findViewById(R.id.club_card_cell_name)).setText(Globals.getStringFromObject(ev, "name"));

        // Balance in the card's unit (hours are kept in minutes)
        String unit;
        // Counting types get a space and a localized unit word. Any other type gets the card's
        // currency text appended with no space, so plafond "20" with currency "EUR" shows "20EUR".
        switch (Globals.getStringFromObject(ev, "type")) {
            case "hours":
                unit = " " + context.getString(R.string.minutos);
                break;
            case "games":
                unit = " " + context.getString(R.string.jogos);
                break;
            case "classes":
                unit = " " + context.getString(R.string.aulas);
                break;
            case "items":
                unit = " " + context.getString(R.string.itens);
                break;
            default:
                unit = Globals.getStringFromObject(ev, "currency");
        }
        ((TextView) rowView.findViewById(R.id.club_card_cell_plafond)).setText(Globals.getStringFromObject(ev, "plafond") + unit);

        // Refund cards never expire
        String validity = context.getString(R.string.never);
        // For any value other than 1, the yyyy-MM-dd expiration_date is reformatted as dd MMM yyyy
        // in the device locale. If parsing fails, the exception is only printed and the label
        // keeps the R.string.never text.
        if (Globals.getIntFromObject(ev, "is_refund_card") != 1) {
            try {
                validity = new SimpleDateFormat("dd MMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(Globals.getStringFromObject(ev, "expiration_date")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        ((TextView) rowView.findViewById(R.id.club_card_cell_validity)).setText(context.getString(R.string.club_card_validity) + validity);

        rowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    // ev is captured final per row, so each listener reports its own card and not
                    // the last one built.
                    delegate.onClubCardClicked(ev);
                }
            }
        });
        return rowView;
    }

    public interface ClubCardsAdapterDelegate {
        void onClubCardClicked(JSONObject card);
    }
}
