/*
 * Shows the card list of one club, which arrives as a JSON string extra, under an active-cards or
 * expired-cards title chosen by the "type" extra. onCreate parses the club, fills the header and
 * hands the club's "cards" array to loadEntryList. loadEntryList wraps the cards in a
 * ClubCardsListAdapter whose delegate is this activity. A tap on a card comes back through
 * onClubCardClicked, which opens ViewClubCardActivity with the card and the whole club serialized
 * as extras.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.ClubCardsListAdapter;
import pt.priravan.aircourts.support.ACBaseActivity;

public class ViewClubCardsActivity extends ACBaseActivity implements View.OnClickListener, ClubCardsListAdapter.ClubCardsAdapterDelegate{

    JSONObject club = null;
    String type = "pending";
    ClubCardsListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_club_cards);

        findViewById(R.id.menu_back).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();

        // Without extras there is no club to show, so the screen closes at once.
        if (extras == null) {
            finish();
            return;
        }
        
        try {

            club = new JSONObject(extras.getString("club", "{}"));

            type = extras.getString("type");

            String name = club.getString("name");

            // Names longer than 25 characters are cut and given an ellipsis, so a 30-character
            // name shows as its first 25 characters plus "...".
            int limit = 25;
            
            if (name.length() > limit) {
                name = name.substring(0,limit) + "...";
            }

            ((TextView)findViewById(R.id.menu_sport)).setText(name);

            // Only the exact value "active" picks the active-cards title; any other type gets the
            // expired title.
            if (type.equals("active")) {

                ((TextView)findViewById(R.id.title)).setText(getString(R.string.cartoes_activos));

            } else {

                ((TextView)findViewById(R.id.title)).setText(getString(R.string.cartoes_expirados));

            }

            // A missing "name" or "cards" key throws a JSONException, and the catch below leaves
            // the list unfilled.
            loadEntryList(club.getJSONArray("cards"));

        } catch (JSONException e) {

            e.printStackTrace();

        }


        
    }

    void loadEntryList(JSONArray entries) {
        
        try {


            ArrayList<JSONObject> rows = new ArrayList<JSONObject>();

            for (int i = 0; i < entries.length(); i++) {

                JSONObject item = entries.getJSONObject(i);

                rows.add(item);

            }

            adapter = new ClubCardsListAdapter(this, rows);

            // Setting the delegate routes taps on rows back to onClubCardClicked.
            adapter.delegate = this;

            ListView list = (ListView)findViewById(R.id.cards_list);

            list.setAdapter(adapter);

        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    @Override
    public void onClubCardClicked(JSONObject item) {

        Intent intent = new Intent(self, ViewClubCardActivity.class);

        intent.putExtra("card", item.toString());

        intent.putExtra("club", club.toString());

        startActivity(intent);

    }


    @Override
    public void onClick(View view) {

        switch(view.getId()) {

            case R.id.menu_back:
                finish();
                break;

        }

    }

    
}
