// Stand-in for Google Play services' FusedLocationProviderApi: forwards the platform LocationManager's GPS and network fixes to a LocationListener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = locationManager(client);
        android.location.LocationListener forwarder = forwarders.computeIfAbsent(listener, l -> l::onLocationChanged);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                // Only the request's interval is passed on. Its priority and fastest interval are
                // ignored, unlike the fused provider, which uses them.
                manager.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
