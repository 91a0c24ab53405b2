/*
 * Shows the login form, pre-filled from the stored email and opened password, and posts the
 * entered credentials to the auth endpoint. A login is triggered by a login button click, by the
 * front menu item, or by the login button gaining focus. A full success saves the profile and
 * credentials, including "logged_once", then opens the search screen, or the third registration
 * step for an unconfirmed account. A failure with reason "auth_failed" shows an error. Reason
 * "inactive_account" saves credentials without "logged_once" and opens the mobile confirmation
 * screen. Translations are fetched in the background on creation, and their errors are ignored.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.DebugManager;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.LocationAwareActivity;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Handles clicks itself through onClick, which covers every view registered in onCreate.
 */
public class LoginActivity extends LocationAwareActivity implements View.OnClickListener {

    // Track if user is logging in
    private boolean loggingIn = false;
    private boolean fbClicked = false;

    /**
     * Creates login activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title is removed after the base onCreate but before setContentView, since a window
        // feature must be requested before content is set.
        super.onCreate(savedInstanceState);

        // Remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        log("Entering login activity");

        // Load XML Layout
        setContentView(R.layout.activity_login);

        // Setup button events
        getButtonView(R.id.login_button).setOnClickListener(this);

        // The focus listener is attached only after this line, so this initial focus does not
        // start a login.
        getButtonView(R.id.login_button).requestFocus();
        getButtonView(R.id.login_forgot_pass).setOnClickListener(this);

        // From here on, any time the login button gains focus, a login starts, for example through
        // keyboard navigation or the focus request in onClick.
        getButtonView(R.id.login_button).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    log("Clicked login button");
                    login();
                }
            }
        });

        // Listen to view password tap
        findViewById(R.id.login_view_password).setOnClickListener(this);

        // Set the side menu items
        findViewById(R.id.menu_front).setOnClickListener(this);
        findViewById(R.id.menu_back).setOnClickListener(this);

        // The request runs in parallel. Nothing on this screen waits for its result.
        this.getTranslations();

        // Auto-load
        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);

        String email = settings.getString("email", null);
        // The fields are filled only when both the email and the opened password exist.
        String password = Globals.openPassword(settings.getString("password", null));

        if (email != null && password != null) {
            getEditTextView(R.id.login_email).setText(email);

            getEditTextView(R.id.login_password).setText(password);
        }

    }

    /**
     * Activity resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are cleared each time the screen returns to the foreground. This lets
        // navigateToSearch run again after the user comes back from the search screen.
        fbClicked = false;
        loggingIn = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only defers to the base class. No request codes are handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onPause() {
        log("Entered pause");

        super.onPause();
    }

    public void onDestroy() {
        log("Entered pause");

        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle instanceState) {
        log("Entered osis");

        super.onSaveInstanceState(instanceState);
    }


    // View.OnClickListener implementation
    // Handle button clicks
    @Override
    public void onClick(View v)
    {

        // The login button and the front menu item share one path. Focus is first cleared from
        // both fields, then moved to the login button.
        if (v.getId() == R.id.login_button
                || v.getId() == R.id.menu_front) {
            getTextView(R.id.login_email).clearFocus();
            getTextView(R.id.login_password).clearFocus();
            getButtonView(R.id.login_button).requestFocus();
            log("Clicked login button");

            login();
        } else if (v.getId() == R.id.login_forgot_pass) {
            // Opens a fixed web page in an external viewer through ACTION_VIEW.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.sportsbooking.example/site/forgot_password"));
            startActivity(intent);
        } else if (v.getId()  == R.id.login_view_password) {
            // Switching to a plain text type shows the password. This handler has no way to switch
            // it back.
            getTextView(R.id.login_password).setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (v.getId() == R.id.menu_back) {
            // The back menu item closes this screen and returns to the previous one.
            finish();
        }

    }

    /**
     * Same request and storage rule as the launcher's translations step, but nothing follows it
     * here.
     */
    void getTranslations() {
        // Call the API to retrieve the translations
        NetworkManager.getInstance().get(
                "translations",
                NetworkManager.api2("translations/"+getString(R.string.language)),
                null,
                new NetworkManager.NetworkManagerDelegate() {

                    @Override
                    public void onSuccess(String identifier, String result) {

                        try {
                            JSONObject obj = new JSONObject(result);

                            // Translations are stored only when "success" is true.
                            if (obj.optBoolean("success", false)) {
                                Globals.put("translations", obj.getJSONObject("translations").toString());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // A network failure leaves the stored translations as they were.
                    @Override
                    public void onError(String identifier, String error) {
                        // Ignore errors and continue
                    }
                }

        );
    }

    /**
     * Sends the field contents exactly as typed. There is no check for empty values before the
     * request.
     */
    void login() {
        // Show loading
        this.log("Entered login function");
        // The loading dialog is hidden as the first step of both callbacks, so it closes whatever
        // the outcome.
        showLoading(R.string.login_loading_title, R.string.login_loading_message);

        final String email = this.getTextFromEditView(R.id.login_email);
        final String pass = this.getTextFromEditView(R.id.login_password);

        // Call the API with the login parameters
        HashMap<String, String> params = new HashMap<>();

        params.put("email", email);
        params.put("password", pass);

        this.log("Email: "+email);

        NetworkManager.getInstance(self).post(
                "login",
                NetworkManager.api("auth/login"),
                params,
                new NetworkManager.NetworkManagerDelegate() {

                    @Override
                    public void onSuccess(String identifier, String result) {
                        log("Login success: " + result);
                        hideLoading();

                        // Log Login result
                        Log.e("[LOGIN]", result);

                        // Prepare JSON object
                        JSONObject data;
                        try {
                            data = new JSONObject(result);
                            log("Parsing JSON response");

                            // A missing or false "success" is a failed login. Only "auth_failed"
                            // and "inactive_account" get handling. Any other reason, or no reason,
                            // returns without a message.
                            if (!data.has("success") || !data.getBoolean("success")) {
                                log("Response was error!");
                                if (data.has("reason")) {
                                    String reason = data.getString("reason");

                                    if (reason.equals("auth_failed")) {
                                        showError(getResources().getString(R.string.login_error));
                                    } else if (reason.equals("inactive_account")) {

                                        // For an inactive account the server must still send
                                        // "user". If it is missing, an exception is thrown and the
                                        // catch shows a server error.
                                        JSONObject user = data.getJSONObject("user");
                                        ACUserProfile profile = new ACUserProfile(user);

                                        // Save profile into globals
                                        Globals.put("user_profile", profile.toString());

                                        // Reactivate account, go to mobile confirm

                                        // Save login settings
                                        SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        // The id comes from the parsed profile here, not from the
                                        // top-level "id" used on full success.
                                        editor.putString("user_id", profile.id);
                                        editor.putString("email", email);
                                        editor.putString("password", Globals.sealPassword(pass));
                                        // apply writes in the background. "logged_once" is not
                                        // set, so this alone does not enable auto-login at launch.
                                        editor.apply();

                                        Intent i = new Intent(self, ConfirmMobileActivity.class);
                                        i.putExtra("email", email);
                                        i.putExtra("mobile", profile.mobile);
                                        // The plain password is passed in the extras, together
                                        // with a flag telling the next screen that it was opened
                                        // from login.
                                        i.putExtra("password", pass);
                                        i.putExtra("comes_from_login", true);
                                        startActivity(i);

                                    }
                                }
                                return;
                            }

                            log("Response was successful");

                            // Parse user
                            JSONObject user = data.getJSONObject("user");
                            ACUserProfile profile = new ACUserProfile(user);

                            // Login successful, save into globals
                            Globals.put("user_profile", profile.toString());

                            // Save login settings
                            SharedPreferences settings = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("user_id", data.getString("id"));
                            editor.putString("email", email);
                            editor.putString("password", Globals.sealPassword(pass));
                            editor.putBoolean("logged_once", true);
                            // commit writes synchronously, so the launcher can auto-login from
                            // these values next time.
                            editor.commit(); // Commit the edits!

                            // Set user ID
                            Globals.userID = data.getString("id");
                            Globals.put("user_id", data.get("id").toString());

                            // Same unconfirmed-account test as in the launcher: "active" is 0, or
                            // "mobile" is present and empty. Here it continues registration
                            // instead of going back to the start screen.
                            if ((user.has("active") && user.getInt("active") == 0) ||
                                    (user.has("mobile") && TextUtils.isEmpty(user.getString("mobile")))) {
                                // User is not confirmed, continue registration
                                Intent i = new Intent(self, RegisterStepThreeActivity.class);
                                i.putExtra("email", email);
                                i.putExtra("mobile", profile.mobile);
                                i.putExtra("password", pass);
                                startActivity(i);


                            } else {
                                navigateToSearch();
                            }
                        }
                        catch (JSONException je) {
                            // A missing or mistyped field shows a server error. Preferences
                            // already committed above are kept.
                            log("JSON Exception: "+je.getMessage()+" > "+je.getStackTrace().toString());
                            Log.e("[LOGIN - ERROR]", je.getMessage());
                            showError(getResources().getString(R.string.login_error_server));
                        }
                    }

                    @Override
                    public void onError(String identifier, String error) {
                        hideLoading();
                        // The transport error is passed to DebugManager, and the user sees only
                        // the generic server message.
                        DebugManager.log(error);

                        showError(getResources().getString(R.string.login_error_server));
                    }
                }

        );

    }

    /**
     * The guard is reset in onResume, so a later login can navigate again after the user returns
     * to this screen.
     */
    void navigateToSearch() {
        if (loggingIn)
            return;
        loggingIn = true;

        log("Navigating to search!");

        Intent intent = new Intent(this, InitialSearchActivity.class);
        startActivity(intent);
    }

    // Part of overriding activity menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
