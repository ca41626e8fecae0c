/*
 * Stand-in for Google Play services' fused location client. Without Play services, it hands the
 * fixes of the platform's own fused provider (LocationManager "fused") to the callback as
 * LocationResults until the callback is removed; its task fails where that provider is missing
 * or the platform refuses the request.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {
    private static final String FUSED = "fused";
    private final LocationManager locations;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        try {
            if (locations == null || !locations.getAllProviders().contains(FUSED))
                return Task.forFailure(new IllegalStateException("No fused location provider"));
            LocationListener listener = fix -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            locations.requestLocationUpdates(FUSED, request.intervalMillis, 0f, listener, looper);
            LocationListener previous = listeners.put(callback, listener);
            if (previous != null) locations.removeUpdates(previous);
            return Task.forResult(null);
        } catch (RuntimeException refused) {
            return Task.forFailure(refused);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) locations.removeUpdates(listener);
        return Task.forResult(null);
    }
}
