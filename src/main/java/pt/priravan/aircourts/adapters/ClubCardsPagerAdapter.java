package pt.priravan.aircourts.adapters;

import android.content.Context;

import pt.priravan.aircourts.R;

/**
 * Pages of the user's club cards: active and expired.
 */
public class ClubCardsPagerAdapter extends PagesAdapter {

    public ClubCardsPagerAdapter(Context context) {
        // Layouts and titles pair by index: 0 is active, 1 is expired.
        super(context, new int[] {R.layout.page_club_cards_active, R.layout.page_club_cards_expired},
                new int[] {R.string.cartoes_activos, R.string.cartoes_expirados});
    }
}
