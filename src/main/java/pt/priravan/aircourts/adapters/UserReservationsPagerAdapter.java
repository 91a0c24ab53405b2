/*
 * Declares the two pages of the user's reservations pager, upcoming first and past second, each
 * pairing a layout with its tab title.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;

import pt.priravan.aircourts.R;

/**
 * Pages of the user's bookings: upcoming and past.
 */
public class UserReservationsPagerAdapter extends PagesAdapter {

    public UserReservationsPagerAdapter(Context context) {
        super(context, new int[] {R.layout.page_reservations_future, R.layout.page_reservations_past},
                new int[] {R.string.reservations_tab_future, R.string.reservations_tab_past});
    }
}
