/*
 * Collects email, phone and password on the second registration screen and posts them to the
 * auth/register endpoint, together with the first name, last name and newsletter flag passed in
 * the launching Intent. onCreate reads those extras and finishes at once if there are none. It
 * then wires the click handlers and builds a searchable country list from the country JSON in
 * Globals. Picking a country comes back through the adapter's delegate callback and sets
 * lastCountryCode, which register() later puts in front of the typed phone number. On success the
 * returned user is stored in Globals and RegisterStepThreeActivity is started with the same data;
 * known failure reasons map to localized error messages.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.adapters.CountryPickerListAdapter;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Activity that registers a regular Aircourts user
 */
public class RegisterStepTwoActivity extends ACBaseActivity implements android.view.View.OnClickListener, CountryPickerListAdapter.CountryPickerListAdapterDelegate {

    // User data
    String firstName = "";
    String lastName = "";
    /**
     * Dial code put in front of the phone number in register(). It keeps this default until
     * onCountryClicked replaces it with the chosen country's dial_code.
     */
    String lastCountryCode = "351";
    /**
     * Holds the flag from the first step as a string. It becomes null when that extra is absent,
     * and register() then sends "0" instead.
     */
    String newsletter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        Bundle extras = getIntent().getExtras();
        // Without extras there are no names to register, so the activity closes before any view is
        // wired.
        if(extras == null) {
            Log.e("[STEP2]","No extras");
            finish();
            return;
        }

        // getString gives null for a missing key. Only newsletter gets a fallback in register(),
        // so the two names are sent exactly as received.
        firstName = extras.getString("name");
        lastName = extras.getString("last_name");
        newsletter = extras.getString("newsletter");

        findViewById(R.id.register_btn).setOnClickListener(this);
        findViewById(R.id.register_view_password).setOnClickListener(this);
        findViewById(R.id.img_country_picker).setOnClickListener(this);
        findViewById(R.id.txt_country_picker).setOnClickListener(this);

        findViewById(R.id.menu_back).setOnClickListener(this);
        findViewById(R.id.menu_front).setOnClickListener(this);

