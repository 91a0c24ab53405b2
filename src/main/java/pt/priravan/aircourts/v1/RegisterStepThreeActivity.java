/*
 * Confirms a mobile number with a code sent by SMS, then signs the user in. onCreate takes the
 * e-mail, password and mobile from the extras, and sends a code at once when a mobile is given.
 * sendCode can be repeated from its button, for example after the number is edited. confirm posts
 * the typed code with the e-mail, and only a success reply leads to login. login posts the kept
 * credentials, caches the profile and user id in Globals, stores the login in preferences and
 * opens InitialSearchActivity in a new task. ConfirmMobileActivity reuses all of this unchanged.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Last registration step: confirms the mobile number with the code sent by SMS, then logs in
 */
public class RegisterStepThreeActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Copied from the extras in onCreate; every request names the account by this e-mail, and
     * login also sends the password. Bundle.getString returns null for an absent key, so either
     * can end up null.
     */
    String email = "";
    String password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register_step_three);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no account to confirm, so the screen logs and closes.
        if (extras == null) {
            Log.e("[STEP3]", "No extras");
            finish();
            return;
        }

        email = extras.getString("email");
        password = extras.getString("password");
        String mobile = extras.getString("mobile");
        // The number is prefilled but editable; sendCode reads this field, not the extra, so an
        // edited number is the one that receives the code.
        getEditTextView(R.id.confirm_mobile).setText(mobile);

        findViewById(R.id.confirm_mobile_send).setOnClickListener(this);
        findViewById(R.id.confirm_mobile_btn).setOnClickListener(this);
        findViewById(R.id.menu_back).setOnClickListener(this);

        // With no mobile in the extras no code is sent until the user types a number and taps
        // send.
        if (!TextUtils.isEmpty(mobile)) {
            sendCode();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.confirm_mobile_send) {
            sendCode();
        } else if (v.getId() == R.id.confirm_mobile_btn) {
            confirm();
        } else if (v.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Asks the server to send the confirmation code to the mobile
     */
    void sendCode() {
        showLoading(R.string.confirm_mobile_title, R.string.confirm_mobile_loading);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        // Only the mobile comes from the screen; the e-mail ties the code to the account.
        params.put("mobile", getTextFromEditView(R.id.confirm_mobile));

        NetworkManager.getInstance().post("send_mobile_code", NetworkManager.api("auth/send_mobile_code"), params,
                new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String identifier, String response) {
                        hideLoading();
                        try {
                            JSONObject mResponse = new JSONObject(response);
                            if (mResponse.optBoolean("success", false)) {
                                Toast.makeText(self, getResources().getString(R.string.confirm_mobile_code_sent), Toast.LENGTH_LONG).show();
                            } else if (mResponse.optString("reason").equals("mobile_invalid")) {
                                showError(getResources().getString(R.string.register_empty_phone));
                            } else {
                                showError(getResources().getString(R.string.login_error_server));
                            }
                        } catch (JSONException e) {
                            showError(getResources().getString(R.string.login_error_server));
                        }
                    }

                    @Override
                    public void onError(String identifier, String message) {
                        hideLoading();
                        showError(getResources().getString(R.string.login_error_server));
                    }
                });
    }

    /**
     * Sends the code the user typed; when it is right the account is active and the user is logged in
     */
    void confirm() {
        showLoading(R.string.confirm_mobile_title, R.string.confirm_mobile_loading);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        // The code is sent as typed; the server decides whether it matches.
        params.put("code", getTextFromEditView(R.id.confirm_mobile_code));

        NetworkManager.getInstance().post("confirm_mobile", NetworkManager.api("auth/confirm_mobile"), params,
                new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String identifier, String response) {
                        hideLoading();
                        try {
                            JSONObject mResponse = new JSONObject(response);
                            if (mResponse.optBoolean("success", false)) {
                                // A confirmed number does not sign the user in by itself; login
                                // makes a separate auth request with the kept e-mail and password.
                                login();
                            } else if (mResponse.optString("reason").equals("wrong_code")) {
                                showError(getResources().getString(R.string.confirm_mobile_wrong_code));
                            } else {
                                showError(getResources().getString(R.string.login_error_server));
                            }
                        } catch (JSONException e) {
                            showError(getResources().getString(R.string.login_error_server));
                        }
                    }

                    @Override
                    public void onError(String identifier, String message) {
                        hideLoading();
                        showError(getResources().getString(R.string.login_error_server));
                    }
                });
    }

    /**
     * Logs in as LoginActivity does and goes home
     */
    void login() {
        showLoading(R.string.login_loading_title, R.string.login_loading_message);
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);

        NetworkManager.getInstance(self).post("login", NetworkManager.api("auth/login"), params,
                new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String identifier, String result) {
                        hideLoading();
                        try {
                            JSONObject data = new JSONObject(result);
                            // A failed login after a successful confirmation shows the login error
                            // and leaves the user on this screen.
                            if (!data.optBoolean("success", false)) {
                                showError(getResources().getString(R.string.login_error));
                                return;
                            }

                            // Login successful, save into globals
                            Globals.put("user_profile", new ACUserProfile(data.getJSONObject("user")).toString());

                            // Save login settings
                            SharedPreferences.Editor editor = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).edit();
                            // A reply without an id throws here after the profile is already
                            // cached, so nothing is committed, no screen opens, and the server
                            // error is shown.
                            editor.putString("user_id", data.getString("id"));
                            editor.putString("email", email);
                            // The password is passed through Globals.sealPassword before storing;
                            // DeleteAccountActivity removes these same four keys.
                            editor.putString("password", Globals.sealPassword(password));
                            editor.putBoolean("logged_once", true);
                            // commit writes synchronously, so the values are saved before the next
                            // activity starts.
                            editor.commit();

                            // The userID field and the "user_id" global hold the same id;
                            // DeleteAccountActivity clears both.
                            Globals.userID = data.getString("id");
                            Globals.put("user_id", Globals.userID);

                            Intent intent = new Intent(self, InitialSearchActivity.class);
                            // Clearing the task removes every registration screen, so Back from
                            // the search screen cannot return to them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } catch (JSONException e) {
                            showError(getResources().getString(R.string.login_error_server));
                        }
                    }

                    @Override
                    public void onError(String identifier, String error) {
                        hideLoading();
                        showError(getResources().getString(R.string.login_error_server));
                    }
                });
    }
}
