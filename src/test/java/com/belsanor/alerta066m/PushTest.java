/*
 * Delivers Firebase messaging intents to the app's two Firebase services as the system would, and
 * checks what each kind of message produces. The result is a notification with or without a tap
 * action, a download of the extortion number list, or a new token sent to the center. recibir
 * builds, creates and starts a service with the intent. mensaje turns alternating key/value
 * strings into extras. Notifications are read back by id 0 from Robolectric's NotificationManager
 * shadow. A Centro runs on port 8066 for every test, though only the list and token tests reach
 * it.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.belsanor.alerta066m.activities.Splash;
import com.belsanor.alerta066m.firebase.MyFirebaseInstanceIDService;
import com.belsanor.alerta066m.firebase.MyFirebaseMessagingService;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

import center.Centro;

/** Push messages and new tokens from Firebase, as the system starts their services. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Centro centro;

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
    }

    @After
    public void tearDown() {
        centro.detener();
    }

    private static void recibir(Class<? extends Service> servicio, Intent intent) {
        // startCommand calls onStartCommand with flags 0 and start id 1, the path by which a
        // started service receives its intent.
        Robolectric.buildService(servicio, intent).create().startCommand(0, 1);
    }

    private static Intent mensaje(String... datos) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Reads the strings two at a time: mensaje("TIPO", "NOTIFICACION", "TITULO", "Aviso")
        // gives TIPO=NOTIFICACION and TITULO=Aviso; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < datos.length; i += 2) intent.putExtra(datos[i], datos[i + 1]);
        return intent;
    }

    private static Notification notificacion() {
        // The notification posted with id 0, or null when none was posted, which the extortion
        // test checks.
        return shadowOf(Pruebas.app().getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void notificationPushShowsItAndTapOpensSplash() {
        // TIPO NOTIFICACION carries its texts in TITULO, MENSAJE and MENSAJE_GRANDE.
        recibir(MyFirebaseMessagingService.class, mensaje("TIPO", "NOTIFICACION", "TITULO", "Aviso",
                "MENSAJE", "Simulacro a las 10", "MENSAJE_GRANDE", "Simulacro estatal a las 10 horas"));

        Notification n = notificacion();
        assertEquals("Aviso", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Simulacro a las 10", n.extras.getString(Notification.EXTRA_TEXT));
        // The long text is read as a CharSequence, the form in which the big-text style stores it.
        assertEquals("Simulacro estatal a las 10 horas", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent into the Intent it fires, showing that a tap
        // opens Splash.
        assertEquals(Splash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Android 8 shows a notification only on a channel that exists; Android 12 wants the tap's mutability stated. */
    @Test
    public void notificationPushGoesOnAnExistingChannelWithAnImmutableTap() {
        recibir(MyFirebaseMessagingService.class, mensaje("TIPO", "NOTIFICACION", "TITULO", "Aviso", "MENSAJE", "Simulacro"));

        Notification n = notificacion();
        NotificationManager notificaciones = Pruebas.app().getSystemService(NotificationManager.class);
        // A channel id alone is not enough: a channel with that id must also be registered with
        // the NotificationManager.
        assertTrue(n.getChannelId() != null && notificaciones.getNotificationChannel(n.getChannelId()) != null);
        assertTrue(shadowOf(n.contentIntent).isImmutable());
    }

    @Test
    @Config(qualifiers = "es-rMX")
    public void otherPushShowsSpanishTextWithoutTapAction() {
        // Other types carry texts in two languages; under the es-rMX locale set by @Config, the
        // _ESP fields are the ones shown.
        recibir(MyFirebaseMessagingService.class, mensaje("TIPO", "ALERTA_AMBER", "TITULO_ESP", "Alerta Amber",
                "MENSAJE_ESP", "Se busca a menor", "TITULO_ING", "Amber Alert", "MENSAJE_ING", "Missing child"));

        Notification n = notificacion();
        assertEquals("Alerta Amber", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Se busca a menor", n.extras.getString(Notification.EXTRA_TEXT));
        // With no content intent, tapping this notification opens nothing.
        assertNull(n.contentIntent);
    }

    @Test
    public void extortionListPushDownloadsTheList() {
        // The list is downloaded through AlertaService, so the service must exist before the push
        // arrives.
        Pruebas.servicio();
        recibir(MyFirebaseMessagingService.class, mensaje("TIPO", "ACTUALIZAR_NUMEROS_EXTORSION"));

        // The push only asks for AlertaService to start. Robolectric records that start without
        // running it, so the captured intent is passed to onStartCommand by hand.
        Intent inicio = shadowOf(Pruebas.app()).getNextStartedService();
        assertEquals(AlertaService.class.getName(), inicio.getComponent().getClassName());
        // This type of message posts no notification.
        assertNull(notificacion());
        AlertaService.getInstance().onStartCommand(inicio, 0, 1);

        // A number on the downloaded list maps to its offense label, while a number not on it
        // gives an empty string rather than null.
        Pruebas.esperar(() -> AlertaService.getInstance().conexionDBGetDelitoExtorsion("5551234567").equals("EXTORSION TELEFONICA"));
        assertEquals("", AlertaService.getInstance().conexionDBGetDelitoExtorsion("5500000001"));
    }

    @Test
    public void newTokenReachesCenterWithPhoneAndSubscribesTopics() {
        // Registers the phone at the center and stores it as the app's phone, so the token upload
        // has a phone to go with; the center keys its users by that phone.
        WSGeneral.loginUsuario(Pruebas.app(), "+52", "6641112233", "", "equipo");
        Util.setTelefono(Pruebas.app(), "6641112233");
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN");
        intent.putExtra("token", "token-nuevo-1");

        recibir(MyFirebaseInstanceIDService.class, intent);

        // The token goes to the center off the main thread, hence the wait.
        Pruebas.esperar(() -> centro.usuarios.get("6641112233").token.equals("token-nuevo-1"));
        Set<String> temas = FirebaseMessaging.getInstance().getTopics();
        // containsAll still passes if other topics are subscribed too; these three must be among
        // them.
        assertTrue(temas.containsAll(Set.of("amber", "message", "warning")));
    }
}
