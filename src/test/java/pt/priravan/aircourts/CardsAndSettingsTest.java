/*
 * Drives the club-card, recharge, settings and payment-method screens under Robolectric and checks
 * what they show against the test server's data. The navigation helpers build on one another:
 * cards() signs in and opens the card list, tab() waits for it to load and switches the pager,
 * club() taps a tab's first club, and card() taps that club's first card and waits for its
 * history. recharge() chains all of these on the active tab. After actions that change data, tests
 * read server.store() rows as well as the screen, and picture() steps the main looper so that
 * images loaded in the background can land.
 */
package pt.priravan.aircourts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;

import pt.priravan.aircourts.v1.ClubCardsActivity;
import pt.priravan.aircourts.v1.PaymentMethodsActivity;
import pt.priravan.aircourts.v1.RechargeCardActivity;
import pt.priravan.aircourts.v1.SettingsActivity;
import pt.priravan.aircourts.v1.UserQRActivity;
import pt.priravan.aircourts.v1.ViewClubCardActivity;
import pt.priravan.aircourts.v1.ViewClubCardsActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static pt.priravan.aircourts.PaymentsTest.rows;

/**
 * app, server, EMAIL and the signIn, open, follow, waitUntil, text, click, type, toast,
 * dialogMessage and nextStarted helpers used below are inherited from AirCourtsTestBase; rows is
 * statically imported from PaymentsTest.
 */
public class CardsAndSettingsTest extends AirCourtsTestBase {

    ClubCardsActivity cards() {
        // Signing in first means the card list is loaded for the signed-in test user.
        signIn();
        return open(ClubCardsActivity.class, new Intent(app, ClubCardsActivity.class));
    }

    /** The ClubCards tab (0 active, 1 expired) once loaded */
    ListView tab(ClubCardsActivity cards, int tab) {
        // The wait is always on the active list and its adapter, whichever tab is asked for, and
        // the pager is switched only after it.
        waitUntil(() -> cards.findViewById(R.id.club_cards_active_list) != null
                && ((ListView) cards.findViewById(R.id.club_cards_active_list)).getAdapter() != null);
        ((ViewPager) cards.findViewById(R.id.viewpager)).setCurrentItem(tab);
        // Tab 0 reads the active list; any other value reads the expired list.
        return rows(cards, tab == 0 ? R.id.club_cards_active_list : R.id.club_cards_expired_list);
    }

    /** Taps a tab's first club */
    ViewClubCardsActivity club(ClubCardsActivity cards, int tab) {
        ListView list = tab(cards, tab);
        // The tab must have at least one row, or getChildAt(0) is null and the click has nothing
        // to hit.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return follow(ViewClubCardsActivity.class);
    }

    /** Taps the club's first card and waits for its history */
    ViewClubCardActivity card(ViewClubCardsActivity club) {
        rows(club, R.id.cards_list).getChildAt(0).performClick();
        ViewClubCardActivity card = follow(ViewClubCardActivity.class);
        // Without this wait, assertHistory could count an empty history list before the rows
        // arrive.
        waitUntil(() -> history(card).getChildCount() > 0);
        return card;
    }

    static ViewGroup history(ViewClubCardActivity card) {
        return (ViewGroup) card.findViewById(R.id.history_list);
    }

    static void assertHistory(ViewClubCardActivity card, String... descriptionsAndAmounts) {
        // The arguments are description and amount pairs, so six strings expect three rows. Row
        // i/2 is checked against strings i and i+1, so callers pass an even count.
        assertEquals(descriptionsAndAmounts.length / 2, history(card).getChildCount());
        for (int i = 0; i < descriptionsAndAmounts.length; i += 2) {
            assertEquals(descriptionsAndAmounts[i], text(history(card).getChildAt(i / 2), R.id.description));
            assertEquals(descriptionsAndAmounts[i + 1], text(history(card).getChildAt(i / 2), R.id.amount));
        }
    }

