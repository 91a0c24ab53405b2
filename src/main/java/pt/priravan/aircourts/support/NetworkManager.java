/*
 * Sends the app's HTTP requests: get, post and delete all go through request, which starts a new
 * thread per call, encodes the parameters as form data, sends and stores cookies through one
 * static CookieManager so every caller shares the server session, and hands the body or an error
 * text to the delegate on the main thread. Only 2xx codes count as success; other codes and
 * exceptions become error strings. getInstance lazily makes the single instance, and the Context
 * overload ignores its argument.
 */
package pt.priravan.aircourts.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP client of the app's API; one session (cookies) for the whole process
 */
public class NetworkManager {

    public interface NetworkManagerDelegate {
        void onSuccess(String tag, String response);
        void onError(String tag, String error);
    }

    private static NetworkManager instance = null;
    private static final CookieManager cookies = new CookieManager();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized NetworkManager getInstance() {
        // synchronized so that concurrent first calls still create one instance.
        if (instance == null) instance = new NetworkManager();
        return instance;
    }

    public static NetworkManager getInstance(Context context) {
        return getInstance();
    }

    public static String api(String path) {
        return Globals.api(path);
    }

    public static String api2(String path) {
        // v2 endpoints live under SITE_URL + "v2/api/", beside BASE_URL's "api/".
        return Globals.SITE_URL + "v2/api/" + path;
    }

    public void get(String tag, String url, HashMap<String, String> params, NetworkManagerDelegate delegate) {
        request("GET", tag, url, params, delegate);
    }

    public void post(String tag, String url, HashMap<String, String> params, NetworkManagerDelegate delegate) {
        request("POST", tag, url, params, delegate);
    }

    public void delete(String tag, String url, HashMap<String, String> params, NetworkManagerDelegate delegate) {
        request("DELETE", tag, url, params, delegate);
    }

    static String encode(HashMap<String, String> params) throws UnsupportedEncodingException {
        ArrayList<String> pairs = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                // Keys and values are URL-encoded as UTF-8, so {"q":"a b"} gives "q=a+b"; pairs
                // follow HashMap order, and null params give "".
                pairs.add(URLEncoder.encode(p.getKey(), "UTF-8") + "=" + URLEncoder.encode(p.getValue(), "UTF-8"));
            }
        }
        return TextUtils.join("&", pairs);
    }

    /**
     * Runs the request on a background thread and answers the delegate on the main thread
     */
    void request(final String method, final String tag, final String url, final HashMap<String, String> params, final NetworkManagerDelegate delegate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null, error = null;
                HttpURLConnection conn = null;
                try {
                    // GET/DELETE params go in the query string, POST params in a form body
                    String query = encode(params), address = url;
                    if (!method.equals("POST") && !query.isEmpty()) {
                        // Joins with '&' when the URL already has a query: "x?a=1" plus "b=2"
                        // gives "x?a=1&b=2"; an empty query leaves the URL as it is.
                        address += (url.contains("?") ? "&" : "?") + query;
                    }
                    conn = (HttpURLConnection) new URL(address).openConnection();
                    conn.setRequestMethod(method);
                    URI uri = URI.create(address);
                    // CookieManager puts the cookies matching this URI under a "Cookie" entry,
                    // joined here with "; " into one header.
                    List<String> sent = cookies.get(uri, new HashMap<String, List<String>>()).get("Cookie");
                    if (sent != null && !sent.isEmpty()) conn.setRequestProperty("Cookie", TextUtils.join("; ", sent));
                    if (method.equals("POST")) {
                        conn.setDoOutput(true);
                        // The body is written only for POST, and before getResponseCode, which is
                        // what sends the request.
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(query.getBytes("UTF-8"));
                        out.close();
                    }
                    int code = conn.getResponseCode();
                    // Set-Cookie headers are stored from every response, error codes included, so
                    // session changes persist.
                    cookies.put(uri, conn.getHeaderFields());
                    if (code >= 200 && code < 300) {
                        response = read(conn.getInputStream());
                    } else {
                        // For example "HTTP 404 Not Found"; the error body is not read.
                        error = "HTTP " + code + " " + conn.getResponseMessage();
                    }
                } catch (Exception e) {
                    error = e.toString();
                } finally {
                    // Also closes the streams a failure left open
                    if (conn != null) conn.disconnect();
                }
                // Copied into final locals for the inner Runnable; message is null only when the
                // request succeeded.
                final String result = response, message = error;
                // Posted to the main looper, so delegates may update views directly.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) delegate.onSuccess(tag, result);
                        else delegate.onError(tag, message);
                    }
                });
            }
        }).start();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
