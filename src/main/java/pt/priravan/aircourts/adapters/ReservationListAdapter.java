/*
 * Lists reservations. Each row shows the court thumbnail from an API path built with court_id, the
 * club and court names, and one line joining the formatted day with the start and end times cut to
 * hours and minutes.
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class ReservationListAdapter extends ArrayAdapter<JSONObject> {
    private final Context context;
    private ArrayList<JSONObject> values;

    public ReservationListAdapter(Context context, ArrayList<JSONObject> values) {
        super(context, R.layout.reservation_list_cell, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject ev = values.get(position);
        View rowView = LayoutInflater.from(context).inflate(R.layout.reservation_list_cell, parent, false);

        ImageView image = (ImageView) rowView.findViewById(R.id.reservation_cell_photo);
        // The photo loads in the background, so it appears after the row is returned.
        Picasso.with(context)
                .load(Globals.api("get_court_thumbnail/" + Globals.getStringFromObject(ev, "court_id")))
                .into(image);

        ((TextView) rowView.findViewById(R.id.reservation_cell_club)).setText(Globals.getStringFromObject(ev, "club_name"));
        ((TextView) rowView.findViewById(R.id.reservation_cell_court)).setText(Globals.getStringFromObject(ev, "court_name"));

        // If parsing fails, the raw yyyy-MM-dd value is kept, so the line still shows a day. On
        // success it becomes weekday, day, month and year in the device locale.
        String day = Globals.getStringFromObject(ev, "day");
        try {
            day = new SimpleDateFormat("EEE, dd MMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd").parse(day));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView) rowView.findViewById(R.id.reservation_cell_date)).setText(day + ", "
                + hoursAndMinutes(Globals.getStringFromObject(ev, "start_time")) + " " + context.getString(R.string.as) + " "
                + hoursAndMinutes(Globals.getStringFromObject(ev, "end_time")));
        return rowView;
    }

    /**
     * "HH:mm:ss" -> "HH:mm"
     */
    String hoursAndMinutes(String time) {
        // For example, "09:30:00" splits into three parts and gives "09:30", and a value with no
        // colon is returned unchanged.
        String[] parts = time.split(":");
        return parts.length >= 2 ? parts[0] + ":" + parts[1] : time;
    }
}
