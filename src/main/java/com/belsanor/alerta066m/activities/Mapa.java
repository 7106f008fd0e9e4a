/*
 * Shows a risk-zone map with a navigation drawer whose fragment sends layer toggles to mHandler.
 * Once the map is ready, initializeMap turns on location, centers the camera on the first fix,
 * applies the layers and starts a 5-second timer. Each timer tick removes the previous incident
 * markers and fetches new ones from WSGeneral on a thread, with the consultando flag preventing
 * overlapping fetches. KML shapes loaded through cargarPoligonos are parsed by AddPolygonTask and
 * drawn by agregarPoligono into per-city lists. actualizarCapas then shows or hides those lists
 * from the boolean layer flags.
 */
package com.belsanor.alerta066m.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.Incidente;
import com.belsanor.alerta066m.navdrawers.NavigationDrawerFragmentMapa;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlPlacemark;
import com.google.maps.android.data.kml.KmlPolygon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class Mapa extends AppCompatActivity {
	private GoogleMap map;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private NavigationDrawerFragmentMapa mNavigationDrawer;
	private ProgressBar pbCapas;

	private TimerTask refresher = null;
	/**
	 * Replaced with a fresh Timer in setTimerIncidentes and cancelled in onDestroy.
	 */
	private Timer refreshTimer = new Timer();

	private boolean firstLocation = true;
	/**
	 * Set before an incident fetch starts and cleared after its markers are added on the UI
	 * thread. Timer ticks skip their work while it is true.
	 */
	private boolean consultando = false;
	/**
	 * The first actualizarCapas call takes the clearing branch and sets this flag; every later
	 * call only toggles visibility.
	 */
	private boolean poligonosCargados = false;

	/**
	 * Every layer flag starts true and is changed only by drawer messages handled in mHandler.
	 */
	private boolean layerMxl = true;
	private boolean layerTij = true;
	private boolean layerEns = true;
	private boolean layerTec = true;
	private boolean layerRos = true;
	private boolean layerSQ = true;
	private boolean layerSF = true;
	private boolean layerInundaciones = true;
	private boolean layerEncharcamientos = true;

	/**
	 * Filled by agregarPoligono on the UI thread as AddPolygonTask publishes placemarks.
	 */
	private ArrayList<Polygon> polMxlInundaciones = new ArrayList<Polygon>();
	private ArrayList<Polygon> polMxlEncharcamientos = new ArrayList<Polygon>();
	private ArrayList<Polygon> polTijRiesgo = new ArrayList<Polygon>();
	private ArrayList<Polygon> polEnsRiesgo = new ArrayList<Polygon>();
	private ArrayList<Polygon> polRosRiesgo = new ArrayList<Polygon>();
	private ArrayList<Polygon> polSQRiesgo = new ArrayList<Polygon>();
	private ArrayList<Polygon> polSFRiesgo = new ArrayList<Polygon>();

	/**
	 * Every LineString placemark lands here, whatever its city, so these lines follow the Tijuana
	 * toggle.
	 */
	private ArrayList<Polyline> lineTijRiesgo = new ArrayList<Polyline>();

	/**
	 * The incident markers of the last fetch, which the next timer tick removes.
	 */
	private ArrayList<Marker> marcadoresIncidentes = new ArrayList<Marker>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapa);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_drawer_big);
		getSupportActionBar().setTitle("Zonas de riesgo");
		getSupportActionBar().setDisplayShowTitleEnabled(true);

		pbCapas = (ProgressBar) findViewById(R.id.pb_mapa_capas);
		pbCapas.setProgress(0);

		inicializarDrawer();

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				initializeMap();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle consumes taps on the home icon to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Handle your other action bar items...

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel stops future ticks; purge then drops the cancelled tasks from the timer's queue.
		refreshTimer.cancel();
		refreshTimer.purge();
	}

	private void inicializarDrawer()
	{
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_mapa);
		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,						// host activity
				mDrawerLayout,				// DrawerLayout object
				R.drawable.ic_drawer,
				R.string.codigo_aceptar
		)
		{
			public void onDrawerClosed(View view)
			{ super.onDrawerClosed(view); }

			public void onDrawerOpened(View drawerView)
			{ super.onDrawerOpened(drawerView); super.onDrawerSlide(drawerView, 0); }

			// Forwarding a fixed offset of 0 keeps the toggle's indicator at its closed-state
			// position however far the drawer is dragged.
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, 0);
			}
		};

		// syncState is posted so it runs after the drawer layout has been laid out, not during
		// onCreate.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mNavigationDrawer = (NavigationDrawerFragmentMapa)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_mapa);

		// The drawer fragment reports layer toggles through this handler, as described at
		// mHandler.
		mNavigationDrawer.setHandler(mHandler);

		/*	VALIDAMOS QUE SEA LA PRIMERA CARGA DEL MAPA PARA MOSTRAR MENU	*/
		mDrawerLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(Util.isFirstMap(Mapa.this))
					{
						Util.setFirstMap(Mapa.this, false);
						mDrawerLayout.openDrawer(Gravity.START);
					}
				}
			}, 2000);
	}

	/**
	 * Shows an error dialog and closes the screen when the map is not available; otherwise
	 * enables location tracking, refreshes the layers and starts the incident timer.
	 */
	private void initializeMap() {

		// With no map, the only way out is the dialog button, which finishes the activity.
		if(map == null) {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage("Ocurrió un error inespedaro y no se pudo inicializar el mapa, por favor inténtelo mas tarde");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar).toString(),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Mapa.this.finish();
					}
			});
			dialog.show();
			return;
		}

		// Without fine or coarse location permission the method returns here, so no location
		// tracking, layer update or incident timer is started.
		if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
			ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
		{
			return;
		}
		map.setMyLocationEnabled(true);
		map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

			@Override
			public void onMyLocationChange(Location location) {

				// Only the first fix moves the camera; later fixes are ignored so the user can pan
				// freely.
				if(firstLocation)
				{
					firstLocation = false;

					float zoom;
					// A zoom below 6 means the wide initial view and becomes 15, so 4 becomes 15
					// while 11 stays 11.
					if (map.getCameraPosition().zoom < 6)
						zoom = 15f;
					else
						zoom = map.getCameraPosition().zoom;

					CameraUpdate center = CameraUpdateFactory.newCameraPosition(new CameraPosition(
							new LatLng(location.getLatitude(), location.getLongitude()),
							zoom,
							map.getCameraPosition().tilt,
							map.getCameraPosition().bearing));
					map.animateCamera(center);
				}

			}
		});

		actualizarCapas();

		setTimerIncidentes();

	}

	private void mostrarIncidentesRelevantes()
	{
		// Set before the thread starts, so a timer tick that arrives during the fetch skips its
		// work.
		consultando = true;
		new Thread()
		{
			@Override
			public void run() {
				final ArrayList<Incidente> incidentes = WSGeneral.getIncidentesRelevantes(Mapa.this);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Markers are added on the UI thread, and each one is recorded so the next
						// tick can remove it.
						for (Incidente incidente : incidentes) {
							MarkerOptions marker = new MarkerOptions()
									.position(new LatLng(incidente.getLatitud(), incidente.getLongitud()))
									.title(incidente.getTipoIncidente());
							marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.punto_prioridad1));
							marker.draggable(false);
							marcadoresIncidentes.add(map.addMarker(marker));
						}
						consultando = false;
					}
				});
			}
		}.start();
	}

	/**
	 * msg.what selects which layer flag to change. arg1 equal to 1 turns it on, and any other
	 * value turns it off. Every message, even one with an unmatched what, ends with
	 * actualizarCapas.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case Util.MAPA_NAVDRAW_MEXICALI:
					layerMxl = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_TIJUANA:
					layerTij = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_ENSENADA:
					layerEns = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_TECATE:
					layerTec = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_ROSARITO:
					layerRos = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_SAN_QUINTIN:
					layerSQ = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_SAN_FELIPE:
					layerSF = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_INUNDACIONES:
					layerInundaciones = msg.arg1 == 1 ? true: false;
					break;
				case Util.MAPA_NAVDRAW_ENCHARCAMIENTOS:
					layerEncharcamientos = msg.arg1 == 1 ? true: false;

					break;
			}
			actualizarCapas();
		};
	};

	/**
	 * A city's Mexicali list shows only when the Mexicali flag and that hazard's flag are both on.
	 * The other cities show when their flag is on and at least one hazard flag is on. For example,
	 * with layerMxl on, floods off and encharcamientos on, polMxlInundaciones hides while
	 * polMxlEncharcamientos and Tijuana show.
	 */
	private void actualizarCapas()
	{
		if(poligonosCargados)
		{
			mostrarPoligonos(polMxlInundaciones, layerMxl && layerInundaciones);
			mostrarPoligonos(polMxlEncharcamientos, layerMxl && layerEncharcamientos);

			mostrarPoligonos(polTijRiesgo, layerTij && (layerInundaciones || layerEncharcamientos));
			mostrarPoligonos(polEnsRiesgo, layerEns && (layerInundaciones || layerEncharcamientos));
			mostrarPoligonos(polRosRiesgo, layerRos && (layerInundaciones || layerEncharcamientos));
			mostrarPoligonos(polSQRiesgo, layerSQ && (layerInundaciones || layerEncharcamientos));
			mostrarPoligonos(polSFRiesgo, layerSF && (layerInundaciones || layerEncharcamientos));

			mostrarLineas(lineTijRiesgo, layerTij && (layerInundaciones || layerEncharcamientos));
		}
		else
		{
			// Clearing removes everything drawn on the map before poligonosCargados is set.
			map.clear();
			Color.argb(120, 219, 68, 54);
			Color.argb(120, 54, 68, 219);
			poligonosCargados = true;
		}
	}

	/**
	 * Parses a raw KML resource into a KmlLayer built with a null map, so nothing is drawn
	 * directly. Its containers go to AddPolygonTask with the styling and classification. On a
	 * parse or IO error, the stack trace is printed and nothing is loaded.
	 */
	private void cargarPoligonos(int rawKML, int strokeColor, int fillColor, int ciudad, int tipoCapa)
	{
		try {
			KmlLayer layer = new KmlLayer(null, rawKML, this);
			if(layer.hasContainers())
			{
				AddPolygonTask polygonTask = new AddPolygonTask();
				polygonTask.execute(new CustomLayer(layer.getContainers(), strokeColor, fillColor, ciudad, tipoCapa));
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void mostrarPoligonos(ArrayList<Polygon> polygones, boolean visible) {
		for (final Polygon pol : polygones) {
			pol.setVisible(visible);
		}
	}
	private void mostrarLineas(ArrayList<Polyline> lines, boolean visible) {
		for (final Polyline line : lines) {
			line.setVisible(visible);
		}
	}

	/**
	 * Carries one placemark with its colors, city and layer type from the background walk to
	 * onProgressUpdate on the UI thread.
	 */
	private class CustomPlacemark {
		KmlPlacemark placemark;
		int strokeColor;
		int fillColor;
		int ciudad;
		int tipoCapa;

		public CustomPlacemark(KmlPlacemark placemark, int strokeColor, int fillColor, int ciudad, int tipoCapa) {
			this.placemark = placemark;
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.ciudad = ciudad;
			this.tipoCapa = tipoCapa;
		}
	}

	/**
	 * Bundles a KML container tree with the styling and classification that every placemark in it
	 * will share.
	 */
	private class CustomLayer {
		Iterable<KmlContainer> containers;
		int strokeColor;
		int fillColor;
		int ciudad;
		int tipoCapa;

		public CustomLayer(Iterable<KmlContainer> containers, int strokeColor, int fillColor, int ciudad, int tipoCapa) {
			this.containers = containers;
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
			this.ciudad = ciudad;
			this.tipoCapa = tipoCapa;
		}
	}

	/**
	 * Walks the containers off the UI thread and publishes each placemark. onProgressUpdate then
	 * draws it on the UI thread, where map calls are made. Only the first CustomLayer passed to
	 * execute is used.
	 */
	private class AddPolygonTask extends AsyncTask<CustomLayer, CustomPlacemark, Integer>
	{
		@Override
		protected Integer doInBackground(CustomLayer... customLayers)
		{
			loopContainers(customLayers[0].containers, customLayers[0].strokeColor, customLayers[0].fillColor, customLayers[0].ciudad, customLayers[0].tipoCapa);
			return customLayers[0].ciudad;
		}

		@Override
		protected void onProgressUpdate(CustomPlacemark... values) {
			agregarPoligono(values[0].placemark, values[0].strokeColor, values[0].fillColor, values[0].ciudad, values[0].tipoCapa);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
		}

		/**
		 * Recurses depth-first. A container that has placemarks is not searched for nested
		 * containers, because of the else-if.
		 */
		private void loopContainers(Iterable<KmlContainer> containers, int strokeColor, int fillColor, int ciudad, int tipoCapa) {
			for (KmlContainer container : containers) {
				if (container.hasPlacemarks()) {
					// Placemarks could have polygon boundaries
					// Create the placemarks with the specified boundaries
					for (KmlPlacemark placemark : container.getPlacemarks()) {
						publishProgress(new CustomPlacemark(placemark, strokeColor, fillColor, ciudad, tipoCapa));
					}
				}
				else if (container.hasContainers()) {
					// Iterate through any nested containers
					loopContainers(container.getContainers(), strokeColor, fillColor, ciudad, tipoCapa);
				}
			}
		}
	}

	/**
	 * Polygons use only their outer boundary, with stroke width 5. Each polygon is filed by
	 * ciudad, and Mexicali polygons are split further by tipoCapa, so actualizarCapas can toggle
	 * them as a group.
	 */
	private synchronized void agregarPoligono(KmlPlacemark placemark, int strokeColor, int fillColor, int ciudad, int tipoCapa)
	{
		if(placemark.getGeometry().getGeometryType().equalsIgnoreCase("Polygon"))
		{
			KmlPolygon polygon = (KmlPolygon) placemark.getGeometry();
			PolygonOptions pol = new PolygonOptions();
			pol.addAll(polygon.getOuterBoundaryCoordinates());
			pol.fillColor(fillColor);
			pol.strokeColor(strokeColor);
			pol.strokeWidth(5);
			Polygon p = map.addPolygon(pol);
			switch (ciudad)
			{
				case Util.ID_MEXICALI:
					switch (tipoCapa)
					{
						case Util.ID_INUNDACIONES:
							polMxlInundaciones.add(p);
							break;
						case Util.ID_ENCHARCAMIENTOS:
							polMxlEncharcamientos.add(p);
							break;
					}
					break;
				case Util.ID_TIJUANA:
					polTijRiesgo.add(p);
					break;
				case Util.ID_ENSENADA:
					polEnsRiesgo.add(p);
					break;
				case Util.ID_ROSARITO:
					polRosRiesgo.add(p);
					break;
				case Util.ID_SAN_QUINTIN:
					polSQRiesgo.add(p);
					break;
				case Util.ID_SAN_FELIPE:
					polSFRiesgo.add(p);
					break;
			}
		}
		else if(placemark.getGeometry().getGeometryType().equalsIgnoreCase("LineString"))
		{
			KmlLineString lineString = (KmlLineString) placemark.getGeometry();
			PolylineOptions pol = new PolylineOptions();
			pol.addAll(lineString.getGeometryObject());
			pol.color(strokeColor);
			pol.width(5);
			Polyline p = map.addPolyline(pol);
			lineTijRiesgo.add(p);
		}
	}

	/**
	 * A cancelled Timer cannot schedule again, so the old one is cancelled and replaced. The new
	 * one ticks immediately and then every 5000 ms.
	 */
	private void setTimerIncidentes()
	{

		refresher = new TimerTask() {
			@Override
			public void run() {
				// TimerTask.run executes on the timer's own thread, so the work is posted to a
				// handler instead of touching the map there.
				mHandlerTask.post(new Runnable() {
					@Override
					public void run() {
						try {
							if(!consultando)
							{
								// Only the incident markers are removed, so each tick redraws the
								// incidents from scratch and the layers stay.
								for (Marker marcador : marcadoresIncidentes) {
									marcador.remove();
								}
								marcadoresIncidentes.clear();
								mostrarIncidentesRelevantes();
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			// Created when the TimerTask is constructed, so it binds to the looper of the thread
			// calling setTimerIncidentes.
			Handler mHandlerTask = new Handler();
		};
		refreshTimer.cancel();
		refreshTimer.purge();
		refreshTimer = new Timer();
		refreshTimer.schedule(refresher, 0, 5000);
	}
}
