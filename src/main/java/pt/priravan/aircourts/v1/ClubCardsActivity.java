/*
 * Lists the signed-in user's club cards in two tabs, active and expired, grouped by club. Each
 * onResume fetches loyalty_cards for the profile's id through NetworkManager and splits the
 * returned cards by their 'expired' value into the active and expired lists. loadCardsList then
 * groups each list by club_id into one object per club holding its cards, and binds only the list
 * of the tab currently shown. onPageSelected calls it again, so the other tab is filled when it is
 * reached. Tapping a club opens ViewClubCardsActivity with that club's object as JSON text and its
 * type.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.ClubCardsAdapter;
import pt.priravan.aircourts.adapters.ClubCardsPagerAdapter;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.support.SideBarActivity;

public class ClubCardsActivity extends SideBarActivity implements ViewPager.OnPageChangeListener {

    /**
     * Raw cards from the last response, split by their expired value. Both lists are cleared
     * before each refill.
     */
    ArrayList<JSONObject> active = new ArrayList<>();
    ArrayList<JSONObject> expired = new ArrayList<>();

    /**
     * Per-club groups keyed by club_id, rebuilt on every loadCardsList call.
     */
    HashMap<Integer, JSONObject> activeMap = new HashMap<>();
    HashMap<Integer, JSONObject> expiredMap = new HashMap<>();

    ViewPager viewPager = null;
    /**
     * Supplies the tab pages. loadCardsList reads its views list at index 0 for the active tab and
     * index 1 for the expired tab.
     */
    ClubCardsPagerAdapter pagerAdapter = new ClubCardsPagerAdapter( this );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_club_cards);
        this.getTextView(R.id.menu_title).setText( this.getString(R.string.cartoes_de_clube) );

        viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter( pagerAdapter );

        viewPager.addOnPageChangeListener( this );

        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        // Ties the tabs to the pager so tab taps and swipes stay in step.
        tabLayout.setupWithViewPager(viewPager);

        this.setupSidebar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here refreshes the cards each time the screen comes to the foreground,
        // including right after onCreate.
        this.loadCards();
    }

    void loadCards()
    {
        this.showLoading("A carregar...", this.getString(R.string.loading_please_wait));

        ACUserProfile uprofile = Globals.getUserProfile();
        // Without a stored profile there is no client id to query, so an error is shown and the
        // screen finishes.
        if( uprofile == null )
        {
            this.showErrorAndFinish(this.getResources().getString(R.string.edit_profile_no_user_error));
            return;
        }

        // The url is built by NetworkManager.api2 with the profile id as the client_id query
        // value. The 'loyalty_cards' id is passed back to the delegate.
        NetworkManager.getInstance().get("loyalty_cards", NetworkManager.api2("loyalty_cards?client_id=" + uprofile.id), null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String id, String response) {
                ClubCardsActivity.this.hideLoading();

                try {
                    // Clearing first stops a reload from duplicating cards. A response without
                    // success set to true leaves both lists empty, which then shows the empty
                    // states.
                    active.clear();
                    expired.clear();

                    JSONObject res = new JSONObject( response );
                    if( res.has("success") && res.getBoolean("success") == true )
                    {
                        JSONArray cards = res.getJSONArray("cards");
                        for(int i=0; i<cards.length(); i++)
                        {
                            JSONObject card = cards.getJSONObject(i);
                            // An expired value of 0 means active, and any other value counts as
                            // expired. A card without 'expired' throws, which ends the parse and
                            // skips loadCardsList.
                            if( card.getInt("expired") == 0 )
                                active.add( card );
                            else
                                expired.add( card );
                        }
                    }

                    ClubCardsActivity.this.loadCardsList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String id, String response) {
                ClubCardsActivity.this.hideLoading();

                Log.e("[Cards]", response);
                ClubCardsActivity.this.showError(getString(R.string.profile_error_server));
            }
        });
    }

    void loadCardsList()
    {
        // Fresh maps on each call, so groups from an earlier load do not remain.
        activeMap = new HashMap<>();
        expiredMap = new HashMap<>();

        for( int i=0; i<active.size(); i++ )
        {
            JSONObject card = active.get(i);
            try {
                // The first card of a club creates its group with id, name, type and an empty
                // cards array. Every card, including that first one, is then appended. For
                // example, cards for clubs 4, 4 and 9 give two groups: club 4 with two cards and
                // club 9 with one.
                if( !activeMap.containsKey( card.getInt("club_id") ) )
                {
                    JSONObject obj = new JSONObject();
                    obj.put("id", card.getInt("club_id"));
                    obj.put("name", card.getString("club_name"));
                    obj.put("type", "active");
                    obj.put("cards", new JSONArray());

                    activeMap.put( card.getInt("club_id"), obj );
                }

                activeMap.get( card.getInt("club_id") ).getJSONArray("cards").put( card );
            }
            catch( JSONException e )
            {
                // A card missing club_id or club_name is left out of the groups.
                e.printStackTrace();
            }
        }

        for( int i=0; i<expired.size(); i++ )
        {
            JSONObject card = expired.get(i);
            try {
                if( !expiredMap.containsKey( card.getInt("club_id") ) )
                {
                    JSONObject obj = new JSONObject();
                    obj.put("id", card.getInt("club_id"));
                    obj.put("name", card.getString("club_name"));
                    obj.put("type", "expired");
                    obj.put("cards", new JSONArray());

                    expiredMap.put( card.getInt("club_id"), obj );
                }

                expiredMap.get( card.getInt("club_id") ).getJSONArray("cards").put( card );
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }

        final ArrayList<JSONObject> flatActive = new ArrayList<>();
        final ArrayList<JSONObject> flatExpired = new ArrayList<>();

        // HashMap iteration has no defined order, so the clubs need not appear in the order the
        // response gave them.
        for (Map.Entry<Integer, JSONObject> entry : activeMap.entrySet()) {
            flatActive.add( entry.getValue() );
        }

        for (Map.Entry<Integer, JSONObject> entry : expiredMap.entrySet()) {
            flatExpired.add( entry.getValue() );
        }

        ClubCardsAdapter activeAdapter = new ClubCardsAdapter( this, flatActive );
        ClubCardsAdapter expiredAdapter = new ClubCardsAdapter( this, flatExpired );

        // Only the page of the current tab is bound here. The other page is bound when its tab is
        // selected.
        if( viewPager.getCurrentItem() == 0 ) {
            View view = pagerAdapter.views.get(0);

            // The empty message is chosen from the raw active card count.
            if (active.size() == 0) {
                view.findViewById(R.id.club_cards_active_list).setVisibility(View.GONE);
                view.findViewById(R.id.club_cards_active_empty).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.club_cards_active_list).setVisibility(View.VISIBLE);
                view.findViewById(R.id.club_cards_active_empty).setVisibility(View.GONE);
            }

            ((ListView) view.findViewById(R.id.club_cards_active_list)).setAdapter(activeAdapter);

            ((ListView) view.findViewById(R.id.club_cards_active_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i indexes flatActive, the same list the adapter was built from.
                    JSONObject obj = flatActive.get(i);

                    Intent intent = new Intent(ClubCardsActivity.this.self, ViewClubCardsActivity.class);
                    intent.putExtra("club", obj.toString());
                    intent.putExtra("type", "active");
                    ClubCardsActivity.this.startActivity(intent);
                }
            });
        }
        else
        {
            // If the expired page's view is null, the resulting NullPointerException is caught and
            // only logged.
            try {
                View view = pagerAdapter.views.get(1);

                if (expired.size() == 0) {
                    view.findViewById(R.id.club_cards_expired_list).setVisibility(View.GONE);
                    view.findViewById(R.id.club_cards_expired_empty).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.club_cards_expired_list).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.club_cards_expired_empty).setVisibility(View.GONE);
                }

                ((ListView) view.findViewById(R.id.club_cards_expired_list)).setAdapter(expiredAdapter);

                ((ListView) view.findViewById(R.id.club_cards_expired_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        JSONObject obj = flatExpired.get(i);

                        Intent intent = new Intent(ClubCardsActivity.this.self, ViewClubCardsActivity.class);
                        intent.putExtra("club", obj.toString());
                        intent.putExtra("type", "expired");
                        ClubCardsActivity.this.startActivity(intent);
                    }
                });
            }
            catch (NullPointerException npe)
            {
                npe.printStackTrace();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user_reservations, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action, and other items go to the base
            // class.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Selecting a tab rebinds its page from the cards already loaded, without making a new
        // request.
        this.loadCardsList();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

}