    RechargeCardActivity recharge() {
        // Recharges the first card of the first club on the active tab, the same card the other
        // tests open.
        click(card(club(cards(), 0)), R.id.recharge_container);
        return follow(RechargeCardActivity.class);
    }

    SettingsActivity settings() {
        signIn();
        return open(SettingsActivity.class, new Intent(app, SettingsActivity.class));
    }

    /** The picture Picasso puts in the view (its completions are batched on a delay: advance the clock) */
    Bitmap picture(View view) {
        // The cast requires an ImageView.
        ImageView image = (ImageView) view;
        waitUntil(() -> {
            // Each poll advances the looper by 200 ms, which lets the delayed batch of loads
            // deliver the drawable.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable() != null;
        });
        // The drawable is assumed to be a BitmapDrawable once set.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void clubCardsShowActiveAndExpiredByClubThenACardsBalanceAndHistory() {
        ClubCardsActivity cards = cards();
        View expired = tab(cards, 1).getChildAt(0);
        assertEquals("Ténis Clube do Porto", text(expired, R.id.club_cards_cell_name));
        assertEquals("Pack 10 horas", text(expired, R.id.club_cards_cell_cards));
        ListView active = tab(cards, 0);
        assertEquals(1, active.getChildCount());
        assertEquals("Lisboa Padel Club", text(active.getChildAt(0), R.id.club_cards_cell_name));

        ViewClubCardsActivity club = club(cards, 0);
        assertEquals("Lisboa Padel Club", text(club, R.id.menu_sport));
        assertEquals("Cartões activos", text(club, R.id.title));
        View row = rows(club, R.id.cards_list).getChildAt(0);
        assertEquals("60.00€", text(row, R.id.club_card_cell_plafond));
        assertEquals("Validade: Nunca", text(row, R.id.club_card_cell_validity));

        ViewClubCardActivity card = card(club);
        assertEquals("Cartão Padel", text(card, R.id.card_name));
        assertEquals("Referência #1", text(card, R.id.card_ref));
        assertEquals("Nunca", text(card, R.id.validity));
        assertEquals("60.00 €", text(card, R.id.plafond));
        assertEquals(View.VISIBLE, card.findViewById(R.id.recharge_container).getVisibility());
        // The history runs newest first, and its amounts add up to the balance: 50 + 40 − 30 =
        // 60.00.
        assertHistory(card, "Pagamento da reserva #1", "-30.00€", "Carregamento de cartão", "40.00€", "Venda de cartão", "50.00€");
    }

