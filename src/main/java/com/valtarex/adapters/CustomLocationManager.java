package com.valtarex.adapters;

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
 * Singleton that hands one location to a LocationValue callback. The most accurate last known fix
 * of the enabled providers is delivered at once; without one, the next fix from any enabled
 * provider is awaited for up to LOCATION_TIMEOUT_MS. The callback receives null when location
 * access is denied, no provider is enabled, or no fix arrives in time. Callbacks run on the main
 * thread.
 */
public class CustomLocationManager {

    private static final long LOCATION_TIMEOUT_MS = 30000;

    private static CustomLocationManager instance;

    private CustomLocationManager() {
    }

    public static synchronized CustomLocationManager getCustomLocationManager() {
        if (instance == null) {
            instance = new CustomLocationManager();
        }
        return instance;
    }

    public void getCurrentLocation(Context context, final LocationValue locationValue) {
        final LocationManager locationManager =
                (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        final Handler handler = new Handler(Looper.getMainLooper());

        List<String> providers = new ArrayList<String>();
        if (locationManager != null) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    providers.add(provider);
                }
            }
        }
        if (providers.isEmpty()) {
            deliver(handler, locationValue, null);
            return;
        }

        try {
            Location best = null;
            for (String provider : providers) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getAccuracy() < best.getAccuracy())) {
                    best = last;
                }
            }
            if (best != null) {
                deliver(handler, locationValue, best);
                return;
            }

            // No stored fix: wait for the first update from any enabled provider.
            final boolean[] done = {false};
            final LocationListener[] holder = new LocationListener[1];
            final Runnable timeout = new Runnable() {
                @Override
                public void run() {
                    if (done[0]) return;
                    done[0] = true;
                    locationManager.removeUpdates(holder[0]);
                    locationValue.getCurrentLocation(null);
                }
            };
            holder[0] = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (done[0]) return;
                    done[0] = true;
                    handler.removeCallbacks(timeout);
                    locationManager.removeUpdates(this);
                    locationValue.getCurrentLocation(location);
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
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, 0, 0, holder[0], Looper.getMainLooper());
            }
            handler.postDelayed(timeout, LOCATION_TIMEOUT_MS);
        } catch (SecurityException e) {
            // Location permission has not been granted.
            deliver(handler, locationValue, null);
        }
    }

    private static void deliver(Handler handler, final LocationValue locationValue, final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                locationValue.getCurrentLocation(location);
            }
        });
    }
}
