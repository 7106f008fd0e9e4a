/*
 * Robolectric tests of Main, the screen shown after sign-in, against a Centro started for each
 * test: title and address, map camera, update prompt, GPS notice, privacy policy, emergency call
 * and chat button. setUp signs a user in and resets Util's static flags, because those fields keep
 * their values from one test to the next. abrirMain, dialogo and pulsar are package-private
 * helpers that DrawerTest and PanicTest also use. tearDown stops AlertaService's location thread
 * and then the Centro.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belsanor.alerta066m.activities.Main;
import com.belsanor.alerta066m.service.AlertaService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import center.Centro;

/** The home screen: greeting, the user's place, the version check and GPS notice, the policy, the call and chat buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Package-private; the track tests look up the Centro's recorridos under this phone.
     */
    static final String TEL = "6865551234";
    private Centro centro;

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        Pruebas.servicio();
        Pruebas.firmar(7, TEL, "ANA");
        // Util's static fields outlive a test, so the build, the GPS-notice flag and the chat and
        // panic flags are reset before every test.
        Util.BUILD = 1;
        Util.OCULTAR_AVISO_GPS = false;
        Util.chatActivado = false;
        Util.panicoActivado = false;
    }

    @After
    public void tearDown() {
        AlertaService.getInstance().detenerLocalizacionThread();
        centro.detener();
    }

    /**
     * Opens Main with FROM=login and runs it through create, start and resume, as after a sign-in.
     */
    static Main abrirMain() {
        Intent intent = new Intent(Pruebas.app(), Main.class).putExtra("FROM", "login");
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /**
     * The map fragment sits inside the fragment in content_frame_main, so it is found through that
     * fragment's child manager; getMapAsync delivers the map later, hence the one-element array
     * and the wait.
     */
    private static GoogleMap mapa(Main main) {
        SupportMapFragment fm = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame_main)
                .getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] mapa = new GoogleMap[1];
        fm.getMapAsync(m -> mapa[0] = m);
        Pruebas.esperar(() -> mapa[0] != null);
        return mapa[0];
    }

    /** Waits for an AlertDialog (not a progress dialog) with this message. */
    static AlertDialog dialogo(String mensaje) {
        // Matches on the message text, so a dialog with no message (String.valueOf gives "null")
        // never matches, and the poll continues until the latest dialog has this message.
        Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && mensaje.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks a dialog button and then runs the main looper's pending tasks, so work posted by the
     * button's handler has run when this returns.
     */
    static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void greetsUserAndShowsCenterAddressOfPosition() {
        // The position is set before Main opens; the subtitle must be the city of that position
        // and the map camera centred on it within 1e-6 degrees.
        Pruebas.ubicar(32.6270, -115.4490);
        Main main = abrirMain();
        assertEquals("ANA PEREZ", main.getSupportActionBar().getTitle());
        TextView domicilio = main.findViewById(R.id.tv_main_compact_domicilio);
        // The address arrives after Main opens, so the test waits for part of it before comparing
        // the whole text.
        Pruebas.esperar(() -> domicilio.getText().toString().contains("CENTRO CIVICO"));
        assertEquals("CALZ. INDEPENDENCIA Y AV. PIONEROS - CENTRO CIVICO, MEXICALI, BAJA CALIFORNIA", domicilio.getText().toString());
        assertEquals("MEXICALI", main.getSupportActionBar().getSubtitle());
        assertEquals(32.6270, mapa(main).getCameraPosition().target.latitude, 1e-6);
        assertEquals(-115.4490, mapa(main).getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void newerPublishedVersionAsksForUpdate() {
        // The Centro publishes version 2 while Util.BUILD is 1, so Main shows the update prompt;
        // accepting it opens the store page for this package.
        centro.setVersion(2);
        Main main = abrirMain();
        AlertDialog dialogo = dialogo("Hay una nueva versión de la aplicación disponible, recomendamos ampliamente actualizar para garantizarle un mejor servicio");
        pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);
        Intent tienda = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertTrue(tienda.getDataString().endsWith("details?id=com.belsanor.alerta066m"));
    }

    @Test
    public void gpsOffShowsGpsNoticeThatCanBeHidden() {
        shadowOf(Pruebas.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Main main = abrirMain();
        Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox ocultar = shadowOf(dialogo).getView().findViewById(R.id.cbx_mostrarGps);
        // Checking the box before the positive button must both open the location settings and
        // store "1"; the "0" default passed to the read makes an unset value fail.
        ocultar.setChecked(true);
        pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("1", AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.OCULTAR_AVISO_GPS, "0"));
    }

    @Test
    public void privacyPolicyFromDrawerStoresChoice() {
        Main main = abrirMain();
        main.findViewById(R.id.btn_navdraw_main_politica).performClick();
        // Matching on the title picks the policy dialog rather than any other dialog Main shows
        // first.
        Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && main.getString(R.string.politicaTitle).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox mostrarNoMas = shadowOf(dialogo).getView().findViewById(R.id.cbPolitica);
        // Unchecking the box and pressing the neutral button must leave "1" as the stored
        // show-policy value.
        mostrarNoMas.setChecked(false);
        pulsar(dialogo, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("1", Util.getMostrarPolitica(main));
    }

    @Test
    public void emergencyCallSendsTrackAndDials911() {
        // Besides dialling tel:911 with ACTION_CALL, the call sends a track: later positions reach
        // the Centro under TEL, and the first point must be of type Llamada.
        Pruebas.ubicar(32.5330, -117.0370);
        Main main = abrirMain();
        main.findViewById(R.id.btn_main_llamada).performClick();
        Intent[] llamada = new Intent[1];
        Pruebas.esperar(() -> (llamada[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, llamada[0].getAction());
        assertEquals("tel:911", llamada[0].getDataString());
        Pruebas.ubicar(32.5340, -117.0380);
        Pruebas.esperar(() -> centro.recorridos.containsKey(TEL));
        // Advancing the main looper ten seconds lets timed work run, and one more position then
        // brings the track to at least two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Pruebas.ubicar(32.5350, -117.0390);
        Pruebas.esperar(() -> centro.recorridos.get(TEL).size() >= 2);
        assertEquals("Llamada", centro.recorridos.get(TEL).get(0).get("tipo"));
    }

    @Test
    public void emergencyCallWithoutCallPermissionOpensTheDialerAt911() {
        // Without CALL_PHONE the same button must open the dialler at 911 with ACTION_DIAL instead
        // of calling.
        shadowOf(Pruebas.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        Main main = abrirMain();
        main.findViewById(R.id.btn_main_llamada).performClick();
        Intent[] llamada = new Intent[1];
        Pruebas.esperar(() -> (llamada[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_DIAL, llamada[0].getAction());
        assertEquals("tel:911", llamada[0].getDataString());
    }

    @Test
    public void deniedLocationIsNotAskedForAgainOnResume() {
        shadowOf(Pruebas.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<Main> controlador = Robolectric.buildActivity(Main.class,
                new Intent(Pruebas.app(), Main.class).putExtra("FROM", "login")).setup();
        Main main = controlador.get();
        // Waiting for the map lets Main reach its location permission request before that request
        // is read.
        mapa(main);
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        // Both permissions are answered as denied; after pause and resume the last request must be
        // the same object, so no new request was made.
        main.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controlador.pause().resume();
        assertSame(pedido, shadowOf(main).getLastRequestedPermission());
    }

    @Test
    public void unavailableChatShowsNotAvailableDialog() {
        // With chat reported unavailable by the Centro, the chat button must show the
        // not-available dialog.
        centro.setDisponible("chat", false);
        Main main = abrirMain();
        main.findViewById(R.id.btn_main_chat).performClick();
        dialogo(main.getString(R.string.chat_no_disponible));
    }
}
