/*
 * Checks the booking screens end to end on Robolectric against the stub backend. It covers
 * confirming and paying for a slot, the finished-booking screen, the user's booking list, a
 * booking's detail, cancelling and rating, and the cancellation deadline text. Every test first
 * signs in with the saved login. Screens are then reached through ClubTest.confirm or by opening
 * ViewBookingActivity directly with a booking id. The helpers wait on the main looper for
 * background answers. Results are checked on screen, in the Intents the app starts, and in the
 * store's bookings, cards and reviews rows, with dates rebuilt from today's date.
 */
package pt.priravan.aircourts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pt.priravan.aircourts.v1.BookingFinishedActivity;
import pt.priravan.aircourts.v1.ClubViewActivity;
import pt.priravan.aircourts.v1.ConfirmBookingActivity;
import pt.priravan.aircourts.v1.InitialSearchActivity;
import pt.priravan.aircourts.v1.RateBookingActivity;
import pt.priravan.aircourts.v1.UserReservationsActivity;
import pt.priravan.aircourts.v1.ViewBookingActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bookings used here: 1 at club 1 in two days at 18:00, 2 played and reviewed, 3 played and not
 * rated, 4 at club 4 in five days at 17:00, and 5 at club 2 tomorrow.
 */
public class BookingTest extends AirCourtsTestBase {

    /** A booking opened as the home screen's booking tile opens it */
    ViewBookingActivity viewBooking(int id) {
        // Only the id is passed, so the screen fetches the booking itself. The sports row is
        // filled from that answer, so a child there means the data is on screen.
        Intent i = new Intent(app, ViewBookingActivity.class);
        i.putExtra("booking_id", String.valueOf(id));
        i.putExtra("open_only", true);
        ViewBookingActivity view = open(ViewBookingActivity.class, i);
        waitUntil(() -> ((ViewGroup) view.findViewById(R.id.booking_sports)).getChildCount() > 0);
        return view;
    }

