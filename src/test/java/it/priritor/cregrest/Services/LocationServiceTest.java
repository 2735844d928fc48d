/*
 * Checks how the screen fills the city field from a location. A geocoder shadow returns a set
 * address list and records the thread that asked. cityAfterFix starts the activity and sends a
 * location after an optional silent wait. It then waits for the geocoder thread and runs the main
 * looper so the answer lands. The tests vary which provider is on, how long GPS stays silent and
 * whether the geocoder finds anything; the last one checks that, with network location off, a
 * dialog leads to the location settings.
 */
package it.priritor.cregrest.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import it.priritor.cregrest.MainActivity;
import it.priritor.cregrest.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The city lookup as MainActivity starts it, with Robolectric's location host as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.CityGeocoder.class)
public class LocationServiceTest {
    /** Reverse geocoding that answers with the addresses a test sets, on the thread that asks. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * The list is static, so it outlives each test; setUp replaces it before every test.
         */
        static List<Address> addresses = new ArrayList<Address>();
        /**
         * It is written on the geocoding thread and read by the test thread, hence volatile.
         */
        static volatile Thread caller;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            caller = Thread.currentThread();
            // An empty list stands for geocoding that finds nothing.
            return addresses;
        }
    }

    private Context app;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Network location is on, else the settings dialog opens at start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Address milano = new Address(Locale.ITALY);
        milano.setAddressLine(0, "Piazza del Duomo");
        milano.setLocality("Milano");
        CityGeocoder.addresses = new ArrayList<Address>();
        CityGeocoder.addresses.add(milano);
        CityGeocoder.caller = null;
    }

    /** Starts the screen, lets silentMillis pass without a fix, then sends one from provider. */
    private String cityAfterFix(String provider, long silentMillis) throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText city = activity.findViewById(R.id.LocationEditText);
        // The preset text shows whether the lookup replaced it or left it alone.
        city.setText("Roma");
        // With silentMillis at the timeout, the activity gives up on GPS before the location
        // arrives.
        ShadowLooper.idleMainLooper(silentMillis, TimeUnit.MILLISECONDS);
        Location fix = new Location(provider);
        fix.setLatitude(45.46);
        fix.setLongitude(9.19);
        fix.setTime(System.currentTimeMillis());
        // Delivers the location to the listeners registered for its provider; idling then runs
        // anything they posted.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // the geocoder runs on a thread of its own and posts its answer to the main looper
        for (int i = 0; i < 500 && CityGeocoder.caller == null; i++) {
            // Waits at most 500 × 10 ms, five seconds, for the geocoder to be called.
            Thread.sleep(10);
        }
        // If it never was, no answer is coming and the text is returned as it stands.
        if (CityGeocoder.caller != null) {
            // Joining makes sure the thread has finished, so its answer is posted before the last
            // idle runs it.
            CityGeocoder.caller.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return city.getText().toString();
    }

    @Test
    public void gpsFixFillsCity() throws Exception {
        // With no silent wait, the GPS location itself gives Milano.
        assertEquals("Milano", cityAfterFix(LocationManager.GPS_PROVIDER, 0));
        // Logger writes nothing while DEBUG is off
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG_MESSAGE).isEmpty());
    }

    @Test
    public void gpsOffNetworkFixFillsCity() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals("Milano", cityAfterFix(LocationManager.NETWORK_PROVIDER, 0));
    }

    @Test
    public void gpsTimeoutFallsBackToNetwork() throws Exception {
        long timeout = app.getResources().getInteger(R.integer.locationManagerTimeout);
        // The location comes from the network provider only after GPS has been silent for the
        // whole timeout.
        assertEquals("Milano", cityAfterFix(LocationManager.NETWORK_PROVIDER, timeout));
    }

    @Test
    public void failedGeocodingKeepsText() throws Exception {
        CityGeocoder.addresses = new ArrayList<Address>();
        // Nothing found leaves Roma in the field.
        assertEquals("Roma", cityAfterFix(LocationManager.GPS_PROVIDER, 0));
    }

    @Test
    public void wifiLocationOffAsksForSettings() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Accepting the dialog opens the system location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
