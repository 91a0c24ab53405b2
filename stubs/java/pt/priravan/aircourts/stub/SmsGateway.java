/* Stands in for the SMS provider of the AirCourts backend: each message is kept and written to the log, never sent. */
package pt.priravan.aircourts.stub;

import java.util.HashMap;
import java.util.Map;

public class SmsGateway {
    private final Map<String, String> codes = new HashMap<>();

    /** "Sends" a confirmation code to a mobile: keeps it and logs the message. */
    synchronized void send(String mobile, String code) {
        codes.put(mobile, code);
        System.out.println("[SMS to " + mobile + "] AirCourts: o seu código de confirmação é " + code);
    }

    /** The last code sent to a mobile (any non-digits ignored), or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile.replaceAll("\\D", ""));
    }
}
