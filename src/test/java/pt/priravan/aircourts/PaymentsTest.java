/*
 * Tests for the payments screens: the pending and paid tabs grouped by club, a club's entries with
 * checkboxes and a pay button, and the receipt of a finished payment. Helpers wait for the tab
 * lists, find a club row by its name and follow it to the club screen, and tick entries by visible
 * row index. Payment outcomes depend on server.gateway(). approveNext lets the next payment
 * through, and without it the tests expect a refusal. Row counts in server.store() confirm what a
 * payment adds and removes.
 */
package pt.priravan.aircourts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.priravan.aircourts.v1.ClubPaymentsActivity;
import pt.priravan.aircourts.v1.PaymentsActivity;
import pt.priravan.aircourts.v1.ViewPaymentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentsTest extends AirCourtsTestBase {

    /** The rows of a loaded list */
    static ListView rows(Activity screen, int id) {
        // Only rows laid out by populateItems can be reached through getChildAt.
        ListView list = (ListView) screen.findViewById(id);
        shadowOf(list).populateItems();
        return list;
    }

    /** The Payments tab (0 pending, 1 paid) once loaded */
    ListView tab(PaymentsActivity payments, int tab) {
        // The pending list gets its adapter only after the screen has loaded, so the wait uses
        // that adapter as the ready signal for both tabs before the pager switches.
        waitUntil(() -> payments.findViewById(R.id.pending_payments_list) != null
                && ((ListView) payments.findViewById(R.id.pending_payments_list)).getAdapter() != null);
        ((ViewPager) payments.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // Tab 0 reads the pending list, and any other value reads the paid list.
        return rows(payments, tab == 0 ? R.id.pending_payments_list : R.id.paid_payments_list);
    }

    /** Taps the club's row and opens its payments */
    ClubPaymentsActivity club(ListView list, String name) {
        // Only the laid-out children are searched, so the club must be among them. A missing name
        // fails with an AssertionError that carries that name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.payment_clubs_cell_name).equals(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return follow(ClubPaymentsActivity.class);
            }
        }
        throw new AssertionError(name);
    }

    PaymentsActivity payments() {
        // Opens a new payments screen directly, as a fresh visit would, instead of going through
        // the sidebar.
        return open(PaymentsActivity.class, new Intent(app, PaymentsActivity.class));
    }

    void tick(ClubPaymentsActivity screen, int... rows) {
        ListView list = rows(screen, R.id.club_payments_list);
        // Each index is a position among the laid-out rows of the club's list, and that row is
        // ticked by clicking its checkbox view.
        for (int i : rows) list.getChildAt(i).findViewById(R.id.checkbox).performClick();
    }

    /**
     * Pending holds two clubs, with the Porto club first at 3 entries totalling 41.00€. The paid
     * tab lists its clubs, and the count label switches between singular and plural forms.
     */
    @Test
    public void paymentsShowPendingAndPaidByClubAndOpenAClub() {
        click(signIn(), R.id.sidebar_payments);
        PaymentsActivity payments = follow(PaymentsActivity.class);
        ListView pending = tab(payments, 0);
        assertEquals(2, pending.getChildCount());
        View porto = pending.getChildAt(0);
        assertEquals("Ténis Clube do Porto", text(porto, R.id.payment_clubs_cell_name));
        assertEquals("3 pagamentos", text(porto, R.id.payment_clubs_cell_count));
        assertEquals("41.00€", text(porto, R.id.payment_clubs_cell_total));
        assertEquals("58.00€", text(pending.getChildAt(1), R.id.payment_clubs_cell_total));

        ListView paid = tab(payments, 1);
        assertEquals("Lisboa Padel Club", text(paid.getChildAt(0), R.id.payment_clubs_cell_name));
        assertEquals("70.00€", text(paid.getChildAt(0), R.id.payment_clubs_cell_total));
        assertEquals("1 pagamento", text(paid.getChildAt(1), R.id.payment_clubs_cell_count));

        ClubPaymentsActivity club = club(paid, "Belém Sports Center");
        // A club screen opened from the paid tab receives type "paid", and its title bar shows the
        // club name.
        assertEquals("paid", club.getIntent().getStringExtra("type"));
        assertEquals("Belém Sports Center", text(club, R.id.menu_sport));
        assertEquals("Reserva #2 - Padel Rio", text(rows(club, R.id.club_payments_list).getChildAt(0), R.id.description));
    }

    @Test
    public void tickedPaymentsArePaidThenShownAsAReceipt() {
        signIn();
        ClubPaymentsActivity club = club(tab(payments(), 0), "Belém Sports Center");
        // Ticks the first two entries, which the summary totals at 52.00€.
        tick(club, 0, 1);
        assertEquals("2 seleccionados: 52.00€", text(club, R.id.club_payments_total));
        // The gateway must approve the next charge before Pay is pressed. Without this step the
        // same press ends in the refusal shown in payingNeedsATickedEntryAndTheGatewaysApproval.
        server.gateway().approveNext();
        click(club, R.id.club_payments_pay);
        assertEquals("Pagamento efectuado com sucesso.", dialogMessage());
        // The store starts with 6 charges and 3 payments. Paying two entries removes charge 4 and
        // the other ticked charge, leaving 6 − 2 = 4, and adds payment row 4 with its payment
        // method.
        assertNull(server.store().row("charges", 4));
        assertEquals(4, server.store().rows("charges").size());
        assertEquals("visa", server.store().row("payments", 4).get("payment_method"));

        ClubPaymentsActivity paid = club(tab(payments(), 1), "Belém Sports Center");
        // On a paid club screen the pay footer and each row's checkbox are hidden, and clicking a
        // row opens the receipt instead.
        assertEquals(View.GONE, paid.findViewById(R.id.club_payments_footer).getVisibility());
        View row = rows(paid, R.id.club_payments_list).getChildAt(1);
        assertEquals(View.GONE, row.findViewById(R.id.checkbox).getVisibility());
        // performClick returns true only when a click listener is attached, so this proves the
        // paid row can be clicked.
        assertTrue(row.performClick());
        ViewPaymentActivity receipt = follow(ViewPaymentActivity.class);
        // The receipt title numbers the payment 4, the id of the row just added.
        assertEquals("Pagamento nº 4", text(receipt, R.id.menu_sport));
        assertEquals("Belém Sports Center", text(receipt, R.id.club_name));
        assertEquals("Cartão de crédito", text(receipt, R.id.payment_method));
        View line = ((ViewGroup) receipt.findViewById(R.id.payments_list)).getChildAt(0);
        assertEquals("Jogo semanal de padel", text(line, R.id.description));
        assertEquals("12.00€", text(line, R.id.price));
    }

    @Test
    public void entriesAreDescribedPerKind() {
        signIn();
        PaymentsActivity payments = payments();
        ListView pending = tab(payments, 0);
        ListView porto = rows(club(pending, "Ténis Clube do Porto"), R.id.club_payments_list);
        // Each expected row gives the type letter, description prefix, description suffix and
        // price. The booking dates between prefix and suffix depend on today, so they are not
        // checked, and the membership-fee row has an empty suffix.
        String[][] expected = {{"R", "Reserva #3 de ", " às 20:00 no Campo 2", "8.00€"}, {"R", "Reserva #5 de ", " às 11:00 no Campo 2", "8.00€"},
                {"Q", "Pagamento da quota 1/2026 - Quota de sócio", "", "25.00€"}};
        ListView belem = rows(club(pending, "Belém Sports Center"), R.id.club_payments_list);
        for (int i = 0; i < 3; i++) {
            View row = porto.getChildAt(i);
            assertEquals(expected[i][0], text(row, R.id.type));
            assertTrue(text(row, R.id.description).startsWith(expected[i][1]));
            assertTrue(text(row, R.id.description).endsWith(expected[i][2]));
            assertEquals(expected[i][3], text(row, R.id.price));
        }
        // Recurring-event, class-pack and shop entries each have their own description form. The
        // event description ends in a date, so only its start is compared.
        assertTrue(text(belem.getChildAt(0), R.id.description).startsWith("Pagamento do evento recorrente #12 (12.00) - pagamento #4 de "));
        assertEquals("P", text(belem.getChildAt(1), R.id.type));
        assertEquals("Pagamento do pack de aulas #3", text(belem.getChildAt(1), R.id.description));
        assertEquals("L", text(belem.getChildAt(2), R.id.type));
        assertEquals("Pagamento do artigo da loja #GRIP-01 - Grip Wilson (2 unidades)", text(belem.getChildAt(2), R.id.description));

        ListView lisboa = rows(club(tab(payments, 1), "Lisboa Padel Club"), R.id.club_payments_list);
        assertEquals("R", text(lisboa.getChildAt(0), R.id.type));
        assertEquals("C", text(lisboa.getChildAt(1), R.id.type));
        assertEquals("40.00€", text(lisboa.getChildAt(1), R.id.price));
    }

    @Test
    public void payingNeedsATickedEntryAndTheGatewaysApproval() {
        signIn();
        ClubPaymentsActivity club = club(tab(payments(), 0), "Ténis Clube do Porto");
        // Pressing Pay with nothing ticked only shows a warning.
        click(club, R.id.club_payments_pay);
        assertEquals("Escolha pelo menos um pagamento.", dialogMessage());
        // Robolectric keeps shown alert dialogs until reset, so clearing them lets the next
        // message check see the refusal and not the warning.
        ShadowAlertDialog.reset();
        // Only the third entry, the 25.00€ membership fee, is ticked, and this test queues no
        // approveNext, so the gateway refuses.
        tick(club, 2);
        click(club, R.id.club_payments_pay);
        assertEquals("O pagamento foi recusado.", dialogMessage());
        // A refused payment leaves the store as seeded, with 6 charges and 3 payments.
        assertEquals(6, server.store().rows("charges").size());
        assertEquals(3, server.store().rows("payments").size());
    }
}
