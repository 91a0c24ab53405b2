/*
 * Drives the account screens end to end on Robolectric against the stub backend. It covers logging
 * in, three-step registration with an SMS code, reactivating an inactive account, editing the
 * profile and deleting the account, plus the messages each form's checks show. Every flow enters
 * through the launcher. Each step taps a view, then follow waits for the Intent the app started,
 * checks its target and builds that screen from it, so screens must be taken in the order the app
 * opens them. Results are checked on the screen, in the saved preferences and Globals.userID, and
 * in the stub store's rows.
 */
package pt.priravan.aircourts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.v1.ConfirmMobileActivity;
import pt.priravan.aircourts.v1.DeleteAccountActivity;
import pt.priravan.aircourts.v1.EditProfileActivity;
import pt.priravan.aircourts.v1.InitialSearchActivity;
import pt.priravan.aircourts.v1.LauncherActivity;
import pt.priravan.aircourts.v1.LoginActivity;
import pt.priravan.aircourts.v1.RegisterActivity;
import pt.priravan.aircourts.v1.RegisterStepThreeActivity;
import pt.priravan.aircourts.v1.RegisterStepTwoActivity;
import pt.priravan.aircourts.v1.SettingsActivity;
import pt.priravan.aircourts.v1.StartActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stub server and cleared globals from the base class. The store starts
 * with user 1, the EMAIL/PASSWORD login, and user 2, whose account is inactive.
 */
public class AccountTest extends AirCourtsTestBase {

