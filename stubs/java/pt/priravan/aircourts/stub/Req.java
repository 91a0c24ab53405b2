/* Stands in for the AirCourts backend: one request to its stub server. */
package pt.priravan.aircourts.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** One request: method, path segments under the API prefix, query and form parameters, session and base URL. */
final class Req {
    final String method, path, base;
    final Map<String, String> params = new HashMap<>();
    String[] seg = {};
    String sid;
    boolean newSession;

    Req(HttpExchange x) throws IOException {
        method = x.getRequestMethod();
        path = x.getRequestURI().getPath();
        String host = x.getRequestHeaders().getFirst("Host");
        base = "http://" + (host == null ? "127.0.0.1" : host) + "/";
        form(x.getRequestURI().getRawQuery());
        form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
        String cookie = x.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";\\s*")) if (c.startsWith("AIRSESSION=")) sid = c.substring(11);
        }
    }

    private void form(String q) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            params.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    String param(String k) {
        return params.getOrDefault(k, "");
    }

    String seg(int i) {
        return i < seg.length ? seg[i] : "";
    }
}
