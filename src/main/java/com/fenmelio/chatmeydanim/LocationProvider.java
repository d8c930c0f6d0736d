/*
 * Gets a single device position from Play services' fused location provider. connect starts the
 * client. Once it connects, the last known position goes to the callback at once; if there is
 * none, one update is requested and onLocationChanged passes it on. A failed connection, or a
 * SecurityException from a missing location permission, reports null instead. disconnect stops any
 * pending request and closes the client, and does nothing if the client is not connected.
 */
package com.fenmelio.chatmeydanim;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

/**
 * One device position from Play services' fused location: the last known one, or else the first
 * update. handleNewLocation gets null when no position can be had (no connection or no
 * permission), so the caller falls back to the manual country list.
 */
public class LocationProvider implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public interface LocationCallback {
        void handleNewLocation(Location location);
    }

    private final LocationCallback callback;
    private final GoogleApiClient googleApiClient;

    public LocationProvider(Context context, LocationCallback callback) {
        this.callback = callback;
        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    public void connect() {
        googleApiClient.connect();
    }

    public void disconnect() {
        if (googleApiClient.isConnected()) {
            // Updates are removed while the client is still connected, since the fused location
            // calls need a connected client.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location != null) {
                callback.handleNewLocation(location);
            } else {
                LocationRequest request = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                        .setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
            }
        } catch (SecurityException e) {
            // Thrown when location permission has not been granted; null tells the caller to use
            // its fallback.
            callback.handleNewLocation(null);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        callback.handleNewLocation(null);
    }

    @Override
    public void onLocationChanged(Location location) {
        callback.handleNewLocation(location);
    }
}
