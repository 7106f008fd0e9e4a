/*
 * Robolectric tests for BotonPanico: the panic screen is opened from Main's buttons, a touch down
 * on its image starts the hold, and the Centro's alertas and recorridos are then checked. setUp
 * signs a user in and resets Util's static panic flag and last-panic time, which outlive a test;
 * tearDown stops the location thread and then the Centro. Alerts and track points arrive after the
 * actions that cause them, so every check polls with Pruebas.esperar.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.belsanor.alerta066m.activities.BotonPanico;
import com.belsanor.alerta066m.activities.Main;
import com.belsanor.alerta066m.service.AlertaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import center.Centro;

/** The panic buttons opened from Main: a 4 s hold sends the alert and then its track; a blocked phone is refused. */
@RunWith(RobolectricTestRunner.class)
public class PanicTest {

    private static final String TEL = "6865551234";
    private Centro centro;

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        Pruebas.servicio();
        Pruebas.firmar(8, TEL, "LUISA");
        Util.BUILD = 1;
        Util.panicoActivado = false;
        // Resets the last-panic time so a panic recorded by an earlier test is not carried over.
        Util.ultimoPanico = Util.inicioSistema;
    }

    @After
    public void tearDown() {
        AlertaService.getInstance().detenerLocalizacionThread();
        centro.detener();
    }

    /** Main at a known place in Mexicali; its panic button (after the center's availability check) opens BotonPanico. */
    private BotonPanico abrirDesdeMain(int boton) {
        // The position is set before Main opens so its subtitle becomes MEXICALI; waiting for that
        // ensures the city is known before the button is pressed, and the started intent must
        // carry it as ciudad.
        Pruebas.ubicar(32.6270, -115.4490);
        Main main = MainTest.abrirMain();
        Pruebas.esperar(() -> "MEXICALI".equals(String.valueOf(main.getSupportActionBar().getSubtitle())));
        main.findViewById(boton).performClick();
        Intent[] abierta = new Intent[1];
        Pruebas.esperar(() -> (abierta[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("MEXICALI", abierta[0].getStringExtra("ciudad"));
        BotonPanico panico = Robolectric.buildActivity(BotonPanico.class, abierta[0]).setup().get();
        // A new position after BotonPanico opens; the alert's latitude is checked against this
        // one, not the first.
        Pruebas.ubicar(32.6271, -115.4491);
        return panico;
    }

    /**
     * Sends only ACTION_DOWN with no ACTION_UP, so the button stays held and the hold completes
     * without further events.
     */
    private void sostener(BotonPanico panico) {
        long t = SystemClock.uptimeMillis();
        panico.findViewById(R.id.img_botonPanico).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    /** The track: every fix while the alert is active reaches the center. */
    private Map<String, String> primerPuntoDelRecorrido() {
        // Each poll also posts a new position, so the track keeps getting points until the Centro
        // has one under TEL; the first point's type tells which alert produced the track.
        Pruebas.esperar(() -> {
            Pruebas.ubicar(32.6280, -115.4500);
            return centro.recorridos.containsKey(TEL);
        });
        return centro.recorridos.get(TEL).get(0);
    }

    @Test
    public void holdingPanicButtonSendsAlertWithAddressAndTrack() {
        BotonPanico panico = abrirDesdeMain(R.id.btn_main_panico);
        sostener(panico);
        Pruebas.esperar(() -> centro.alertas.size() == 1);
        Map<String, String> alerta = centro.alertas.get(0).datos;
        assertEquals("PANICO", centro.alertas.get(0).tipo);
        assertEquals("MEXICALI", alerta.get("ciudad"));
        assertEquals("CALZ. INDEPENDENCIA Y AV. PIONEROS, CENTRO CIVICO", alerta.get("direccion"));
        assertEquals(32.6271, Double.parseDouble(alerta.get("latitud")), 1e-6);
        assertTrue(Util.panicoActivado);
        assertEquals("AlertaPanico", primerPuntoDelRecorrido().get("tipo"));
    }

    @Test
    public void womensPanicButtonSendsWomensAlertAndTrack() {
        BotonPanico panico = abrirDesdeMain(R.id.btn_main_panico_mujer);
        sostener(panico);
        Pruebas.esperar(() -> centro.alertas.size() == 1);
        assertEquals("PANICO MUJER", centro.alertas.get(0).tipo);
        // The women's alert must carry incident id 944, and the screen background must turn to its
        // fixed colour.
        assertEquals("944", centro.alertas.get(0).datos.get("idIncidente"));
        Pruebas.esperar(() -> panico.findViewById(R.id.ll_background).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) panico.findViewById(R.id.ll_background).getBackground()).getColor() == 0xFFC9ADD5);
        assertEquals("AlertaPanicoMujer", primerPuntoDelRecorrido().get("tipo"));
    }

    /** A panic stopped and another started within the sending time: the first one's timer leaves the second running. */
    @Test
    public void firstPanicsTimerLeavesASecondPanicRunning() throws Exception {
        AlertaService servicio = AlertaService.getInstance();
        // The first panic gets a 500 ms limit and is stopped at once; the limit is then set to one
        // hour and a second panic started. After 1.5 s only the first panic's timer can have
        // fired, and it must leave panicoActivado true and the second track running.
        Util.MAX_TIME_SENDING_LOCATION = 500;
        servicio.iniciarLocalizacionPanico(false);
        servicio.detenerLocalizacionThread();
        Util.MAX_TIME_SENDING_LOCATION = 60 * 60 * 1000;
        Util.panicoActivado = true;
        servicio.iniciarLocalizacionPanico(false);
        Thread.sleep(1500);

        assertTrue(Util.panicoActivado);
        assertEquals("AlertaPanico", primerPuntoDelRecorrido().get("tipo"));
    }

    @Test
    public void blockedPhoneGetsBlockedDialogAndNoAlert() {
        // The Centro blocks TEL and BotonPanico is opened directly with a city; holding it must
        // show the blocked dialog, send no alert and leave panicoActivado false.
        centro.bloquear(TEL);
        Intent intent = new Intent(Pruebas.app(), BotonPanico.class).putExtra("ciudad", "MEXICALI");
        BotonPanico panico = Robolectric.buildActivity(BotonPanico.class, intent).setup().get();
        sostener(panico);
        MainTest.dialogo("Se ha bloqueado esta opción por mal uso de la misma");
        assertTrue(centro.alertas.isEmpty());
        assertFalse(Util.panicoActivado);
    }
}
