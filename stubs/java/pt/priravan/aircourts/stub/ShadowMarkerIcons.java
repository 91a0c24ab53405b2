/* Stands in for Google Play services' map start-up, which readies the map marker icons on a device; Play services are not on this host. */
package pt.priravan.aircourts.stub;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Marker icons for Search and Favorites' map: none, as the map draws nothing here. Registered in robolectric.properties. */
@Implements(BitmapDescriptorFactory.class)
public class ShadowMarkerIcons {
    @Implementation
    protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // Always null and ignores the bitmap, unlike Play services' fromBitmap, which returns a
        // descriptor.
        return null;
    }
}
