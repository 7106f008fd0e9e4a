/*
 * Opens the risk map Mapa, either directly or through Main's drawer, and checks the markers it
 * draws for incidents registered at a Centro on port 8066. The tests also check how the camera
 * follows a simulated GPS fix, and how the drawer's boxes and the incident refresh treat the
 * risk-zone layers. reportar registers incidents through WSGeneral from another phone, so the map
 * has something to fetch. The map comes from the fragment's getMapAsync. Its private layer lists
 * and flags are read by reflection. Every test sets controlador, so tearDown can destroy the map
 * screen before the center stops.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belsanor.alerta066m.activities.Main;
import com.belsanor.alerta066m.activities.Mapa;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import center.Centro;

/** The risk map opened from Main's drawer: own position, the center's incidents as markers refreshed every 5 s, the layer boxes. */
@RunWith(RobolectricTestRunner.class)
public class RiskMapTest {

    private Centro centro;
    /**
     * Kept in a field so tearDown can destroy the activity before the center is stopped.
     */
    private ActivityController<Mapa> controlador;

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        Pruebas.servicio();
        Pruebas.firmar(10, "6645550000", "RAUL");
        Util.BUILD = 1;
    }

    @After
    public void tearDown() {
        controlador.destroy();
        centro.detener();
    }

    private static void reportar(double latitud, double longitud, int tipo) {
        // Reports from a phone other than the signed-in one; the first test shows that type 1 is
        // titled ROBO.
        WSGeneral.registrarReporteCiudadano("6641112233", "JUAN", "LOPEZ", "", latitud, longitud, "", tipo, "");
    }

    @Test
    public void riskMapShowsOwnPositionAndRefreshesCenterIncidents() {
        reportar(32.5260, -117.0190, 1);
        Main main = MainTest.abrirMain();
        main.findViewById(R.id.btn_navdraw_main_mapa).performClick();
        // peek leaves the intent queued, so the getNextStartedActivity call below can still take
        // it.
        Pruebas.esperar(() -> shadowOf(main).peekNextStartedActivity() != null);
        controlador = Robolectric.buildActivity(Mapa.class, shadowOf(main).getNextStartedActivity()).setup();
        Mapa mapa = controlador.get();
        GoogleMap[] mapaG = new GoogleMap[1];
        ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapaG[0] = m);
        // Waits both for the map callback and for the first fetch of incidents: one marker for the
        // one report.
        Pruebas.esperar(() -> mapaG[0] != null && mapaG[0].getMarkers().size() == 1);
        assertEquals("ROBO", mapaG[0].getMarkers().get(0).getTitle());
        assertEquals(32.5260, mapaG[0].getMarkers().get(0).getPosition().latitude, 1e-6);

        Pruebas.ubicar(32.5330, -117.0370);
        // The camera centers on the new fix, so its target latitude becomes 32.5330.
        Pruebas.esperar(() -> mapaG[0].getCameraPosition().target.latitude == 32.5330);

        reportar(32.5330, -117.0370, 2);
        // The second report appears without reopening the screen, through the periodic refresh.
        Pruebas.esperar(() -> mapaG[0].getMarkers().size() == 2);

        mapa.findViewById(R.id.cbx_mapa_tij).performClick();
        // The box click turns the private layerTij flag to false.
        Pruebas.esperar(() -> !(boolean) ReflectionHelpers.getField(mapa, "layerTij"));
    }

    /** The timer's refresh of the incidents leaves the risk-zone layers on the map. */
    @Test
    public void incidentRefreshKeepsTheLayers() {
        GoogleMap mapa = abrirMapa();
        // Puts a polygon in the polTijRiesgo list before the refresh runs, as the KML loading
        // would.
        Polygon zona = capa(mapa, "polTijRiesgo");
        reportar(32.5330, -117.0370, 2);
        Pruebas.esperar(() -> mapa.getMarkers().size() == 2);
        // After the markers are redrawn, the polygon must still be in the map's own polygon list,
        // so the refresh does not clear the whole map.
        assertTrue(((List<?>) ReflectionHelpers.getField(mapa, "polygons")).contains(zona));
    }

    /** The drawer's San Quintín box hides that city's layer. */
    @Test
    public void sanQuintinBoxHidesItsLayer() {
        Polygon zona = capa(abrirMapa(), "polSQRiesgo");
        controlador.get().findViewById(R.id.cbx_mapa_sq).performClick();
        // Runs the click's queued work before the polygon's private visible flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((boolean) ReflectionHelpers.getField(zona, "visible"));
    }

    /** Mapa opened with one incident at the center, once that incident shows. */
    private GoogleMap abrirMapa() {
        reportar(32.5260, -117.0190, 1);
        // Built without an intent, unlike the drawer path in the first test.
        controlador = Robolectric.buildActivity(Mapa.class).setup();
        GoogleMap[] mapaG = new GoogleMap[1];
        ((SupportMapFragment) controlador.get().getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> mapaG[0] = m);
        Pruebas.esperar(() -> mapaG[0] != null && mapaG[0].getMarkers().size() == 1);
        return mapaG[0];
    }

    /** A risk-zone polygon as the KML loading leaves it: on the map and in its layer's list. */
    @SuppressWarnings("unchecked")
    private Polygon capa(GoogleMap mapa, String lista) {
        Polygon zona = mapa.addPolygon(new PolygonOptions());
        ((List<Polygon>) ReflectionHelpers.getField(controlador.get(), lista)).add(zona);
        return zona;
    }
}
