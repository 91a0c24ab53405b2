/*
 * Shows the signed-in user's bookings in two tabs, upcoming and past. Each time the screen
 * resumes, recheckLogin replays the stored credentials through login, and a successful login calls
 * loadReservations. loadReservations fetches the booking list, sorts each entry into the shared
 * future or past list by comparing its day and start time with now, and then calls
 * loadReservationList. That method sorts both lists and binds only the page the ViewPager
 * currently shows. onPageSelected calls it again, so the other tab is bound when the user switches
 * to it, and tapping a row hands that booking's JSON to ViewBookingActivity.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.ReservationListAdapter;
import pt.priravan.aircourts.adapters.UserReservationsPagerAdapter;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.support.SideBarActivity;

public class UserReservationsActivity extends SideBarActivity implements ViewPager.OnPageChangeListener {

    /**
     * Holds bookings starting now or later, while past holds earlier ones. Both are cleared and
     * refilled on each successful fetch and sorted in place before the adapters are built, so a
     * ListView position indexes the same element in onReservationClicked.
     */
    ArrayList<JSONObject> future = new ArrayList<>();
    ArrayList<JSONObject> past = new ArrayList<>();

    ViewPager viewPager = null;
    /**
     * Built with this activity at field initialisation. loadReservationList reads its views list
     * to reach page 0 (future) and page 1 (past).
     */
    UserReservationsPagerAdapter pagerAdapter = new UserReservationsPagerAdapter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_reservations);
        getTextView(R.id.menu_title).setText(getString(R.string.as_minhas_reservas));

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(viewPager);

        setupSidebar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen logs in again and refetches the
        // bookings.
        recheckLogin();
    }

    void loadReservations() {
        showLoading(R.string.reservations_loading_title, R.string.reservations_loading_message);

        // Without a cached user profile the screen reports the error and closes instead of
        // fetching.
        if (Globals.getUserProfile() == null) {
            showErrorAndFinish(getResources().getString(R.string.edit_profile_no_user_error));
            return;
        }
        String url = NetworkManager.api("booking");
        NetworkManager.getInstance().get("booking", url, null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                hideLoading();
                Log.i("[BOOKINGS]", response);
                try {
                    // Clearing before parsing makes a refetch replace the lists rather than append
                    // to them.
                    future.clear();
                    past.clear();
                    JSONArray responseList = new JSONArray(response);
                    for (int i = 0; i < responseList.length(); i++) {
                        try {
                            JSONObject object = responseList.getJSONObject(i);

                            // Check date
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            // Joins day and start_time into the yyyy-MM-dd HH:mm pattern. An
                            // unparseable value is logged and only that entry is skipped.
                            Date date = sdf.parse(object.getString("day") + " " + object.getString("start_time"));
                            if (object.getString("day").equals("0000-00-00")) continue;
                            // The value is unused, but getString throws JSONException when the key
                            // is missing, so bookings without a status are skipped by the empty
                            // catch below.
                            object.getString("status");
                            Date now = new Date();
                            // The boundary case, a start exactly equal to now, counts as future.
                            if (now.before(date) || now.equals(date)) {
                                future.add(object);
                            } else if (now.after(date)) {
                                past.add(object);
                            }
                        } catch (JSONException e) {
                        } catch (ParseException e) {
                            Log.e("[BOOKINGS]", "Error parsing date");
                        }
                    }
                    // Called even when both lists are empty, so the empty-state views get shown.
                    loadReservationList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String tag, String response) {
                hideLoading();
                Log.e("[BOOKINGS]", response);
            }
        });
    }

    /**
     * index is the tapped ListView position, and itemInFuture selects which list it refers to.
     */
    void onReservationClicked(int index, boolean itemInFuture) {
        JSONObject booking = itemInFuture ? future.get(index) : past.get(index);
        Intent intent = new Intent(this, ViewBookingActivity.class);
        intent.putExtra("booking", booking.toString());
        startActivity(intent);
    }

    void loadReservationList() {

        // Day strings in yyyy-MM-dd order sort chronologically as plain text, for example 2-digit
        // months keep "-09-" before "-10-". start_time is ignored, and because Collections.sort is
        // stable, bookings on the same day keep the server's order. A missing day compares as
        // equal.
        Collections.sort(future, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                try {
                    String aStartDate = a.getString("day");
                    String bStartDate = b.getString("day");
                    return aStartDate.compareToIgnoreCase(bStartDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        // Swapping the arguments gives the reverse order, most recent day first.
        Collections.sort(past, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                try {
                    String aStartDate = a.getString("day");
                    String bStartDate = b.getString("day");
                    return bStartDate.compareToIgnoreCase(aStartDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        });

        ReservationListAdapter futureAdapter = new ReservationListAdapter(this, future);
        ReservationListAdapter pastAdapter = new ReservationListAdapter(this, past);

        // Only the visible page is bound. For example, while tab 1 is shown the future ListView is
        // left untouched until onPageSelected(0) calls this again.
        if (viewPager.getCurrentItem() == 0) {

            View page = pagerAdapter.views.get(0);
            // Swaps the list for its empty-state view when there is nothing to show.
            if (future.size() == 0) {
                page.findViewById(R.id.reservations_future).setVisibility(View.GONE);
                page.findViewById(R.id.reservations_future_empty).setVisibility(View.VISIBLE);
            } else {
                page.findViewById(R.id.reservations_future).setVisibility(View.VISIBLE);
                page.findViewById(R.id.reservations_future_empty).setVisibility(View.GONE);
            }
            ((ListView) page.findViewById(R.id.reservations_future)).setAdapter(futureAdapter);
            ((ListView) page.findViewById(R.id.reservations_future)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onReservationClicked(position, true);
                }
            });
        } else {
            try {
                View page = pagerAdapter.views.get(1);
                if (past.size() == 0) {
                    page.findViewById(R.id.reservations_past).setVisibility(View.GONE);
                    page.findViewById(R.id.reservations_past_empty).setVisibility(View.VISIBLE);
                } else {
                    page.findViewById(R.id.reservations_past).setVisibility(View.VISIBLE);
                    page.findViewById(R.id.reservations_past_empty).setVisibility(View.GONE);
                }
                ((ListView) page.findViewById(R.id.reservations_past)).setAdapter(pastAdapter);
                ((ListView) page.findViewById(R.id.reservations_past)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onReservationClicked(position, false);
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Rebinds from the lists already fetched, without a new network request.
        loadReservationList();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * logged_once and the stored email and password are written by login. If the flag is unset or
     * either value is null, the user is sent to LoginActivity.
     */
    void recheckLogin() {
        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        boolean loggedOnce = settings.getBoolean("logged_once", false);
        if (loggedOnce) {
            String email = settings.getString("email", null);
            String password = Globals.openPassword(settings.getString("password", null));
            if (email != null && password != null) {
                login(email, password);
                return;
            }
        }
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }


    /**
     * Posts email and password as form fields to the auth/login endpoint under the "login" tag.
     */
    void login(final String email, final String pass) {
        log("Entered login function");
        String url = NetworkManager.api("auth/login");
        HashMap<String, String> postData = new HashMap<>();
        postData.put("email", email);
        postData.put("password", pass);
        log("Email: " + email);
        NetworkManager.getInstance().post("login", url, postData, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                log("Login success: " + response);
                Log.e("[LOGIN]", response);

                try {
                    JSONObject json = new JSONObject(response);
                    log("Parsing JSON response");
                    // A response counts as a success only when it has a true "success" field.
                    if (json.has("success") && json.getBoolean("success")) {
                        log("Response was successful");
                        JSONObject user = json.getJSONObject("user");
                        ACUserProfile profile = new ACUserProfile(user);
                        // Caches the profile in Globals, then stores the id, email and sealed
                        // password in preferences. recheckLogin reads these back through
                        // Globals.openPassword. commit writes synchronously.
                        Globals.put("user_profile", profile.toString());
                        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("user_id", json.getString("id"));
                        editor.putString("email", email);
                        editor.putString("password", Globals.sealPassword(pass));
                        editor.putBoolean("logged_once", true);
                        editor.commit();

                        // The user id is kept both as a static field and as a Globals entry.
                        Globals.userID = json.getString("id");
                        Globals.put("user_id", json.get("id").toString());
                        // An inactive account (active is 0) or a present but empty mobile goes
                        // back to LoginActivity without loading bookings. A user object with no
                        // mobile key proceeds.
                        if (user.has("active") && user.getInt("active") == 0) {
                            Intent intent = new Intent(self, LoginActivity.class);
                            startActivity(intent);
                        } else if (user.has("mobile") && TextUtils.isEmpty(user.getString("mobile"))) {
                            Intent intent = new Intent(self, LoginActivity.class);
                            startActivity(intent);
                        } else {
                            loadReservations();
                        }
                    } else {
                        log("Response was error!");
                        // A failure without a "reason" field leaves the screen as it is.
                        if (json.has("reason")) {
                            Intent intent = new Intent(self, LoginActivity.class);
                            startActivity(intent);
                        }
                    }

                } catch (JSONException e) {
                    // An unparseable response also sends the user to LoginActivity.
                    log("JSON Exception: " + e.getMessage() + " > " + e.getStackTrace().toString());
                    Log.e("[LOGIN - ERROR]", e.getMessage());
                    Intent intent = new Intent(self, LoginActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(String tag, String response) {
                // Network errors are only logged, and the screen is not changed.
                Log.e("[LOGIN - ERROR]", response);
            }
        });
    }
}
