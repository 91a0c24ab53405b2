/*
 * Declares the two pages of the payments pager, pending first and paid second, each pairing a
 * layout with its tab title.
 */
package pt.priravan.aircourts.adapters;

import android.content.Context;

import pt.priravan.aircourts.R;

/**
 * Pages of the user's payments: pending and paid.
 */
public class PaymentsPagerAdapter extends PagesAdapter {

    public PaymentsPagerAdapter(Context context) {
        super(context, new int[] {R.layout.page_payments_pending, R.layout.page_payments_paid},
                new int[] {R.string.payments_tab_pending, R.string.payments_tab_paid});
    }
}
