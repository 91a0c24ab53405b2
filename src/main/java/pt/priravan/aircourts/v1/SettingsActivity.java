/*
 * Shows the signed-in user's picture, name and email above a list of settings entries, each of
 * which opens another screen or a share chooser. onCreate loads the profile from
 * Globals.getUserProfile and closes the screen with an error if there is none. onResume reads the
 * profile again, so edits made elsewhere appear on return. fillProfile renders whatever the
 * profile field currently holds.
 */
package pt.priravan.aircourts.v1;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.CircleTransform;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.SideBarActivity;

/**
 * Activity that shows the user's settings
 */
public class SettingsActivity extends SideBarActivity implements View.OnClickListener {

    /**
     * Cached user profile. fillProfile reads it without a null check, so it must be set before
     * that call.
     */
    ACUserProfile profile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        setupSidebar();

        // Setup menu
        getTextView(R.id.menu_title).setText(getString(R.string.definicoes));

        // Setup callbacks
        findViewById(R.id.menu_settings_delete_account).setOnClickListener(this);
        findViewById(R.id.menu_settings_edit_profile).setOnClickListener(this);
        findViewById(R.id.menu_settings_invite).setOnClickListener(this);
        findViewById(R.id.menu_settings_payment_methods).setOnClickListener(this);
        findViewById(R.id.menu_settings_terms).setOnClickListener(this);
        findViewById(R.id.menu_settings_qr).setOnClickListener(this);

        // The assignment inside the test both loads the profile and checks it; with no user there
        // is nothing to show, so the screen closes.
        if((profile = Globals.getUserProfile()) == null) {
            showErrorAndFinish(getResources().getString(R.string.edit_profile_no_user_error));
        } else {
            fillProfile();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show the profile as last saved (it may have been edited)
        if((profile = Globals.getUserProfile()) != null) {
            fillProfile();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_settings_delete_account) {
            startActivity(new Intent(self, DeleteAccountActivity.class));
        } else if (v.getId() == R.id.menu_settings_edit_profile) {
            startActivity(new Intent(this, EditProfileActivity.class));
        } else if (v.getId() == R.id.menu_settings_terms) {
            // Opens the terms page in an external viewer, at a path under SITE_URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.SITE_URL + "index.php/site/terms")));
        } else if (v.getId() == R.id.menu_settings_payment_methods) {
            startActivity(new Intent(this, PaymentMethodsActivity.class));
        } else if (v.getId() == R.id.menu_settings_qr) {
            startActivity(new Intent(this, UserQRActivity.class));
        } else if (v.getId() == R.id.menu_settings_invite) {
            // Shares a plain-text invitation through the system chooser, so the user can pick any
            // app that accepts ACTION_SEND.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.experimentei_a_aircourts));
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, null));
        }
        // The superclass onClick runs for every view, whether or not a branch above matched it.
        super.onClick(v);
    }

    void fillProfile() {
        ImageView picture = getImageView(R.id.settings_user_image);
        // Only values containing "http" are loaded as the picture. A null or any other value falls
        // back to the default avatar under SITE_URL. Both images are cropped to a circle.
        if(profile.pictureURL != null && profile.pictureURL.contains("http")) {
            Picasso.with(self).load(profile.pictureURL).transform(new CircleTransform()).into(picture);
        } else {
            Picasso.with(self).load(Globals.SITE_URL + "addons/book2p/img/google_user_profile.png").transform(new CircleTransform()).into(picture);
        }
        // Null name parts become empty strings, so a missing last name shows the first name
        // followed by a trailing space.
        getTextView(R.id.settings_user_name).setText(
                (profile.firstName == null ? "" : profile.firstName)+ " " + (profile.lastName != null ? profile.lastName : ""));
        getTextView(R.id.settings_user_email).setText(profile.email);
    }
}
