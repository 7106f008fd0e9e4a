/*
 * Shows a map that follows the device's location and drops a marker on it. Under the map, a text
 * view shows the value WSGeneral.getUbicacionSVC returns for that point. onCreate asks for the map
 * asynchronously and schedules a background blinker. onMapReady then turns on location tracking
 * and registers this activity as the listener, so each fix recenters the camera. The first fix
 * also fetches the municipality for the action-bar subtitle on a plain thread. The
 * buscandoDomicilio flag lets only one AddressTask run at a time, and that task's onPostExecute
 * clears the flag.
 */
package com.belsanor.alerta066m.activities;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MainCompact extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener {
    private GoogleMap mMap;

    private Marker mMarker;
    /**
     * True from the moment an AddressTask starts until its onPostExecute runs. While it is set,
     * later fixes still move the camera but do not replace the marker or start another lookup.
     */
    private boolean buscandoDomicilio = false;

    private TextView tvDomicilio;

    private AddressTask addressTask;
    private boolean toogleBG;
    /**
     * Cleared on the first fix, so the municipality subtitle is fetched only once per activity
     * instance.
     */
    private boolean primeraUbicacion = true;

    private MenuItem miGPS;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_compact);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until onMapReady runs, so the location listener is registered only after
        // that callback.
        mapFragment.getMapAsync(this);

        // Declared final so the anonymous Runnable below can capture it.
        final LinearLayout llBackground = (LinearLayout) findViewById(R.id.activity_main_compact);

        handler = new Handler();
        // Starts blinking the background 20000 ms after creation, then re-posts itself every 1000
        // ms until onDestroy removes it, alternating between two fixed colors.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(toogleBG)
                {
                    llBackground.setBackgroundColor(286331340);
                    toogleBG=false;
                }
                else
                {
                    llBackground.setBackgroundColor(305419946);
                    toogleBG=true;
                }
                // Posting itself again from inside run keeps the colors alternating every 1000 ms
                // after the first 20000 ms delay.
                handler.postDelayed(this, 1000);
            }
        }, 20000);

        inicializarGraficos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending callback on this handler, which ends the self-reposting
        // blink loop.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        miGPS = menu.findItem(R.id.action_gps);

        /*	Check gps status	*/
        final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
        // The icon reflects the GPS provider state only when the menu is built; nothing shown here
        // updates it later.
        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            menu.findItem(R.id.action_gps).setIcon(R.drawable.icon_gps_off);
        }
        else
        {
            menu.findItem(R.id.action_gps).setIcon(R.drawable.icon_gps_on);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void inicializarGraficos()
    {
        // The title is the Util.getNombre value in upper case.
        getSupportActionBar().setTitle(Util.getNombre(this).toUpperCase());
        tvDomicilio = (TextView) findViewById(R.id.tv_main_compact_domicilio);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Applies the custom style, enables the map controls and starts listening for location changes.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_style_map));

        mMap.getUiSettings().setAllGesturesEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setZoomGesturesEnabled(true);
        mMap.getUiSettings().setRotateGesturesEnabled(true);

        // After this, the map delivers location fixes to onMyLocationChange through the listener
        // registered on the next line.
        mMap.setMyLocationEnabled(true);
        mMap.setOnMyLocationChangeListener(this);
    }

    @Override
    public void onMyLocationChange(final Location location) {

        if(primeraUbicacion)
        {
            primeraUbicacion = false;
            // The web service call runs off the UI thread, and the subtitle is set through
            // runOnUiThread because the action bar may only be touched on the main thread.
            new Thread()
            {
                @Override
                public void run() {
                    final String municipio = WSGeneral.getUbicacionSVC(location.getLatitude(), location.getLongitude()).getMunicipio();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSupportActionBar().setSubtitle(municipio);
                        }
                    });
                }
            }.start();

        }

        /*   ACERCAMOS LA PANTALLA   */
        float zoom;
        // A zoom below 6 is treated as the wide initial view and jumps to 17, so 3 becomes 17.
        // Otherwise the user's zoom is kept, so 12 stays 12.
        if (mMap.getCameraPosition().zoom < 6)
            zoom = 17f;
        else
            zoom = mMap.getCameraPosition().zoom;

        // Only the target changes; the current tilt and bearing are carried over so the
        // recentering does not reset rotation.
        CameraUpdate center = CameraUpdateFactory.newCameraPosition(new CameraPosition(
                new LatLng(location.getLatitude(), location.getLongitude()),
                zoom,
                mMap.getCameraPosition().tilt,
                mMap.getCameraPosition().bearing));
        mMap.animateCamera(center);

        if (!buscandoDomicilio) {
            buscandoDomicilio = true;
            // Removing the previous marker keeps a single location marker on the map.
            if (mMarker != null) {
                mMarker.remove();
                mMarker = null;
            }
            mMarker = mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(location.getLatitude(), location.getLongitude()))
                    .title(getResources().getString(R.string.codigo_ubicacion)));
            mMarker.showInfoWindow();
            // The coordinates are copied into the task now, so later fixes do not change which
            // point this lookup resolves.
            addressTask = new AddressTask(location.getLatitude(), location.getLongitude());
            addressTask.execute();
        }
    }

    /**
     * Runs the WSGeneral lookup in doInBackground off the UI thread. It then writes the result to
     * tvDomicilio in onPostExecute, which runs on the UI thread.
     */
    class AddressTask extends AsyncTask<Void, Void, String> {
        double latitud;
        double longitud;

        public AddressTask(double latitud, double longitud) {
            this.latitud = latitud;
            this.longitud = longitud;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            return WSGeneral.getUbicacionSVC(latitud,longitud).getEstado();
        }

        @Override
        protected void onPostExecute(String address) {
            tvDomicilio.setText(address);
            // Clearing the flag here lets the next fix place a fresh marker and start a new
            // lookup.
            buscandoDomicilio = false;
        }

        /**
         * Reverse-geocodes through Geocoder, asking for at most one result. It joins address lines
         * at indices 0 up to but not including getMaxAddressLineIndex(), each followed by a space.
         * With no result, or on IOException, it returns whatever has been built so far, starting
         * from an empty string.
         */
        private String getAddressFromLocation(final double latitude, final double longitude) {

            String address = "";
            try {
                Geocoder geocoder = new Geocoder(MainCompact.this, Locale.getDefault());

                List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);

                if (addressList.size() > 0) {

                    for (int i = 0; i < addressList.get(0).getMaxAddressLineIndex(); i++)
                        address += addressList.get(0).getAddressLine(i) + " ";
                }
                return address;
            } catch (IOException e) {
                e.printStackTrace();
                return address;
            }
        }
    }

}
