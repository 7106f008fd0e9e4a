/*
 * Drives the sign-in screens end to end against a Centro that is started before and stopped after
 * every test. Permissions are granted and the stored device id matches the ANDROID_ID. Tests open
 * each screen through Robolectric, type the phone with teclear, and follow every step through the
 * intent returned by Pruebas.siguiente. Results are checked in three places: the next intent and
 * its extras, the center's user record (id, devices, confirmation code, profile), and the local
 * database read back by Pruebas.texto. The helpers cuenta and perfilEnCentro seed the center
 * through WSGeneral before a screen opens, so a number is already known to it.
 */
package com.belsanor.alerta066m;

import static com.belsanor.alerta066m.Pruebas.app;
import static com.belsanor.alerta066m.Pruebas.siguiente;
import static com.belsanor.alerta066m.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.belsanor.alerta066m.activities.BotonPanico;
import com.belsanor.alerta066m.activities.Confirmacion;
import com.belsanor.alerta066m.activities.Login;
import com.belsanor.alerta066m.activities.LoginExpress;
import com.belsanor.alerta066m.activities.LoginRegistro;
import com.belsanor.alerta066m.activities.Main;
import com.belsanor.alerta066m.activities.PerfilUsuario;
import com.belsanor.alerta066m.activities.Splash;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.entidades.DispositivoMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovil066;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import center.Centro;