    @Test
    public void logInOpensHomeAndSavesTheLogin() {
        LoginActivity login = loginScreen();
        // Tapping the eye switches the password field to plain text, so its input type becomes
        // TYPE_CLASS_TEXT with no password variation bits.
        click(login, R.id.login_view_password);
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) login.findViewById(R.id.login_password)).getInputType());
        // The forgot-password link starts a VIEW Intent on the site's page rather than an app
        // screen, so nextStarted is used here instead of follow.
        click(login, R.id.login_forgot_pass);
        Intent forgot = nextStarted();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals("https://www.sportsbooking.example/site/forgot_password", forgot.getDataString());

        logIn(login, EMAIL, PASSWORD);
        follow(InitialSearchActivity.class);
        // After login the preferences hold the same values saveLogin writes for a returning user:
        // the e-mail, the sealed password (it differs from the plain one but opens to it) and
        // logged_once. They also hold the user id.
        SharedPreferences prefs = prefs();
        assertEquals(EMAIL, prefs.getString("email", null));
        assertSavedPassword(PASSWORD);
        assertEquals("1", prefs.getString("user_id", null));
        assertTrue(prefs.getBoolean("logged_once", false));
    }

    @Test
    public void registerConfirmsTheMobileWithTheSmsCodeAndLogsIn() {
        // Step one takes the names; step two takes the e-mail, phone and password. Submitting
        // moves on to step three, whose toast says a code was sent.
        submit(stepTwo(stepOne(), "Ana", "Lopes"), "ana.lopes@example.com", "961234567", "segredo1");
        RegisterStepThreeActivity three = follow(RegisterStepThreeActivity.class);
        assertEquals(str(R.string.confirm_mobile_code_sent), toast());
        // A wrong code keeps the user on step three and shows a dialog. The right one is read from
        // the stub's SMS log.
        type(three, R.id.confirm_mobile_code, "x");
        click(three, R.id.confirm_mobile_btn);
        assertEquals(str(R.string.confirm_mobile_wrong_code), dialogMessage());

        // The code goes to the dial code followed by the number: the default 351 in front of
        // 961234567 gives 351961234567.
        type(three, R.id.confirm_mobile_code, server.sms().lastCode("351961234567"));
        click(three, R.id.confirm_mobile_btn);
        follow(InitialSearchActivity.class);
        // Globals.userID now holds the new user's id, which is used to find the server row; the
        // row is active once the code is confirmed.
        Map<String, Object> user = server.store().row("users", Globals.userID);
        assertEquals("ana.lopes@example.com", user.get("email"));
        assertEquals("1", user.get("active"));
        assertTrue(prefs().getBoolean("logged_once", false));
        assertSavedPassword("segredo1");
    }

    @Test
    public void countryPickerFiltersByNameAndSetsFlagAndDialCode() {
        RegisterStepTwoActivity two = stepTwo(stepOne(), "Ana", "Lopes");
        click(two, R.id.txt_country_picker);
        assertEquals(View.VISIBLE, two.findViewById(R.id.country_picker).getVisibility());
        // The search filters countries by name: "uni" leaves two matches, with Reino Unido first.
        type(two, R.id.country_picker_search, "uni");
        ListView list = two.findViewById(R.id.country_picker_list);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Reino Unido", ((TextView) row.findViewById(R.id.cplc_country_name)).getText().toString());

        // Picking a row closes the picker and sets both the dial code text (44) and the flag
        // image, which is built from a drawable resource.
        assertTrue(row.performClick());
        assertEquals(View.GONE, two.findViewById(R.id.country_picker).getVisibility());
        assertEquals("44", text(two, R.id.txt_country_picker));
        ImageView flag = two.findViewById(R.id.img_country_picker);
        assertEquals(R.drawable.gb, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // The chosen dial code is put in front of the typed number: 44 + 7700900123 gives
        // 447700900123 on step three.
        submit(two, "ana.lopes@example.com", "7700900123", "segredo1");
        assertEquals("447700900123", text(follow(RegisterStepThreeActivity.class), R.id.confirm_mobile));
    }

    @Test
    public void inactiveAccountIsReactivatedWithTheSmsCode() {
        // User 2 is inactive, so logging in leads to the mobile confirmation with comes_from_login
        // set instead of home. The password is already saved at this point.
        logIn(loginScreen(), "rita.costa@example.com", "aircourts2");
        ConfirmMobileActivity confirm = follow(ConfirmMobileActivity.class);
        assertTrue(confirm.getIntent().getBooleanExtra("comes_from_login", false));
        assertSavedPassword("aircourts2");
        assertEquals(str(R.string.confirm_mobile_code_sent), toast());
        type(confirm, R.id.confirm_mobile_code, server.sms().lastCode("351934567890"));
        click(confirm, R.id.confirm_mobile_btn);
        follow(InitialSearchActivity.class);
        assertEquals("2", Globals.userID);
        // Confirming the code reactivates the account on the server (deactivated becomes 0) and
        // signs in as user 2.
        assertEquals("0", server.store().row("users", 2).get("deactivated"));
        assertTrue(prefs().getBoolean("logged_once", false));
    }

    @Test
    public void editedProfileIsSavedAndShownInSettings() {
        // settings() returns the controller rather than the activity, so the screen can be paused
        // and resumed below.
        ActivityController<SettingsActivity> settings = settings();
        click(settings.get(), R.id.menu_settings_edit_profile);
        EditProfileActivity edit = follow(EditProfileActivity.class);
        assertEquals(EMAIL, text(edit, R.id.edit_profile_email));
        type(edit, R.id.edit_profile_first_name, "Joana");
        click(edit, R.id.edit_profile_save);
        // Saving calls the server in the background; the edit screen finishes only after the
        // answer arrives on the main looper.
        waitUntil(edit::isFinishing);

        // After resume, settings shows the edited first name with the unchanged last name.
        settings.pause().resume();
        assertEquals("Joana Silva", text(settings.get(), R.id.settings_user_name));
        assertEquals("Joana", server.store().row("users", 1).get("first_name"));
    }

    @Test
    public void deleteAccountNeedsThePasswordThenForgetsTheLogin() {
        click(settings().get(), R.id.menu_settings_delete_account);
        DeleteAccountActivity delete = follow(DeleteAccountActivity.class);
        // A wrong password is refused by the server: a dialog shows and user 1's row is still
        // there.
        type(delete, R.id.delete_account_password, "errada");
        click(delete, R.id.delete_account_btn);
        assertEquals(str(R.string.delete_account_wrong_password), dialogMessage());
        assertNotNull(server.store().row("users", 1));

        type(delete, R.id.delete_account_password, PASSWORD);
        click(delete, R.id.delete_account_btn);
        // The right password deletes the row and returns to the start screen. It also clears the
        // saved login and Globals.userID.
        follow(StartActivity.class);
        assertNull(server.store().row("users", 1));
        assertFalse(prefs().contains("email") || prefs().contains("password") || prefs().contains("logged_once"));
        assertNull(Globals.userID);
    }

    @Test
    public void registrationChecksShowTheirMessages() {
        RegisterActivity one = stepOne();
        // With both names empty, step one stops with a toast. An empty last name alone still
        // passes to step two, so it is refused later, by the server.
        click(one, R.id.register_next);
        assertEquals(str(R.string.register_empty_name), toast());
        RegisterStepTwoActivity two = stepTwo(one, "Ana", "");
        // These are checked on the device and shown as toasts: an e-mail with no @, a five-digit
        // phone and a five-character password.
        submit(two, "ana.lopes", "961234567", "segredo1");
        assertEquals(str(R.string.register_invalid_email), toast());
        submit(two, "ana.lopes@example.com", "96123", "segredo1");
        assertEquals(str(R.string.register_empty_phone), toast());
        submit(two, "ana.lopes@example.com", "961234567", "segre");
        assertEquals(str(R.string.register_short_password), toast());
        // With valid fields the request reaches the server, which refuses the empty last name;
        // server refusals come as dialogs, not toasts.
        submit(two, "ana.lopes@example.com", "961234567", "segredo1");
        assertEquals(str(R.string.register_empty_name), dialogMessage());

        // Clicking next again on the same step one opens a new step two. A taken e-mail is
        // refused, and the count of 2 shows that neither refused submit added a user.
        submit(stepTwo(one, "Ana", "Lopes"), EMAIL, "961234567", "segredo1");
        assertEquals(str(R.string.register_email_already_exists), dialogMessage());
        assertEquals(2, server.store().rows("users").size());
    }

    @Test
    public void profileChecksShowTheirMessages() {
        click(settings().get(), R.id.menu_settings_edit_profile);
        EditProfileActivity edit = follow(EditProfileActivity.class);
        // Each case is first name, last name, e-mail, mobile and the name of the expected string
        // resource. The first three fail on the device; the last three are sent and refused by the
        // server.
        String[][] cases = {
                {"", "Silva", EMAIL, "351912345678", "register_empty_name"},
                {"João", "Silva", "joao.silva", "351912345678", "register_invalid_email"},
                {"João", "Silva", EMAIL, "91234", "register_empty_phone"},
                {"João", "", EMAIL, "351912345678", "register_empty_name"},
                {"João", "Silva", EMAIL, "91234567", "register_empty_phone"},
                {"João", "Silva", "rita.costa@example.com", "351912345678", "register_email_already_exists"}};
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            type(edit, R.id.edit_profile_first_name, c[0]);
            type(edit, R.id.edit_profile_last_name, c[1]);
            type(edit, R.id.edit_profile_email, c[2]);
            type(edit, R.id.edit_profile_mobile, c[3]);
            click(edit, R.id.edit_profile_save);
            // getIdentifier turns the resource name into its id. Cases 0 to 2 answer with toasts
            // and the rest with dialogs, matching where each check runs.
            String message = str(app.getResources().getIdentifier(c[4], "string", app.getPackageName()));
            assertEquals(message, i < 3 ? toast() : dialogMessage());
        }
        // None of the refused saves changed the stored e-mail, and the edit screen stays open
        // throughout.
        assertEquals(EMAIL, server.store().row("users", 1).get("email"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void loginErrorPaths() {
        LoginActivity login = loginScreen();
        logIn(login, EMAIL, "errada");
        assertEquals(str(R.string.login_error), dialogMessage());

        // The test edits the stored row in place, so the next login sees a user with no mobile and
        // is sent to step three to enter one.
        server.store().row("users", 1).put("mobile", "");
        logIn(login, EMAIL, PASSWORD);
        RegisterStepThreeActivity three = follow(RegisterStepThreeActivity.class);
        assertEquals("", text(three, R.id.confirm_mobile));
        // Five digits are too short, so sending the code is refused with a dialog.
        type(three, R.id.confirm_mobile, "91234");
        click(three, R.id.confirm_mobile_send);
        assertEquals(str(R.string.register_empty_phone), dialogMessage());

        // With the server stopped, the login fields still hold the last e-mail and password. The
        // request then fails as a server error rather than as a wrong login.
        server.stop();
        click(login, R.id.login_button);
        assertEquals(str(R.string.login_error_server), dialogMessage());
    }

    private String str(int id) {
        return app.getString(id);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The welcome screen after the launcher has loaded the data */
    private StartActivity start() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return follow(StartActivity.class);
    }

    private LoginActivity loginScreen() {
        click(start(), R.id.start_enter);
        return follow(LoginActivity.class);
    }

    private void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.login_email, email);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
    }

    private RegisterActivity stepOne() {
        click(start(), R.id.start_register);
        return follow(RegisterActivity.class);
    }

    /**
     * May be called more than once on the same step one; each click of next starts a new step two.
     */
    private RegisterStepTwoActivity stepTwo(RegisterActivity one, String name, String lastName) {
        type(one, R.id.register_first_name, name);
        type(one, R.id.register_last_name, lastName);
        click(one, R.id.register_next);
        return follow(RegisterStepTwoActivity.class);
    }

    private void submit(RegisterStepTwoActivity two, String email, String phone, String password) {
        type(two, R.id.register_email, email);
        type(two, R.id.register_phone, phone);
        type(two, R.id.register_password, password);
        click(two, R.id.register_btn);
    }

    /**
     * Signs in with the saved login and waits for home. The settings Intent is checked by hand and
     * then built into a controller, so callers can drive the screen's lifecycle.
     */
    private ActivityController<SettingsActivity> settings() {
        click(signIn(), R.id.sidebar_settings);
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }
}
