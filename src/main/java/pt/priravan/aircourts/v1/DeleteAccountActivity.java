/*
 * Deletes the signed-in account. The password typed on screen is posted to the auth delete
 * endpoint. On a success reply the stored login and the user globals are cleared, and the start
 * screen replaces the whole task. Failure replies are mapped to messages by their reason field,
 * and the screen stays open so the user can try again.
 */
package pt.priravan.aircourts.v1;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Deletes the user's account after asking for the password
 */
public class DeleteAccountActivity extends ACBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws if a window feature is requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_delete_account);

        findViewById(R.id.delete_account_btn).setOnClickListener(this);
        findViewById(R.id.menu_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.delete_account_btn) {
            deleteAccount();
        } else if (v.getId() == R.id.menu_back) {
            finish();
        }
    }

    /**
     * Deletes the account on the server, forgets the login and goes back to the start screen
     */
    void deleteAccount() {
        showLoading(R.string.delete_account_title, R.string.delete_account_loading);
        HashMap<String, String> params = new HashMap<>();
        // The password is sent as typed, untrimmed and without a local empty check, so the server
        // alone decides whether it matches.
        params.put("password", getTextFromEditView(R.id.delete_account_password));

        NetworkManager.getInstance().post("delete_account", NetworkManager.api("auth/delete_account"), params,
                new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String identifier, String response) {
                        hideLoading();
                        try {
                            JSONObject mResponse = new JSONObject(response);
                            if (mResponse.optBoolean("success", false)) {
                                // Removes the same four keys that RegisterStepThreeActivity.login
                                // writes, so nothing of the deleted login stays in preferences;
                                // commit writes them synchronously before the next screen opens.
                                getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).edit()
                                        .remove("email").remove("password").remove("user_id").remove("logged_once")
                                        .commit();
                                Globals.put("user_profile", null);
                                Globals.put("user_id", null);
                                Globals.userID = null;

                                Intent intent = new Intent(self, StartActivity.class);
                                // NEW_TASK together with CLEAR_TASK drops every activity in the
                                // back stack, so Back cannot return to screens of the deleted
                                // account.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else if (mResponse.optString("reason").equals("wrong_password")) {
                                showError(getResources().getString(R.string.delete_account_wrong_password));
                            } else if (mResponse.optString("reason").equals("no_auth")) {
                                showError(getResources().getString(R.string.autenticacao_expirada));
                            }
                        } catch (JSONException e) {
                            // Reached when the body is not valid JSON.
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