/** Splash, express sign-in, phone sign-in, registration with e-mail and the confirmation code, against the center. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Centro centro;

    @Before
    public void iniciar() throws Exception {
        // Each test gets a new Centro.
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        // This device: its ANDROID_ID, and the device id stored from it as the sign-in screens do.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "9f3a77c1");
        Util.setIMEI(app(), "9f3a77c1");
    }

    @After
    public void detener() {
        centro.detener();
    }

    @Test
    public void splashStartsServiceAndOpensExpressSignInAfterTwoSeconds() {
        // Policy access and the overlay permission are both granted up front, so Splash has
        // nothing to ask for.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        // The wall clock is noted before setup. Once siguiente returns, at least 2000 ms must have
        // passed, which shows the hand-off to LoginExpress is delayed rather than immediate.
        long inicio = System.currentTimeMillis();
        Robolectric.buildActivity(Splash.class).setup();
        // The service starts during setup, while no activity has been started yet.
        assertEquals(AlertaService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedActivity());

        Intent siguiente = siguiente();
        assertTrue(System.currentTimeMillis() - inicio >= 2000);
        assertEquals(LoginExpress.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("splash", siguiente.getStringExtra("FROM"));
        // Splash replaces the stored device id with the messaging token, a hyphen and the
        // lower-cased model; for example, token "t" on model "AB" gives "t-ab".
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult() + "-" + Build.MODEL.toLowerCase(), Util.getIMEI(app()));
    }

    @Test
    public void splashAsksForPolicyAccessAndGoesOnWhenTheUserComesBack() {
        // Only overlays are granted, so Splash first shows a dialog asking for notification-policy
        // access.
        ShadowSettings.setCanDrawOverlays(true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        MainTest.pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent ajustes = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, ajustes.getAction());

        // Even with RESULT_CANCELED, the service starts and Splash does not finish.
        shadowOf(splash).receiveResult(ajustes, Activity.RESULT_CANCELED, null);
        assertEquals(AlertaService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void afterThePermissionPromptsAMissingOverlayIsAskedFor() {
        // CAMERA is denied and the overlay permission is not granted in this test, so two prompts
        // come in turn: the permission request first, the overlay dialog after.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        MainTest.pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest pedido = shadowOf(splash).getLastRequestedPermission();
        Pruebas.concederPermisos();
        // new int[n] is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission is
        // reported as granted.
        splash.onRequestPermissionsResult(0, pedido.requestedPermissions, new int[pedido.requestedPermissions.length]);

        MainTest.pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void splashWithStoredUserOpensExpressSignInAtOnce() {
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        // With a connected user stored, Splash skips the two-second wait. Idling the main looper
        // without advancing the clock is enough for LoginExpress to start.
        Util.setUsuarioConectado(app(), 1001);
        Robolectric.buildActivity(Splash.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent siguiente = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginExpress.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("splash", siguiente.getStringExtra("FROM"));
    }

    @Test
    public void newNumberRegistersAndOpensProfile() {
        Pruebas.servicio();
        // The lada "664" and the number "1234567" are joined into the center's key "6641234567".
        teclear(abrir(LoginExpress.class, "FROM", "splash"), "664", "1234567");

        Intent perfil = siguiente();
        Centro.Usuario usuario = centro.usuarios.get("6641234567");
        assertEquals(PerfilUsuario.class.getName(), perfil.getComponent().getClassName());
        assertEquals("NUEVO", perfil.getStringExtra("FROM"));
        // The center's new id becomes the connected user, this device id joins its device list,
        // and the local Usuarios row holds the full phone number.
        assertEquals(usuario.id, Util.getUsuarioConectado(app()));
        assertTrue(usuario.equipos.contains(Util.getIMEI(app())));
        assertEquals("6641234567", texto("SELECT telefono FROM Usuarios WHERE _id = " + usuario.id));
    }

    @Test
    public void expressSignInTheCenterDoesNotAnswerClosesItsProgressDialog() {
        Pruebas.servicio();
        LoginExpress pantalla = abrir(LoginExpress.class, "FROM", "splash");
        // With the center stopped, the login request cannot be answered. The progress dialog must
        // still close, and no next screen may start.
        centro.detener();
        teclear(pantalla, "664", "1234567");

        Pruebas.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void knownNumberOnNewInstallRegistersThisDeviceToTheSameAccount() {
        Pruebas.servicio();
        // The account exists, but its only registered device is "otro-telefono", so this device is
        // new to it.
        int id = cuenta("6641234567", "otro-telefono");
        teclear(abrir(LoginExpress.class, "FROM", "splash"), "664", "1234567");

        assertEquals(PerfilUsuario.class.getName(), siguiente().getComponent().getClassName());
        // There is still only one user: the known number is not registered twice, and this device
        // joins the same id.
        assertEquals(1, centro.usuarios.size());
        assertEquals(id, Util.getUsuarioConectado(app()));
        assertTrue(centro.usuarios.get("6641234567").equipos.contains(Util.getIMEI(app())));
    }

    @Test
    public void registeredDeviceOpensPanicButtonWithCity() {
        Pruebas.servicio();
        Util.setCiudadActual(app(), "TIJUANA");
        // The account already lists this device, so sign-in goes straight to the panic button.
        int id = cuenta("6641234567", Util.getIMEI(app()));
        teclear(abrir(LoginExpress.class, "FROM", "splash"), "664", "1234567");

        Intent panico = siguiente();
        assertEquals(BotonPanico.class.getName(), panico.getComponent().getClassName());
        // The ciudad extra carries the city stored with Util.setCiudadActual.
        assertEquals("TIJUANA", panico.getStringExtra("ciudad"));
        assertEquals(id, Util.getUsuarioConectado(app()));
    }

    @Test
    public void notificationSignInDownloadsProfileAndContacts() {
        Pruebas.servicio();
        int id = cuenta("6865551234", Util.getIMEI(app()));
        // Seeds the center with a basic profile, a medical profile with blood-type id 7 and one
        // contact, so Login has data to download.
        perfilEnCentro(id, "6865551234", "ANA");
        UsuarioMovil066 medico = new UsuarioMovil066();
        medico.setIdUsuario(id);
        medico.setIdTipoSangre(7);
        WSGeneral.editarPerfilMedico(medico);
        ContactoAlerta066 contacto = new ContactoAlerta066();
        contacto.setIdUsuario(id);
        contacto.setNombre("LUIS");
        contacto.setParentesco(5);
        int idContacto = WSGeneral.nuevoContactoMedico(contacto);

        // Login is opened as if from a notification, with its title and message extras.
        teclear(abrir(Login.class, "FROM", "notificacion", "TITULO", "Aviso", "MENSAJE", "Alerta Amber"), "686", "5551234");

        Intent main = siguiente();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // The downloaded data lands in the local tables, read back as text. idContacto comes from
        // the center's reply, so the contact row is matched by both its id and the user.
        assertEquals("ANA", texto("SELECT nombre FROM Usuarios WHERE _id = " + id));
        assertEquals("7", texto("SELECT idTipoSangre FROM PerfilAlerta066 WHERE _id = " + id));
        assertEquals("LUIS", texto("SELECT nombre FROM ContactosAlerta066 WHERE _id = " + idContacto + " AND idUsuario = " + id));
    }

    @Test
    public void withEmailRequestedRegistrationRunsFromSplashThroughLoginRegistroToMain() {
        // The center asks for an e-mail address, which sends a new number through LoginRegistro
        // before Confirmacion.
        centro.setParametro("solicitarCorreo", "1");
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        ShadowSettings.setCanDrawOverlays(true);
        // Splash, started from a notification, queues the service start. The test runs that start
        // itself on the instance from Pruebas.servicio, passing the queued intent.
        Robolectric.buildActivity(Splash.class, new Intent(app(), Splash.class).putExtra("FROM", "notificacion")).setup();
        AlertaService servicio = Pruebas.servicio();
        servicio.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
        // Waits until the service has stored solicitarCorreo as "1" locally, so Login runs with
        // the center's value in place; the default "0" covers a row that is still missing.
        Pruebas.esperar(() -> servicio.conexionDBGetParametro(Util.Parametro.solicitarCorreo, "0").equals("1"));
        // Login is built from the intent Splash started, so it keeps that intent's extras.
        teclear(Robolectric.buildActivity(Login.class, siguiente()).setup().get(), "664", "7654321");

        Intent registro = siguiente();
        assertEquals(LoginRegistro.class.getName(), registro.getComponent().getClassName());
        LoginRegistro pantalla = Robolectric.buildActivity(LoginRegistro.class, registro).setup().get();
        ((EditText) pantalla.findViewById(R.id.et_registro_correo)).setText("ana@correo.example");
        pantalla.findViewById(R.id.btn_registro_registrar).performClick();

        // Confirmacion receives both the origin and the typed e-mail address.
        Intent confirmacion = siguiente();
        assertEquals(Confirmacion.class.getName(), confirmacion.getComponent().getClassName());
        assertEquals("NUEVO", confirmacion.getStringExtra("FROM"));
        assertEquals("ana@correo.example", confirmacion.getStringExtra("CORREO"));
        // The code is taken from the center's user record, so it is the one the center expects.
        enviarCodigo(Robolectric.buildActivity(Confirmacion.class, confirmacion).setup().get(),
                centro.usuarios.get("6647654321").codigo);
        Intent perfil = siguiente();
        assertEquals(PerfilUsuario.class.getName(), perfil.getComponent().getClassName());
        PerfilUsuario datos = Robolectric.buildActivity(PerfilUsuario.class, perfil).setup().get();
        ((EditText) datos.findViewById(R.id.et_nombre)).setText("Ana");
        ((EditText) datos.findViewById(R.id.et_aPaterno)).setText("Ruiz");
        // Saving the profile leads to Main, and the e-mail address reaches the center's profile as
        // correoPersonal.
        datos.findViewById(R.id.btn_guardarUsuario).performClick();

        assertEquals(Main.class.getName(), siguiente().getComponent().getClassName());
        assertEquals("ana@correo.example", centro.usuarios.get("6647654321").perfil.get("correoPersonal"));
    }

    @Test
    public void confirmationCodeFromTheCenterRegistersTheDevice() {
        Confirmacion pantalla = confirmacionDeNumeroNuevo("6642223344");
        Centro.Usuario usuario = centro.usuarios.get("6642223344");
        enviarCodigo(pantalla, usuario.codigo);

        Intent perfil = siguiente();
        assertEquals(PerfilUsuario.class.getName(), perfil.getComponent().getClassName());
        assertEquals("NUEVO", perfil.getStringExtra("FROM"));
        assertTrue(usuario.equipos.contains(Util.getIMEI(app())));
    }

    @Test
    public void wrongConfirmationCodeShowsDialog() {
        Confirmacion pantalla = confirmacionDeNumeroNuevo("6642223344");
        // "99999" is typed as the wrong code: the dialog shows, no device is added and no screen
        // opens.
        enviarCodigo(pantalla, "99999");

        assertTrue(dialogo(R.string.codigo_confirmacionNo).isShowing());
        assertTrue(centro.usuarios.get("6642223344").equipos.isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void knownNumberOnNewDeviceConfirmsAndDownloadsProfile() {
        Pruebas.servicio();
        // The account is known from another device and already has a profile on the center.
        int id = cuenta("6865551234", "otro-telefono");
        perfilEnCentro(id, "6865551234", "ANA");
        teclear(abrir(Login.class, "FROM", "notificacion"), "686", "5551234");
        // Login asks whether to add this device. Accepting opens Confirmacion with FROM
        // "REGISTRADO" instead of "NUEVO".
        dialogo(R.string.Login_mensajeEquipoNuevo).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent confirmacion = siguiente();
        assertEquals("REGISTRADO", confirmacion.getStringExtra("FROM"));
        enviarCodigo(Robolectric.buildActivity(Confirmacion.class, confirmacion).setup().get(),
                centro.usuarios.get("6865551234").codigo);

        // After the code, Main opens with FROM "confirmacion". The device is added, the profile is
        // downloaded and the phone is stored in row 1 of Parametros.
        Intent main = siguiente();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("confirmacion", main.getStringExtra("FROM"));
        assertTrue(centro.usuarios.get("6865551234").equipos.contains(Util.getIMEI(app())));
        assertEquals("ANA", texto("SELECT nombre FROM Usuarios WHERE _id = " + id));
        assertEquals("6865551234", texto("SELECT telefono FROM Parametros WHERE _id = 1"));
    }

    /** Login's registration of an unknown number, as the user reaches Confirmacion. */
    private Confirmacion confirmacionDeNumeroNuevo(String telefono) {
        // Brings up the service, then Login as if from a notification. The phone is split after
        // three digits, so "6642223344" becomes lada "664" and number "2223344". The helper
        // returns the built Confirmacion only after checking that it came from a new-number
        // registration.
        Pruebas.servicio();
        teclear(abrir(Login.class, "FROM", "notificacion"), telefono.substring(0, 3), telefono.substring(3));
        Intent confirmacion = siguiente();
        assertEquals(Confirmacion.class.getName(), confirmacion.getComponent().getClassName());
        assertEquals("NUEVO", confirmacion.getStringExtra("FROM"));
        return Robolectric.buildActivity(Confirmacion.class, confirmacion).setup().get();
    }

    private void enviarCodigo(Confirmacion pantalla, String codigo) {
        ((EditText) pantalla.findViewById(R.id.et_numero_confirmacion)).setText(codigo);
        // Types the code into the field, then taps send.
        pantalla.findViewById(R.id.btn_enviar_confirmacion).performClick();
    }

    /** The center already knows the phone, from a login on the given device, which is registered. */
    private int cuenta(String telefono, String imei) {
        // Signs in through WSGeneral directly with country code "+52", then registers a
        // DispositivoMovil whose imei is the given one with "A" in front, so "otro-telefono"
        // becomes "Aotro-telefono". Returns the center's user id.
        int id = WSGeneral.loginUsuario(app(), "+52", telefono, "", imei).getIdUsuario();
        DispositivoMovil dispositivo = new DispositivoMovil();
        dispositivo.setImei("A" + imei);
        WSGeneral.registrarDispositivo(id, dispositivo);
        return id;
    }

    private static void perfilEnCentro(int id, String telefono, String nombre) {
        // Builds a basic profile with the given name and phone and aPaterno "RUIZ", then sends it
        // with WSGeneral.editarPerfil.
        UsuarioMovilBasico perfil = new UsuarioMovilBasico();
        perfil.setIdUsuario(id);
        perfil.setNombre(nombre);
        perfil.setaPaterno("RUIZ");
        perfil.setTelefono(telefono);
        WSGeneral.editarPerfil(perfil);
    }

    private static <T extends Activity> T abrir(Class<T> clase, String... extras) {
        // extras come as key and value pairs: abrir(Login.class, "FROM", "notificacion") puts FROM
        // = "notificacion". An odd count throws ArrayIndexOutOfBoundsException at the last key.
        // setup leaves the activity created, started and resumed.
        Intent intent = new Intent(app(), clase);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** Types the phone once the screen's "Conectando" check is over, and taps btn_login. */
    private static void teclear(Activity pantalla, String lada, String numero) {
        // The screen must already have shown a dialog; with none, getLatestDialog() returns null
        // and the check throws.
        Pruebas.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        ((EditText) pantalla.findViewById(R.id.et_login_lada_telefono)).setText(lada);
        ((EditText) pantalla.findViewById(R.id.et_login_telefono)).setText(numero);
        // Fails right away if the screen left the login button disabled after its check.
        assertTrue(pantalla.findViewById(R.id.btn_login).isEnabled());
        pantalla.findViewById(R.id.btn_login).performClick();
    }

    /** Waits for the dialog with that message. */
    private static AlertDialog dialogo(int mensaje) {
        // The null check covers the time before any alert dialog exists, and String.valueOf turns
        // a null message into "null". The method returns the latest dialog, the one whose message
        // matched.
        Pruebas.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app().getString(mensaje)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
