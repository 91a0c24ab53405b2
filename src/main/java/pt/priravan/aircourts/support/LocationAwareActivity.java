/*
 * Keeps Globals.lastKnownLocation current while a subclass screen is in the foreground: onResume
 * seeds it from the cached fixes of the network and GPS providers and subscribes the listener to
 * both, and onPause unsubscribes it. Without fine location permission it asks once per process,
 * since the flag is static.
 */
package pt.priravan.aircourts.support;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Activity that keeps Globals.lastKnownLocation up to date while it is shown
 */
public class LocationAwareActivity extends ACBaseActivity {

    /**
     * Static, so the permission prompt is shown at most once per process across all these
     * activities.
     */
    private static boolean permissionAsked = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Globals.lastKnownLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(self, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Network goes first, then GPS, so a cached GPS fix, when there is one, overwrites the
            // network fix.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (!manager.getAllProviders().contains(provider)) continue;
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) Globals.lastKnownLocation = last;
                // Updates arrive at most about every 60 seconds or every 50 metres moved.
                manager.requestLocationUpdates(provider, 60000, 50, locationListener);
            }
        } else if (!permissionAsked) {
            permissionAsked = true;
            // A granted permission takes effect the next time onResume runs.
            ActivityCompat.requestPermissions(self, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }
}
