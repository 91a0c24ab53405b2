/*
 * Runs a fixed chain of startup requests, in order: version, cities, sports, clubs, surfaces, then
 * translations. Each success callback parses its response, stores the result in Globals and only
 * then starts the next request. A server error or an unparsable body in any of the first five
 * steps shows a server error and stops the chain. The translations step ignores its failures and
 * always moves on to skipSplash. skipSplash either auto-logs in with the stored email and password
 * (when a login succeeded before) or opens StartActivity. A successful auto-login opens
 * InitialSearchActivity, or StartActivity when the account is inactive or has an empty mobile.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

public class LauncherActivity extends ACBaseActivity {

    /**
     * Set from the first response and copied into Globals as text. It stays 0 if that response
     * cannot be parsed, and in that case the chain has already stopped.
     */
    int version = 0;

    /**
     * Set by navigateToSearch so that a second call opens no second search screen. Nothing in this
     * class resets it.
     */
    private boolean loggingIn = false;

    /**
     * Creates launcher activity
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load XML Layout
        setContentView(R.layout.activity_launcher);

        // Start the startup data chain, once
        getVersion();

    }

    /**
     * Entry point of the chain, called once from onCreate. Every later request runs only from the
     * previous step's success callback.
     */
    void getVersion() {
        // Call the API to retrieve the current version
        NetworkManager.getInstance().get(
                "version",
                NetworkManager.api("version"),
                null,
                new NetworkManager.NetworkManagerDelegate() {

                    @Override
                    public void onSuccess(String identifier, String result) {

                        // Prepare JSON object
                        JSONObject data = null;
                        // If the body is not a JSON object, or "version" is missing or not an
                        // integer, an exception is thrown. The catch below then stops the chain
                        // before cities are requested.
                        try {
                            data = new JSONObject(result);
                            version = data.getInt("version");
                            // Globals stores strings, so the number is concatenated into text,
                            // e.g. 7 becomes "7".
                            Globals.put("version", "" + version);
                        } catch (JSONException je) {
                            showError(getResources().getString(R.string.login_error_server));
                            return;
                        }

                        // Reached only after a successful parse. This is what keeps the steps
                        // strictly sequential.
                        getCities();
                    }

                    @Override
                    public void onError(String identifier, String error) {

                        // A transport failure is logged and shown as the same server error as a
                        // parse failure. There is no retry, so the chain ends here.
                        Log.e("Version", error);
                        showError(getResources().getString(R.string.login_error_server));

                    }
                }

        );
    }

    void getCities() {

        // Call the API to retrieve the cities
        NetworkManager.getInstance().get(
                "cities",
                NetworkManager.api("city"),
                null,
                new NetworkManager.NetworkManagerDelegate() {

                    @Override
                    public void onSuccess(String identifier, String result) {
                        // Logs the whole response body at error level.
                        Log.e("[CITIES]", "Response: "+result);

                        try {
                            // Parsing checks that the body is a JSON array. Globals then receives
                            // the array's re-serialized text, not the raw response.
                            JSONArray arr = new JSONArray(result);

                            Globals.put("cities", arr.toString());
                        } catch (JSONException e) {
                            // A body that is not an array ends the chain. Sports, clubs, surfaces
                            // and translations are not requested.
                            showError(getResources().getString(R.string.login_error_server));
                            return;
                        }

                        // Next step, started only after cities are stored.
                        getSports();
                    }

                    @Override
                    public void onError(String identifier, String error) {
                        // Network failure stops the chain with no retry.
                        showError(getResources().getString(R.string.login_error_server));
                    }
                }

        );

    }

    /**
     * Third step. Same pattern as cities: it expects a bare JSON array and stores it under
     * "sports".
     */
    void getSports() {

        // Call the API to retrieve the sports
        NetworkManager.getInstance().get(
                "sports",
                NetworkManager.api("sport"),
                null,
                new NetworkManager.NetworkManagerDelegate() {

                    @Override
                    public void onSuccess(String identifier, String result) {
                        Log.e("[SPORTS]", "Response: "+result);

                        try {
                            JSONArray arr = new JSONArray(result);

                            Globals.put("sports", arr.toString());
                        } catch (JSONException e) {
                            showError(getResources().getString(R.string.login_error_server));
                            return;
                        }

                        // Next step, started only after sports are stored.
                        getClubs();
                    }

                    @Override
                    public void onError(String identifier, String error) {
                        showError(getResources().getString(R.string.login_error_server));
                    }
                }

        );

    }

    /**
     * Fourth step. The same string serves as the request identifier and the endpoint name.
     */
    void getClubs() {

        // Call the API to retrieve the clubs
        NetworkManager.getInstance().get(
                "get_clubs_for_app",
                NetworkManager.api("get_clubs_for_app"),
                null,
                new NetworkManager.NetworkManagerDelegate() {

                    @Override
                    public void onSuccess(String identifier, String result) {
                        Log.e("[CLUBS]", "Response: "+result);

                        try {
                            JSONArray arr = new JSONArray(result);

                            Globals.put("clubs", arr.toString());
                        } catch (JSONException e) {
                            showError(getResources().getString(R.string.login_error_server));
                            return;
                        }

                        // Next step, started only after clubs are stored.
                        getSurfaces();
                    }

                    @Override
                    public void onError(String identifier, String error) {
                        showError(getResources().getString(R.string.login_error_server));
                    }
                }

        );

    }

    /**
     * Fifth step. Unlike the earlier steps it builds its URL with api2, and it expects an object
     * that wraps the array.
     */
    void getSurfaces() {

        // Call the API to retrieve the surfaces
        NetworkManager.getInstance().get(
                "surfaces",
                NetworkManager.api2("surfaces"),
                null,
                new NetworkManager.NetworkManagerDelegate() {

                    @Override
                    public void onSuccess(String identifier, String result) {

                        try {
                            // For a body like {"surfaces":[...]} only the inner array is kept. A
                            // missing "surfaces" key or a non-array value throws, and the chain
                            // ends.
                            JSONArray arr = new JSONObject(result).getJSONArray("surfaces");
                            Globals.put("surfaces", arr.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showError(getResources().getString(R.string.login_error_server));
                            return;
                        }

                        // Translations are requested only after surfaces are stored.
                        getTranslations();
                    }

                    @Override
                    public void onError(String identifier, String error) {
                        showError(getResources().getString(R.string.login_error_server));
                    }
                }

        );

    }

    /*
    Translations
     */
    void getTranslations() {

        // Call the API to retrieve the translations
        NetworkManager.getInstance().get(
                "translations",
                NetworkManager.api2("translations/"+getString(R.string.language)),
                null,
                new NetworkManager.NetworkManagerDelegate() {

                    // Success of this last step never blocks startup.
                    @Override
                    public void onSuccess(String identifier, String result) {

                        try {
                            JSONObject obj = new JSONObject(result);

                            // Translations are stored only when "success" is true. A false or
                            // missing flag leaves any earlier "translations" value in Globals
                            // untouched.
                            if (obj.optBoolean("success", false)) {
                                Globals.put("translations", obj.getJSONObject("translations").toString());
                            }
                        } catch (JSONException e) {
                            // A parse failure here is only printed, and skipSplash still runs
                            // below.
                            e.printStackTrace();
                        }

                        // Reached whether or not parsing worked, so startup always continues past
                        // translations.
                        skipSplash();
                    }

                    // A network failure also continues straight to skipSplash.
                    @Override
                    public void onError(String identifier, String error) {
                        // Errors are ignored
                        skipSplash();
                    }
                }

        );
    }

    /**
     * Final startup step. It decides between auto-login and the start screen from stored
     * preferences.
     */
    void skipSplash() {
        Log.e("[SKIP_SPLASH]", "Skipping splash");
        // Auto-load
        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);

        // "logged_once" is written as true only after a full successful login. Without it, stored
        // credentials are not used here.
        boolean login_once = settings.getBoolean("logged_once", false);

        Log.e("[SKIP_SPLASH]", "Logged once: " + login_once);

        if (login_once) {
            String email = settings.getString("email", null);
            // The stored password is passed back through openPassword, the counterpart of the
            // sealPassword call used when it was saved.
            String password = Globals.openPassword(settings.getString("password", null));

            // Both values must be present. Otherwise control falls through to StartActivity.
            if (email != null && password != null) {
                this.login(email, password);
                // The return keeps StartActivity from also being launched while the login request
                // is in flight.
                return;
            }
        }

        // If we couldn't auto-login

        // Launch start activity
        Intent intent = new Intent(this, StartActivity.class);
        // This activity is not finished, so it stays on the back stack beneath StartActivity.
        startActivity(intent);
    }

    /**
     * Posts the stored credentials to auth/login as form parameters. Every outcome leads to either
     * InitialSearchActivity or StartActivity, except a failure response that carries no "reason".
     */
    void login(final String email, final String pass) {
        log("Entered login function");

        HashMap<String, String> params = new HashMap<>();

        params.put("email", email);
        params.put("password", pass);

        log("Email: "+email);

        NetworkManager.getInstance().post(
                "login",
                NetworkManager.api("auth/login"),
                params,
                new NetworkManager.NetworkManagerDelegate() {

                    // Success here only means the server answered. The body is checked below for a
                    // real login result.
                    @Override
                    public void onSuccess(String identifier, String result) {
                        log("Login success: " + result);

                        // Log Login result
                        Log.e("[LOGIN]", result);

                        // Prepare JSON object
                        JSONObject data;
                        try {
                            data = new JSONObject(result);
                            log("Parsing JSON response");

                            // A missing or false "success" counts as a failed login. With a
                            // "reason" the start screen opens. Without one the method returns and
                            // the launcher screen stays as it is.
                            if (!data.has("success") || !data.getBoolean("success")) {
                                log("Response was error!");
                                if (data.has("reason")) {
                                    Intent i = new Intent(self, StartActivity.class);
                                    startActivity(i);
                                }
                                return;
                            }

                            log("Response was successful");

                            // Parse user
                            JSONObject user = data.getJSONObject("user");
                            // The profile is built from the "user" object. A missing "user" throws
                            // and lands in the catch below.
                            ACUserProfile profile = new ACUserProfile(user);

                            // Login successful, save into globals
                            Globals.put("user_profile", profile.toString());

                            // Save login settings
                            SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                            // Credentials are written before the account checks below. An inactive
                            // account therefore still keeps "logged_once" true.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("user_id", data.getString("id"));
                            editor.putString("email", email);
                            // Sealed form of the password, read back by skipSplash through
                            // openPassword.
                            editor.putString("password", Globals.sealPassword(pass));
                            editor.putBoolean("logged_once", true);
                            // commit writes synchronously, so the preferences are on disk before
                            // any navigation.
                            editor.commit(); // Commit the edits!

                            // Set user ID
                            Globals.userID = data.getString("id");
                            // The id is kept in two places: the static field above and the Globals
                            // map as text.
                            Globals.put("user_id", data.get("id").toString());

                            // Sends the user back to the start screen when "active" is 0, or when
                            // "mobile" is present but empty. For example, active 1 with mobile ""
                            // goes to StartActivity, while a user with neither field goes to
                            // search.
                            if ((user.has("active") && user.getInt("active") == 0) ||
                                    (user.has("mobile") && TextUtils.isEmpty(user.getString("mobile")))) {
                                // User is not confirmed, go back to the start screen
                                Intent i = new Intent(self, StartActivity.class);
                                startActivity(i);

                            } else {
                                navigateToSearch();
                            }
                        }
                        catch (JSONException je) {
                            // Any missing or mistyped field lands here and opens the start screen.
                            // Values already committed to preferences are kept.
                            log("JSON Exception: "+je.getMessage()+" > "+je.getStackTrace().toString());
                            Log.e("[LOGIN - ERROR]", je.getMessage());
                            Intent i = new Intent(self, StartActivity.class);
                            startActivity(i);
                        }
                    }

                    @Override
                    public void onError(String identifier, String error) {
                        // A network failure during auto-login falls back to the start screen
                        // instead of showing an error.
                        log("Failed to communicate with server: " + error);
                        Log.e("[LOGIN - ERROR]", error);
                        Intent i = new Intent(self, StartActivity.class);
                        startActivity(i);
                    }

                });

    }

    /**
     * Guarded by loggingIn so that only the first call starts the search activity.
     */
    void navigateToSearch() {
        if (loggingIn)
            return;
        loggingIn = true;

        log("Navigating to search!");

        Intent intent = new Intent(this, InitialSearchActivity.class);
        startActivity(intent);
    }

}