    @Test
    public void expiredHoursCardShowsItsDateMinutesAndSpending() throws Exception {
        ViewClubCardsActivity club = club(cards(), 1);
        assertEquals("Cartões expirados", text(club, R.id.title));
        ViewClubCardActivity card = card(club);
        // The expected validity is built from today minus ten days, formatted as "dd MMM yyyy" in
        // the default locale, so it follows the date the test runs.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd")
                .parse(LocalDate.now().minusDays(10).toString())), text(card, R.id.validity));
        // The hours card's balance is the history in minutes: 600 − 480 = 120.
        assertEquals("120 minutos", text(card, R.id.plafond));
        // Expired cards hide the recharge entry.
        assertEquals(View.GONE, card.findViewById(R.id.recharge_container).getVisibility());
        assertHistory(card, "Aulas de grupo", "-480 minutos", "Venda de cartão", "600 minutos");
    }

    @Test
    public void approvedRechargeGrowsTheBalanceAndHistory() {
        RechargeCardActivity recharge = recharge();
        assertEquals("Saldo: 60.00 €", text(recharge, R.id.recharge_balance));
        type(recharge, R.id.recharge_amount, "25");
        // The gateway is set to approve the next payment before the pay tap; the refusal test
        // leaves this out and gets "O pagamento foi recusado.".
        server.gateway().approveNext();
        click(recharge, R.id.recharge_pay);
        assertEquals("Cartão carregado com sucesso.", toast());
        // The new balance is the old one plus the amount: 60 + 25 = 85.
        assertEquals("Saldo: 85.00 €", text(recharge, R.id.recharge_balance));

        // Reopening the list shows the recharge loaded again, with the new "Carregamento de
        // cartão" entry at the top of the history.
        ViewClubCardActivity card = card(club(open(ClubCardsActivity.class, new Intent(app, ClubCardsActivity.class)), 0));
        assertEquals("85.00 €", text(card, R.id.plafond));
        assertHistory(card, "Carregamento de cartão", "25.00€", "Pagamento da reserva #1", "-30.00€",
                "Carregamento de cartão", "40.00€", "Venda de cartão", "50.00€");
    }

    @Test
    public void rechargeIsRefusedWithoutAnAmountOrTheGatewaysApproval() {
        RechargeCardActivity recharge = recharge();
        type(recharge, R.id.recharge_amount, "0");
        // An amount of "0" is rejected with the invalid-amount dialog.
        click(recharge, R.id.recharge_pay);
        assertEquals("Indique um valor válido.", dialogMessage());
        // Resetting the shadow keeps dialogMessage from reading the first dialog again.
        ShadowAlertDialog.reset();
        type(recharge, R.id.recharge_amount, "25");
        click(recharge, R.id.recharge_pay);
        assertEquals("O pagamento foi recusado.", dialogMessage());
        // The store row for card 1 still holds "60.00", so a refused payment changes neither the
        // server nor the screen.
        assertEquals("60.00", server.store().row("cards", 1).get("plafond"));
        assertEquals("Saldo: 60.00 €", text(recharge, R.id.recharge_balance));
    }

    @Test
    public void settingsShowTheProfileTermsInviteAndQr() {
        SettingsActivity settings = settings();
        assertEquals("João Silva", text(settings, R.id.settings_user_name));
        assertEquals(EMAIL, text(settings, R.id.settings_user_email));
        // The image is only waited for; the bitmap is not checked here.
        picture(settings.findViewById(R.id.settings_user_image));

        click(settings, R.id.menu_settings_terms);
        Intent terms = nextStarted();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The terms page is opened on the test server's own base URL.
        assertEquals(server.url() + "index.php/site/terms", terms.getDataString());
        click(settings, R.id.menu_settings_invite);
        // The invite is wrapped in another Intent, and the send Intent sits in its EXTRA_INTENT.
        Intent invite = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals("Experimentei a AirCourts para reservar campos. Experimenta também!", invite.getStringExtra(Intent.EXTRA_TEXT));

        click(settings, R.id.menu_settings_qr);
        UserQRActivity qr = follow(UserQRActivity.class);
        assertEquals("João Silva", text(qr, R.id.settings_user_name));
        // the QR code the server draws for the user is 300 px wide
        assertEquals(300, picture(qr.findViewById(R.id.settings_user_qr)).getWidth());
    }

    @Test
    public void paymentMethodsAreListedAndOneRemoved() {
        click(settings(), R.id.menu_settings_payment_methods);
        PaymentMethodsActivity methods = follow(PaymentMethodsActivity.class);
        ViewGroup list = (ViewGroup) methods.findViewById(R.id.payment_methods_list);
        // Waits until both saved methods are laid out before one is tapped.
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("Visa •••• 4242", text(list.getChildAt(0), R.id.payment_methods_card));
        assertEquals("Validade 12/29", text(list.getChildAt(0), R.id.payment_methods_expiry));
        list.getChildAt(0).findViewById(R.id.payment_methods_remove).performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Mastercard •••• 5454", text(list.getChildAt(0), R.id.payment_methods_card));
        // The removed Visa is row 1 of payment_methods, which must now be gone from the store.
        assertNull(server.store().row("payment_methods", 1));
    }
}
