/*
 * Application subclass that builds the app-wide services once per process and hands them out
 * through a static accessor. onCreate stores the instance, sets up the analytics tracker, then
 * creates the current Location holder, the LocationService and both repositories, all on the
 * application context. Trackers are cached in a static map keyed by TrackerName, so repeated
 * lookups share one Tracker. getResource turns a string-resource name into its text, or returns
 * the name itself.
 */
package it.priritor.cregrest;

import android.app.Application;
import android.content.res.Resources;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import it.priritor.cregrest.Models.Entities.Location;
import it.priritor.cregrest.Models.Repositories.CustomizationRepository;
import it.priritor.cregrest.Models.Repositories.ThemeRepository;
import it.priritor.cregrest.Services.LocationService;

import java.util.HashMap;

public class ApplicationSingleton extends Application {
    public Location location;
    public LocationService locationService;
    public ThemeRepository themeRepo;
    public CustomizationRepository customizationRepo;
    private static ApplicationSingleton instance;

    @Override
    public void onCreate() {
        super.onCreate();

        // set the singleton
        instance = this;

        // set up google analytics
        Tracker t = getTracker(ApplicationSingleton.TrackerName.APP_TRACKER);
        // Advertising-id collection and automatic activity tracking are both switched off, so this
        // tracker records no screen views by itself.
        t.enableAdvertisingIdCollection(false);
        t.enableAutoActivityTracking(false);
        GoogleAnalytics.getInstance(this).getLogger().setLogLevel(0);

        // current location
        location = new Location();

        // location controller
        locationService = new LocationService(getApplicationContext());

        // theme repository
        themeRepo = new ThemeRepository(getApplicationContext());

        // customization repository
        customizationRepo = new CustomizationRepository(getApplicationContext());
    }

    /**
     * Returns null until onCreate has run; after that it returns the Application object the
     * framework created.
     */
    public static ApplicationSingleton getInstance() {
        return instance;
    }

    public enum TrackerName {
        APP_TRACKER
    }
    /**
     * Static, so the cache belongs to the class rather than to one instance; getTracker fills it
     * lazily.
     */
    private static HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Synchronized so two threads asking for the same id cannot both create a Tracker. The first
     * call for an id builds one from the global_tracker XML config, and later calls return that
     * cached one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this)
                    .newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }

        return mTrackers.get(trackerId);
    }

    /**
     * getIdentifier yields 0 for an unknown name. So getResource("theme00") returns the string
     * resource named theme00 if one exists, and the text "theme00" otherwise.
     */
    public String getResource(String key) {
        Resources aResources = getResources();
        int resourceId = aResources.getIdentifier(key, "string", getPackageName());
        if (resourceId > 0) {
            return aResources.getString(resourceId);
        } else {
            return key;
        }
    }

}
