/*
 * Displays the signed-in user's picture, name and a QR code image fetched from the API. onCreate
 * loads the profile from Globals and closes with an error when there is none. Otherwise
 * fillProfile loads both images with Picasso and sets the name. The back menu item is the only
 * click handled.
 */
package pt.priravan.aircourts.v1;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.objects.ACUserProfile;
import pt.priravan.aircourts.support.ACBaseActivity;
import pt.priravan.aircourts.support.CircleTransform;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.NetworkManager;

/**
 * Activity that shows the user's QR code
 */
public class UserQRActivity extends ACBaseActivity implements View.OnClickListener {

    /**
     * Must be set before fillProfile, which dereferences it.
     */
    ACUserProfile profile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_qr);

        // Setup menu
        TextView menuTitle = (TextView)findViewById(R.id.menu_sport);
        menuTitle.setText(getString(R.string.qrcode));

        findViewById(R.id.menu_back).setOnClickListener(this);

        if((profile = Globals.getUserProfile()) == null) {
            showErrorAndFinish(getResources().getString(R.string.edit_profile_no_user_error));
        } else {
            fillProfile();
        }
    }

    void fillProfile() {
        ImageView picture = getImageView(R.id.settings_user_image);
        ImageView qr = getImageView(R.id.settings_user_qr);
        // Same avatar rule as the settings screen: a null or non-http value falls back to the
        // default picture under SITE_URL.
        if(profile.pictureURL != null && profile.pictureURL.contains("http")) {
            Picasso.with(self).load(profile.pictureURL).transform(new CircleTransform()).into(picture);
        } else {
            Picasso.with(self).load(Globals.SITE_URL + "addons/book2p/img/google_user_profile.png").transform(new CircleTransform()).into(picture);
        }

        // Load QR Code
        Picasso.with(self).load(NetworkManager.api2("user_qr?user_id=" + profile.id) + "&token=" + profile.token).into(qr);

        // Null name parts become empty strings, joined by a single space.
        getTextView(R.id.settings_user_name).setText(
                (profile.firstName == null ? "" : profile.firstName)+ " " + (profile.lastName != null ? profile.lastName : ""));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.menu_back) {
            finish();
        }
    }
}
