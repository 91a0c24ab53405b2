/*
 * Base for screens with the navigation drawer: setupSidebar puts the sidebar layout into the
 * existing drawer_layout, or wraps the content view in a new DrawerLayout with that id, wires the
 * menu entries to onClick and fetches the user's bookings to count the upcoming ones. onClick
 * opens the drawer, starts the chosen screen or logs out. setupSidebar reads the content view's
 * first child, so it must run after setContentView; the right-hand drawer is opened by
 * openFilters.
 */
package pt.priravan.aircourts.support;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.v1.ClubCardsActivity;
import pt.priravan.aircourts.v1.FavoritesActivity;
import pt.priravan.aircourts.v1.InitialSearchActivity;
import pt.priravan.aircourts.v1.PaymentsActivity;
import pt.priravan.aircourts.v1.SettingsActivity;
import pt.priravan.aircourts.v1.StartActivity;
import pt.priravan.aircourts.v1.UserReservationsActivity;

/**
 * Activity with the navigation drawer (sidebar); Search and Favorites also keep their filters in a drawer
 */
public class SideBarActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Static, so the last count is shared by every sidebar screen and survives switching between
     * them.
     */
    public static int sidebarBookingCount = 0;
    /**
     * Side that the open_drawer button and closeNavigationDrawer() use; subclasses may change it.
     */
    protected int sidebarGravity = Gravity.LEFT;

    /**
     * Adds the sidebar to the layout's drawer (or wraps the content in one) and loads the upcoming bookings
     */
    protected void setupSidebar() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer == null) {
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            // The content's first child moves into a new DrawerLayout that gets the drawer_layout
            // id, so later findViewById(R.id.drawer_layout) calls find it.
            View main = content.getChildAt(0);
            content.removeView(main);
            drawer = new DrawerLayout(self);
            drawer.setId(R.id.drawer_layout);
            drawer.addView(main);
            content.addView(drawer);
        }
        // The sidebar is added after the main view, since DrawerLayout lays out its first child as
        // the content.
        drawer.addView(getLayoutInflater().inflate(R.layout.sidebar, drawer, false));

        int[] ids = {R.id.open_drawer, R.id.sidebar_home, R.id.sidebar_bookings, R.id.sidebar_favorites,
                R.id.sidebar_payments, R.id.sidebar_club_cards, R.id.sidebar_settings, R.id.sidebar_logout};
        for (int id : ids) {
            View v = findViewById(id);
            // Ids missing from a screen's layout are skipped, so a screen may show only some
            // entries.
            if (v != null) v.setOnClickListener(this);
        }

        NetworkManager.getInstance().get("booking", NetworkManager.api("booking"), null, new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                try {
                    // Not cancelled and not started yet, soonest first
                    JSONArray all = new JSONArray(response);
                    // now has the same "yyyy-MM-dd HH:mm" shape as startOf, so comparing the
                    // strings orders by day and then time, provided the booking fields use that
                    // zero-padded shape.
                    String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                    ArrayList<JSONObject> upcoming = new ArrayList<>();
                    for (int i = 0; i < all.length(); i++) {
                        JSONObject booking = all.getJSONObject(i);
                        // A booking starting in the current minute still counts as upcoming.
                        if (!booking.optString("status").equals("3") && startOf(booking).compareTo(now) >= 0) {
                            upcoming.add(booking);
                        }
                    }
                    Collections.sort(upcoming, new Comparator<JSONObject>() {
                        public int compare(JSONObject a, JSONObject b) {
                            return startOf(a).compareTo(startOf(b));
                        }
                    });
                    sidebarBookingCount = upcoming.size();
                    // Wrapped as {"bookings": [...]} for fillSidebarBookings; the version here
                    // uses only the count.
                    fillSidebarBookings(new JSONObject().put("bookings", new JSONArray(upcoming)));
                } catch (JSONException e) {
                    log("Bookings: " + e.getMessage());
                }
            }

            @Override
            public void onError(String tag, String error) {
                log("Bookings: " + error);
            }
        });
    }

    private static String startOf(JSONObject booking) {
        // Joins day and start_time with a space; a booking with neither gives " ", which sorts
        // below any formatted now and is never upcoming.
        return booking.optString("day") + " " + booking.optString("start_time");
    }

    /**
     * Shows the number of upcoming bookings in the sidebar
     */
    protected void fillSidebarBookings(JSONObject data) {
        ((TextView) findViewById(R.id.sidebar_bookings)).setText(getString(R.string.sidebar_reservas)
                + (sidebarBookingCount > 0 ? " (" + sidebarBookingCount + ")" : ""));
    }

    public void onClick(View v) {
        // target stays null for open_drawer and logout, so only menu entries start a screen.
        Class<?> target = null;

        if (v.getId() == R.id.open_drawer) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(sidebarGravity);
        } else if (v.getId() == R.id.sidebar_home) {
            target = InitialSearchActivity.class;
        } else if (v.getId() == R.id.sidebar_bookings) {
            target = UserReservationsActivity.class;
        } else if (v.getId() == R.id.sidebar_favorites) {
            target = FavoritesActivity.class;
        } else if (v.getId() == R.id.sidebar_payments) {
            target = PaymentsActivity.class;
        } else if (v.getId() == R.id.sidebar_club_cards) {
            target = ClubCardsActivity.class;
        } else if (v.getId() == R.id.sidebar_settings) {
            target = SettingsActivity.class;
        } else if (v.getId() == R.id.sidebar_logout) {
            logout();
        }

        if (target != null) {
            // The left drawer is closed before the new screen starts, so it is shut when the user
            // comes back.
            closeNavigationDrawer(Gravity.LEFT);
            startActivity(new Intent(self, target));
        }
    }

    /**
     * Forgets the saved login and goes back to the start screen
     */
    private void logout() {
        getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .remove("email").remove("password").remove("user_id").remove("logged_once").apply();
        // Clears the in-memory copies, so getUserProfile gives null from now on.
        Globals.put("user_profile", null);
        Globals.put("user_id", null);
        Globals.userID = null;

        Intent intent = new Intent(self, StartActivity.class);
        // NEW_TASK with CLEAR_TASK finishes every activity in the task, so Back cannot return to
        // screens of the logged-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The filter icon of Search and Favorites: opens the filters drawer
     */
    public void openFilters(View v) {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.RIGHT);
    }

    protected void closeNavigationDrawer() {
        closeNavigationDrawer(sidebarGravity);
    }

    protected void closeNavigationDrawer(int gravity) {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Does nothing on layouts without a drawer.
        if (drawer != null) drawer.closeDrawer(gravity);
    }
}
