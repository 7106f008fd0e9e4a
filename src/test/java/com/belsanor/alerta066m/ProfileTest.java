/*
 * Drives the personal profile, medical profile and emergency-contact screens under Robolectric
 * against a local Centro, and checks that each save reaches both the center's records and the
 * app's own database. Before each test a new Centro listens on port 8066 and permissions are
 * granted. AlertaService is created and the phone logs in through WSGeneral. The login's user id
 * then becomes the _id of the local rows that firmar writes. Screens are opened with abrir from
 * the intents the app itself starts, so each test follows the app's own navigation. siguiente and
 * esperar run the main looper while the app's worker threads finish.
 */
package com.belsanor.alerta066m;

import static com.belsanor.alerta066m.Pruebas.app;
import static com.belsanor.alerta066m.Pruebas.siguiente;
import static com.belsanor.alerta066m.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.belsanor.alerta066m.activities.Alerta066Contacto;
import com.belsanor.alerta066m.activities.ContactosLista;
import com.belsanor.alerta066m.activities.Main;
import com.belsanor.alerta066m.activities.PerfilAlerta066;
import com.belsanor.alerta066m.activities.PerfilUsuario;
import com.belsanor.alerta066m.adapters.SpinnerAdapter;
import com.belsanor.alerta066m.entidades.Contacto;
import com.belsanor.alerta066m.webservice.WSGeneral;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import center.Centro;

