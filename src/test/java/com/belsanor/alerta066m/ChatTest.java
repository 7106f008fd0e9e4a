/*
 * Tests the Chat screen against a center and a connected operator that are started fresh for each
 * test. Setup gives the device a random identifier, starts the alert service, stores a signature
 * and a location, and waits until the operator can reach that identifier. Teardown closes the
 * screen, stops the service's location thread and connection, then the operator and the center.
 * Each test opens Chat through abrirChat, which waits for the request to reach the center, or
 * through conversar, which also has the operator answer once. The helpers read the center's first
 * call under its lock, and the rows of the message list.
 */
package com.belsanor.alerta066m;

import static com.belsanor.alerta066m.Pruebas.app;
import static com.belsanor.alerta066m.Pruebas.esperar;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.alerta066m.activities.Chat;
import com.belsanor.alerta066m.chat.ChatMensaje;
import com.belsanor.alerta066m.componentes.CustomCamera;
import com.belsanor.alerta066m.service.AlertaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

import center.Centro;
import center.Operador;

/** The emergency chat with the 066 operator, over the chat server, from the Chat screen's side. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Started anew in each iniciar and stopped in detener.
     */
    private Centro centro;
    private Operador operador;
    /**
     * Set only by abrirChat, and detener uses it after every test, so each test must open the
     * screen.
     */
    private ActivityController<Chat> pantalla;
    private Chat chat;

    @Before
    public void iniciar() throws Exception {
        centro = Centro.iniciar(8066);
        operador = Operador.conectar(centro);
        Pruebas.concederPermisos();
        // The identifier is "c" plus the first eight characters of a random UUID, so each test's
        // device has its own address at the center and the operator.
        Util.setIMEI(app(), "c" + UUID.randomUUID().toString().substring(0, 8));
        Pruebas.servicio();
        Pruebas.firmar(7, "6865551234", "ANA");
        Pruebas.ubicar(32.6270, -115.4490);
        // Blocks until the operator can address this identifier, so no test sends a message before
        // the device is reachable.
        esperar(() -> operador.alcanza(Util.getIMEI(app())));
    }

    @After
    public void detener() {
        pantalla.pause().stop().destroy();
        // The service is a singleton, so its location thread and chat connection are stopped
        // explicitly before the operator and center go down.
        AlertaService.getInstance().detenerLocalizacionThread();
        AlertaService.getInstance().disconnectXMPP();
        operador.desconectar();
        centro.detener();
    }

    @Test
    public void requestReachesOperatorAndFirstMessageOpensTheChat() throws Exception {
        abrirChat();
        // The request carries the phone from the stored signature and the city extra given by
        // abrirChat, while the searching dialog stays up.
        Centro.Llamada llamada = llamada();
        assertEquals("6865551234", llamada.telefono);
        assertEquals("MEXICALI", llamada.datos.get("ciudad"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The first operator message fills the list and closes the searching dialog; then the
        // center must see that message marked received.
        operador.mensaje(llamada.idLlamada, "policia", "911, ¿cuál es su emergencia?");
        esperar(() -> lista().getCount() == 1);
        assertEquals("911, ¿cuál es su emergencia?", texto(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app().getString(R.string.codigo_chatOnline), chat.getSupportActionBar().getSubtitle());
        esperar(() -> llamada.mensajes.get(0).recibido);
    }

    @Test
    public void userMessageReachesTheCenterAndGetsItsReceivedMark() throws Exception {
        Centro.Llamada llamada = conversar();
        EditText campo = chat.findViewById(R.id.et_chatMensaje);
        campo.setText("Hay un incendio en mi calle");
        // Sending adds the user's row second, after the greeting, and the center records it with
        // type usuario. The row's recibido flag turns true only after the center acknowledges it.
        chat.findViewById(R.id.imgBtn_chatEnviar).performClick();

        esperar(() -> lista().getCount() == 2);
        ChatMensaje enviado = (ChatMensaje) lista().getItemAtPosition(1);
        assertEquals("Hay un incendio en mi calle", enviado.mensaje);
        esperar(() -> llamada.mensajes.size() == 2);
        assertEquals("Hay un incendio en mi calle", llamada.mensajes.get(1).texto);
        assertEquals("usuario", llamada.mensajes.get(1).tipoOperador);
        esperar(() -> enviado.recibido);
    }

    @Test
    public void cameraPictureReachesTheCenterAndShowsInTheChat() throws Exception {
        Centro.Llamada llamada = conversar();
        // The camera item starts CustomCamera with a picturePath extra. The test writes a 64x48
        // JPEG at that path itself, then delivers a result for that intent with the value 14 and
        // no data.
        shadowOf(chat).clickMenuItem(R.id.action_camara);
        Intent camara = shadowOf(chat).getNextStartedActivity();
        assertEquals(CustomCamera.class.getName(), camara.getComponent().getClassName());
        File foto = new File(camara.getStringExtra("picturePath"));
        foto.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        byte[] jpeg = Files.readAllBytes(foto.toPath());
        shadowOf(chat).receiveResult(camara, 14, null);

        // The center keys images by number, and the first image arrives under 1; its bytes must
        // equal the file's, and the chat row holds the file path with image set.
        esperar(() -> llamada.imagenes.containsKey(1));
        assertArrayEquals(jpeg, llamada.imagenes.get(1));
        esperar(() -> lista().getCount() == 2);
        ChatMensaje imagen = (ChatMensaje) lista().getItemAtPosition(1);
        assertTrue(imagen.image);
        assertEquals(foto.getPath(), imagen.mensaje);
    }

    @Test
    public void operatorEndsTheChat() throws Exception {
        Centro.Llamada llamada = conversar();
        // Ending from the operator side disables the input field, adds the end notice as the
        // second row and switches the subtitle to offline.
        operador.terminar(llamada.idLlamada);
        EditText campo = chat.findViewById(R.id.et_chatMensaje);
        esperar(() -> !campo.isEnabled());
        assertEquals(app().getString(R.string.codigo_chatTermino), texto(1));
        assertEquals(app().getString(R.string.codigo_chatOffline), chat.getSupportActionBar().getSubtitle());
    }

    /** A message the chat server lost: the screen's polling of the center brings it and acknowledges it. */
    @Test
    public void missedOperatorMessageIsRecoveredFromTheCenter() throws Exception {
        Centro.Llamada llamada = conversar();
        // The message is written straight into the center, bypassing the operator's connection, so
        // only the screen's polling can bring it; the recibido wait checks that the acknowledgment
        // goes back.
        centro.agregarMensajeOperador(llamada.idLlamada, "La unidad va en camino", "cruzroja");
        esperar(() -> lista().getCount() == 2);
        assertEquals("La unidad va en camino", texto(1));
        esperar(() -> llamada.mensajes.get(1).recibido);
    }

    @Test
    public void backEndsTheChatAtTheCenter() throws Exception {
        Centro.Llamada llamada = conversar();
        // Back asks for confirmation; the positive button ends the call at the center and finishes
        // the screen.
        chat.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> llamada.terminada);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void noOperatorTakingTheCallTellsTheUser() throws Exception {
        abrirChat();
        Dialog buscando = ShadowDialog.getLatestDialog();
        // The searching dialog is captured first, so the wait can tell when a newer dialog
        // replaces it; that new dialog must be an alert with the not-found message.
        operador.sinOperador(llamada().idLlamada);
        esperar(() -> ShadowDialog.getLatestDialog() != buscando);
        assertFalse(buscando.isShowing());
        assertEquals(app().getString(R.string.codigo_chatNoEncontro),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void cancellingTheSearchEndsTheCallAtTheCenter() throws Exception {
        abrirChat();
        Dialog buscando = ShadowDialog.getLatestDialog();
        ((AlertDialog) buscando).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar(() -> llamada().terminada);
        assertTrue(chat.isFinishing());
    }

    /** A stored fix whose time text can't be read counts as old: the fresh device fix goes with the request. */
    @Test
    public void unreadableStoredFixLosesToTheDeviceFix() {
        // A stored row with other coordinates and the time text 'ayer' goes in before the screen
        // opens, yet the request must carry the 32.6270 latitude set in iniciar, within 1e-6.
        AlertaService.getInstance().conexionDBCrearTablaUbicacionesSiNoExiste();
        AlertaService.getInstance().conexionDBUpdate("INSERT INTO ubicaciones VALUES (1, '32.5330', '-117.0370', 'gps', 'ayer')");
        abrirChat();
        assertEquals(32.6270, Double.parseDouble(llamada().datos.get("latitud")), 1e-6);
    }

    /** A gallery pick that gives no file path sends nothing; the chat goes on. */
    @Test
    public void galleryPickWithoutFilePathSendsNothing() throws Exception {
        Centro.Llamada llamada = conversar();
        // The gallery result is RESULT_OK, but its data URI has no file path; the checks run right
        // away without esperar, expecting only the greeting row and no image at the center.
        shadowOf(chat).clickMenuItem(R.id.action_galeria);
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Pruebas.fotoSinRuta()));
        assertEquals(1, lista().getCount());
        assertTrue(llamada.imagenes.isEmpty());
    }

    /** Main opens Chat with the city; the screen locates the user and sends its request (NC). */
    private void abrirChat() {
        // setup runs create, start and resume; the wait ends once the center holds any call.
        pantalla = Robolectric.buildActivity(Chat.class, new Intent(app(), Chat.class).putExtra("ciudad", "MEXICALI")).setup();
        chat = pantalla.get();
        esperar(() -> llamada() != null);
    }

    /** An open chat: the operator has answered the request. */
    private Centro.Llamada conversar() throws Exception {
        abrirChat();
        // This greeting is row 0 for every test that uses conversar, so those tests find their own
        // rows from index 1.
        operador.mensaje(llamada().idLlamada, "operador", "911, ¿cuál es su emergencia?");
        esperar(() -> lista().getCount() == 1);
        return llamada();
    }

    /**
     * Locks on the center object while reading its calls; returns the first call, or null while
     * there is none, which the waits poll for.
     */
    private Centro.Llamada llamada() {
        synchronized (centro) {
            return centro.llamadas.values().stream().findFirst().orElse(null);
        }
    }

    private ListView lista() {
        return chat.findViewById(R.id.lv_listaMensajes);
    }

    /**
     * Builds a fresh row view from the adapter for the given position instead of reading an
     * on-screen child, so it works whether or not the list has laid that row out.
     */
    private String texto(int fila) {
        TextView mensaje = lista().getAdapter().getView(fila, null, lista()).findViewById(R.id.tv_mensaje);
        return mensaje.getText().toString();
    }
}
