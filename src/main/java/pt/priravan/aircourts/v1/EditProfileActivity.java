/*
 * Lets the signed-in user change first name, last name, e-mail and mobile. onCreate fills the form
 * from the profile cached in Globals and closes the screen when there is none. save checks the
 * fields locally, then posts them to the profile endpoint built from that profile's id. A success
 * reply carries the updated user, which replaces the cached profile and the e-mail kept in
 * preferences before the screen closes. Failure reasons from the server map to the same messages
 * registration uses.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
 * Edits the user's names, e-mail and mobile
 */
public class EditProfileActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Loaded from Globals in onCreate; its id picks the endpoint in save, and it keeps the values
     * from before the edit even after a successful save.
     */
    ACUserProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_edit_profile);

        findViewById(R.id.edit_profile_save).setOnClickListener(this);
        findViewById(R.id.menu_back).setOnClickListener(this);

        // Without a cached profile there is nothing to edit, so the screen shows an error and
        // closes with its fields left empty.
        if ((profile = Globals.getUserProfile()) == null) {
            showErrorAndFinish(getResources().getString(R.string.edit_profile_no_user_error));
            return;
        }

        getEditTextView(R.id.edit_profile_first_name).setText(profile.firstName);
        getEditTextView(R.id.edit_profile_last_name).setText(profile.lastName);
        getEditTextView(R.id.edit_profile_email).setText(profile.email);
        getEditTextView(R.id.edit_profile_mobile).setText(profile.mobile);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_profile_save) {
            save();
        } else if (v.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Checks the data as registration does and saves it on the server
     */
    void save() {
        // Values are trimmed before checking and sending, so a first name of only spaces becomes
        // empty and is refused by the first check.
        String firstName = getTextFromEditView(R.id.edit_profile_first_name).trim();
        final String email = getTextFromEditView(R.id.edit_profile_email).trim();
        String mobile = getTextFromEditView(R.id.edit_profile_mobile).trim();
        if (TextUtils.isEmpty(firstName)) {
            Toast.makeText(this, getResources().getString(R.string.register_empty_name), Toast.LENGTH_LONG).show();
            return;
        } else if (!Globals.isValidEmail(email)) {
            Toast.makeText(this, getResources().getString(R.string.register_invalid_email), Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(mobile) || mobile.length() < 6) {
            Toast.makeText(this, getResources().getString(R.string.register_empty_phone), Toast.LENGTH_LONG).show();
            return;
        }

        showLoading(R.string.edit_profile_title, R.string.edit_profile_saving);
        HashMap<String, String> params = new HashMap<>();
        params.put("first_name", firstName);
        // The last name is optional and may be sent as an empty string.
        params.put("last_name", getTextFromEditView(R.id.edit_profile_last_name).trim());
        params.put("email", email);
        params.put("mobile", mobile);

        NetworkManager.getInstance().post("profile", NetworkManager.api("profile/" + profile.id), params,
                new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String identifier, String response) {
                        hideLoading();
                        try {
                            JSONObject mResponse = new JSONObject(response);
                            if (mResponse.optBoolean("success", false)) {
                                // The user object in the reply becomes the cached profile, so
                                // later reads of Globals.getUserProfile see the new values; a
                                // success reply without a user object throws into the catch below,
                                // leaving preferences unchanged and the screen open.
                                Globals.put("user_profile", new ACUserProfile(mResponse.getJSONObject("user")).toString());

                                // Keep the saved login in step with the new e-mail
                                getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("email", email).commit();
                                finish();
                                return;
                            }
                            // getString throws when reason is absent, so a failure without a
                            // reason shows the generic server error, while an unknown reason shows
                            // no message at all.
                            String reason = mResponse.getString("reason");
                            if (reason.equals("already_registered")) {
                                showError(getResources().getString(R.string.register_email_already_exists));
                            } else if (reason.equals("mobile_invalid")) {
                                showError(getResources().getString(R.string.register_empty_phone));
                            } else if (reason.equals("invalid_email")) {
                                showError(getResources().getString(R.string.register_invalid_email));
                            } else if (reason.equals("name_empty")) {
                                showError(getResources().getString(R.string.register_empty_name));
                            } else if (reason.equals("no_auth")) {
                                showError(getResources().getString(R.string.autenticacao_expirada));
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
}