    /** Waits for an app dialog with that message, then closes it */
    void expectDialog(String message) {
        // The array lets the lambda hand out the match. Every shown dialog is scanned on each
        // pass, not only the latest, and a later match in the list replaces an earlier one.
        AlertDialog[] shown = new AlertDialog[1];
        waitUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                    shown[0] = (AlertDialog) d;
            return shown[0] != null;
        });
        // Once dismissed, the dialog is no longer showing, so a later expectDialog with the same
        // message cannot be satisfied by this one.
        shown[0].dismiss();
        shadowOf(getMainLooper()).idle();
    }

    Map<String, Object> lastBooking() {
        List<Map<String, Object>> rows = server.store().rows("bookings");
        // Rows are appended, so the last one is the booking the latest request created; this
        // throws on an empty table.
        return rows.get(rows.size() - 1);
    }

    /** "Weekday, d de Month" of the booking screens */
    static String longDate(LocalDate day) {
        // Uses the JVM's default locale and zone. Midnight of the day is enough because only the
        // date parts are printed.
        return new SimpleDateFormat("EEEE, d 'de' MMMM").format(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    static String deadline(LocalDateTime at) {
        // Prints the abbreviated weekday and month, a two-digit day, then the 24-hour time after
        // "às", so an 18:00 deadline ends in "às 18:00".
        return new SimpleDateFormat("EEE, dd MMM 'às' HH:mm").format(Date.from(at.atZone(ZoneId.systemDefault()).toInstant()));
    }

    Intent chosen(Intent chooser) {
        // Sharing goes through a chooser; the Intent actually shared sits in its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void confirmBookingIsRefusedUnlessTheGatewayApprovesAndTheSlotIsFree() {
        signIn();
        ConfirmBookingActivity confirm = ClubTest.confirm(this);
        assertEquals("Lisboa Padel Club", text(confirm, R.id.confirm_club));
        assertEquals("Padel 1", text(confirm, R.id.confirm_court));
        assertEquals("Hora de ponta, Iluminação", text(confirm, R.id.confirm_details));
        assertEquals("Preço da reserva: 41.25€", text(confirm, R.id.confirm_price));
        // With no approval queued, the gateway refuses the first try, so the dialog shows and the
        // number of bookings stays the same.
        int before = server.store().rows("bookings").size();
        click(confirm, R.id.confirm_book);
        expectDialog(app.getString(R.string.booking_payment_refused));
        assertEquals(before, server.store().rows("bookings").size());

        // approveNext lets the next payment through. The booking is then stored for tomorrow,
        // 10:30 to 12:00, and the finished screen gets the lock code the server made.
        server.gateway().approveNext();
        click(confirm, R.id.confirm_book);
        Intent done = nextStarted();
        assertEquals(BookingFinishedActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("visa", done.getStringExtra("payment_method"));
        Map<String, Object> booking = lastBooking();
        assertEquals(ClubTest.day(1), booking.get("day"));
        assertEquals("10:30:00", booking.get("start_time"));
        assertEquals("12:00:00", booking.get("end_time"));
        assertEquals("41.25", booking.get("total_price"));
        assertEquals("visa", booking.get("payment_method"));
        assertEquals("1", booking.get("sport"));
        assertEquals(booking.get("lock_code"), done.getStringExtra("lock_code"));

        // The same slot again
        ConfirmBookingActivity late = open(ConfirmBookingActivity.class, confirm.getIntent());
        // Tapping the loyalty card switches payment to the club card. The slot is already taken,
        // so the server refuses it, the screen closes and card 1's 60.00 plafond is not charged.
        late.findViewById(R.id.confirm_loyalty_card).performClick();
        click(late, R.id.confirm_book);
        expectDialog(app.getString(R.string.field_slot_exists));
        assertTrue(late.isFinishing());
        assertEquals("60.00", server.store().row("cards", 1).get("plafond"));
    }

    @Test
    public void bookingFinishedShowsTheBookingPaidByClubCardAndItsActions() {
        signIn();
        ConfirmBookingActivity confirm = ClubTest.confirm(this);
        // Paying by club card needs no approveNext: 60.00 minus the 41.25 total leaves 18.75 on
        // card 1.
        confirm.findViewById(R.id.confirm_loyalty_card).performClick();
        click(confirm, R.id.confirm_book);
        BookingFinishedActivity done = follow(BookingFinishedActivity.class);
        assertEquals("18.75", server.store().row("cards", 1).get("plafond"));
        assertEquals("Lisboa Padel Club", text(done, R.id.field_venue_name));
        assertEquals("Padel 1", text(done, R.id.field_name));
        assertEquals(longDate(LocalDate.now().plusDays(1)), text(done, R.id.booking_date));
        assertEquals("10:30 às 12:00", text(done, R.id.booking_hour));
        assertEquals("90 minutos", text(done, R.id.booking_duration));
        assertEquals("Hora de ponta", text(done, R.id.booking_tier));
        assertEquals("Iluminação", text(done, R.id.booking_extras));
        // The total is the court's 37.5 plus 3.75 for extras, which gives 41.25; 10:30 to 12:00
        // gives the 90 minutes.
        assertEquals("Preço do campo: 37.5€", text(done, R.id.booking_base_price));
        assertEquals("Preço dos complementos: 3.75€", text(done, R.id.booking_extra_price));
        assertEquals("Preço da reserva: 41.25€", text(done, R.id.booking_total_price));
        assertEquals(app.getString(R.string.cartao_de_clube), text(done, R.id.booking_payment_method));
        assertTrue(text(done, R.id.booking_cancel_policy).startsWith("Cancelamento gratuito até 24 horas antes"));
        assertEquals(lastBooking().get("lock_code"), text(done, R.id.booking_code));
        Button sport = (Button) ((ViewGroup) done.findViewById(R.id.booking_sports)).getChildAt(0);
        assertEquals("Padel", sport.getText().toString());
        assertEquals(0xCC00AFD2, ((ColorDrawable) sport.getBackground()).getColor());

        click(done, R.id.add_to_calendar);
        Intent calendar = nextStarted();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Reserva em Lisboa Padel Club no campo Padel 1", calendar.getStringExtra("title"));
        // The calendar event spans the booking: end minus begin is 90 × 60000 = 5400000 ms.
        assertEquals(90 * 60000L, calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0));
        // Directions and the ride button hand off to other apps with the club's coordinates; the
        // second puts them URL-encoded inside its link.
        click(done, R.id.directions);
        assertTrue(nextStarted().getDataString().endsWith("daddr=38.7523,-9.1442"));
        click(done, R.id.freenow_container);
        assertTrue(nextStarted().getDataString().endsWith("destination_coordinate%3D38.7523%2C-9.1442"));
        click(done, R.id.share);
        String shared = chosen(nextStarted()).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Jogo marcado através da AirCourts: Padel 1, Lisboa Padel Club, ")
                && shared.contains("das 10:30 às 12:00") && shared.endsWith("view_club/1"));

        // Leaving the finished screen goes home, where a dialog then asks the user to rate the
        // app.
        click(done, R.id.booking_done);
        follow(InitialSearchActivity.class);
        expectDialog(app.getString(R.string.avaliar_app_mensagem));
    }

    @Test
    public void myBookingsListsFutureAndPastOrEmptyAndOpensOne() {
        signIn();
        UserReservationsActivity mine = open(UserReservationsActivity.class, new Intent(app, UserReservationsActivity.class));
        ListView future = mine.findViewById(R.id.reservations_future);
        waitUntil(() -> future.getAdapter() != null);
        // The screen signs in again with the saved login
        assertSavedPassword(PASSWORD);
        // Bookings 5, 1 and 4, soonest first
        assertEquals(3, future.getAdapter().getCount());
        // Row 1 of the future list is booking 1, the middle of the three by date.
        View row = future.getAdapter().getView(1, null, future);
        assertEquals("Lisboa Padel Club", ((TextView) row.findViewById(R.id.reservation_cell_club)).getText().toString());
        assertEquals("Padel 1", ((TextView) row.findViewById(R.id.reservation_cell_court)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.reservation_cell_date)).getText().toString().endsWith("18:00 às 19:30"));
        ((ViewPager) mine.findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView past = mine.findViewById(R.id.reservations_past);
        waitUntil(() -> past.getAdapter() != null);
        assertEquals(2, past.getAdapter().getCount());
        row = past.getAdapter().getView(0, null, past);
        assertEquals("Campo 2", ((TextView) row.findViewById(R.id.reservation_cell_court)).getText().toString());

        // Tapping a row passes the whole booking as JSON in the "booking" extra, not just its id.
        future.performItemClick(null, 1, 1);
        Intent open = nextStarted();
        assertEquals(ViewBookingActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra("booking").contains("\"id\":\"1\""));

        // With the table emptied in place, a new screen gets no bookings. It shows the empty views
        // on both pages and hides the past list.
        server.store().rows("bookings").clear();
        UserReservationsActivity none = open(UserReservationsActivity.class, new Intent(app, UserReservationsActivity.class));
        waitUntil(() -> none.findViewById(R.id.reservations_future_empty).getVisibility() == View.VISIBLE);
        ((ViewPager) none.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, none.findViewById(R.id.reservations_past_empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.reservations_past).getVisibility());
    }

    @Test
    public void bookingDetailShowsTheBookingAndStartsItsActions() {
        signIn();
        ViewBookingActivity view = viewBooking(1);
        // The header is the booking-number string followed by the id.
        assertEquals(app.getString(R.string.reserva_num) + "1", text(view, R.id.menu_sport));
        assertEquals("Lisboa Padel Club", text(view, R.id.field_venue_name));
        assertEquals("Padel 1", text(view, R.id.field_name));
        assertEquals(longDate(LocalDate.now().plusDays(2)), text(view, R.id.booking_date));
        assertEquals("18:00 às 19:30", text(view, R.id.booking_hour));
        assertEquals("Normal", text(view, R.id.booking_tier));
        assertEquals("Preço da reserva: 30.00€", text(view, R.id.booking_total_price));
        assertEquals(View.VISIBLE, view.findViewById(R.id.booking_confirmed_label).getVisibility());
        assertEquals(app.getString(R.string.loyalty_card), text(view, R.id.booking_payment_method));
        assertEquals("4821", text(view, R.id.booking_code));
        assertTrue(text(view, R.id.booking_payment_policy).startsWith("A reserva é paga online"));
        // A booking not yet played shows the cancellation alert and no rate button.
        assertEquals(View.VISIBLE, view.findViewById(R.id.alert).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.rate_booking).getVisibility());
        assertEquals("Padel", ((Button) ((ViewGroup) view.findViewById(R.id.booking_sports)).getChildAt(0)).getText().toString());

        click(view, R.id.call);
        assertEquals("tel:213456789", nextStarted().getDataString());
        click(view, R.id.add_to_calendar);
        Intent calendar = nextStarted();
        assertEquals("Rua Dr. João Soares 12, 1600-060 Lisboa", calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(90 * 60000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        click(view, R.id.directions);
        assertTrue(nextStarted().getDataString().endsWith("daddr=38.7523,-9.1442"));
        click(view, R.id.share);
        assertTrue(chosen(nextStarted()).getStringExtra(Intent.EXTRA_TEXT).contains("Padel 1, Lisboa Padel Club, " + longDate(LocalDate.now().plusDays(2))));

        // A played booking with its review
        ViewBookingActivity played = viewBooking(2);
        // The review is waited for separately from the booking. Its date is the day six days back.
        waitUntil(() -> ((RatingBar) played.findViewById(R.id.rtb_booking_rating)).getRating() == 5);
        assertEquals("em " + ClubTest.day(-6), text(played, R.id.rating_date));
        assertEquals(View.GONE, played.findViewById(R.id.cancel).getVisibility());

        // One not loaded: the other buttons wait, back leaves
        Intent i = new Intent(app, ViewBookingActivity.class);
        // Booking 99 is not in the store, so the screen never loads. Tapping share before any load
        // must not stop back from finishing the screen.
        i.putExtra("booking_id", "99");
        ViewBookingActivity missing = open(ViewBookingActivity.class, i);
        click(missing, R.id.share);
        click(missing, R.id.menu_back);
        assertTrue(missing.isFinishing());
    }

    @Test
    public void cancelConfirmedCancelsOnTheServerOrShowsWhyNot() {
        signIn();
        ViewBookingActivity view = viewBooking(1);
        click(view, R.id.cancel);
        // This confirmation is an androidx AlertDialog, not one tracked by ShadowAlertDialog, so
        // its message is read from the android.R.id.message view; more text follows the question.
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) ask.findViewById(android.R.id.message)).getText().toString()
                .startsWith(app.getString(R.string.reservations_cancelled_are_you_sure)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectDialog(app.getString(R.string.reservations_cancelled_success));
        assertTrue(view.isFinishing());
        assertEquals("3", server.store().row("bookings", 1).get("status"));

        // Club 2 keeps no collateral and its 48 h deadline has passed
        ViewBookingActivity late = viewBooking(5);
        click(late, R.id.cancel);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal text here is the server's own message rather than an app string resource.
        expectDialog("O prazo de cancelamento desta reserva já terminou. Contacte o clube.");
        assertEquals("2", server.store().row("bookings", 5).get("status"));
    }

    @Test
    public void ratingAPlayedBookingSavesItAndMovesTheClubRating() {
        signIn();
        // Booking 3 has been played and not rated, so the rate button is visible.
        ViewBookingActivity view = viewBooking(3);
        assertEquals(View.VISIBLE, view.findViewById(R.id.rate_booking).getVisibility());
        click(view, R.id.rate_booking);
        RateBookingActivity rate = follow(RateBookingActivity.class);
        assertEquals("Ténis Clube do Porto, Campo 2", text(rate, R.id.rate_booking_name));
        // Saving with no stars is refused with a message. The stars are then set directly on the
        // RatingBar.
        click(rate, R.id.rate_save);
        expectDialog(app.getString(R.string.rate_no_stars));
        ((RatingBar) rate.findViewById(R.id.rate_stars)).setRating(2);
        type(rate, R.id.rate_review, "Rede do campo rasgada.");
        click(rate, R.id.rate_save);
        expectDialog(app.getString(R.string.rate_saved));
        Map<String, Object> review = server.store().rows("reviews").get(server.store().rows("reviews").size() - 1);
        assertEquals("3", review.get("booking_id"));
        assertEquals("2", review.get("rating"));
        assertEquals("Rede do campo rasgada.", review.get("review"));

        // Club 2's screen reads its score and review count back from the server, now including
        // this review.
        ClubViewActivity club = ClubTest.club(this, 2, 1);
        assertEquals("3.0", text(club, R.id.rating_value));
        assertEquals("2 avaliações", text(club, R.id.ratings_count));
    }

    @Test
    public void cancellationDeadlineTextFollowsTheClubRules() {
        signIn();
        LocalDateTime start = LocalDate.now().plusDays(2).atTime(18, 0);
        // Club 1: free until 24 h before, then it keeps 50%
        assertEquals(app.getString(R.string.cancellation_valid_fee, "1440", deadline(start.minusDays(1)), "50% do valor total", "50%"),
                text(viewBooking(1), R.id.alert));
        // Club 4: 12 h, no collateral
        start = LocalDate.now().plusDays(5).atTime(17, 0);
        // Club 1's window is 24 h = 1440 minutes, so its free deadline is the start minus a day.
        // Club 4's is 12 h = 720 minutes: 17:00 five days ahead minus 12 h is 05:00 that day.
        assertEquals(app.getString(R.string.cancellation_valid, "720", deadline(start.minusHours(12))), text(viewBooking(4), R.id.alert));
        // Club 2: 48 h, no collateral, tomorrow's booking
        assertEquals(app.getString(R.string.cancellation_expired), text(viewBooking(5), R.id.danger));
        // Club 1 booking within its 24 h
        start = LocalDateTime.now().plusHours(2);
        // Booking 1 is moved in the stored row to start two hours from now and end an hour later,
        // inside club 1's 24 h. It now shows the expired text with the fee. Times use the store's
        // HH:mm:00 form.
        Map<String, Object> soon = server.store().row("bookings", 1);
        soon.put("day", start.toLocalDate().toString());
        soon.put("start_time", String.format("%02d:%02d:00", start.getHour(), start.getMinute()));
        soon.put("end_time", String.format("%02d:%02d:00", start.plusHours(1).getHour(), start.getMinute()));
        assertEquals(app.getString(R.string.cancellation_expired_fee, "50% do valor total", "50%"), text(viewBooking(1), R.id.danger));
    }
}
