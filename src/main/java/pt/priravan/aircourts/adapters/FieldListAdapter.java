/*
 * Renders court search results, one ACField per row, with club and court names, surface, rating, a
 * favorite heart, a scaled price and a strip of bookable time slots. Taps on the info block and on
 * unlocked slots go to the optional delegate. A tap on the image toggles the court's favorite
 * state on the server through NetworkManager, and updates the heart and ev.favorite only when the
 * request succeeds. getSlot builds each slot view in code and is called once per slot while the
 * row is filled.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACField;
import pt.priravan.aircourts.objects.ACSlot;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

public class FieldListAdapter extends ArrayAdapter<ACField> {
    public FieldListAdapterDelegate delegate = null;
    private final Context context;
    private ArrayList<ACField> values;

    public FieldListAdapter(Context context, ArrayList<ACField> values) {
        super(context, R.layout.search_list_cell, values);
        this.context = context;
        this.values = values;
    }

    /**
     * Inflates a fresh row per call. The slot strip is rebuilt from ev.slots each time, so no slot
     * views from another row are carried over.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        // 2. Get rowView from inflater
        final ACField ev = values.get(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.search_list_cell, parent, false);

        final RelativeLayout imageContainer = (RelativeLayout)rowView.findViewById(R.id.search_cell_image_container);
        final LinearLayout info = (LinearLayout)rowView.findViewById(R.id.search_cell_info);
        ImageView image = (ImageView)rowView.findViewById(R.id.search_cell_image);
        TextView clubNameTV = (TextView)rowView.findViewById(R.id.search_cell_venue_name);
        TextView fieldName = (TextView)rowView.findViewById(R.id.search_cell_venue_field_name);
        TextView surface = (TextView)rowView.findViewById(R.id.search_cell_venue_surface_type);
        TextView price = (TextView)rowView.findViewById(R.id.search_cell_venue_price);

        RatingBar ratingBar = (RatingBar)rowView.findViewById(R.id.rtbProductRating);
        ratingBar.setRating(ev.rating);
        TextView ratingCount = (TextView)rowView.findViewById(R.id.search_cell_rating_count);
        ratingCount.setText("(" + ev.ratingCount + ")");

        final View heart = rowView.findViewById(R.id.search_cell_favorite);
        // The heart mirrors ev.favorite, which the toggle below flips after a successful request,
        // so redrawn rows show the latest state.
        if(!ev.favorite){
            heart.setVisibility(View.GONE);
        }else{
            heart.setVisibility(View.VISIBLE);
        }

        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.onInfoClicked(ev);
                }
            }
        });

        // Tapping the image toggles the field as a favorite
        imageContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ACUserProfile profile = Globals.getUserProfile();
                // POST adds and DELETE removes favorites/<id> for the current profile's id. The
                // branch is chosen from ev.favorite, so after a success the next tap takes the
                // other request. On error nothing changes, and the toast is the only effect.
                if(!ev.favorite) {
                    NetworkManager.getInstance().post("favorites", NetworkManager.api("favorites/" + ev.id+"?user_id="+profile.id), null, new NetworkManager.NetworkManagerDelegate() {
                        @Override
                        public void onSuccess(String tag, String response) {
                            Toast.makeText(context, context.getString(R.string.campo_adicionado_favoritos), Toast.LENGTH_LONG).show();
                            heart.setVisibility(View.VISIBLE);
                            ev.favorite = true;
                        }

                        @Override
                        public void onError(String tag, String response) {
                            Toast.makeText(context, context.getString(R.string.nao_foi_possivel_adicionar_campo_favoritos), Toast.LENGTH_LONG).show();
                        }
                    });
                }else{
                    NetworkManager.getInstance().delete("favorites", NetworkManager.api("favorites/" + ev.id+"?user_id="+profile.id), null, new NetworkManager.NetworkManagerDelegate() {
                        @Override
                        public void onSuccess(String tag, String response) {
                            Toast.makeText(context, context.getString(R.string.campo_foi_removido_favoritos), Toast.LENGTH_LONG).show();
                            heart.setVisibility(View.GONE);
                            ev.favorite = false;
                        }

                        @Override
                        public void onError(String tag, String response) {
                            Toast.makeText(context, context.getString(R.string.nao_foi_possivel_remover_campo_favoritos), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        // The thumbnail is loaded by court id and is scaled and cropped to 120 by 70 before
        // display.
        Picasso.with(this.context)
                .load(Globals.api("get_court_thumbnail/"+ev.id))
                .resize(120, 70)
                .centerCrop()
                .into(image);


        clubNameTV.setText(ev.clubName);
        fieldName.setText(ev.name);
        // Roof values 1 and 2 each pick their own surface string. Any other value, including 0,
        // falls through to the third.
        if(ev.roof == 1){
            surface.setText(context.getString(R.string.coberto));
        }else if(ev.roof == 2){
            surface.setText(context.getString(R.string.indoor));
        }else{
            surface.setText(context.getString(R.string.descoberto));
        }

        // The base price is scaled by bookingLength over bookingCalendarLength, and the float cast
        // keeps 90/60 from becoming integer 1. For example, price "7" with 90 and 60 gives 10.5,
        // shown with one decimal, while "10" gives 15.0, whose zero fraction prints as "15".
        float x = Float.parseFloat(ev.price) * ((float) ev.bookingLength / ev.bookingCalendarLength);
        double fraction = x - Math.floor(x);
        if(fraction > 0) {
            price.setText(context.getString(R.string.desde) + " " + String.format("%.1f", x) +"€");
        }else{
                    price.setText(context.getString(R.string.desde) + " " + (int) x +"€");
        }

        LinearLayout container = (LinearLayout) rowView.findViewById(R.id.search_cell_container);
        String [] time = ev.closingTime.split(":");
        int hours;
        int minutes;
        if(time.length >= 2){
            hours = Integer.parseInt(time[0]);
            minutes = Integer.parseInt(time[1]);
        }
        // One slot view per entry, added in list order.
        for (int t = 0; t < ev.slots.size(); t++) {
            container.addView(getSlot(ev.slots.get(t), ev));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        container.setLayoutParams(params);


        return rowView;
    }

    /**
     * Builds one vertical box holding the slot's start time. Locked slots are grey and ignore
     * taps. Free slots are blue and pass the field and slot to onSlotClicked.
     */
    View getSlot(final ACSlot slot, final ACField field){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 40-pixel right margin spaces neighbouring slots in the strip.
        params.setMargins(0, 0, 40,0);

        LinearLayout ll = new LinearLayout(context);
        ll.setPadding(5,20,5,20);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setOrientation(LinearLayout.VERTICAL);
        if(slot.locked) {
            // The plain colour is set first and then replaced by the drawable. Where
            // View.setBackground does not exist, the NoSuchMethodError falls back to the older
            // setBackgroundDrawable.
            ll.setBackgroundColor(0xFF787878);
            try {
                ll.setBackground(context.getResources().getDrawable(R.drawable.gray_buttons));
            } catch (NoSuchMethodError e) {
                ll.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.gray_buttons));
            }
        }else {
            ll.setBackgroundColor(0xFF00AFD2);
            try {
                ll.setBackground(context.getResources().getDrawable(R.drawable.blue_buttons));
            } catch (NoSuchMethodError e) {
                ll.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.blue_buttons));
            }

        }

        ll.setLayoutParams(params);
        ll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null && !slot.locked) {
                    delegate.onSlotClicked(field, slot);
                }
            }
        });

        // params is reused for the time label: full width with weight 1, so the text centres
        // inside the box.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight=1;
        params.setMargins(0, 0, 0,0);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        TextView startTimeTV = new TextView(context);
        startTimeTV.setGravity(Gravity.CENTER_HORIZONTAL);
        startTimeTV.setTextColor(Color.WHITE);
        startTimeTV.setTextSize(14);
        startTimeTV.setText(slot.start);
        startTimeTV.setLayoutParams(params);
        ll.addView(startTimeTV);

        return ll;
    }

    /**
     * Callbacks for an info tap and for a tap on an unlocked slot.
     */
    public interface FieldListAdapterDelegate{
        void onInfoClicked(ACField venue);
        void onSlotClicked(ACField field, ACSlot slot);
    }
}
