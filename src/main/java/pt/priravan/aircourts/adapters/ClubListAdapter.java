/*
 * Turns a list of club JSON objects into search result rows for a list view. getView inflates a
 * new row for each position and fills it from the object's keys: promoted and members-only badges,
 * rating, a thumbnail fetched by the first field's club_id, name, zone, a free-courts button, a
 * "from" price and three time-slot boxes. A tap on the row, its info block or its button is
 * forwarded to the optional delegate with that row's JSON object. The touch listeners only tint
 * the row background. The list given to the constructor is both the adapter's backing list and the
 * one getView reads by position.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;

public class ClubListAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Receives the club object for a tap on a row. While it is null, taps do nothing beyond the
     * press highlight.
     */
    public ClubListAdapterDelegate delegate = null;
    /**
     * When false, the free-courts button is hidden after it has been filled. It is read on each
     * getView call, so a change takes effect on the next redraw.
     */
    public boolean showAvailability = true;
    private final Context context;
    /**
     * This is the same list passed to the ArrayAdapter superclass, so positions in getView line up
     * with the adapter's count.
     */
    private ArrayList<JSONObject> values;
    private String searchTime = "";

    public ClubListAdapter(Context context, ArrayList<JSONObject> values, String searchTime) {
        super(context, R.layout.club_search_list_cell, values);
        this.context = context;
        this.searchTime = searchTime;
        this.values = values;
    }

    /**
     * Builds one row from values.get(position). convertView is not used, so every call inflates a
     * fresh row and nothing carries over from a recycled one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        // 2. Get rowView from inflater
        final JSONObject ev = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView = inflater.inflate(R.layout.club_search_list_cell, parent, false);

        final LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.search_cell_info);
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate != null){
                    delegate.onInfoClicked(ev);
                }
            }
        });
        // Badges are driven by integer flags: any value above zero shows the view, and zero or
        // below hides it.
        if(Globals.getIntFromObject(ev,"promoted") > 0) {
            rowView.findViewById(R.id.search_cell_venue_promoted).setVisibility(View.VISIBLE);
        }else{
            rowView.findViewById(R.id.search_cell_venue_promoted).setVisibility(View.GONE);
        }


        ImageView image = (ImageView)rowView.findViewById(R.id.search_cell_image);
        TextView venueName = (TextView)rowView.findViewById(R.id.search_cell_venue_name);
        TextView zone = (TextView)rowView.findViewById(R.id.search_cell_zone);
        TextView price = (TextView)rowView.findViewById(R.id.search_cell_venue_price);
        Button button = (Button)rowView.findViewById(R.id.search_cell_view_club);

        //Online payment button
        if(Globals.getIntFromObject(ev,"uses_payment_collaterals") > 0){
            rowView.findViewById(R.id.online_payment_only).setVisibility(View.VISIBLE);
        }else{
            rowView.findViewById(R.id.online_payment_only).setVisibility(View.GONE);
        }

        // Members-only clubs show the members badge in place of the price, so the price text set
        // further down stays hidden for them.
        if(Globals.getIntFromObject(ev,"members_only") > 0){
            price.setVisibility(View.GONE);
            rowView.findViewById(R.id.members_only).setVisibility(View.VISIBLE);
        }else{
            price.setVisibility(View.VISIBLE);
            rowView.findViewById(R.id.members_only).setVisibility(View.GONE);
        }


        RatingBar ratingBar = (RatingBar)rowView.findViewById(R.id.rtbProductRating);
        // The same rating value drives both the star bar and the numeric label. The label uses one
        // decimal in the default locale, e.g. 3.0 shows as "3.0", or "3,0" where the locale uses a
        // decimal comma.
        ratingBar.setRating((float) Globals.getDoubleFromObject(ev,"rating"));
        TextView ratingCount = (TextView)rowView.findViewById(R.id.search_cell_rating_count);
        TextView rating = (TextView)rowView.findViewById(R.id.rating_value);

        ratingCount.setText(""+ Globals.getIntFromObject(ev,"rating_count"));
        rating.setText(String.format("%.1f",(float)Globals.getDoubleFromObject(ev,"rating")));

        JSONArray jsonArray = null;
        // The thumbnail is keyed by the club_id of the first entry in "fields". An empty array
        // leaves the layout's default image. A missing "fields" key throws, is logged, and
        // likewise leaves the default image.
        try {
            jsonArray = ev.getJSONArray("fields");
            if(jsonArray.length() > 0){
                Picasso.with(context)
                        .load(Globals.api("get_club_thumbnail/"+ Globals.getIntFromObject(jsonArray.getJSONObject(0),"club_id")))
                        .into(image);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        venueName.setText(Globals.getStringFromObject(ev, "name"));
        zone.setText(Globals.getStringFromObject(ev, "zone"));
        int availableFields = Globals.getIntFromObject(ev,"available_fields");
        // A count of 1 takes the singular string resource and every other count the plural, e.g. 3
        // gives "3 " followed by the plural text.
        if(availableFields == 1){
            button.setText(availableFields + " " + context.getString(R.string.campo_livre));
        }else{
            button.setText(availableFields + " " + context.getString(R.string.campos_livres));
        }
        // Zero overrides the text just set: the button is marked selected, greyed to rgb 202, and
        // shows the unavailable string instead of "0" plus the plural text.
        if(availableFields == 0){
            button.setSelected(true);
            button.setTextColor(Color.rgb(202,202,202));
            button.setText(context.getString(R.string.indisponivel));
        }

        // The row, the info block and the button all forward the same object to onInfoClicked, so
        // a tap anywhere in the row opens the same club.
        rowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate != null){
                    delegate.onInfoClicked(ev);
                }
            }
        });

        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate != null){
                    delegate.onInfoClicked(ev);
                }
            }
        });

        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegate != null){
                    delegate.onInfoClicked(ev);
                }
            }
        });

        // Gives press feedback by painting the whole row light grey on ACTION_DOWN, and back to
        // white on up, cancel or hover exit. Returning false lets the event continue on to the
        // click listeners.
        rowView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    rowView.setBackgroundColor(Color.parseColor("#efefef"));

                }else if (event.getAction() == MotionEvent.ACTION_UP){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });

        // The info block and the button get the same handler, so pressing them also tints the
        // enclosing row and not just themselves.
        layout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    rowView.setBackgroundColor(Color.parseColor("#efefef"));

                }else if (event.getAction() == MotionEvent.ACTION_UP){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });

        button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    rowView.setBackgroundColor(Color.parseColor("#efefef"));

                }else if (event.getAction() == MotionEvent.ACTION_UP){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }else if (event.getAction() == MotionEvent.ACTION_CANCEL){
                    rowView.setBackgroundColor(Color.parseColor("#ffffff"));
                }
                return false;
            }
        });

        // Drop a zero decimal part from the price
        String priceT = ""+Float.parseFloat(Globals.getStringFromObject(ev,"price"));
        // Float.parseFloat then string concatenation normalises the price before splitting on the
        // dot. Example: "12.50" becomes "12.5", splits into "12" and "5", and is kept. "10"
        // becomes "10.0", whose part "0" parses to zero, so only "10" remains.
        String priceTrim[] = priceT.split("\\.");
        if(priceTrim.length > 1){
            if(Integer.parseInt(priceTrim[1]) == 0){
                priceT = priceTrim[0];
            }
        }
        // The currency comes from optString, so a missing key adds an empty suffix instead of
        // throwing.
        price.setText(context.getString(R.string.desde)+" "+priceT+ev.optString("currency"));
        if(!showAvailability){
            button.setVisibility(View.GONE);
        }

        // All three slot blocks share one try. A missing slotN_locked or slotN key throws before
        // the later blocks are set, and those keep their layout defaults.
        try {
            LinearLayout slot1Container = (LinearLayout) rowView.findViewById(R.id.slot1_container);
            LinearLayout slot2Container = (LinearLayout) rowView.findViewById(R.id.slot2_container);
            LinearLayout slot3Container = (LinearLayout) rowView.findViewById(R.id.slot3_container);

            TextView slot1 = (TextView) rowView.findViewById(R.id.slot1);
            TextView slot2 = (TextView) rowView.findViewById(R.id.slot2);
            TextView slot3 = (TextView) rowView.findViewById(R.id.slot3);

            boolean slot1_locked = ev.getBoolean("slot1_locked");
            boolean slot2_locked = ev.getBoolean("slot2_locked");
            boolean slot3_locked = ev.getBoolean("slot3_locked");


            // Locked slots get the ac_e0e0e0 background and free slots ac_00afd2. In both cases
            // the text is white and shows the slot value.
            if (slot1_locked) {
                slot1Container.setBackgroundColor(context.getResources().getColor(R.color.ac_e0e0e0));
                slot1.setTextColor(context.getResources().getColor(R.color.ac_white));
                slot1.setText(ev.getString("slot1"));
            } else {
                slot1Container.setBackgroundColor(context.getResources().getColor(R.color.ac_00afd2));
                slot1.setTextColor(context.getResources().getColor(R.color.ac_white));
                slot1.setText(ev.getString("slot1"));
            }

            if (slot2_locked) {
                slot2Container.setBackgroundColor(context.getResources().getColor(R.color.ac_e0e0e0));
                slot2.setTextColor(context.getResources().getColor(R.color.ac_white));
                slot2.setText(ev.getString("slot2"));
            } else {
                slot2Container.setBackgroundColor(context.getResources().getColor(R.color.ac_00afd2));
                slot2.setTextColor(context.getResources().getColor(R.color.ac_white));
                slot2.setText(ev.getString("slot2"));
            }

            if (slot3_locked) {
                slot3Container.setBackgroundColor(context.getResources().getColor(R.color.ac_e0e0e0));
                slot3.setTextColor(context.getResources().getColor(R.color.ac_white));
                slot3.setText(ev.getString("slot3"));
            } else {
                slot3Container.setBackgroundColor(context.getResources().getColor(R.color.ac_00afd2));
                slot3.setTextColor(context.getResources().getColor(R.color.ac_white));
                slot3.setText(ev.getString("slot3"));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return rowView;
    }

    /**
     * Callback for taps on a club row, given the row's JSON object as is.
     */
    public interface ClubListAdapterDelegate{
        void onInfoClicked(JSONObject venue);
    }
}
