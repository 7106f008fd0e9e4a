/*
 * Gets device positions from the Google Play services fused location provider and keeps the latest
 * one for callers to poll. iniciarLocalizacion builds a high-accuracy LocationRequest and connects
 * a GoogleApiClient. Updates are requested only once onConnected fires, and each onLocationChanged
 * replaces the stored DatosLocalizacion and raises a flag. Callers check isUpdated, fetch with
 * getLocalizacion (which clears the flag) and stop with detenerLocalizacion.
 */
package com.belsanor.alerta066m.localizacion;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.DatosLocalizacion;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;
import java.util.Date;

public class LocalizacionGP implements LocationListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	
	/**
	 * Set by onLocationChanged and cleared by getLocalizacion, so isUpdated reports a position not
	 * yet fetched. localizacion itself is kept, so a later get returns the same last fix.
	 */
	private boolean locationUpdated = false;
	private DatosLocalizacion localizacion = null;
	private Context context;
	
	private GoogleApiClient mGoogleApiClient;

	private final int MILLISECONDS_PER_SECOND = 1000;
	private final int UPDATE_INTERVAL_IN_SECONDS_EMERGENCY = 10;
	private final int FASTEST_INTERVAL_IN_SECONDS_EMERGENCY = 5;
	private final int UPDATE_INTERVAL_IN_SECONDS_SERVICE = 600;
	private final int FASTEST_INTERVAL_IN_SECONDS_SERVICE = 600;

	/**
	 * Intervals in milliseconds. Emergency mode asks for 1000 × 10 = 10000 with a 1000 × 5 = 5000
	 * floor; service mode uses 1000 × 600 = 600000 for both.
	 */
	private final long UPDATE_INTERVAL_EMERGENCY = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS_EMERGENCY;
	private final long FASTEST_INTERVAL_EMERGENCY = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS_EMERGENCY;
	private final long UPDATE_INTERVAL_SERVICE = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS_SERVICE;
	private final long FASTEST_INTERVAL_SERVICE = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS_SERVICE;
	
	public LocalizacionGP(Context context){
		this.context = context;
	}
	
	public boolean isUpdated(){
		return (locationUpdated && localizacion!=null);
	}
	
	public DatosLocalizacion getLocalizacion(){
		locationUpdated = false;
		return localizacion;
	}
	
	private LocationManager locationManager = null;
	LocationRequest mLocationRequest;

	public void iniciarLocalizacion(boolean isEmergency){
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Util.printDebugLog("iniciarLocalizacion con GooglePlayServices");
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// isEmergency picks the whole interval pair, so the two modes never mix within one
		// request.
		mLocationRequest.setInterval(isEmergency?UPDATE_INTERVAL_EMERGENCY:UPDATE_INTERVAL_SERVICE);
		mLocationRequest.setFastestInterval(isEmergency?FASTEST_INTERVAL_EMERGENCY:FASTEST_INTERVAL_SERVICE);
		mGoogleApiClient = new GoogleApiClient.Builder(context)
						.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		// connect returns immediately, and no updates are requested until onConnected runs.
		// isUpdated therefore stays false until the first fix after the connection.
		mGoogleApiClient.connect();
	}

	/**
	 * Updates are removed only while connected, and any error there is swallowed so disconnect
	 * still runs. Before iniciarLocalizacion has run, the client is null and this does nothing.
	 */
	public void detenerLocalizacion(){
		if(mGoogleApiClient != null){
			if(mGoogleApiClient.isConnected()){
				try{
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
				}catch(Exception ex){}
			}
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			// The stored time is the moment of the callback (new Date()), not location.getTime();
			// the fix's own time appears only in the log line.
			localizacion = new DatosLocalizacion(location.getLatitude(), location.getLongitude(), location.getAccuracy(), "GPS", new Date());
			locationUpdated = true;
			Calendar ubicacion = Calendar.getInstance();
			ubicacion.setTime(new Date(location.getTime()));
			Util.printDebugLog("nueva ubicacion GP: "+ubicacion.getTime()+" presicion: "+location.getAccuracy());
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Uses the request built in iniciarLocalizacion and passes this object as the listener, so
		// fixes arrive in onLocationChanged.
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}
}
