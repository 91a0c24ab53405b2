/*
 * Tests the app's support layer without screens: NetworkManager requests against a small recording
 * HTTP server, URL building from the site setting, the Globals readers, translation and formatting
 * helpers, and the stored user profile. recorder() fills requests and recording() fills answers;
 * the request test waits for each answer before the next call so both lists stay in call order and
 * can be compared by index at the end.
 */
package pt.priravan.aircourts;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SupportTest extends AirCourtsTestBase {

    /**
     * One entry per request that reached recorder(): method, raw query, Cookie header and body,
     * separated by spaces.
     */
    final List<String> requests = new ArrayList<>();
    /**
     * One entry per delegate callback: whether it ran on the main looper, the tag, then the body
     * or "error".
     */
    final List<String> answers = new ArrayList<>();

    /** Records what reaches a plain HTTP server: method, query, cookie, body */
    HttpServer recorder() throws Exception {
        // Port 0 asks the system for a free port, which the test reads back through getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", x -> {
            requests.add(x.getRequestMethod() + " " + x.getRequestURI().getRawQuery() + " "
                    + x.getRequestHeaders().getFirst("Cookie") + " "
                    + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only /login sets the session cookie, so a later request carrying SID=42 shows
            // NetworkManager kept it.
            if (x.getRequestURI().getPath().equals("/login")) x.getResponseHeaders().add("Set-Cookie", "SID=42; Path=/");
            byte[] body = "ok".getBytes();
            // /fail answers 500 so the test can see an error status come back through onError.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
            // Closing the response body completes the exchange, so the client's read can finish.
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        return http;
    }

    NetworkManager.NetworkManagerDelegate recording() {
        return new NetworkManager.NetworkManagerDelegate() {
            @Override
            public void onSuccess(String tag, String response) {
                // The expected strings start each entry with true, so every callback, errors
                // included, must arrive on the main looper.
                answers.add((Looper.myLooper() == Looper.getMainLooper()) + " " + tag + " " + response);
            }

            @Override
            public void onError(String tag, String error) {
                answers.add((Looper.myLooper() == Looper.getMainLooper()) + " " + tag + " error");
            }
        };
    }

    @Test
    public void requestsEncodeParamsKeepTheSessionAndAnswerOnTheMainThread() throws Exception {
        HttpServer http = recorder();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "a b&c");
        NetworkManager net = NetworkManager.getInstance();

        net.post("login", base + "login", params, recording());
        waitUntil(() -> answers.size() == 1);
        net.get("list", base + "list?page=1", params, recording());
        waitUntil(() -> answers.size() == 2);
        net.delete("gone", base + "fail", null, recording());
        waitUntil(() -> answers.size() == 3);
        // With the server stopped the last call fails at connection level, showing an unreachable
        // host also ends in onError.
        http.stop(0);
        net.get("down", base + "list", null, recording());
        waitUntil(() -> answers.size() == 4);

        // A POST carries the params in its body, so the raw query is null; "a b&c" is sent as
        // a+b%26c, space as plus and the ampersand escaped.
        assertTrue(requests.get(0), requests.get(0).startsWith("POST null ") && requests.get(0).endsWith(" q=a+b%26c"));
        // A GET appends the params to the query already in the URL with an ampersand, giving
        // page=1&q=a+b%26c.
        assertTrue(requests.get(1), requests.get(1).startsWith("GET page=1&q=a+b%26c ") && requests.get(1).contains("SID=42"));
        assertEquals("[true login ok, true list ok, true gone error, true down error]", answers.toString());
    }

    @Test
    public void serverSettingMovesEveryApiBase() {
        Globals.setSiteUrl("http://127.0.0.1:9/");
        // After setSiteUrl, api() adds "api/" to the new base, BASE_URL follows the same base, and
        // api2() adds "v2/api/".
        assertEquals("http://127.0.0.1:9/api/version", NetworkManager.api("version"));
        assertEquals("http://127.0.0.1:9/api/get_club_thumbnail/3", Globals.BASE_URL + "get_club_thumbnail/3");
        assertEquals(Globals.api("pricing"), NetworkManager.api("pricing"));
        assertEquals("http://127.0.0.1:9/v2/api/surfaces", NetworkManager.api2("surfaces"));
    }

    @Test
    public void readersAcceptWhatTheServerAndTheScreensStore() throws Exception {
        JSONObject item = new JSONObject("{\"promoted\":\"1\",\"price\":12.5,\"rating\":\"4.5\",\"name\":\"Padel\"}");
        // promoted is the string "1" yet reads as int 1, and the number 12.5 reads back as the
        // text "12.5".
        assertEquals(1, Globals.getIntFromObject(item, "promoted"));
        assertEquals("12.5", Globals.getStringFromObject(item, "price"));
        assertEquals(4.5f, Globals.getFloatFromObject(item, "rating"), 0);
        // Missing keys give 0 and the empty string rather than an exception.
        assertEquals(0, Globals.getIntFromObject(item, "missing"));
        assertEquals("", Globals.getStringFromObject(item, "missing"));

        // With no translations stored the key comes back unchanged; once a map is stored, mapped
        // keys translate and unmapped ones such as Padel still fall back to themselves.
        assertEquals("Tennis", Globals.getString("Tennis"));
        Globals.put("translations", "{\"Tennis\":\"Ténis\"}");
        assertEquals("Ténis", Globals.getString("Tennis"));
        assertEquals("Padel", Globals.getString("Padel"));

        // 12.349 is cut and formatted to 12.35; the replace lets the check pass whether the
        // formatter uses a comma or a dot.
        assertEquals("12.35", Globals.getDecimalFormat(Globals.cropDecimals(12.349f)).replace(',', '.'));
        assertEquals(0, Globals.getJSONAsArrayList(null).size());
    }

    @Test
    public void profileComesBackFromTheStoreOrIsAbsent() throws Exception {
        assertNull(Globals.getUserProfile());
        // The profile is stored as its own toString(), so this checks getUserProfile reads back
        // what ACUserProfile writes.
        Globals.put("user_profile", new ACUserProfile(new JSONObject(
                "{\"id\":\"7\",\"first_name\":\"Ana\",\"last_name\":\"Sousa\",\"email\":\"ana@example.com\"}")).toString());
        ACUserProfile profile = Globals.getUserProfile();
        assertEquals("7", profile.id);
        assertEquals("Ana Sousa", profile.firstName + " " + profile.lastName);
        assertEquals("ana@example.com", profile.email);
        // Text that is not JSON gives null instead of an exception.
        Globals.put("user_profile", "not json");
        assertNull(Globals.getUserProfile());
        // "ana@" fails because it has nothing after the at sign.
        assertTrue(Globals.isValidEmail("ana@example.com") && !Globals.isValidEmail("ana@"));
    }
}
