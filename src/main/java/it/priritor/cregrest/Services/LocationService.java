/*
 * Finds the device's current city in stages and reports it through an OnTaskCompleted callback.
 * getCurrentLocation cancels any earlier attempt, then requests GPS updates under a timeout. If
 * GPS is off or times out, it falls back to the network provider when Wi-Fi is on, and reports
 * LOCATION_ERROR if that is unavailable or also times out. The first fix cancels the timeout and
 * the updates, then a background thread reverse-geocodes it and posts the result to a
 * GeocoderHandler, which passes on the city. The listener, the timeout handler and runnable, and
 * the callback are shared fields across these steps.
 */
package it.priritor.cregrest.Services;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import it.priritor.cregrest.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationService {
    private LocationListener locationListener;
    private Context context;
    private LocationManager locationManager;
    /**
     * Callback of the latest getCurrentLocation call; each success or error in the chain goes to
     * whatever this holds when it fires.
     */
    private OnTaskCompleted listenerRef;
    /**
     * Passed to onTaskError when no city could be found.
     */
    public static final String LOCATION_ERROR = "LOCATION_ERROR";
    /**
     * Handler and runnable of the pending timeout; they are replaced at each stage, so a later
     * cancel targets the current stage.
     */
    Handler handler;
    Runnable runnable;

    public LocationService(Context ctx) {
        // set the context
        context = ctx;

        // location manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // returns true if location service is on
    public boolean isGpsLocationServiceEnable() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True only when the Wi-Fi radio is on and the network provider is enabled; with Wi-Fi off it
     * returns false without checking the provider.
     */
    public boolean isWiFiLocationServiceEnable() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        else
            return false;
    }

    /**
     * Must be called on a thread with a Looper, since a Handler is created there for the timeout.
     * Updates from any earlier listener and its pending timeout are removed first, and only the
     * latest callback is kept.
     */
    public void getCurrentLocation(OnTaskCompleted t) {
        if(locationListener != null)
            locationManager.removeUpdates(locationListener);
        if(handler != null)
            handler.removeCallbacks(runnable);

        listenerRef = t;

        // let's get the location
        getGpsLocation();
    }

    private void getGpsLocation() {
        if (isGpsLocationServiceEnable()) {
            locationListener = new GpsWiFiLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2131492870L, 2.1314929E09F, locationListener);
            Logger.printLog(Logger.TAG_MESSAGE, "Finding location by GPS");

            // define the runnable
            runnable = new Runnable() {
                @Override
                public void run() {
                    // timeout
                    Logger.printLog(Logger.TAG_ERROR, "WiFi location timeout");
                    // Stops GPS updates before the network attempt starts, so the old listener
                    // receives no more fixes.
                    locationManager.removeUpdates(locationListener);

                    // let's get the WiFi location
                    getWiFiLocation();
                }
            };

            // start the Timer
            handler = new Handler();
            // The delay is the locationManagerTimeout integer resource, in milliseconds as
            // postDelayed expects. A fix that arrives first removes this runnable in
            // onLocationChanged.
            handler.postDelayed(runnable, context.getResources().getInteger(R.integer.locationManagerTimeout));
        }
        else {
            // getWiFiLocation reports its own error when the network provider is off too.
            getWiFiLocation();
        }
    }

    /**
     * Second stage: same pattern as getGpsLocation but on the network provider, and its timeout
     * ends the chain with LOCATION_ERROR instead of falling back further.
     */
    private void getWiFiLocation() {
        if(isWiFiLocationServiceEnable()) {
            locationListener = new GpsWiFiLocationListener();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2131492870L, 2.1314929E09F, locationListener);
            Logger.printLog(Logger.TAG_MESSAGE, "Finding location by WiFi");

            // define the runnable
            runnable = new Runnable() {
                @Override
                public void run() {
                    // timeout
                    Logger.printLog(Logger.TAG_ERROR, "WiFi location timeout");
                    locationManager.removeUpdates(locationListener);

                    listenerRef.onTaskError(LOCATION_ERROR);
                }
            };

            // start the Timer
            handler = new Handler();
            handler.postDelayed(runnable, context.getResources().getInteger(R.integer.locationManagerTimeout));
        }
        else {
            // The error arrives synchronously, inside the getCurrentLocation call itself when GPS
            // was also off.
            listenerRef.onTaskError(LOCATION_ERROR);
            Logger.printLog(Logger.TAG_ERROR, "location service not available");
        }
    }

    /**
     * One listener class serves both providers, and the first fix delivered ends the search.
     */
    public class GpsWiFiLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            // Cancels the pending timeout first so it cannot fall back or report an error once a
            // fix has arrived.
            if(handler != null)
                handler.removeCallbacks(runnable);

            // REMOVE THE LISTENER
            locationManager.removeUpdates(this);

            // GeocoderHandler is created here, on the thread receiving location callbacks, so the
            // geocoding result is handled on that thread's Looper.
            getAddressFromLocation(location, context, new GeocoderHandler());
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
    }

    /**
     * Reverse-geocodes on a new thread because Geocoder.getFromLocation blocks. It asks for at
     * most one address, and its finally block sends one message to the given handler: SUCCESS with
     * a bundle, or FAILED.
     */
    private static void getAddressFromLocation(final Location location, final Context context, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String locationAddressLine = null;
                String locationAddressCity = null;
                String locationAddressPostalCode = null;

                try {
                    List<Address> list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // A null or empty list leaves every field null and leads to FAILED.
                    if (list != null && list.size() > 0) {
                        Address address = list.get(0);

                        // ...then get its components...
                        locationAddressLine = address.getAddressLine(0);
                        locationAddressCity = address.getLocality();
                        locationAddressPostalCode = address.getPostalCode();
                    }
                } catch (IOException e) {
                    // An I/O failure is only logged; the finally block still reports FAILED.
                    Logger.printLog(Logger.TAG_ERROR, e.getMessage());
                } finally {
                    Message msg = Message.obtain();
                    msg.setTarget(handler);
                    // Success needs both an address line and a city; the postal code may be null
                    // and is stored either way.
                    if (locationAddressLine != null && locationAddressCity != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("AddressLine", locationAddressLine);
                        bundle.putString("AddressCity", locationAddressCity);
                        bundle.putString("AddressPostalCode", locationAddressPostalCode);

                        msg.what = GeocoderHandler.SUCCESS;
                        msg.setData(bundle);

                    } else {
                        msg.what = GeocoderHandler.FAILED;
                    }
                    msg.sendToTarget();
                }
            }
        };
        thread.start();
    }

    /**
     * Turns the geocoder message into a call on listenerRef, running on the Looper of the thread
     * that created it.
     */
    private class GeocoderHandler extends Handler {
        static final int SUCCESS = 1;
        static final int FAILED = 0;

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case SUCCESS: {
                    // get back the data from the message
                    Bundle bundle = message.getData();

                    it.priritor.cregrest.Models.Entities.Location location = new it.priritor.cregrest.Models.Entities.Location();
                    // Only the city is copied into the app's Location entity.
                    location.city = bundle.getString("AddressCity");

                    listenerRef.onTaskCompleted(location);
                    Logger.printLog(Logger.TAG_MESSAGE, location.city);
                }
                break;
                // Any code other than SUCCESS, FAILED included, becomes LOCATION_ERROR.
                default:
                {
                    Logger.printLog(Logger.TAG_ERROR, "Geocoding location error");
                    listenerRef.onTaskError(LOCATION_ERROR);
                }
                break;
            }
        }
    }

}
