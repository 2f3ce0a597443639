/*
 * Stand-in: the phone's geocoder. Robolectric's answers only the Geocoder a test holds, and the app
 * makes a new one for each lookup; this one answers every Geocoder from the places a run names,
 * nearest first. Not app code. Registered in robolectric.properties.
 */
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static final List<Address> places = new ArrayList<>();

    /** A place on the phone's map: its street and its area. */
    public static void addPlace(double latitude, double longitude, String street, String area) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setThoroughfare(street);
        address.setSubLocality(area);
        places.add(address);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
        List<Address> nearest = new ArrayList<>(places);
        nearest.sort(Comparator.comparingDouble(
                a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        return nearest.subList(0, Math.min(maxResults, nearest.size()));
    }

    @Resetter
    public static void reset() {
        places.clear();
    }
}
