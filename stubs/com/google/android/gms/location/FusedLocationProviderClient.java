// Stand-in for Google Play services' fused location client (see LocationServices.java): requests go to
// the platform's LocationManager, the GPS provider for high accuracy and the network provider else.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager mLocationManager;
    private final Map<LocationCallback, LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * This returns void, where the real client returns a Task.
     */
    public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        removeLocationUpdates(callback);
        mListeners.put(callback, listener);
        mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener, looper);
    }

    public void removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = mListeners.remove(callback);
        if (listener != null) mLocationManager.removeUpdates(listener);
    }

    /** The newest of the providers' last known locations, or null when there is none. */
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) last = location;
        }
        // The task is complete on return here, while the real client's task can finish later.
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        source.setResult(last);
        return source.getTask();
    }
}
