/*
 * Tracks position through the platform LocationManager's GPS provider and keeps the latest fix for
 * polling through isUpdated and getLocalizacion. iniciarLocalizacion may first take a cached
 * last-known fix if it is recent enough, then registers this object for updates with the given
 * interval and distance. onProviderEnabled reruns it with the saved settings, and
 * detenerLocalizacion unregisters. When Build.DEVICE equals "generic" it skips LocationManager and
 * stores a fixed coordinate instead.
 */
package com.belsanor.alerta066m.localizacion;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.DatosLocalizacion;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class _LocalizacionGPS implements LocationListener {
	
	private LocationManager locationManager = null;
	private boolean locationUpdated = false;
	private DatosLocalizacion localizacion = null;
	private Context context;
	/**
	 * Defaults of 30 seconds and 3 metres. Each iniciarLocalizacion call overwrites them, and
	 * onProviderEnabled reuses them.
	 */
	private long mInterval = 30;
	private float mDistance = 3;
	
	public _LocalizacionGPS(Context context){
		this.context = context;
	}

	public boolean isUpdated(){
		return (locationUpdated && localizacion!=null);
	}
	
	public DatosLocalizacion getLocalizacion(){
		locationUpdated = false;
		return localizacion;
	}
	
	public void iniciarLocalizacion(boolean actualizada, long mInterval, float mDistance){
		this.mInterval = mInterval;
		this.mDistance = mDistance;
		boolean encontrado = false;
		if(!"generic".equalsIgnoreCase(Build.DEVICE)){
			locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			List<String> proviedores = locationManager.getAllProviders();
			// Scans every provider name without stopping at the first match. If GPS is not listed,
			// nothing is registered, no fix ever arrives and detenerLocalizacion still finds a
			// manager to call.
			for(String proveedor : proviedores){
				if(proveedor.equalsIgnoreCase(LocationManager.GPS_PROVIDER)){
					encontrado = true;
				}
			}
			if( encontrado ){
				// With actualizada false and GPS enabled, a cached fix is kept only if its time
				// plus Util.maxTimeLocation seconds is still after now. For example, with a limit
				// of 120, a fix taken 90 s ago is kept and one taken 150 s ago is ignored.
				if(!actualizada && locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER)){
					Location loc = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER);
					if(loc != null){
						Date horaLocalizacion = new Date(loc.getTime());
						Calendar cHoraLocalizacion = Calendar.getInstance();
						cHoraLocalizacion.setTime(horaLocalizacion);
						cHoraLocalizacion.add(Calendar.SECOND, Util.maxTimeLocation);
						Date horaActual = new Date();
						if(cHoraLocalizacion.getTime().after(horaActual)){
							// An accepted cached fix is stamped with the current time, not its own
							// age.
							localizacion = new DatosLocalizacion(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), "GPS", new Date());
							locationUpdated = true;
						}
					}
				}
				Util.printDebugLog("iniciarLocalizacion con: "+LocationManager.GPS_PROVIDER);
				// Registers whether or not the provider is currently enabled. The interval is
				// converted from seconds to milliseconds, so 30 becomes 30000.
				locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, (this.mInterval*1000), this.mDistance, this );
			}
		}else{
			// A fixed coordinate with accuracy 1, flagged as updated immediately so callers get a
			// position without any provider.
			localizacion = new DatosLocalizacion(32.628395, -115.478854, 1, "GPS", new Date());
			locationUpdated = true;
		}
	}
	
	public void detenerLocalizacion(){
		if(locationManager!=null){
			locationManager.removeUpdates(this);
			Util.printDebugLog("detenerLocalizacion GPS");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			localizacion = new DatosLocalizacion(location.getLatitude(), location.getLongitude(), location.getAccuracy(), "GPS", new Date());
			locationUpdated = true;
			Calendar ubicacion = Calendar.getInstance();
			ubicacion.setTime(new Date(location.getTime()));
			Util.printDebugLog("nueva ubicacion GPS: "+ubicacion.getTime()+" presicion: "+location.getAccuracy());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Restarts with actualizada false so a recent cached fix can be picked up again, and
		// registers this same listener once more.
		iniciarLocalizacion(false, this.mInterval, this.mDistance);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
