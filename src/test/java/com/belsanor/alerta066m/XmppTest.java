/*
 * Tests the app's chat-server link against a real XMPP login and a local SOAP center that each
 * test starts fresh. Setup starts the center, connects an Operador to it, gives the device a new
 * random id, starts the service and waits until the operator can reach that id. Only then may a
 * test push parameters, notices or list versions through the operator and poll app or center state
 * with esperar. Teardown stops the service's location thread and chat link before closing the
 * operator and center.
 */
package com.belsanor.alerta066m;

import static com.belsanor.alerta066m.Pruebas.app;
import static com.belsanor.alerta066m.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belsanor.alerta066m.activities.BotonPanico;
import com.belsanor.alerta066m.activities.Login;
import com.belsanor.alerta066m.service.AlertaService;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import center.Centro;
import center.Operador;

/** The app's XMPP link with the center: its own account, the center's parameters, notifications, the panic stop. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {

    private Centro centro;
    private Operador operador;

    @Before
    public void iniciar() throws Exception {
        centro = Centro.iniciar(8066);
        operador = Operador.conectar(centro);
        Pruebas.concederPermisos();
        // An "x" plus the first 8 characters of a random UUID, e.g. "x3f9a0c12", gives each test a
        // device id the chat server has not seen.
        Util.setIMEI(app(), "x" + UUID.randomUUID().toString().substring(0, 8));
        Pruebas.servicio();
        // Util's panic fields are static and outlive each test, so they are reset before the
        // service can act on them.
        Util.panicoActivado = false;
        Util.ultimoPanico = Util.inicioSistema;
        // Operator messages sent before the service has logged in with this id would not reach it,
        // so every test starts after this wait.
        esperar(() -> operador.alcanza(Util.getIMEI(app())));
    }

    @After
    public void detener() {
        // The location thread is stopped first so it does not keep posting tracks to the center
        // while everything else shuts down.
        AlertaService.getInstance().detenerLocalizacionThread();
        AlertaService.getInstance().disconnectXMPP();
        operador.desconectar();
        centro.detener();
    }

    /** The device id is new to the chat server: the service has registered it and logged in, so PARAMETROS reaches it. */
    @Test
    public void serviceRegistersItsAccountAndTakesTheCentersPanicNumbers() throws Exception {
        centro.setParametro("panicoNumberTijuana", "6646881000,6646881001");
        operador.parametros();
        esperar(() -> "6646881000,6646881001".equals(Util.ARRAY_PANICO_NUMBER_CALL_TIJUANA));
        // Only the Tijuana parameter was set, so the Mexicali list must stay empty.
        assertEquals("", Util.ARRAY_PANICO_NUMBER_CALL_MEXICALI);
    }

    /** The account the service registered and logged in with has a password of its own, not the device id. */
    @Test
    public void deviceIdIsNotThePasswordOfTheAppsAccount() throws Exception {
        // A second connection of its own reaches the same chat server as the app, but with TLS
        // required.
        XMPPTCPConnection otra = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("alertachat").setHost("xmpp.alertachat.example").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        otra.connect();
        try {
            // The arguments are user, password and resource; with the device id given as both user
            // and password, the server's SASL check must fail.
            assertThrows(SASLErrorException.class, () -> otra.login(Util.getIMEI(app()), Util.getIMEI(app()), "PRUEBA"));
        } finally {
            otra.disconnect();
        }
    }

    @Test
    public void centersNoticeShowsANotificationThatOpensLogin() throws Exception {
        operador.notificacion("MENSAJE", "Aviso", "Simulacro de sismo a las 11", "Notice", "Earthquake drill at 11");
        NotificationManager notificaciones = app().getSystemService(NotificationManager.class);
        // The shadow looks a notification up by id with a null tag, so this waits for the app to
        // post one under id 0.
        esperar(() -> shadowOf(notificaciones).getNotification(0) != null);
        Notification aviso = shadowOf(notificaciones).getNotification(0);
        assertEquals("Notice", String.valueOf(aviso.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The shadow keeps the Intent the PendingIntent was built from, so the tap's target and
        // extras can be read without firing it.
        Intent abre = shadowOf(aviso.contentIntent).getSavedIntent();
        assertEquals(Login.class.getName(), abre.getComponent().getClassName());
        assertEquals("notificacion", abre.getStringExtra("FROM"));
        assertEquals("Earthquake drill at 11", abre.getStringExtra("MENSAJE"));
    }

    /** Android 8 shows a notification only on a channel that exists; Android 12 wants the tap's mutability stated. */
    @Test
    public void centersNoticeGoesOnAnExistingChannelWithAnImmutableTap() throws Exception {
        operador.notificacion("ACTUALIZACION", "Version", "Hay una nueva version", "Update", "A new version is out");
        NotificationManager notificaciones = app().getSystemService(NotificationManager.class);
        esperar(() -> shadowOf(notificaciones).getNotification(0) != null);
        Notification aviso = shadowOf(notificaciones).getNotification(0);
        // Both parts must hold: the notification names a channel, and that channel is registered
        // with the manager.
        assertTrue(aviso.getChannelId() != null && notificaciones.getNotificationChannel(aviso.getChannelId()) != null);
        assertTrue(shadowOf(aviso.contentIntent).isImmutable());
    }

    @Test
    public void centersListVersionMakesTheAppDownloadTheList() throws Exception {
        // The test waits until the stored list version reads "9" and the update flag reads "0"
        // again, not merely until the message is received.
        operador.numerosExtorsion(9);
        esperar(() -> "9".equals(parametro(Util.Parametro.NUM_EXTOR_VERSION))
                && "0".equals(parametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION)));
    }

    @Test
    public void tapOnActivePanicStopsTheAlertAtTheCenter() {
        Pruebas.firmar(8, "6865551234", "LUISA");
        Pruebas.ubicar(32.6270, -115.4490);
        // setup() runs the activity through create, start and resume, so its views and touch
        // listener exist before the taps.
        BotonPanico panico = Robolectric.buildActivity(BotonPanico.class,
                new Intent(app(), BotonPanico.class).putExtra("ciudad", "MEXICALI")).setup().get();
        View boton = panico.findViewById(R.id.img_botonPanico);
        tocar(boton, MotionEvent.ACTION_DOWN);
        // Held until the alert is active: its track reaches the center.
        esperar(() -> {
            // A new fix is given on each poll so the running alert has a fresh position to send;
            // the center files tracks under the ten-digit phone.
            Pruebas.ubicar(32.6280, -115.4500);
            return centro.recorridos.containsKey("6865551234");
        });
        tocar(boton, MotionEvent.ACTION_UP);
        // After release, the first alert the center recorded must still be active.
        assertTrue(centro.alertas.get(0).activa);

        // A second tap while the panic is active is what should end it, first at the center and
        // then in Util.panicoActivado.
        tocar(boton, MotionEvent.ACTION_DOWN);
        tocar(boton, MotionEvent.ACTION_UP);
        esperar(() -> !centro.alertas.get(0).activa);
        assertFalse(Util.panicoActivado);
    }

    private static void tocar(View boton, int accion) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with the touch at (100, 100) and no meta
        // state.
        boton.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, 100, 100, 0));
    }

    private static String parametro(Util.Parametro nombre) {
        // A parameter not yet stored reads as "", so the equality checks in the waits keep failing
        // until the app writes the value.
        return AlertaService.getInstance().conexionDBGetParametro(nombre, "");
    }
}