        // The register button also submits when it gains focus, so register() can run from focus
        // as well as from a click.
        getButtonView(R.id.register_btn).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    register();
                }
            }
        });

        // If the country JSON fails to parse, the exception is only printed. The picker then gets
        // no adapter and no search listener, but the rest of the screen still works.
        try {
            // Setup country picker
            final JSONArray jsonCountries = new JSONArray(Globals.strCountries);
            // The full list backs the first adapter and lets the selection logger look up a
            // country by its position.
            final ArrayList<JSONObject> countries = new ArrayList<>();
            for(int i = 0; i < jsonCountries.length(); i++) {
                countries.add(jsonCountries.getJSONObject(i));
            }

            CountryPickerListAdapter adapter = new CountryPickerListAdapter(self, countries);
            // The adapter reports a tapped row through this delegate, and onCountryClicked is this
            // activity's side of that interface.
            adapter.delegate = this;
            final ListView list = (ListView)findViewById(R.id.country_picker_list);
            list.setAdapter(adapter);
            // Selection events are only logged; the real choice arrives through the delegate.
            list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.e("Country", "Country " + position + " selected: " + countries.get(position).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Kept in a local because inside the anonymous TextWatcher, this refers to the watcher
            // and not the activity.
            final RegisterStepTwoActivity localSelf = this;
            EditText country = (EditText)findViewById(R.id.country_picker_search);
            country.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // Rebuilds the list on every keystroke with a case-insensitive substring
                        // match on the country name. For example, typing "an" keeps every name
                        // that contains "an" or "AN". An empty query matches every entry, which
                        // restores the full list.
                        final ArrayList<JSONObject> filteredCountries = new ArrayList<>();
                        for(int i = 0; i < jsonCountries.length(); i++) {
                            if(jsonCountries.getJSONObject(i).getString("name").toLowerCase().contains(s.toString().toLowerCase())) {
                                filteredCountries.add(jsonCountries.getJSONObject(i));
                            }
                        }

                        // A new adapter is installed instead of filtering the old one. It must be
                        // given the delegate again, or taps on filtered rows would never reach
                        // onCountryClicked.
                        CountryPickerListAdapter filteredAdapter = new CountryPickerListAdapter(self, filteredCountries);
                        filteredAdapter.delegate = localSelf;
                        ListView list = (ListView)findViewById(R.id.country_picker_list);
                        list.setAdapter(filteredAdapter);
                        filteredAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // A malformed entry abandons this filter pass and leaves the previous list
                        // on screen.
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // The register button and the forward menu item both submit; the back item only closes the
        // screen.
        if (v.getId() == R.id.register_btn) {
            register();
        } else if (v.getId() == R.id.menu_back) {
            finish();
        } else if (v.getId() == R.id.menu_front) {
            register();
        } else if (v.getId() == R.id.register_view_password) {
            // Switching to plain text reveals the password, and this class never switches it back.
            getTextView(R.id.register_password).setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (v.getId() == R.id.img_country_picker || v.getId() == R.id.txt_country_picker) {
            // Shows the picker overlay and focuses its search field so typing filters at once;
            // onCountryClicked hides the overlay again.
            findViewById(R.id.country_picker).setVisibility(View.VISIBLE);
            findViewById(R.id.country_picker_search).requestFocus();
        }
    }

    /**
     * Validates the fields locally, then posts them. Each check stops at the first failing field
     * with a toast, so the user sees one problem at a time.
     */
    void register() {

        final String email = getEditTextView(R.id.register_email).getText().toString();
        String phone = getEditTextView(R.id.register_phone).getText().toString();
        final String password = getEditTextView(R.id.register_password).getText().toString();
        if (!Globals.isValidEmail(email)) {
            Toast.makeText(this, getResources().getString(R.string.register_invalid_email), Toast.LENGTH_LONG).show();
            return;
        } else if (TextUtils.isEmpty(phone) || phone.length() < 6) {
            Toast.makeText(this, getResources().getString(R.string.register_empty_phone), Toast.LENGTH_LONG).show();
            return;
        } else if (password.length() < 6) {
            Toast.makeText(this, getResources().getString(R.string.register_short_password), Toast.LENGTH_LONG).show();
            return;
        }

        showLoading(R.string.register_loading_title, R.string.register_loading_message);
        // The dial code and phone are joined with no separator: dial code 351 and phone 912345678
        // give 351912345678.
        final String mobile = lastCountryCode + phone;
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        params.put("mobile", mobile);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("newsletter", newsletter != null ? newsletter : "0");

        // The "register" identifier is handed back to both callbacks. Every exit path below hides
        // the loading dialog opened above.
        NetworkManager.getInstance().post("register", NetworkManager.api("auth/register"), params,
                new NetworkManager.NetworkManagerDelegate() {
                    @Override
                    public void onSuccess(String identifier, String response) {
                        Log.e("[REGISTER]", response);
                        try {
                            JSONObject mResponse = new JSONObject(response);
                            // Success needs the key to be present and true; a missing key takes
                            // the failure branch.
                            if(mResponse.has("success") && mResponse.getBoolean("success")) {
                                hideLoading();
                                // Stores the new user's profile, serialized to a string, under
                                // "user_profile" in Globals.
                                Globals.put("user_profile", new ACUserProfile(mResponse.getJSONObject("user")).toString());

                                // Passes the credentials and both names on to step three;
                                // newsletter is not forwarded.
                                Intent intent = new Intent(self, RegisterStepThreeActivity.class);
                                intent.putExtra("email", email);
                                intent.putExtra("mobile", mobile);
                                intent.putExtra("password", password);
                                intent.putExtra("name", firstName);
                                intent.putExtra("last_name", lastName);
                                startActivity(intent);
                                return;
                            } else {
                                hideLoading();
                                // getString throws if "reason" is missing, which lands in the
                                // catch below and shows the generic server error. A reason not
                                // listed here only hides the loader, with no message.
                                String reason = mResponse.getString("reason");
                                if(reason.equalsIgnoreCase("already_registered")) {
                                    showError(getResources().getString(R.string.register_email_already_exists));
                                } else if(reason.equalsIgnoreCase("mobile_invalid")) {
                                    // A server-side rejection of the mobile number reuses the
                                    // local short-phone message.
                                    showError(getResources().getString(R.string.register_empty_phone));
                                } else if(reason.equalsIgnoreCase("invalid_email")) {
                                    showError(getResources().getString(R.string.register_invalid_email));
                                } else if(reason.equalsIgnoreCase("name_empty")) {
                                    showError(getResources().getString(R.string.register_empty_name));
                                } else if(reason.equalsIgnoreCase("password_too_short")) {
                                    showError(getResources().getString(R.string.register_short_password));
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed or incomplete JSON ends here and shows the same message as
                            // a network failure.
                            hideLoading();
                            Log.e("[REGISTER - ERROR]", e.getMessage());
                            showError(getResources().getString(R.string.login_error_server));
                        }
                    }

                    @Override
                    public void onError(String identifier, String message) {
                        // Transport failures hide the loader and show the generic server error.
                        hideLoading();
                        Log.e("[REGISTER - ERROR]", message);
                        showError(getResources().getString(R.string.login_error_server));
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_register_step_two, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCountryClicked(JSONObject country) {
        // Updates the flag, the dial code label and the stored code, then closes the overlay.
        try {
            ImageView flag = (ImageView) findViewById(R.id.img_country_picker);
            TextView code = (TextView)findViewById(R.id.txt_country_picker);
            // Finds the flag drawable by name from the lowercased country code, so code "AB" looks
            // up drawable "ab". getIdentifier returns 0 when no such drawable exists.
            int res = self.getResources().getIdentifier(country.getString("code").toLowerCase(), "drawable", self.getPackageName());
            flag.setImageDrawable(self.getResources().getDrawable(res));
            code.setText(country.getString("dial_code"));
            // This is the value register() puts in front of the phone number.
            lastCountryCode = country.getString("dial_code");
            findViewById(R.id.country_picker).setVisibility(View.GONE);
        } catch (JSONException e) {
            // A JSON error stops part way through, possibly after the flag has changed, and leaves
            // the overlay open with the previous code still stored.
            e.printStackTrace();
        }
    }
}
