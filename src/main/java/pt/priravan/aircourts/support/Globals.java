/*
 * Holds the process-wide state the activities share: server addresses, the user ID, cached club,
 * reviews, court pricing and location, and a string key-value store from which the user profile
 * and server translations are parsed on each call. It also has JSON readers that fall back to
 * defaults instead of throwing, number and text formatting helpers, and sealing of the saved
 * password with an AES-GCM key held in the Android Keystore. Every member is static, so nothing
 * here outlives the process.
 */
package pt.priravan.aircourts.support;

import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import pt.priravan.aircourts.objects.ACPrice;
import pt.priravan.aircourts.objects.ACUserProfile;

/**
 * App-wide settings and in-memory state
 */
public class Globals {
    public static String SITE_URL = "https://courts.example/";
    /**
     * Built from SITE_URL when the class loads; setSiteUrl reassigns both so the two stay in step.
     */
    public static String BASE_URL = SITE_URL + "api/";
    public static final String PREFS_NAME = "AirCourtsPrefs";
    public static final int CURRENT_VERSION = 1;

    public static String userID;
    public static HashMap<Integer, ArrayList<ACPrice>> courtPricing = new HashMap<>();
    public static JSONObject lastClub, pushNotificationAction;
    public static JSONArray lastReviews;
    public static Location lastKnownLocation;

    /**
     * JSON array of countries, each with its two-letter code and its international dial code
     * without the plus sign.
     */
    public static String strCountries = "["
            + "{\"name\":\"Portugal\",\"code\":\"PT\",\"dial_code\":\"351\"},"
            + "{\"name\":\"Espanha\",\"code\":\"ES\",\"dial_code\":\"34\"},"
            + "{\"name\":\"França\",\"code\":\"FR\",\"dial_code\":\"33\"},"
            + "{\"name\":\"Reino Unido\",\"code\":\"GB\",\"dial_code\":\"44\"},"
            + "{\"name\":\"Alemanha\",\"code\":\"DE\",\"dial_code\":\"49\"},"
            + "{\"name\":\"Itália\",\"code\":\"IT\",\"dial_code\":\"39\"},"
            + "{\"name\":\"Brasil\",\"code\":\"BR\",\"dial_code\":\"55\"},"
            + "{\"name\":\"Angola\",\"code\":\"AO\",\"dial_code\":\"244\"},"
            + "{\"name\":\"Moçambique\",\"code\":\"MZ\",\"dial_code\":\"258\"},"
            + "{\"name\":\"Estados Unidos\",\"code\":\"US\",\"dial_code\":\"1\"}]";

    /**
     * Backing map of put and get, kept only in memory; the keys read here are "user_profile" and
     * "translations".
     */
    private static final HashMap<String, String> store = new HashMap<>();

    /**
     * Points the app to another server (url ends in '/')
     */
    public static void setSiteUrl(String url) {
        SITE_URL = url;
        BASE_URL = SITE_URL + "api/";
    }

    public static String api(String path) {
        return BASE_URL + path;
    }

    public static void put(String key, String value) {
        store.put(key, value);
    }

    public static String get(String key) {
        return store.get(key);
    }

    /**
     * Logged in user's profile, null when there is none
     */
    public static ACUserProfile getUserProfile() {
        // The stored JSON is parsed anew on every call, so each caller gets its own object;
        // malformed JSON is treated like no profile and gives null.
        String profile = get("user_profile");
        if (profile == null) return null;
        try {
            return new ACUserProfile(new JSONObject(profile));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Translation of a server string, the string itself when untranslated
     */
    public static String getString(String key) {
        String translations = get("translations");
        if (translations == null) return key;
        try {
            // With translations {"hello":"olá"}, getString("hello") gives "olá" and
            // getString("bye") gives "bye"; malformed translations also give the key back.
            return new JSONObject(translations).optString(key, key);
        } catch (JSONException e) {
            return key;
        }
    }

    public static int getIntFromObject(JSONObject o, String key) {
        // optInt gives 0 when the key is missing or not numeric.
        return o.optInt(key);
    }

    public static float getFloatFromObject(JSONObject o, String key) {
        return (float) o.optDouble(key, 0);
    }

    public static double getDoubleFromObject(JSONObject o, String key) {
        return o.optDouble(key, 0);
    }

    public static String getStringFromObject(JSONObject o, String key) {
        // optString gives "" when the key is missing.
        return o.optString(key);
    }

    public static ArrayList<JSONObject> getJSONAsArrayList(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optJSONObject gives null for entries that are not objects, so the list can hold
            // nulls; a null array gives an empty list.
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    public static float cropDecimals(float value) {
        // Rounds to two decimals: 3.14159 becomes round(314.159) = 314, then 3.14.
        return Math.round(value * 100) / 100f;
    }

    public static String getDecimalFormat(float value) {
        // "0.##" drops trailing zeros: 3.5 prints "3.5" and 4.0 prints "4"; the decimal separator
        // follows the default locale.
        return new DecimalFormat("0.##").format(value);
    }

    public static int dpToPx(int dp) {
        // Uses the system display density: at density 2.0, 8dp gives 16px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String ellipsize(String text, int max) {
        // Text longer than max is cut and "..." appended, so the result can be max + 3 characters:
        // ("abcdef", 3) gives "abc...".
        return text.length() > max ? text.substring(0, max) + "..." : text;
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The password as the login settings keep it: sealed with a key that never leaves the Android Keystore
     * (null when it can't be sealed, so nothing is kept)
     */
    public static String sealPassword(String password) {
        try {
            // Initialised without parameters, the cipher makes a fresh random IV for each sealing,
            // read back with getIV; the result is "iv:ciphertext", both Base64 without line
            // breaks, the ciphertext carrying the GCM tag.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including running below Android 6, gives null.
            return null;
        }
    }

    /**
     * The password sealed by sealPassword, null when there is none or it can't be opened
     */
    public static String openPassword(String sealed) {
        if (sealed == null) return null;
        try {
            // The Base64 alphabet has no ':', so the split yields the IV and the ciphertext.
            String[] parts = sealed.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Decryption needs the same IV that was stored before the colon; GCM checks the tag,
            // so an altered value or one sealed with another key throws and gives null.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKey passwordKey() throws Exception {
        // Below API 23 this throws, so sealPassword gives null and openPassword cannot open
        // anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new GeneralSecurityException("The Android Keystore keeps AES keys from Android 6 on");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Keystore must be loaded before its aliases can be queried; it takes no stream or
        // password.
        keyStore.load(null);
        // The key is generated once under the alias "password" and reused on every later call; it
        // is made inside the Keystore.
        if (keyStore.containsAlias("password")) return (SecretKey) keyStore.getKey("password", null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is restricted to GCM without padding, matching the "AES/GCM/NoPadding"
        // transformation used by both cipher calls.
        generator.init(new KeyGenParameterSpec.Builder("password", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
