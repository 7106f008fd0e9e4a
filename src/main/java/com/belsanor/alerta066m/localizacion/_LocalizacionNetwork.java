/*
 * Tracks position through the platform LocationManager's network provider and keeps the latest
 * fix, tagged "NETWORK", for polling through isUpdated and getLocalizacion. iniciarLocalizacion
 * may first take a cached last-known fix if it is recent enough, then registers this object for
 * updates. onProviderEnabled reruns it with the saved settings, and detenerLocalizacion
 * unregisters. When Build.DEVICE equals "generic" it stores a fixed coordinate instead of using
 * LocationManager.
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

public class _LocalizacionNetwork implements LocationListener {
	
	private LocationManager locationManager = null;
	/**
	 * Raised by a new fix and cleared by getLocalizacion. The last localizacion is kept, so
	 * repeated gets return the same object.
	 */
	private boolean locationUpdated = false;
	private DatosLocalizacion localizacion = null;
	private Context context;
	/**
	 * Defaults of 30 seconds and 3 metres. Each iniciarLocalizacion call overwrites them, and
	 * onProviderEnabled reuses them.
	 */
	private long mInterval = 30;
	private float mDistance = 3;
	
	public _LocalizacionNetwork(Context context){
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
			// Checks every provider name. Without a network provider, nothing is registered and no
			// fix ever arrives, although locationManager is already set.
			for(String proveedor : proviedores){
				if(proveedor.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)){
					encontrado = true;
				}
			}
			if( encontrado ){
				// With actualizada false and the provider enabled, a cached fix is kept only if
				// its time plus Util.maxTimeLocation seconds lies after now. For example, with a
				// limit of 60, a fix 40 s old is kept and one 70 s old is not.
				if(!actualizada && locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER)){
					Location loc = locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER);
					if(loc != null){
						Date horaLocalizacion = new Date(loc.getTime());
						Calendar cHoraLocalizacion = Calendar.getInstance();
						cHoraLocalizacion.setTime(horaLocalizacion);
						cHoraLocalizacion.add(Calendar.SECOND, Util.maxTimeLocation);
						Date horaActual = new Date();
						if(cHoraLocalizacion.getTime().after(horaActual)){
							// An accepted cached fix gets the current time as its stamp, hiding
							// its real age.
							localizacion = new DatosLocalizacion(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), "NETWORK", new Date());
							locationUpdated = true;
						}
					}
				}
				Util.printDebugLog("iniciarLocalizacion con: "+LocationManager.NETWORK_PROVIDER);
				// Registers even if the provider is disabled. The interval is multiplied by 1000
				// to go from seconds to milliseconds, so 30 becomes 30000.
				locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, (this.mInterval*1000), this.mDistance, this );
			}
		}else{
			// A fixed coordinate with accuracy 1, flagged as updated immediately so callers get a
			// position without any provider.
			localizacion = new DatosLocalizacion(32.628395, -115.478854, 1, "NETWORK", new Date());
			locationUpdated = true;
		}
	}
	
	public void detenerLocalizacion(){
		if(locationManager!=null){
			locationManager.removeUpdates(this);
			Util.printDebugLog("detenerLocalizacion NETWORK");
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		if(location != null){
			localizacion = new DatosLocalizacion(location.getLatitude(), location.getLongitude(), location.getAccuracy(), "NETWORK", new Date());
			locationUpdated = true;
			Calendar ubicacion = Calendar.getInstance();
			ubicacion.setTime(new Date(location.getTime()));
			Util.printDebugLog("nueva ubicacion NETWORK: "+ubicacion.getTime()+" presicion: "+location.getAccuracy());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {
		// Reruns startup with actualizada false so a recent cached fix can be used, and registers
		// this listener again.
		iniciarLocalizacion(false, this.mInterval, this.mDistance);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
