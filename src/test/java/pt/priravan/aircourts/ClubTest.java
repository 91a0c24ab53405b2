/*
 * Tests the club page under Robolectric: club details and reviews, free and taken court chips, the
 * favourite toggle, the booking dialog's pricing and the extra links. club() opens the page with
 * the same extras a search passes and waits for the courts and the shared Globals.courtPricing.
 * chip() then finds a court's slot by its start time, and taken() reads it from the chip's
 * background. tap() installs a CountingNetworkManager before opening the booking dialog, so that
 * total(), select() and tick() can wait until every GET has been answered and the expected total
 * is shown. peakBooking() and confirm() chain these steps for the other test classes.
 */
package pt.priravan.aircourts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;
import pt.priravan.aircourts.v1.ClubViewActivity;
import pt.priravan.aircourts.v1.ConfirmBookingActivity;
import pt.priravan.aircourts.v1.ViewRatingActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClubTest extends AirCourtsTestBase {

    static String day(int offset) {
        // LocalDate.toString gives the yyyy-MM-dd form, so an offset of 1 is tomorrow's date in
        // that format.
        return LocalDate.now().plusDays(offset).toString();
    }

    /** The club page as a search for its sport (club 1 Padel, 2 Tennis, 3 Football) from 08:00 on the day opens it */
    static ClubViewActivity club(AirCourtsTestBase t, int id, int dayOffset) {
        Intent i = new Intent(t.app, ClubViewActivity.class);
        // The club is passed as JSON holding only its id, and the page loads everything else for
        // that id.
        i.putExtra("club", "{\"id\":" + id + "}");
        i.putExtra("date", day(dayOffset));
        // The date is passed both as text and as an offset from today.
        i.putExtra("date_index", dayOffset);
        i.putExtra("time", "08:00");
        i.putExtra("duration", 60);
        // The sport name is chosen by indexing with the club id: 1 gives "Padel", 2 "Tennis" and 3
        // "Football". Id 0 gives an empty name, and ids above 3 throw
        // ArrayIndexOutOfBoundsException.
        i.putExtra("sport", new String[] {"", "Padel", "Tennis", "Football"}[id]);
        i.putExtra("sport_id", id);
        ClubViewActivity club = t.open(ClubViewActivity.class, i);
        // Waits until at least one court row is laid out and the static Globals.courtPricing list
        // is non-empty.
        t.waitUntil(() -> ((ViewGroup) club.findViewById(R.id.fields)).getChildCount() > 0 && Globals.courtPricing.size() > 0);
        return club;
    }

    static ViewGroup chips(Activity club, String court) {
        // Each child of fields is one court row. The court name is matched exactly, and that row's
        // chip container is returned.
        ViewGroup fields = club.findViewById(R.id.fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View row = fields.getChildAt(i);
            if (((TextView) row.findViewById(R.id.search_cell_venue_name)).getText().toString().equals(court))
                return row.findViewById(R.id.search_cell_container);
        }
        // No court with that name gives null.
        return null;
    }

    static String chipText(View chip) {
        // A chip's first child is the TextView holding its start time, which is empty for some
        // chips.
        return ((TextView) ((ViewGroup) chip).getChildAt(0)).getText().toString();
    }

    static View chip(Activity club, String court, String start) {
        ViewGroup chips = chips(club, court);
        // The null check lets an unknown court fall through to a null chip instead of throwing.
        for (int i = 0; chips != null && i < chips.getChildCount(); i++)
            if (chipText(chips.getChildAt(i)).equals(start)) return chips.getChildAt(i);
        return null;
    }

    static boolean taken(View chip) {
        // Taken slots are recognised by the resource their background was created from,
        // gray_buttons, not by their text.
        return shadowOf(chip.getBackground()).getCreatedFromResId() == R.drawable.gray_buttons;
    }

    /** The app's client, counting the GET calls whose answers are not handled yet; tap() installs a new one */
    static class CountingNetworkManager extends NetworkManager {
        /**
         * Static so that the wait conditions in total() and tap() reach whichever instance tap()
         * installed last.
         */
        static CountingNetworkManager current;
        /**
         * GETs sent but not yet answered; other request kinds are not counted.
         */
        int pending;

        @Override
        public void get(String tag, String url, HashMap<String, String> params, final NetworkManagerDelegate delegate) {
            // Counted before super.get, so an answer that arrives during the call still finds the
            // increment in place.
            pending++;
            // The caller's delegate is wrapped so that both success and error bring the count back
            // down.
            super.get(tag, url, params, new NetworkManagerDelegate() {
                @Override
                public void onSuccess(String tag, String response) {
                    // Decremented before the delegate runs, so a follow-up GET the delegate starts
                    // keeps pending above zero and waits don't end between chained calls.
                    pending--;
                    delegate.onSuccess(tag, response);
                }

                @Override
                public void onError(String tag, String error) {
                    pending--;
                    delegate.onError(tag, error);
                }
            });
        }
    }

    /** Taps a free chip and lets the booking dialog lay out (its spinners report their selection then) */
    static Dialog tap(AirCourtsTestBase t, View chip) {
        // A fresh client is installed before the tap, so only the calls this dialog makes are
        // counted.
        useClient(CountingNetworkManager.current = new CountingNetworkManager());
        chip.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // One second of looper time lets the dialog lay out and its spinners report their first
        // selection.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The dialog is ready once OK is enabled and no GET is left unanswered.
        t.waitUntil(() -> d.findViewById(R.id.booking_ok).isEnabled() && CountingNetworkManager.current.pending == 0);
        return d;
    }

    /** Waits for the total price the server computed, once every price call the step started is answered */
    static void total(AirCourtsTestBase t, Dialog d, String total) {
        // All three must hold together: no GETs pending, the server's total shown as "Preço total
        // da reserva: " plus the expected amount, and OK enabled.
        t.waitUntil(() -> CountingNetworkManager.current.pending == 0
                && text(d, R.id.field_reservation_full_price).equals("Preço total da reserva: " + total)
                && d.findViewById(R.id.booking_ok).isEnabled());
    }

    /** Picks a spinner item as a tap does: the listener fires once (the host's setSelection(int) fires it twice) */
    static void select(AirCourtsTestBase t, Dialog d, int spinner, int position, String total) {
        ((Spinner) d.findViewById(spinner)).setSelection(position, false);
        // The looper is advanced so the selection listener runs and starts its price calls before
        // total() waits on them.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        total(t, d, total);
    }

    static void tick(AirCourtsTestBase t, Dialog d, String complement, String total) {
        // Each box whose label matches is clicked, which toggles it, so ticking a box twice clears
        // it again. A name that matches no box clicks nothing and leaves only the total wait.
        for (CheckBox box : boxes(d)) if (box.getText().toString().equals(complement)) box.performClick();
        total(t, d, total);
    }

    /** The complements' boxes, each in its row below the "Complementos" label */
    static CheckBox[] boxes(Dialog d) {
        ViewGroup list = d.findViewById(R.id.complements);
        List<CheckBox> out = new ArrayList<>();
        // Children that are not ViewGroups, such as the label, are skipped; each row's first child
        // is its CheckBox.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof ViewGroup) out.add((CheckBox) ((ViewGroup) list.getChildAt(i)).getChildAt(0));
        return out.toArray(new CheckBox[0]);
    }

    /** Price shown beside each complement */
    static String extra(Dialog d, int index) {
        // Index + 1 skips the label at child 0, so index 0 is the first complement's row, and its
        // second child holds the price.
        ViewGroup cell = (ViewGroup) ((ViewGroup) d.findViewById(R.id.complements)).getChildAt(index + 1);
        return ((TextView) cell.getChildAt(1)).getText().toString();
    }

    static int durations(Dialog d) {
        // The number of durations offered is the duration spinner's item count.
        return ((Spinner) d.findViewById(R.id.field_reservation_time)).getCount();
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Padel 1 tomorrow 10:30, 90 min, tier "Hora de ponta" with "Iluminação": the dialog before OK */
    static Dialog peakBooking(AirCourtsTestBase t) {
        // Traced prices: tier position 1 sets 60 min at 25€, duration position 1 is 90 min at
        // 37.5€, and ticking "Iluminação" adds 3.75€ for 41.25€.
        ClubViewActivity club = club(t, 1, 1);
        Dialog d = tap(t, chip(club, "Padel 1", "10:30"));
        select(t, d, R.id.field_reservation_tier, 1, "25€");
        select(t, d, R.id.field_reservation_time, 1, "37.5€");
        tick(t, d, "Iluminação", "41.25€");
        return d;
    }

    /** ConfirmBooking opened with the Intent the club page's OK starts */
    static ConfirmBookingActivity confirm(AirCourtsTestBase t) {
        // OK starts ConfirmBookingActivity with the booking's extras, and follow opens it.
        peakBooking(t).findViewById(R.id.booking_ok).performClick();
        return t.follow(ConfirmBookingActivity.class);
    }

    @Test
    public void clubPageShowsTheClubAndItsReviews() {
        ClubViewActivity club = club(this, 1, 1);
        assertEquals("Lisboa Padel Club", text(club, R.id.field_venue_name));
        assertEquals("4.3", text(club, R.id.rating_value));
        assertEquals("3 avaliações", text(club, R.id.ratings_count));
        assertEquals("Rua Dr. João Soares 12, 1600-060 Lisboa", text(club, R.id.club_address));
        assertTrue(text(club, R.id.about).startsWith("Dois campos de padel"));
        assertEquals("Raquetes e bolas", text(club, R.id.material));
        assertEquals("Sim", text(club, R.id.bar));
        assertEquals("Cartão de clube, cartão de crédito", text(club, R.id.payment));
        assertEquals("08:00 - 23:00", text(club, R.id.monday_schedule));
        assertEquals("09:00 - 21:00", text(club, R.id.sunday_schedule));
        // With three reviews, one five-star and two four-star reviews show as 1/3 ≈ 33% and 2/3 ≈
        // 67%.
        assertEquals("33%", text(club, R.id.five_star_percent));
        assertEquals("67%", text(club, R.id.four_star_percent));
        ListView last = club.findViewById(R.id.ratings_list);
        assertEquals(3, last.getAdapter().getCount());
        // The row is built straight from the adapter, so it does not depend on the list having
        // laid out its children.
        TextView author = last.getAdapter().getView(0, null, last).findViewById(R.id.ratings_cell_author);
        assertEquals("Ana Pereira", author.getText().toString());

        click(club, R.id.view_all_ratings);
        ViewRatingActivity all = follow(ViewRatingActivity.class);
        // Three seconds of looper time let the full ratings screen load before it is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3, ((ListView) all.findViewById(R.id.ratings_list)).getAdapter().getCount());
        assertEquals("4.3", text(all, R.id.ratings_club));
        assertEquals("67%", text(all, R.id.four_star_percent));
    }

    @Test
    public void courtsShowFreeAndTakenChipsAndThePickerChangesThem() {
        ClubViewActivity club = club(this, 1, 1);
        // Day offset 1 is shown with the "amanha" string, not as a date.
        assertEquals(club.getString(R.string.amanha), text(club, R.id.menu_date));
        assertEquals("Padel", text(club, R.id.menu_sport));
        // A counter booking holds 09:00-10:30 tomorrow
        assertTrue(taken(chip(club, "Padel 1", "09:30")));
        assertFalse(taken(chip(club, "Padel 1", "10:30")));
        // Tapping a taken chip opens no booking dialog, so the latest dialog is not showing.
        chip(club, "Padel 1", "09:30").performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The last half hour is shorter than the 60 min minimum
        ViewGroup chips = chips(club, "Padel 1");
        View last = chips.getChildAt(chips.getChildCount() - 1);
        // The final chip has no start time; tapping it gives the empty-slot toast.
        assertEquals("", chipText(last));
        last.performClick();
        assertEquals(club.getString(R.string.hora_corresponde_espaco_vazio), toast());

        click(club, R.id.date_picker_container);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.pick_day)).setValue(2);
        ((NumberPicker) picker.findViewById(R.id.pick_duration)).setValue(0);
        // The picker's day is set to 2 and its duration to 0 before OK applies them.
        picker.findViewById(R.id.demon_ok).performClick();
        // The new day's chips replace the old ones; on that day 09:30 is free.
        waitUntil(() -> chip(club, "Padel 1", "09:30") != null && !taken(chip(club, "Padel 1", "09:30")));
        // João's booking 1 the day after
        assertTrue(taken(chip(club, "Padel 1", "18:00")));
        assertEquals(club.getString(R.string.todos), text(club, R.id.menu_sport));
    }

    @Test
    public void heartTogglesTheFavouriteOnTheServer() {
        // The heart needs a login
        click(club(this, 1, 1), R.id.favorite);
        // Without a session, the heart shows the no-user dialog.
        assertEquals(app.getString(R.string.edit_profile_no_user_error), dialogMessage());

        signIn();
        ClubViewActivity club = club(this, 1, 1);
        click(club, R.id.favorite);
        // The signed-in user starts with club 1 as a favourite, so the first tap removes it and
        // empties favorite_clubs.
        assertEquals(club.getString(R.string.campo_removido_favoritos), toast());
        assertTrue(server.store().rows("favorite_clubs").isEmpty());
        click(club, R.id.favorite);
        // The add toast is waited for, not read at once.
        waitUntil(() -> club.getString(R.string.campo_adicionado_favoritos).equals(ShadowToast.getTextOfLatestToast()));
        // String.valueOf lets club_id compare as "1" whether the store holds it as a number or as
        // text.
        assertEquals("1", String.valueOf(server.store().rows("favorite_clubs").get(0).get("club_id")));
    }

    @Test
    public void bookingDialogPricesTierDurationAndComplements() throws Exception {
        signIn();
        ClubViewActivity club = club(this, 1, 1);
        Dialog d = tap(this, chip(club, "Padel 1", "10:30"));
        // The intent's 60-minute duration sets the end time: 10:30 + 60 min = 11:30.
        assertEquals("10:30 " + club.getString(R.string.field_to) + " 11:30", text(d, R.id.field_time));
        assertEquals(2, ((Spinner) d.findViewById(R.id.field_reservation_tier)).getCount());
        // Tier "Normal" offers its own complement only
        assertEquals(1, boxes(d).length);
        d.dismiss();

        d = peakBooking(this);
        // 90 minutes from 10:30 ends at 12:00.
        assertEquals("10:30 " + club.getString(R.string.field_to) + " 12:00", text(d, R.id.field_time));
        assertEquals(2, boxes(d).length);
        d.findViewById(R.id.booking_ok).performClick();
        Intent next = nextStarted();
        assertEquals(ConfirmBookingActivity.class.getName(), next.getComponent().getClassName());
        // The price extra is the total with complements, and base_price is the court price alone.
        assertEquals(41.25f, next.getFloatExtra("price", 0), 0.001);
        assertEquals(37.5f, next.getFloatExtra("base_price", 0), 0.001);
        assertEquals(90f, next.getFloatExtra("duration", 0), 0.001);
        assertEquals("12:00", next.getStringExtra("end"));
        // Tier spinner position 1 is the tier with id 2, and the ticked "Iluminação" is complement
        // id 3.
        assertEquals(2, new JSONObject(next.getStringExtra("tier")).getInt("id"));
        assertEquals(3, new JSONArray(next.getStringExtra("complements")).getJSONObject(0).getInt("id"));
        // Options are only sent for courts on the other pricing system.
        assertNull(next.getStringExtra("options"));

        // A court on the first pricing system takes its price options
        ClubViewActivity porto = club(this, 2, 1);
        d = tap(this, chip(porto, "Campo Central", "08:00"));
        Spinner options = d.findViewById(R.id.field_reservation_type);
        // Club 2's court offers three price options in their own spinner.
        assertEquals(3, options.getCount());
        // No option picked yet: OK books nothing
        d.findViewById(R.id.booking_ok).performClick();
        // With no option chosen, OK starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // This uses the plain setSelection(int), not select(), and the wait watches the price text
        // instead of the pending count.
        options.setSelection(2);
        waitUntil(() -> text(porto, R.id.field_reservation_full_price).endsWith(" 8€"));
        d.findViewById(R.id.booking_ok).performClick();
        next = nextStarted();
        assertEquals("Com iluminação", next.getStringExtra("options"));
        assertEquals(8f, next.getFloatExtra("price", 0), 0.001);
    }

    @Test
    public void clubExtrasStartTheirIntentsShowTheBadgesAndPhotos() throws Exception {
        ClubViewActivity club = club(this, 1, 1);
        click(club, R.id.share);
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Encontrei este clube na AirCourts: Lisboa Padel Club - https://www.courtbooking.example/site/view_club/1",
                share.getStringExtra(Intent.EXTRA_TEXT));
        click(club, R.id.get_directions);
        // The address is URL-encoded as UTF-8, so spaces become "+" and "ã" is percent-encoded.
        assertEquals("https://maps.google.com?saddr=Current+Location&daddr=" + URLEncoder.encode("Rua Dr. João Soares 12, 1600-060 Lisboa", "utf-8"),
                nextStarted().getDataString());
        click(club, R.id.get_uber);
        String uber = nextStarted().getDataString();
        // Only the prefix and the dropoff coordinates are checked, not the whole link.
        assertTrue(uber, uber.startsWith("https://m.uber.com/ul/?") && uber.contains("dropoff[latitude]=38.7523&dropoff[longitude]=-9.1442"));
        assertEquals(View.GONE, club.findViewById(R.id.members_only).getVisibility());
        // Club 1 is not members-only but takes only online payments, and that badge explains
        // itself with a toast when tapped.
        assertEquals(View.VISIBLE, club.findViewById(R.id.online_payments_only).getVisibility());
        click(club, R.id.online_payments_only);
        assertTrue(toast().startsWith("Reserve com pagamento online"));

        // Covers first, then the other court photos
        ((SliderLayout) club.findViewById(R.id.slider)).getCurrentSlider().getView().performClick();
        View viewer = club.findViewById(R.id.court_photo_slider_container);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        // The court photo viewer labels each photo as one of three.
        assertTrue(((SliderLayout) club.findViewById(R.id.court_photo_slider)).getCurrentSlider().getDescription().endsWith(" de 3"));
        click(club, R.id.court_photo_slider_close);
        // One second of looper time lets the viewer finish closing before its visibility is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, viewer.getVisibility());

        ClubViewActivity porto = club(this, 2, 1);
        // Club 2 is members-only, and its badge's toast is waited for.
        assertEquals(View.VISIBLE, porto.findViewById(R.id.members_only).getVisibility());
        click(porto, R.id.members_only);
        waitUntil(() -> porto.getString(R.string.clube_reservado_socios).equals(ShadowToast.getTextOfLatestToast()));

        ClubViewActivity arena = club(this, 3, 1);
        assertEquals(View.VISIBLE, arena.findViewById(R.id.playtomic).getVisibility());
        // Club 3 books through an outside site: its courts are hidden and its link opens that
        // club's page.
        assertEquals(View.GONE, arena.findViewById(R.id.fields).getVisibility());
        click(arena, R.id.open_playtomic);
        assertEquals("https://playtomic.io/arena-futebol-porto", nextStarted().getDataString());
    }

    @Test
    public void complementPricesFollowTheDurationAndTheServerAddsThemUp() {
        ClubViewActivity club = club(this, 1, 1);
        Dialog d = tap(this, chip(club, "Padel 2", "10:30"));
        // "Treinador" 5 per half hour, "Seguro de jogo" 10% of the court price
        assertEquals("10€", extra(d, 0));
        assertEquals("10.0%", extra(d, 1));
        // At 90 minutes the court costs 36€, and "Treinador" becomes 3 × 5 = 15€.
        select(this, d, R.id.field_reservation_time, 1, "36€");
        assertEquals("15€", extra(d, 0));
        // 36 + 15 = 51€.
        tick(this, d, "Treinador", "51€");
        // 10% of the 36€ court price adds 3.6€: 51 + 3.6 = 54.6€, with complements of 15 + 3.6 =
        // 18.6€.
        tick(this, d, "Seguro de jogo", "54.6€");
        assertEquals("Preço do campo: 36€", text(d, R.id.field_reservation_field_price));
        assertEquals("Preço dos complementos: 18.6€", text(d, R.id.field_reservation_extras_price));
        // Another duration clears the ticks, and the price follows
        select(this, d, R.id.field_reservation_time, 0, "24€");
        assertFalse(boxes(d)[0].isChecked() || boxes(d)[1].isChecked());
    }

    @Test
    public void durationsEndAtTheNextTakenSlotOrTheLongestBooking() {
        // Padel 1 in two days: João's booking holds 18:00-19:30
        ClubViewActivity club = club(this, 1, 2);
        // The taken 19:00 chip is within João's 18:00–19:30 booking.
        assertTrue(taken(chip(club, "Padel 1", "19:00")));
        Dialog d = tap(this, chip(club, "Padel 1", "16:30"));
        // From 16:30 the booking at 18:00 caps the choice at 90 minutes, so two durations are
        // offered.
        assertEquals(2, durations(d));
        d.dismiss();
        // From 10:30 no taken slot cuts the list short, and three durations are offered.
        assertEquals(3, durations(tap(this, chip(club, "Padel 1", "10:30"))));
    }
}
