package vlz.volzskydozor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.mapview.MapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Tests the map screen that picks a report's place. It centres on the last known GPS fix, or on a
 * network fix when GPS has none. It follows a GPS update, moves its single marker to a tapped
 * point, shows that point's street, and hands the place back when done. The StreetGeocoder shadow
 * makes reverse geocoding local and fails it on the UI thread, so the look-up is proved to run in
 * the background. Without location permission the map keeps its default centre and the result
 * carries no place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapYanActivityTest.StreetGeocoder.class)
public class MapYanActivityTest {

    /**
     * The host's ShadowGeocoder keeps its addresses per Geocoder, and the activity makes a new one for each look-up.
     * As the look-up may go to the network, this one refuses the UI thread, as StrictMode would.
     */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Makes Geocoder.isPresent true for every test that uses this shadow.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Fails the look-up on the main looper, so a test passes only if the activity geocodes
            // from a background task.
            if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("network on the UI thread");
            Address address = new Address(Locale.getDefault());
            // The street encodes the latitude to four decimals, so a test can rebuild it: 48.70
            // gives "улица 487000", shown with the house number as "улица 487000, 1".
            address.setThoroughfare("улица " + Math.round(latitude * 10000));
            address.setSubThoroughfare("1");
            return Collections.singletonList(address);
        }
    }

    /** The next test's first Snackbar would wait on this test's last one, which the host no longer times out. */
    @After
    public void tearDown() {
        TestViews.clear();
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix carries an accuracy of 10 metres and the current time as its fix time.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void tap(View view, float x, float y) throws Exception {
        // Lets any earlier Snackbar time out, so the one read after the tap is the street for this
        // tap.
        TestViews.clear();
        long now = SystemClock.uptimeMillis();
        // Down and up at one point and at one time make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the geocoding task and the Snackbar it posts.
        CityService.idle();
    }

    @Test
    public void choosesThePlaceFromTheLocationAndTheTap() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.79, 44.75));

        MapYanActivity activity = Robolectric.buildActivity(MapYanActivity.class).setup().get();
        // Runs any work the start queued before the map is checked.
        CityService.idle();
        MapView mapView = activity.findViewById(R.id.mapyan);
        Map map = mapView.getMap();
        assertEquals(48.79, map.getCameraPosition().getTarget().getLatitude(), 1e-9);
        // The map opens at zoom 17 with one placemark on the fix.
        assertEquals(17f, map.getCameraPosition().getZoom(), 0);
        // Read again below after the map moves, so the test expects this list to follow the
        // marker.
        List<Point> marks = map.getMapObjects().getPlacemarks();
        assertEquals(1, marks.size());
        assertEquals(44.75, marks.get(0).getLongitude(), 1e-9);

        // the one GPS update it follows moves the camera and the marker
        TestViews.clear();
        // A second fix, south and west of the first, must move both the camera and the marker.
        shadowOf(locationManager).simulateLocation(location(48.70, 44.50));
        CityService.idle();
        assertEquals(48.70, map.getCameraPosition().getTarget().getLatitude(), 1e-9);
        assertEquals(48.70, marks.get(0).getLatitude(), 1e-9);

        // a tap above the centre picks a place to the north, and its street shows
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f - 100);
        // The tap moves the one marker rather than adding another.
        assertEquals(1, marks.size());
        double latitude = marks.get(0).getLatitude();
        assertTrue(latitude > 48.70);
        String street = "улица " + Math.round(latitude * 10000) + ", 1";
        assertEquals(street, TestViews.snackbar(activity));

        // Finishes with RESULT_OK and the picked latitude, the longitude and the shown street as
        // extras.
        activity.findViewById(R.id.buttonNext).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(latitude, result.getDoubleExtra(MapYanActivity.KeyLatud, 0), 1e-9);
        assertEquals(44.50, result.getDoubleExtra(MapYanActivity.KeyLong, 0), 1e-9);
        assertEquals(street, result.getStringExtra(MapYanActivity.KeyAdress));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void centresOnTheNetworkFixWhenGpsHasNone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS has no last fix here, so the activity falls back to the enabled network provider's
        // fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(48.75, 44.80));

        MapYanActivity activity = Robolectric.buildActivity(MapYanActivity.class).setup().get();
        Map map = ((MapView) activity.findViewById(R.id.mapyan)).getMap();
        assertEquals(48.75, map.getCameraPosition().getTarget().getLatitude(), 1e-9);
        assertEquals(1, map.getMapObjects().getPlacemarks().size());
    }

    @Test
    public void withoutPermissionShowsTheDefaultCentreAndHandsBackNoPlace() {
        MapYanActivity activity = Robolectric.buildActivity(MapYanActivity.class).setup().get();
        Map map = ((MapView) activity.findViewById(R.id.mapyan)).getMap();
        // Without permission no fix is read, so the camera stays at the activity's own starting
        // point and no marker is placed.
        assertEquals(48.798243012, map.getCameraPosition().getTarget().getLatitude(), 1e-9);
        assertEquals(44.745957738, map.getCameraPosition().getTarget().getLongitude(), 1e-9);
        assertTrue(map.getMapObjects().getPlacemarks().isEmpty());

        // The nextsend button still ends with RESULT_OK, but with no coordinates, so MainActivity
        // would pass 0 for each to SendActivity.
        activity.findViewById(R.id.nextsend).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra(MapYanActivity.KeyLatud));
    }
}
