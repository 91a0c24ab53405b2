/*
 * Acts as the entry screen: it offers login and registration, shows a tutorial overlay once, and
 * logs the app's signing-key hash at startup. onCreate reads a version number held in Globals, and
 * finishes immediately when launched with the EXIT extra. Both entry buttons compare that version
 * with Globals.CURRENT_VERSION. If the stored one is higher, they show an update prompt that opens
 * a link instead of continuing. Dismissing the tutorial fades it out and records "tutorial_shown"
 * in shared preferences so later launches hide it. onPageSelected keeps the page indicator dots in
 * step with the pager.
 */
package pt.priravan.aircourts.v1;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pt.priravan.aircourts.R;
import pt.priravan.aircourts.support.Globals;
import pt.priravan.aircourts.support.LocationAwareActivity;

/**
 * Activity which is the first activity the user sees when entering the Aircourts app
 */
public class StartActivity extends LocationAwareActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    // Tutorial ViewPager
    ViewPager viewPager = null;

    // Current version
    int version = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A missing value counts as 0. A present but non-numeric value would make parseInt throw
        // NumberFormatException here.
        version = Globals.get("version") == null ? 0 : Integer.parseInt(Globals.get("version"));

        // When the EXIT extra is true, the activity finishes before any layout is inflated.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }

        log("Entering start activity");

        // Setup view
        setContentView(R.layout.activity_start);
        // Returning users who already dismissed the tutorial never see it.
        if (getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("tutorial_shown", false))
            findViewById(R.id.start_tutorial).setVisibility(View.GONE);
        findViewById(R.id.start_enter).setOnClickListener(this);
        findViewById(R.id.start_register).setOnClickListener(this);
        findViewById(R.id.tutorial_dismiss_button).setOnClickListener(this);

        // Get android key
        getAndroidKey();
    }

    @Override
    public void onPageSelected(int position) {

        // Only the dot whose index equals the selected page gets the blue drawable, and every
        // other dot goes gray. With 4 dots and position 2, dot 2 is blue and dots 0, 1 and 3 are
        // gray.
        LinearLayout layout = getLinearLayout(R.id.viewPagerCountDots);
        for(int i = 0; i < layout.getChildCount(); i++) {
            View dot = layout.getChildAt(i);
            if(i == position) {
                // setBackground does not exist on old API levels, so the NoSuchMethodError
                // fallback uses the deprecated setBackgroundDrawable.
                try {
                    dot.setBackground(getResources().getDrawable(R.drawable.rounded_blue_dot));
                } catch (NoSuchMethodError e) {
                    dot.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_blue_dot));
                }
            } else {
                try {
                    dot.setBackground(getResources().getDrawable(R.drawable.rounded_gray_dot));
                } catch (NoSuchMethodError e) {
                    dot.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_gray_dot));
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.start_enter) {
            // A stored version above this build's CURRENT_VERSION blocks entry and prompts an
            // update. An equal or lower version goes on to login.
            if(version > Globals.CURRENT_VERSION) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://goo.gl/RtRiJn"));
                showErrorAndGoTo(getString(R.string.actualize_a_aircourts), intent);
            } else {
                log("Clicked enter button");
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else if (view.getId() == R.id.start_register) {
            // Same version check as the enter button, leading to registration when it passes.
            if(version > Globals.CURRENT_VERSION) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://goo.gl/RtRiJn"));
                showErrorAndGoTo(getString(R.string.actualize_a_aircourts), intent);
            } else {
                log("Clicked register button");
                startActivity(new Intent(this, RegisterActivity.class));
            }
        } else if (view.getId() == R.id.tutorial_dismiss_button) {
            // Fades the overlay's alpha from 1 to 0 over 500 ms. The listener below then removes
            // it from the layout once the animation ends.
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(findViewById(R.id.start_tutorial), "alpha", 1f, 0f);
            fadeOut.setDuration(500);
            AnimatorSet mAnimationSet = new AnimatorSet();
            mAnimationSet.play(fadeOut);
            mAnimationSet.start();
            mAnimationSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    findViewById(R.id.start_tutorial).setVisibility(View.GONE);
                }
            });
            // The flag is written with a synchronous commit as soon as the button is clicked, not
            // after the fade. A later launch therefore hides the tutorial even if the animation is
            // interrupted.
            SharedPreferences prefs = getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("tutorial_shown", true).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_start, menu);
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

    /**
     * Logs the hash of the app's signing key
     */
    void getAndroidKey() {
        // Looks up the signatures by a fixed package name. For each one it takes a SHA digest of
        // the bytes and logs it Base64-encoded, both to logcat and through log(). A missing
        // package or algorithm is ignored silently, so startup continues without output.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "pt.priravan.aircourts",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the encoded string with a line break.
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.e("MY KEY HASH:", hash);
                log(hash);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
}