/** Personal and medical profile and emergency contacts of a signed-in user, against the center. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The phone used for the login and for the local Usuarios row; the center's usuarios map is
     * read by this key in the assertions.
     */
    private static final String TELEFONO = "6641234567";

    private Centro centro;
    /**
     * The id the center returns at login, used as the _id of the Usuarios and PerfilAlerta066
     * rows, so every local SQL check queries by it.
     */
    private int idUsuario;

    @Before
    public void iniciar() throws Exception {
        // A new center for each test keeps users and contacts from one test out of the next;
        // detener in the After method stops it again.
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        // Must come before the login and firmar, because firmar and texto both go through
        // AlertaService.getInstance().
        Pruebas.servicio();
        // Registers the phone at the center and keeps the id it assigns.
        idUsuario = WSGeneral.loginUsuario(app(), "+52", TELEFONO, "", "equipo-anterior").getIdUsuario();
        Pruebas.firmar(idUsuario, TELEFONO, "");
    }

    @After
    public void detener() {
        centro.detener();
    }

    @Test
    public void newUserProfileSaveReachesCenterAndOpensMain() {
        // FROM=NUEVO is the first-time path, which the assertions show ends by starting Main. The
        // CORREO extra is never typed on screen, yet it must reach the center as correoPersonal.
        PerfilUsuario pantalla = abrir(new Intent(app(), PerfilUsuario.class).putExtra("FROM", "NUEVO")
                .putExtra("CORREO", "ana@correo.example"));
        escribir(pantalla, R.id.et_nombre, "Ana");
        escribir(pantalla, R.id.et_aPaterno, "Ruiz");
        pantalla.findViewById(R.id.btn_guardarUsuario).performClick();

        // Waiting for Main to start also gives the save time to run before the center's perfil map
        // is read below.
        Intent main = siguiente();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals("perfil", main.getStringExtra("FROM"));
        Map<String, String> perfil = centro.usuarios.get(TELEFONO).perfil;
        // The names are typed in mixed case, but the center holds them upper-cased: "Ana" becomes
        // "ANA".
        assertEquals("ANA", perfil.get("nombre"));
        assertEquals("RUIZ", perfil.get("aPaterno"));
        assertEquals("ana@correo.example", perfil.get("correoPersonal"));
        // SQLite's || joins the two columns, so one query checks both local fields: "ANA" + " " +
        // "RUIZ".
        assertEquals("ANA RUIZ", texto("SELECT nombre || ' ' || aPaterno FROM Usuarios WHERE _id = " + idUsuario));
    }

    @Test
    public void profileWithoutPaternalSurnameShowsDialog() {
        PerfilUsuario pantalla = abrir(new Intent(app(), PerfilUsuario.class).putExtra("FROM", "EDITAR"));
        escribir(pantalla, R.id.et_nombre, "Ana");
        // A single space counts as a missing surname, so the save is refused even though the field
        // is not literally empty.
        escribir(pantalla, R.id.et_aPaterno, " ");
        pantalla.findViewById(R.id.btn_guardarUsuario).performClick();

        // The refusal is a dialog whose message is the codigo_camposRequeridos string, read back
        // through the shadow of the latest AlertDialog.
        assertEquals(app().getString(R.string.codigo_camposRequeridos),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(pantalla.isFinishing());
        // PEREZ is the surname firmar wrote, so the local row is left untouched by the refused
        // save.
        assertEquals("PEREZ", texto("SELECT aPaterno FROM Usuarios WHERE _id = " + idUsuario));
    }

    @Test
    public void medicalProfileSaveReachesCenter() {
        PerfilAlerta066 pantalla = abrir(new Intent(app(), PerfilAlerta066.class));
        Spinner sangre = pantalla.findViewById(R.id.sp_tipoSangre);
        // Selects the entry by its stored value 7 rather than by position; getPositionByValor
        // finds wherever the adapter lists that value.
        sangre.setSelection(((SpinnerAdapter) sangre.getAdapter()).getPositionByValor(7));
        escribir(pantalla, R.id.et_alergiaMedicamentos, "Penicilina");
        pantalla.findViewById(R.id.btn_guardarUsuario066).performClick();

        // The screen finishes after the save, so waiting on isFinishing rather than a fixed delay
        // lets the background upload complete first.
        Pruebas.esperar(pantalla::isFinishing);
        Map<String, String> medico = centro.usuarios.get(TELEFONO).medico;
        // The center receives the blood type as the string "7" and the allergy text upper-cased.
        assertEquals("7", medico.get("idTipoSangre"));
        assertEquals("PENICILINA", medico.get("alergiasMedicamentos"));
        assertEquals("7 PENICILINA", texto("SELECT idTipoSangre || ' ' || alergiaMedicamentos FROM PerfilAlerta066 WHERE _id = " + idUsuario));
    }

    @Test
    public void medicalProfileTheCenterDoesNotTakeStaysOpen() {
        PerfilAlerta066 pantalla = abrir(new Intent(app(), PerfilAlerta066.class));
        // Stopping the center after the screen is built but before the click makes the upload fail
        // with the form already open.
        centro.detener();
        pantalla.findViewById(R.id.btn_guardarUsuario066).performClick();

        // The failure shows as a codigo_errorRed toast, and the screen does not finish.
        Pruebas.esperar(() -> app().getString(R.string.codigo_errorRed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pantalla.isFinishing());
    }

    @Test
    public void addedContactTakesTheCenterId() {
        // Each contact test opens the list with the int extra "from" set to 5, then adds one
        // contact through the real add screen.
        ContactosLista lista = abrir(new Intent(app(), ContactosLista.class).putExtra("from", 5));
        int idContacto = agregarContacto(lista, "Luis");

        // One contact at the center, keyed by the same id as the local ContactosAlerta066 row, so
        // local and center ids agree.
        assertEquals(1, centro.contactos.size());
        // "" + idUsuario gives the string form in which the center stores the owner's id.
        assertEquals("" + idUsuario, centro.contactos.get(idContacto).get("idUsuario"));
        assertEquals("Luis", texto("SELECT nombre FROM ContactosAlerta066 WHERE _id = " + idContacto));
        ListView lv = lista.findViewById(R.id.lv_listaContactos);
        // The list item's nombre holds first name and surname together: "Luis" and "Ruiz" give
        // "Luis Ruiz".
        assertEquals("Luis Ruiz", ((Contacto) lv.getAdapter().getItem(0)).nombre);
    }

    @Test
    public void editedContactReachesTheCenter() {
        ContactosLista lista = abrir(new Intent(app(), ContactosLista.class).putExtra("from", 5));
        int idContacto = agregarContacto(lista, "Luis");
        ((ListView) lista.findViewById(R.id.lv_listaContactos)).performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        Intent editar = siguiente();
        // The edit screen gets the contact id as a String extra named ID, not as an int.
        assertEquals("" + idContacto, editar.getStringExtra("ID"));
        Alerta066Contacto pantalla = abrir(editar);
        // The edit screen loads the saved name before anything is typed.
        assertEquals("Luis", ((EditText) pantalla.findViewById(R.id.et_contactoNombre)).getText().toString());
        escribir(pantalla, R.id.et_contactoNombre, "Luis Alberto");
        pantalla.findViewById(R.id.btn_guardarContactoAlerta066).performClick();

        Pruebas.esperar(pantalla::isFinishing);
        assertEquals("Luis Alberto", centro.contactos.get(idContacto).get("nombre"));
        assertEquals("Luis Alberto", texto("SELECT nombre FROM ContactosAlerta066 WHERE _id = " + idContacto));
    }

    @Test
    public void deletedContactLeavesListAndCenter() {
        ContactosLista lista = abrir(new Intent(app(), ContactosLista.class).putExtra("from", 5));
        int idContacto = agregarContacto(lista, "Luis");
        ListView lv = lista.findViewById(R.id.lv_listaContactos);
        lv.performItemClick(null, 0, 0);
        // Item 1 of the same choice dialog deletes the contact.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        // The list entry and the local row are gone at once; only the center's copy is removed in
        // the background, hence the wait on centro.contactos alone.
        assertEquals(0, lv.getAdapter().getCount());
        assertNull(texto("SELECT _id FROM ContactosAlerta066 WHERE _id = " + idContacto));
        Pruebas.esperar(() -> centro.contactos.isEmpty());
    }


    /** Menu "agregar" → Alerta066Contacto (NUEVO), saved with the required fields; the list reloads on return. */
    private int agregarContacto(ContactosLista lista, String nombre) {
        // The shadow clicks the options-menu item directly, without opening the menu.
        shadowOf(lista).clickMenuItem(R.id.action_agregar_contacto);
        Intent nuevo = siguiente();
        assertEquals("NUEVO", nuevo.getStringExtra("TIPO"));
        Alerta066Contacto pantalla = abrir(nuevo);
        escribir(pantalla, R.id.et_contactoNombre, nombre);
        escribir(pantalla, R.id.et_contactoApPaterno, "Ruiz");
        escribir(pantalla, R.id.et_contactoTelefono, "6649998877");
        pantalla.findViewById(R.id.btn_guardarContactoAlerta066).performClick();
        Pruebas.esperar(pantalla::isFinishing);
        // Robolectric does not carry a result from one built activity to another, so it is
        // delivered by hand; RESULT_CANCELED with no data is enough for the list to reload.
        shadowOf(lista).receiveResult(nuevo, Activity.RESULT_CANCELED, null);
        // Looks the new row up by name, so contacts added in one test need distinct names; texto
        // returns only the first matching row.
        return Integer.parseInt(texto("SELECT _id FROM ContactosAlerta066 WHERE nombre = '" + nombre + "'"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T abrir(Intent intent) {
        try {
            // The intent's component names the activity class, so an intent captured from the app
            // opens the same screen the app asked for.
            Class<T> clase = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(clase, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an assertion instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Sets the text directly, so no keyboard or focus events run before the save reads the field.
     */
    private static void escribir(Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }
}
