/*
 * Lets the user choose the point for a report on a map and returns it to DenunciaCiudadana. Once
 * the map is ready, the first my-location fix centers the camera and places a default marker, and
 * every tap moves the single marker. The save button starts AddressTask, which looks up an address
 * for the marker through the web service. It then hands back the coordinates and that address with
 * result code 100 and closes. myProgressDialog is shared by AddressTask and onDestroy, and whether
 * it is still showing decides if the result is delivered.
 */
package com.belsanor.alerta066m.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.webservice.UbicacionResponse;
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

public class DenunciaMapa extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMyLocationChangeListener,
        View.OnClickListener {

    private ProgressDialog myProgressDialog;
    private GoogleMap mMap;
    /**
     * The single selected point; each tap replaces it, and AddressTask reads its position.
     */
    private Marker mMarker;
    private Button btnGuardar;
    /**
     * Cleared on the first fix so that later fixes do not pull the camera away from where the user
     * is looking.
     */
    private boolean firstLocation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_denuncia_mapa);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // onMapReady arrives asynchronously; until then mMap is null and no map listener is
        // registered.
        mapFragment.getMapAsync(this);

        btnGuardar = (Button) findViewById(R.id.btn_denuncia_guardar_ubicacion);
        btnGuardar.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing belongs to this activity, and closing it keeps a pending
        // AddressTask from returning a result through it.
        if (myProgressDialog != null && myProgressDialog.isShowing()) {
            myProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.custom_style_map));
        googleMap.getUiSettings().setAllGesturesEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        // Turns on the my-location layer, whose fixes reach onMyLocationChange.
        mMap.setMyLocationEnabled(true);
        mMap.setOnMapClickListener(this);
        mMap.setOnMyLocationChangeListener(this);
    }

    /**
     * Removes the previous marker so that only one exists, places the new one at the tapped point,
     * and enables saving.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (mMarker != null) {
            mMarker.remove();
        }

        mMarker = mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(getResources().getString(R.string.codigo_ubicacion)));

        mMarker.showInfoWindow();
        btnGuardar.setEnabled(true);
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Only the first fix centers the camera and places the default marker
        if (firstLocation) {
            firstLocation = false;
            // A zoom below 6 counts as too far out and becomes 15: from zoom 3 the camera goes to
            // 15, while at zoom 12 it stays at 12. Tilt and bearing are kept.
            float zoom = mMap.getCameraPosition().zoom < 6 ? 15 : mMap.getCameraPosition().zoom;

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(
                    new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()),
                            zoom,
                            mMap.getCameraPosition().tilt,
                            mMap.getCameraPosition().bearing));

            mMap.animateCamera(cameraUpdate);

            // A marker the user placed by tapping before the first fix stays where it is.
            if (mMarker == null) {
                mMarker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(location.getLatitude(), location.getLongitude()))
                        .title(getResources().getString(R.string.codigo_ubicacion)));

                mMarker.showInfoWindow();
                // Saving becomes possible only once a marker exists, because AddressTask reads
                // mMarker.
                btnGuardar.setEnabled(true);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_denuncia_guardar_ubicacion:
                AddressTask addressTask = new AddressTask();
                addressTask.execute();
                break;
        }
    }

    /**
     * Shows a non-cancellable progress dialog, looks up the marker's address on a background
     * thread, and returns the result to the caller.
     */
    class AddressTask extends AsyncTask<Void, Void, String> {

        private double latitud, longitud;

        @Override
        protected void onPreExecute() {
            myProgressDialog = new ProgressDialog(DenunciaMapa.this);
            myProgressDialog.setMessage(getResources().getText(R.string.codigo_obteniendoDireccion).toString());
            myProgressDialog.setCancelable(false);
            myProgressDialog.setIndeterminate(true);
            myProgressDialog.show();

            // The position is copied on the main thread so that doInBackground does not touch the
            // marker.
            latitud = mMarker.getPosition().latitude;
            longitud = mMarker.getPosition().longitude;

        }

        @Override
        protected String doInBackground(Void... voids) {
            UbicacionResponse ubicacionResponse = WSGeneral.getUbicacionSVC(latitud, longitud);
            // Joins the two web-service fields with ", "; for example, vialidades "AV. REFORMA"
            // and colonia "CENTRO" give "AV. REFORMA, CENTRO".
            return ubicacionResponse.getVialidades() + ", " + ubicacionResponse.getColonia();
        }

        @Override
        protected void onPostExecute(String domicilio) {
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                myProgressDialog.dismiss();

                Intent intent = new Intent();

                intent.putExtra("latitud", mMarker.getPosition().latitude);
                intent.putExtra("longitud", mMarker.getPosition().longitude);
                intent.putExtra("domicilio", domicilio);

                // 100 is the result code DenunciaCiudadana.onActivityResult checks for request
                // code 1, and latitud, longitud and domicilio are the extras it reads.
                setResult(100, intent);
                DenunciaMapa.this.finish();
            }
        }

        private String getAddressFromLocation(double lat, double lng) {

            String result = "";

            try {
                Geocoder geocoder = new Geocoder(DenunciaMapa.this, Locale.getDefault());

                List<Address> addressLst = geocoder.getFromLocation(lat, lng, 1);

                if (addressLst.size() > 0) {
                    int v = 0;
                    while (v <= addressLst.get(0).getMaxAddressLineIndex()) {
                        result += addressLst.get(0).getAddressLine(v) + " ";
                        v++;
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
