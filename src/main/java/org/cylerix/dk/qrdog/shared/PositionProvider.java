/*
 * Turns LocationManager updates into a stream of fixes for one listener, with a null for each
 * interval that ended without a fix. start registers this object for every provider name the
 * manager lists (GPS and network under "mixed") and schedules the tick on the main looper.
 * onLocationChanged marks the current interval as served, and tick clears that mark and reports
 * null when no fix came. stop unregisters and cancels the tick, and setInterval restarts a running
 * provider so the updates and the tick both use the new period.
 */
package org.cylerix.dk.qrdog.shared;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Location updates from the LocationManager. The provider is a LocationManager provider name or
 * "mixed" for GPS and network together. Every fix goes to the listener; when an interval passes
 * without a fix the listener gets null, so the caller can count retries.
 */
public class PositionProvider implements LocationListener {
    public interface PositionListener {
        void onPositionChanged(Location location);
    }

    private final LocationManager locationManager;
    private final String provider;
    private final PositionListener listener;
    /**
     * Runs tick on the main looper, the same looper start passes to requestLocationUpdates for the
     * location callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long interval;
    /**
     * Both callbacks check this flag, so a fix already queued when stop ran is dropped rather than
     * passed to the listener.
     */
    private boolean running = false;
    /**
     * Set by every fix and cleared by every tick, so at tick time it tells whether the interval
     * just ended had at least one fix.
     */
    private boolean fixInInterval = false;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running)
                return;
            boolean hadFix = fixInInterval;
            fixInInterval = false;
            // The next tick is posted before the listener runs, so a listener that calls stop or
            // setInterval cancels this next tick instead of having it re-posted afterwards.
            handler.postDelayed(this, interval);
            if (!hadFix)
                listener.onPositionChanged(null);
        }
    };

    public PositionProvider(Activity activity, String provider, long interval, PositionListener listener) {
        this.locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.provider = provider;
        this.interval = interval;
        this.listener = listener;
    }

    private List<String> providers() {
        List<String> names = new ArrayList<String>();
        if ("mixed".equals(provider)) {
            names.add(LocationManager.GPS_PROVIDER);
            names.add(LocationManager.NETWORK_PROVIDER);
        } else {
            names.add(provider);
        }
        return names;
    }

    public PositionProvider start() {
        // Calling stop first unregisters and cancels any earlier tick, so a second start does not
        // double the location updates or the ticks.
        stop();
        running = true;
        fixInInterval = false;
        for (String name : providers()) {
            try {
                // Names the manager does not list are skipped, so under "mixed" a device without
                // GPS still gets network fixes; without location permission SecurityException is
                // printed and only the tick's nulls reach the listener.
                if (locationManager.getAllProviders().contains(name))
                    locationManager.requestLocationUpdates(name, interval, 0, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        handler.postDelayed(tick, interval);
        return this;
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
        locationManager.removeUpdates(this);
    }

    public void setInterval(long interval) {
        this.interval = interval;
        if (running)
            start();
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!running)
            return;
        fixInInterval = true;
        listener.onPositionChanged(location);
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
