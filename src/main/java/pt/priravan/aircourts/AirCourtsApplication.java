/*
 * Runs once when the app process starts: it registers the FontAwesome and Material icon modules
 * with Iconify, then starts the OneSignal push client with the app id from resources, and installs
 * a handler that copies the additional data of each opened notification into the shared
 * Globals.pushNotificationAction field.
 */
package pt.priravan.aircourts;

import android.app.Application;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import pt.priravan.aircourts.support.Globals;

public class AirCourtsApplication extends Application {

    /**
     * Application start: icon fonts and push notifications
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Iconify.with(new FontAwesomeModule()).with(new MaterialModule());

        OneSignal.initWithContext(this);
        OneSignal.setAppId(getString(R.string.onesignal_app_id));

        // Keep the push's data for the home screen to act on
        OneSignal.setNotificationOpenedHandler(new OneSignal.OSNotificationOpenedHandler() {
            @Override
            public void notificationOpened(OSNotificationOpenedResult result) {
                Globals.pushNotificationAction = result.getNotification().getAdditionalData();
            }
        });
    }
}
