/* Stands in for the AirCourts backend: its HTTP server (JDK com.sun.net.httpserver), v1 calls under /api/, v2 under /v2/api/. */
package pt.priravan.aircourts.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class StubServer {
    private final HttpServer http;
    private final Store store;

    private StubServer(int port) throws IOException {
        store = new Store(StubServer.class.getResourceAsStream("/stub-data.json"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: any free one) with a fresh store from stub-data.json. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    public PaymentGateway gateway() {
        return store.gateway;
    }

    public SmsGateway sms() {
        return store.sms;
    }

    /** Runs the server on the port in args[0] (default 8080). */
    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("AirCourts stub server at " + server.url());
    }

    private void handle(HttpExchange x) throws IOException {
        Object out;
        Req r = null;
        try {
            r = new Req(x);
            synchronized (store) {
                out = route(r);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            out = e;
        }
        int code = out == null ? 404 : out instanceof Exception ? 500 : 200;
        byte[] body = out instanceof byte[] ? (byte[]) out : Json.write(code == 200 ? out : Store.map("error", code == 404 ? "not_found" : String.valueOf(out))).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", out instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        if (r != null && r.newSession) x.getResponseHeaders().add("Set-Cookie", "AIRSESSION=" + r.sid + "; Path=/");
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private Object route(Req r) throws Exception {
        Store s = store;
        if (r.path.equals("/addons/book2p/img/google_user_profile.png")) return Images.placeholder(128, 128, "avatar");
        if (r.path.startsWith("/uploads/")) return Images.placeholder(640, 360, r.path.substring(9));
        boolean v2 = r.path.startsWith("/v2/api/");
        if (!v2 && !r.path.startsWith("/api/")) return null;
        r.seg = r.path.substring(v2 ? 8 : 5).split("/");
        String call = r.seg(0).equals("auth") ? "auth/" + r.seg(1) : r.seg(0);
        switch ((v2 ? "2 " : "1 ") + r.method + " " + call) {
            case "1 GET version": return Store.map("version", s.version);
            case "1 GET city": return s.rows("cities");
            case "1 GET sport": return s.rows("sports");
            case "1 GET get_clubs_for_app": return s.clubsForApp();
            case "1 POST auth/login": return s.login(r);
            case "1 POST auth/register": return s.register(r);
            case "1 POST auth/send_mobile_code": return s.sendMobileCode(r);
            case "1 POST auth/confirm_mobile": return s.confirmMobile(r);
            case "1 POST auth/delete_account": return s.deleteAccount(r);
            case "1 GET get_sports_with_clubs": return s.sportsWithClubs(r);
            case "1 GET search": return s.search(r);
            case "1 GET search_with_club": return s.searchWithClub(r);
            case "1 GET pricing": return s.pricing();
            case "1 GET calculate_booking_price": return s.calculatePrice(r);
            case "1 POST create_booking": return s.createBooking(r);
            case "1 GET profile": return s.profile(r);
            case "1 POST profile": return s.saveProfile(r);
            case "1 GET booking": return s.bookings(r);
            case "1 DELETE booking": return s.cancelBooking(r);
            case "1 POST favorites": case "1 DELETE favorites": return s.favorite(r, "favorite_courts", "court_id");
            case "1 POST club_favorites": case "1 DELETE club_favorites": return s.favorite(r, "favorite_clubs", "club_id");
            case "1 GET get_court_thumbnail": return picture(s.row("courts", r.seg(1)), 200, 150);
            case "1 GET get_court_picture": return picture(s.row("courts", r.seg(1)), 640, 360);
            case "1 GET get_club_thumbnail": return picture(s.row("clubs", r.seg(1)), 200, 150);
            case "1 GET get_club_cover": return picture(s.row("clubs", r.seg(1)), 640, 360);
            case "2 GET surfaces": return Store.map("success", true, "surfaces", s.rows("surfaces"));
            case "2 GET translations": return Store.map("success", true, "translations", s.translations.getOrDefault(r.seg(1), Store.map()));
            case "2 GET club": return s.club(r);
            case "2 GET booking": return s.showBooking(r);
            case "2 GET booking_review": return Store.map("success", true, "review", s.review(r.seg(1)));
            case "2 POST booking_review": return s.saveReview(r);
            case "2 GET court_sports": return Store.map("success", true, "sports", s.courtSports(s.row("courts", r.seg(1))));
            case "2 POST user_notification_token": return s.notificationToken(r);
            case "2 GET loyalty_cards": return s.loyaltyCards(r);
            case "2 GET card_history": return s.cardHistory(r);
            case "2 POST card_recharge": return s.cardRecharge(r);
            case "2 GET user_payments": return s.userPayments(r);
            case "2 POST pay_charges": return s.payCharges(r);
            case "2 GET payment_methods": return s.paymentMethods(r);
            case "2 DELETE payment_methods": return s.removePaymentMethod(r);
            case "2 GET user_qr": return s.userQr(r);
            default: return null;
        }
    }

    private static byte[] picture(Map<String, Object> row, int w, int h) throws IOException {
        return row == null ? null : Images.placeholder(w, h, String.valueOf(row.get("id")));
    }
}
