/* Stands in for the AirCourts backend: its data, seeded from stub-data.json, and the rules that compute every answer. */
package pt.priravan.aircourts.stub;

import com.google.zxing.WriterException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Tables of rows (maps of strings, as the backend's database gives them) and the calls computed from them. */
public class Store {
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
    static final List<String> KINDS = List.of("bookings", "recurring_events", "schedules", "packs", "individual", "members", "itens", "card_sales", "card_recharges");
    static final List<String> TYPES = List.of("booking", "recurring_event", "class_monthly", "class_pack", "class_individual", "member_fee", "shop_item", "card_sales", "card_recharge");
    static final String CLUB_KEYS = "zone city_id promoted members_only currency lat lng address phone available_material has_park has_balneary has_bar payment_methods payment_policy cancel_policy cancel_antecedence uses_payment_collaterals uses_price_per_player collateral_type collateral_amount booking_advance";
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The tables by name (users, clubs, courts, bookings, reviews, cards, card_history, charges, payments, ...). */
    public final Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
    /** The app version the server reports. */
    public int version;
    final Map<String, Object> translations;
    final Map<String, String> sessions = new HashMap<>();
    final SmsGateway sms = new SmsGateway();
    final PaymentGateway gateway = new PaymentGateway();
    private final Random random = new Random();

    /** Loads the data file; day fields written as offsets ("3", "-2 18:00:00") are days from today. */
    @SuppressWarnings("unchecked")
    Store(InputStream in) throws IOException {
        Map<String, Object> data = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        Pattern offset = Pattern.compile("(-?\\d+)( [\\d:]+)?");
        for (Map.Entry<String, Object> t : data.entrySet()) {
            if (!(t.getValue() instanceof List)) continue;
            List<Map<String, Object>> rows = (List<Map<String, Object>>) t.getValue();
            for (Map<String, Object> r : rows) {
                for (String k : List.of("day", "expiration_date", "created_on", "reviewed_on", "start", "end")) {
                    Matcher m = offset.matcher(field(r, k));
                    if (m.matches()) r.put(k, LocalDate.now().plusDays(Long.parseLong(m.group(1))) + (m.group(2) == null ? "" : m.group(2)));
                }
            }
            tables.put(t.getKey(), rows);
        }
        version = Integer.parseInt((String) data.get("version"));
        translations = (Map<String, Object>) data.get("translations");
    }

    // Rows

    public List<Map<String, Object>> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    /** The row with that id, or null. */
    public Map<String, Object> row(String table, Object id) {
        for (Map<String, Object> r : rows(table)) if (field(r, "id").equals(String.valueOf(id))) return r;
        return null;
    }

    List<Map<String, Object>> where(String table, String key, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : rows(table)) if (field(r, key).equals(String.valueOf(value))) out.add(r);
        return out;
    }

    Map<String, Object> insert(String table, Map<String, Object> r) {
        int id = 0;
        for (Map<String, Object> o : rows(table)) id = Math.max(id, intField(o, "id"));
        Map<String, Object> row = map("id", String.valueOf(id + 1));
        row.putAll(r);
        rows(table).add(row);
        return row;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> fail(String reason) {
        return map("success", false, "reason", reason);
    }

    static String field(Map<?, ?> r, String k) {
        Object o = r == null ? null : r.get(k);
        return o == null ? "" : o.toString();
    }

    static double toDouble(String v) {
        try { return Double.parseDouble(v.trim()); }
        catch (NumberFormatException e) { return 0; }
    }

    static int intField(Map<?, ?> r, String k) {
        return (int) toDouble(field(r, k));
    }

    static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> r, String k) {
        return r.get(k) instanceof List ? (List<Map<String, Object>>) r.get(k) : new ArrayList<>();
    }

    /** Minutes of "H:mm", "HH:mm" or "HH:mm:ss". */
    static int mins(String t) {
        String[] p = t.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    static String hhmm(int m) {
        m %= 1440;
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    static String digits(String v) {
        return v.replaceAll("\\D", "");
    }

    // Users and sessions

    /** The session's user, or null. */
    Map<String, Object> user(Req r) {
        String id = r.sid == null ? null : sessions.get(r.sid);
        return id == null ? null : row("users", id);
    }

    /** The session's user, else the one the call names by user_id / client_id. */
    Map<String, Object> who(Req r) {
        Map<String, Object> u = user(r);
        return u != null ? u : row("users", r.params.getOrDefault("user_id", r.param("client_id")));
    }

    Map<String, Object> byEmail(String email) {
        for (Map<String, Object> u : rows("users")) if (field(u, "email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    static Map<String, Object> profile(Map<String, Object> u) {
        Map<String, Object> o = map();
        for (String k : "id first_name last_name email mobile active picture_url token newsletter".split(" ")) o.put(k, field(u, k));
        return o;
    }

    Object login(Req r) {
        Map<String, Object> u = byEmail(r.param("email"));
        if (u == null || !field(u, "password").equals(r.param("password"))) return fail("auth_failed");
        if (field(u, "deactivated").equals("1")) {
            Map<String, Object> o = fail("inactive_account");
            o.put("user", profile(u));
            return o;
        }
        r.sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        r.newSession = true;
        sessions.put(r.sid, field(u, "id"));
        return map("success", true, "id", field(u, "id"), "user", profile(u));
    }

    /** The reason the names, e-mail or mobile are refused (as registration checks them), or null. */
    String check(String first, String last, String email, String mobile, Map<String, Object> self) {
        if (first.trim().isEmpty() || last.trim().isEmpty()) return "name_empty";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "invalid_email";
        if (mobile.length() < 9) return "mobile_invalid";
        Map<String, Object> other = byEmail(email);
        return other != null && other != self ? "already_registered" : null;
    }

    /** Registers an account, inactive until its mobile is confirmed. */
    Object register(Req r) {
        String email = r.param("email").trim(), mobile = digits(r.param("mobile"));
        String bad = check(r.param("first_name"), r.param("last_name"), email, mobile, null);
        if (bad == null && r.param("password").length() < 6) bad = "password_too_short";
        if (bad != null) return fail(bad);
        Map<String, Object> u = insert("users", map("first_name", r.param("first_name").trim(), "last_name", r.param("last_name").trim(), "email", email,
                "password", r.param("password"), "mobile", mobile, "active", "0", "picture_url", "", "token", Long.toHexString(random.nextLong()),
                "newsletter", r.param("newsletter").equals("1") ? "1" : "0"));
        return map("success", true, "id", field(u, "id"), "user", profile(u));
    }

    Object sendMobileCode(Req r) {
        Map<String, Object> u = byEmail(r.param("email"));
        if (u == null) return fail("no_such_user");
        String mobile = digits(r.param("mobile"));
        if (mobile.length() < 9) return fail("mobile_invalid");
        String code = String.format("%04d", random.nextInt(10000));
        u.put("mobile", mobile);
        u.put("mobile_code", code);
        sms.send(mobile, code);
        return map("success", true);
    }

    /** The right code activates the account (and reactivates one the club deactivated). */
    Object confirmMobile(Req r) {
        Map<String, Object> u = byEmail(r.param("email"));
        if (u == null) return fail("no_such_user");
        if (field(u, "mobile_code").isEmpty() || !field(u, "mobile_code").equals(r.param("code").trim())) return fail("wrong_code");
        u.remove("mobile_code");
        u.put("active", "1");
        u.put("deactivated", "0");
        return map("success", true, "user", profile(u));
    }

    Object deleteAccount(Req r) {
        Map<String, Object> u = user(r);
        if (u == null) return fail("no_auth");
        if (!field(u, "password").equals(r.param("password"))) return fail("wrong_password");
        String id = field(u, "id");
        rows("users").remove(u);
        sessions.values().removeIf(id::equals);
        for (String t : List.of("favorite_clubs", "favorite_courts", "tokens")) rows(t).removeIf(x -> field(x, "user_id").equals(id));
        for (Map<String, Object> b : where("bookings", "user_id", id)) {
            b.put("user_id", "0");
            b.put("customer", "");
            b.put("phone", "");
        }
        return map("success", true);
    }

    Object profile(Req r) {
        Map<String, Object> u = row("users", r.seg(1));
        return u == null ? fail("no_such_user") : profile(u);
    }

    Object saveProfile(Req r) {
        Map<String, Object> u = user(r);
        if (u == null || !field(u, "id").equals(r.seg(1))) return fail("no_auth");
        String email = r.param("email").trim(), mobile = digits(r.param("mobile"));
        String bad = check(r.param("first_name"), r.param("last_name"), email, mobile, u);
        if (bad != null) return fail(bad);
        u.put("first_name", r.param("first_name").trim());
        u.put("last_name", r.param("last_name").trim());
        u.put("email", email);
        u.put("mobile", mobile);
        return map("success", true, "user", profile(u));
    }

    Object notificationToken(Req r) {
        rows("tokens").removeIf(t -> field(t, "os_token").equals(r.param("os_token")));
        rows("tokens").add(map("user_id", r.param("id"), "os_token", r.param("os_token"), "platform", r.param("platform"), "app_id", r.param("app_id")));
        return map("success", true);
    }

    // Clubs and courts

    Map<String, Object> club(Map<String, Object> court) {
        return row("clubs", field(court, "club_id"));
    }

    List<?> sportIds(Map<String, Object> court) {
        return (List<?>) court.get("sports");
    }

    List<Object> courtSports(Map<String, Object> court) {
        List<Object> out = new ArrayList<>();
        for (Object id : sportIds(court)) out.add(map("id", id, "name", field(row("sports", id), "name")));
        return out;
    }

    Object clubsForApp() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : rows("clubs"))
            out.add(map("id", field(c, "id"), "name", field(c, "name"), "zone", field(c, "zone"), "city_id", field(c, "city_id"), "city", field(row("cities", field(c, "city_id")), "name")));
        return out;
    }

    /** Every sport with the number of courts for it in the city's clubs. */
    Object sportsWithClubs(Req r) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> sp : rows("sports")) {
            int count = 0;
            for (Map<String, Object> c : rows("courts")) if (sportIds(c).contains(field(sp, "id")) && field(club(c), "city_id").equals(r.seg(1))) count++;
            out.add(map("id", field(sp, "id"), "name", field(sp, "name"), "cover_photo", r.base + "uploads/sports/" + field(sp, "id") + ".png", "num_courts", String.valueOf(count)));
        }
        return out;
    }

    /** Club rating and count from its reviews, under both names the app reads. */
    Map<String, Object> rating(Map<String, Object> club) {
        double sum = 0;
        int count = 0;
        for (Map<String, Object> rv : where("reviews", "club_id", field(club, "id"))) {
            sum += intField(rv, "rating");
            count++;
        }
        String avg = String.format(Locale.US, "%.1f", count == 0 ? 0 : sum / count);
        return map("club_rating", avg, "club_rating_count", String.valueOf(count), "rating", avg, "rating_count", String.valueOf(count));
    }

    /** The club's reviews, newest first. */
    List<Object> ratings(Map<String, Object> club) {
        List<Map<String, Object>> rv = new ArrayList<>(where("reviews", "club_id", field(club, "id")));
        rv.sort((a, b) -> field(b, "reviewed_on").compareTo(field(a, "reviewed_on")));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> x : rv) {
            Map<String, Object> u = row("users", field(x, "user_id"));
            out.add(map("id", field(x, "id"), "rating", field(x, "rating"), "review", field(x, "review"), "reviewed_on", field(x, "reviewed_on"),
                    "user_name", u == null ? field(x, "user_name") : field(u, "first_name") + " " + field(u, "last_name")));
        }
        return out;
    }

    /** Opening and closing minute of the club on a weekday (0 = Monday); a closing hour before the opening one is after midnight. */
    int[] hours(Map<String, Object> club, int day) {
        String[] h = ((List<?>) club.get("hours")).get(day).toString().split("-");
        int open = mins(h[0]), close = mins(h[1]);
        return new int[]{open, close < open ? close + 1440 : close};
    }

    Map<String, Object> schedules(Map<String, Object> club) {
        Map<String, Object> o = map();
        for (int i = 0; i < 7; i++) {
            int[] h = hours(club, i);
            o.put(DAYS[i] + "_open", hhmm(h[0]) + ":00");
            o.put(DAYS[i] + "_close", hhmm(h[1]) + ":00");
        }
        return o;
    }

    /** A court with its club's data, as search, search_with_club and club answer it. */
    Map<String, Object> court(Map<String, Object> c, String base) {
        Map<String, Object> club = club(c);
        Map<String, Object> o = map("id", field(c, "id"), "name", field(c, "name"), "club_id", field(club, "id"), "club_name", field(club, "name"), "club_description", field(club, "description"));
        for (String k : CLUB_KEYS.split(" ")) o.put(k, field(club, k));
        for (String k : "roof smart booking_length booking_calendar_length booking_maxlength pricing_system_version".split(" ")) o.put(k, field(c, k));
        o.put("price", field(c, "slot_price"));
        o.put("surface", field(row("surfaces", field(c, "surface_id")), "name"));
        o.putAll(rating(club));
        o.put("schedules", schedules(club));
        o.put("sports", courtSports(c));
        o.put("price_tiers", list(c, "price_tiers"));
        o.put("pricing_extras", list(c, "pricing_extras"));
        List<Object> photos = new ArrayList<>();
        for (Map<String, Object> p : list(c, "photos")) {
            Map<String, Object> q = new LinkedHashMap<>(p);
            q.put("url", base + "uploads/courts/" + field(p, "path"));
            photos.add(q);
        }
        o.put("photos", photos);
        return o;
    }

    /** End minute of a booking; an end at or before its start is after midnight. */
    static int end(Map<String, Object> b) {
        int st = mins(field(b, "start_time")), en = mins(field(b, "end_time"));
        return en <= st ? en + 1440 : en;
    }

    /**
     * The court's slots on a day from the club's schedule, one per calendar length, starting at or after a minute:
     * locked when taken by a booking or past; each with the durations bookable from it.
     */
    @SuppressWarnings("unchecked")
    List<Map<String, Object>> slots(Map<String, Object> court, String day, int from) {
        LocalDate date = LocalDate.parse(day);
        int[] h = hours(club(court), date.getDayOfWeek().getValue() - 1);
        int step = intField(court, "booking_calendar_length"), len = intField(court, "booking_length"), max = Math.max(len, intField(court, "booking_maxlength"));
        List<Map<String, Object>> taken = new ArrayList<>();
        for (Map<String, Object> b : where("bookings", "court_id", field(court, "id"))) if (field(b, "day").equals(day) && !field(b, "status").equals("3")) taken.add(b);
        List<Map<String, Object>> all = new ArrayList<>();
        for (int t = h[0]; step > 0 && t + step <= h[1]; t += step) {
            boolean booked = false;
            for (Map<String, Object> b : taken) booked |= mins(field(b, "start_time")) < t + step && end(b) > t;
            boolean past = date.atStartOfDay().plusMinutes(t).isBefore(LocalDateTime.now());
            all.add(map("id", field(court, "id") + "-" + day + "-" + t, "court_id", field(court, "id"), "date", day, "start", hhmm(t), "end", hhmm(t + step),
                    "locked", booked || past, "status", booked ? "booked" : past ? "closed" : "available", "durations", new ArrayList<Integer>()));
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            int run = 0;
            for (int j = i; j < all.size() && !(Boolean) all.get(j).get("locked"); j++) run += step;
            for (int m = len; m <= Math.min(max, run); m += step) ((List<Integer>) all.get(i).get("durations")).add(m);
            if (h[0] + i * step >= from) out.add(all.get(i));
        }
        return out;
    }

    boolean favorite(Map<String, Object> u, Map<String, Object> club, Map<String, Object> court) {
        if (u == null) return false;
        for (Map<String, Object> f : where("favorite_clubs", "user_id", field(u, "id"))) if (field(f, "club_id").equals(field(club, "id"))) return true;
        for (Map<String, Object> f : where("favorite_courts", "user_id", field(u, "id"))) if (court != null && field(f, "court_id").equals(field(court, "id"))) return true;
        return false;
    }

    /** Courts by city, sport and (favorites=1) the user's favourite clubs and courts, with their slots on a date from a start time. */
    Object search(Req r) {
        Map<String, Object> u = who(r);
        String day = r.param("date").isEmpty() ? LocalDate.now().toString() : r.param("date");
        int from = r.param("start_time").isEmpty() ? 0 : mins(r.param("start_time"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : rows("courts")) {
            Map<String, Object> club = club(c);
            if (toDouble(r.param("city")) > 0 && !field(club, "city_id").equals(r.param("city"))) continue;
            if (toDouble(r.param("sport")) > 0 && !sportIds(c).contains(r.param("sport"))) continue;
            if (r.param("favorites").equals("1") && !favorite(u, club, c)) continue;
            Map<String, Object> o = court(c, r.base);
            o.put("slots", slots(c, day, from));
            out.add(o);
        }
        return map("results", out);
    }

    Object searchWithClub(Req r) {
        Map<String, Object> club = row("clubs", r.seg(1));
        if (club == null) return map("status", "error");
        String day = r.param("date").isEmpty() ? LocalDate.now().toString() : r.param("date");
        int from = r.param("start_time").isEmpty() ? 0 : mins(r.param("start_time"));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : where("courts", "club_id", field(club, "id"))) {
            if (toDouble(r.param("sport")) > 0 && !sportIds(c).contains(r.param("sport"))) continue;
            Map<String, Object> o = court(c, r.base);
            o.put("slots", slots(c, day, from));
            out.add(o);
        }
        return map("success", true, "favorite", favorite(who(r), club, null), "results", out, "ratings", ratings(club));
    }

    Object club(Req r) {
        Map<String, Object> club = row("clubs", r.seg(1));
        if (club == null) return map("success", false);
        Map<String, Object> o = map("id", field(club, "id"), "name", field(club, "name"), "description", field(club, "description"));
        for (String k : CLUB_KEYS.split(" ")) o.put(k, field(club, k));
        o.putAll(rating(club));
        if (!field(club, "playtomic_url").isEmpty()) o.put("playtomic_url", field(club, "playtomic_url"));
        List<Object> courts = new ArrayList<>();
        Map<Integer, Object> sports = new TreeMap<>();
        double price = Double.MAX_VALUE;
        for (Map<String, Object> c : where("courts", "club_id", field(club, "id"))) {
            courts.add(court(c, r.base));
            for (Object sp : courtSports(c)) sports.put(intField((Map<?, ?>) sp, "id"), sp);
            price = Math.min(price, toDouble(field(c, "slot_price")) * intField(c, "booking_length") / intField(c, "booking_calendar_length"));
        }
        o.put("price", money(courts.isEmpty() ? 0 : price));
        return map("success", true, "club", o, "courts", courts, "ratings", ratings(club), "sports", new ArrayList<>(sports.values()));
    }

    // Prices

    /** The price lists of courts on the first pricing system. */
    Object pricing() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : rows("courts"))
            for (Map<String, Object> p : list(c, "legacy_prices")) out.add(map("id", field(p, "id"), "court", field(c, "id"), "options", field(p, "options"), "price", field(p, "price")));
        return out;
    }

    /**
     * Base and extras price of a booking: the court's slot price (its tier's, or its v1 option's) per calendar slot;
     * each chosen extra adds a percent of the base or an absolute amount (per slot when duration-dependent).
     */
    double[] price(Map<String, Object> c, int minutes, String tier, List<String> extras, String option) {
        int slots = minutes / intField(c, "booking_calendar_length");
        double unit = toDouble(field(c, "slot_price"));
        for (Map<String, Object> t : list(c, "price_tiers")) if (field(t, "id").equals(tier)) unit = toDouble(field(t, "slot_price"));
        for (Map<String, Object> p : list(c, "legacy_prices")) if (field(p, "options").equals(option)) unit = toDouble(field(p, "price"));
        double base = unit * slots, extra = 0;
        for (Map<String, Object> e : list(c, "pricing_extras")) {
            if (!extras.contains(field(e, "id"))) continue;
            extra += field(e, "modifier_type").equals("percent") ? base * toDouble(field(e, "price_modifier")) / 100 : toDouble(field(e, "price_modifier")) * (intField(e, "duration_dependent") == 1 ? slots : 1);
        }
        return new double[]{round(base), round(extra)};
    }

    Object calculatePrice(Req r) {
        Map<String, Object> c = row("courts", r.seg(1));
        if (c == null) return fail("no_such_court");
        int start = mins(r.seg(3)), end = mins(r.seg(4));
        double[] p = price(c, (end <= start ? end + 1440 : end) - start, r.param("tier"), Arrays.asList(r.seg(5).split("\\s*,\\s*")), null);
        return map("price", round(p[0] + p[1]), "base", p[0], "extras", p[1]);
    }

    // Bookings

    /** A booking with its court, club, policies, review and payment. */
    Map<String, Object> booking(Map<String, Object> b) {
        Map<String, Object> c = row("courts", field(b, "court_id")), club = club(c);
        Map<String, Object> o = new LinkedHashMap<>(b);
        LocalDateTime start = LocalDate.parse(field(b, "day")).atStartOfDay().plusMinutes(mins(field(b, "start_time")));
        o.put("start", start.format(STAMP));
        o.put("end", start.plusMinutes(end(b) - mins(field(b, "start_time"))).format(STAMP));
        o.put("past", start.isBefore(LocalDateTime.now()) ? "1" : "0");
        o.put("court_name", field(c, "name"));
        o.put("club_id", field(club, "id"));
        o.put("club_name", field(club, "name"));
        o.put("club_phone", field(club, "phone"));
        for (String k : "address lat lng currency payment_policy cancel_policy cancel_antecedence uses_payment_collaterals uses_price_per_player collateral_type collateral_amount".split(" ")) o.put(k, field(club, k));
        o.putAll(review(field(b, "id")));
        for (Map<String, Object> p : where("payments", "entity_id", field(b, "id")))
            if (field(p, "entity_type").equals("booking")) o.put("payment", map("payment_method", field(p, "payment_method"), "created_on", field(p, "created_on"), "value", field(p, "value")));
        return o;
    }

    /** The session user's bookings, by date. */
    Object bookings(Req r) {
        Map<String, Object> u = user(r);
        List<Object> out = new ArrayList<>();
        if (u == null) return out;
        List<Map<String, Object>> list = new ArrayList<>(where("bookings", "user_id", field(u, "id")));
        list.sort((a, b) -> (field(a, "day") + field(a, "start_time")).compareTo(field(b, "day") + field(b, "start_time")));
        for (Map<String, Object> b : list) out.add(booking(b));
        return out;
    }

    Map<String, Object> ownBooking(Req r) {
        Map<String, Object> b = row("bookings", r.seg(1)), u = user(r);
        return b != null && u != null && field(b, "user_id").equals(field(u, "id")) ? b : null;
    }

    Object showBooking(Req r) {
        Map<String, Object> b = ownBooking(r);
        return b == null ? fail("not_found") : map("success", true, "booking", booking(b));
    }

    /** The user's money card at a club that is still valid, or null. */
    Map<String, Object> moneyCard(Map<String, Object> u, Map<String, Object> club) {
        for (Map<String, Object> c : where("cards", "user_id", field(u, "id")))
            if (field(c, "club_id").equals(field(club, "id")) && field(c, "type").equals("money") && !expired(c)) return c;
        return null;
    }

    /**
     * Books the slots from start to end if they are free and the duration is bookable; at a club with payment
     * collaterals it is paid at once (club card balance or card gateway), elsewhere it leaves a pending charge.
     */
    Object createBooking(Req r) {
        if (r.sid == null || !sessions.containsKey(r.sid)) return map("booking", 0, "reason", "no_auth");
        Map<String, Object> u = user(r), c = row("courts", r.param("court"));
        if (u == null) return map("booking", 0, "reason", "no_such_user");
        if (c == null || intField(c, "booking_calendar_length") == 0) return map("booking", 0, "reason", "no_booking");
        Map<String, Object> club = club(c), card = null;
        int start = mins(r.param("start_time")), end = mins(r.param("end_time"));
        if (end <= start) end += 1440;
        List<Map<String, Object>> sl = slots(c, r.param("day"), start);
        if (sl.isEmpty() || mins(field(sl.get(0), "start")) != start || !((List<?>) sl.get(0).get("durations")).contains(end - start))
            return map("booking", 0, "reason", "exists");
        double[] p = price(c, end - start, r.param("tier"), Arrays.asList(r.param("extras").split("\\s*,\\s*")), r.param("options"));
        double total = round(p[0] + p[1]);
        String method = intField(club, "uses_payment_collaterals") == 1 ? r.param("payment_method") : null;
        if ("loyalty_card".equals(method)) {
            card = moneyCard(u, club);
            if (card == null || toDouble(field(card, "plafond")) < total) return map("booking", 0, "reason", "insufficient_balance");
        }
        else if (method != null && !gateway.charge(total, "Reserva " + field(c, "name") + ", " + field(club, "name"))) return map("booking", 0, "reason", "payment_refused");
        Map<String, Object> b = insert("bookings", map("user_id", field(u, "id"), "court_id", field(c, "id"), "sport", r.param("sport"), "day", r.param("day"),
                "start_time", hhmm(start) + ":00", "end_time", hhmm(end) + ":00", "status", "2", "booking_type", r.param("booking_type").isEmpty() ? "4" : r.param("booking_type"),
                "options", r.param("options"), "extras", r.param("extras"), "tier", r.param("tier"), "total_price", money(total), "customer", r.param("customer"), "phone", r.param("phone"), "created_on", now()));
        if (intField(club, "uses_lock_codes") == 1) b.put("lock_code", String.format("%04d", random.nextInt(10000)));
        if (method == null) {
            insert("charges", map("user_id", field(u, "id"), "club_id", field(club, "id"), "kind", "bookings", "booking_id", field(b, "id"), "remaining_value", money(total), "created_on", now()));
            return map("booking", booking(b));
        }
        if (card != null) {
            card.put("plafond", money(toDouble(field(card, "plafond")) - total));
            insert("card_history", map("card_id", field(card, "id"), "plafond", money(total), "created_on", now(),
                    "booking_entry", map("card_type", "money", "booking_id", field(b, "id"), "paid", money(total))));
        }
        b.put("payment_method", method);
        insert("payments", map("user_id", field(u, "id"), "club_id", field(club, "id"), "entity_type", "booking", "entity_id", field(b, "id"), "value", money(total),
                "payment_method", method, "description", "Reserva #" + field(b, "id") + " - " + field(c, "name"), "created_on", now()));
        return map("booking", booking(b));
    }

    /** Cancels the user's booking unless it is past, or its club's cancellation deadline has passed and it keeps no collateral. */
    Object cancelBooking(Req r) {
        Map<String, Object> b = ownBooking(r);
        String id = r.seg(1), error = null;
        if (b == null) error = "Reserva não encontrada.";
        else {
            LocalDateTime start = LocalDate.parse(field(b, "day")).atStartOfDay().plusMinutes(mins(field(b, "start_time")));
            Map<String, Object> club = club(row("courts", field(b, "court_id")));
            if (field(b, "status").equals("3")) error = "Esta reserva já foi cancelada.";
            else if (start.isBefore(LocalDateTime.now())) error = "Esta reserva já decorreu.";
            else if (intField(club, "uses_payment_collaterals") == 0 && start.minusMinutes(intField(club, "cancel_antecedence")).isBefore(LocalDateTime.now()))
                error = "O prazo de cancelamento desta reserva já terminou. Contacte o clube.";
        }
        if (error != null) return map("booking", id, "status", "error", "error", error);
        b.put("status", "3");
        rows("charges").removeIf(ch -> field(ch, "kind").equals("bookings") && field(ch, "booking_id").equals(id));
        return map("booking", id, "status", "success");
    }

    /** Adds (POST) or removes a favourite club or court of the user. */
    Object favorite(Req r, String table, String key) {
        Map<String, Object> u = who(r);
        if (u == null) return fail("no_auth");
        rows(table).removeIf(f -> field(f, "user_id").equals(field(u, "id")) && field(f, key).equals(r.seg(1)));
        if (r.method.equals("POST")) rows(table).add(map("user_id", field(u, "id"), key, r.seg(1)));
        return map("success", true);
    }

    Map<String, Object> review(String bookingId) {
        for (Map<String, Object> rv : where("reviews", "booking_id", bookingId))
            return map("rating", field(rv, "rating"), "review", field(rv, "review"), "reviewed_on", field(rv, "reviewed_on"));
        return map("rating", "0", "review", "", "reviewed_on", "");
    }

    /** Rates one of the user's past bookings; the club's rating follows from its reviews. */
    Object saveReview(Req r) {
        Map<String, Object> b = ownBooking(r);
        if (b == null || field(b, "status").equals("3") || !booking(b).get("past").equals("1")) return fail("not_allowed");
        int rating = (int) toDouble(r.param("rating"));
        if (rating < 1) return fail("no_rating");
        rows("reviews").removeIf(x -> field(x, "booking_id").equals(field(b, "id")));
        insert("reviews", map("club_id", field(club(row("courts", field(b, "court_id"))), "id"), "booking_id", field(b, "id"), "user_id", field(b, "user_id"),
                "rating", String.valueOf(Math.min(rating, 5)), "review", r.param("review"), "reviewed_on", now()));
        return map("success", true, "review", review(field(b, "id")));
    }

    // Club cards

    static boolean expired(Map<String, Object> card) {
        return intField(card, "is_refund_card") != 1 && !field(card, "expiration_date").isEmpty() && LocalDate.parse(field(card, "expiration_date")).isBefore(LocalDate.now());
    }

    Map<String, Object> card(Map<String, Object> c) {
        Map<String, Object> o = new LinkedHashMap<>(c);
        o.put("club_name", field(row("clubs", field(c, "club_id")), "name"));
        o.put("expired", expired(c) ? "1" : "0");
        return o;
    }

    Object loyaltyCards(Req r) {
        Map<String, Object> u = who(r);
        if (u == null) return fail("no_auth");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : where("cards", "user_id", field(u, "id"))) out.add(card(c));
        return map("success", true, "cards", out);
    }

    Map<String, Object> ownCard(Req r) {
        Map<String, Object> c = row("cards", r.seg(1)), u = user(r);
        return c != null && u != null && field(c, "user_id").equals(field(u, "id")) ? c : null;
    }

    /** The card's movements, oldest first. */
    Object cardHistory(Req r) {
        Map<String, Object> c = ownCard(r);
        return c == null ? fail("not_found") : map("success", true, "history", where("card_history", "card_id", field(c, "id")));
    }

    /** Tops up a refundable card through the card gateway. */
    Object cardRecharge(Req r) {
        Map<String, Object> c = ownCard(r);
        if (c == null || intField(c, "is_refund_card") != 1) return fail("not_allowed");
        double amount = round(toDouble(r.param("amount").replace(',', '.')));
        if (amount <= 0) return fail("invalid_amount");
        if (!gateway.charge(amount, "Carregamento do cartão " + field(c, "name"))) return fail("payment_refused");
        c.put("plafond", money(toDouble(field(c, "plafond")) + amount));
        insert("card_history", map("card_id", field(c, "id"), "plafond", money(amount), "created_on", now(),
                "payment_entry", map("description", "Carregamento de cartão", "entity_type", "card_recharge", "extra_data", "recharge")));
        insert("payments", map("user_id", field(c, "user_id"), "club_id", field(c, "club_id"), "entity_type", "card_recharge", "entity_id", field(c, "id"), "value", money(amount),
                "payment_method", "visa", "description", "Carregamento do cartão " + field(c, "name"), "created_on", now()));
        return map("success", true, "card", card(c));
    }

    // Charges and payments

    Map<String, Object> withClub(Map<String, Object> x) {
        Map<String, Object> o = new LinkedHashMap<>(x), club = row("clubs", field(x, "club_id"));
        o.put("club_name", field(club, "name"));
        o.put("currency", field(club, "currency"));
        return o;
    }

    /** Pending charges by kind and the payments made, of the session user. */
    @SuppressWarnings("unchecked")
    Object userPayments(Req r) {
        Map<String, Object> u = user(r);
        if (u == null) return fail("no_auth");
        Map<String, Object> o = map("success", true);
        for (String k : KINDS) o.put(k, new ArrayList<>());
        for (Map<String, Object> ch : where("charges", "user_id", field(u, "id"))) {
            Map<String, Object> e = withClub(ch), b = row("bookings", field(ch, "booking_id"));
            if (field(ch, "kind").equals("bookings") && b != null) {
                Map<String, Object> bo = booking(b);
                for (String k : List.of("start", "end", "court_name")) e.put(k, bo.get(k));
            }
            ((List<Object>) o.get(field(ch, "kind"))).add(e);
        }
        List<Object> paid = new ArrayList<>();
        for (Map<String, Object> p : where("payments", "user_id", field(u, "id"))) paid.add(withClub(p));
        o.put("payments", paid);
        return o;
    }

    /** Pays the chosen pending charges in one card payment through the gateway. */
    Object payCharges(Req r) {
        Map<String, Object> u = user(r);
        if (u == null) return fail("no_auth");
        List<Map<String, Object>> picked = new ArrayList<>();
        double total = 0;
        for (Object e : (List<?>) Json.parse(r.param("entries").isEmpty() ? "[]" : r.param("entries"))) {
            Map<String, Object> ch = row("charges", ((Map<?, ?>) e).get("id"));
            if (ch != null && field(ch, "user_id").equals(field(u, "id")) && TYPES.get(KINDS.indexOf(field(ch, "kind"))).equals(field((Map<?, ?>) e, "type"))) {
                picked.add(ch);
                total += toDouble(field(ch, "remaining_value"));
            }
        }
        if (picked.isEmpty()) return fail("not_found");
        if (!gateway.charge(total, picked.size() + " pagamento(s)")) return fail("payment_refused");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> ch : picked) {
            rows("charges").remove(ch);
            boolean booking = field(ch, "kind").equals("bookings");
            String desc = booking ? "Reserva #" + field(ch, "booking_id") + " - " + field(row("courts", field(row("bookings", field(ch, "booking_id")), "court_id")), "name") : field(ch, "name");
            out.add(withClub(insert("payments", map("user_id", field(u, "id"), "club_id", field(ch, "club_id"), "entity_type", TYPES.get(KINDS.indexOf(field(ch, "kind"))),
                    "entity_id", booking ? field(ch, "booking_id") : field(ch, "id"), "value", money(toDouble(field(ch, "remaining_value"))), "payment_method", "visa", "description", desc, "created_on", now()))));
        }
        return map("success", true, "payments", out);
    }

    Object paymentMethods(Req r) {
        Map<String, Object> u = user(r);
        return u == null ? fail("no_auth") : map("success", true, "payment_methods", where("payment_methods", "user_id", field(u, "id")));
    }

    Object removePaymentMethod(Req r) {
        Map<String, Object> pm = row("payment_methods", r.seg(1)), u = user(r);
        if (pm == null || u == null || !field(pm, "user_id").equals(field(u, "id"))) return fail("not_found");
        rows("payment_methods").remove(pm);
        return map("success", true);
    }

    /** The user's QR code (their id), for the holder of their token. */
    byte[] userQr(Req r) throws IOException, WriterException {
        Map<String, Object> u = row("users", r.param("user_id"));
        return u == null || !field(u, "token").equals(r.param("token")) ? null : Images.qr("aircourts:user:" + field(u, "id"));
    }
}
