/*
 * Robolectric tests that drive Main's navigation drawer against a Centro started for each test,
 * and check the stored parameters, registered receivers, started intents and local tables it
 * changes. setUp signs a user in, sets Util.BUILD and opens Main through MainTest.abrirMain, so
 * every test starts from a signed-in home screen; tearDown stops the Centro. Drawer clicks are
 * followed by Pruebas.esperar polls because the parameters and screens they change are checked
 * after the click returns. The helpers read parameters from AlertaService's database and check for
 * the application's phone-state receiver.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belsanor.alerta066m.activities.Main;
import com.belsanor.alerta066m.activities.PerfilEmpresa;
import com.belsanor.alerta066m.activities.VisualizadorWeb;
import com.belsanor.alerta066m.service.AlertaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import center.Centro;

/** Main's drawer: extortion warning, extortion numbers, company profile, web pages, logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** A member of the seed's first private-security company. */
    private static final String TEL = "6641230001";
    /**
     * Created in every setUp and stopped in tearDown; the company-profile tests read and clear its
     * empresas.
     */
    private Centro centro;
    private Main main;

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        Pruebas.servicio();
        // The company-profile tests depend on this sign-in using TEL.
        Pruebas.firmar(9, TEL, "PEDRO");
        // Util.BUILD is static and outlives a test, so it is set again here before Main opens
        // rather than left to another test's value.
        Util.BUILD = 1;
        main = MainTest.abrirMain();
    }

    @After
    public void tearDown() {
        centro.detener();
    }

    /**
     * Clicks a drawer button and polls until Main has started an activity. getNextStartedActivity
     * removes the intent it returns, so the lambda stores it in the one-element array; calling it
     * again would give the next intent or null.
     */
    private Intent pulsarYEsperarPantalla(int boton) {
        main.findViewById(boton).performClick();
        Intent[] abierta = new Intent[1];
        Pruebas.esperar(() -> (abierta[0] = shadowOf(main).getNextStartedActivity()) != null);
        return abierta[0];
    }

    /**
     * Uses an empty-string default, so an unset parameter never equals "0" or "1" in the waits
     * below.
     */
    private String parametro(Util.Parametro p) {
        return AlertaService.getInstance().conexionDBGetParametro(p, "");
    }

    /**
     * True while the application has a receiver registered for the phone-state broadcast.
     */
    private boolean receptorDeLlamadas() {
        return shadowOf(Pruebas.app()).hasReceiverForIntent(new Intent("android.intent.action.PHONE_STATE"));
    }

    @Test
    public void extortionWarningSwitchStopsAndStartsCallReceiver() {
        // The warning is on after sign-in, so the first click turns it off: the parameter becomes
        // "0" and the receiver is unregistered. A second click restores both.
        assertTrue(receptorDeLlamadas());
        main.findViewById(R.id.ctv_navdraw_main_activar).performClick();
        Pruebas.esperar(() -> "0".equals(parametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION)));
        assertFalse(receptorDeLlamadas());
        main.findViewById(R.id.ctv_navdraw_main_activar).performClick();
        Pruebas.esperar(() -> "1".equals(parametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION)));
        assertTrue(receptorDeLlamadas());
    }

    @Test
    public void numberAddedFromDrawerIsListed() {
        // The demo button asks for a number in a dialog; that number is then looked up directly in
        // the NumerosExtorsion table and the crime stored with it is checked.
        main.findViewById(R.id.btn_navdraw_main_demo).performClick();
        AlertDialog dialogo = MainTest.dialogo("Capture el número");
        ((EditText) shadowOf(dialogo).getView()).setText("6861112233");
        // pulsar runs the main looper's pending work after the click, so the query below sees what
        // the positive button's handler did.
        MainTest.pulsar(dialogo, AlertDialog.BUTTON_POSITIVE);
        Cursor c = AlertaService.getInstance().conexionDBSelect("SELECT DELITO FROM NumerosExtorsion WHERE NUMERO = '6861112233'");
        assertTrue(c.moveToNext());
        assertEquals("ENGAÑO TELEFONICO", c.getString(0));
        c.close();
    }

    @Test
    public void companyProfileOnShowsCompanyAndOffClearsIt() {
        // Turning the profile on fetches the signed-in user's company: the parameter becomes "1",
        // the stored company id is 1 and the company section of the drawer becomes visible.
        main.findViewById(R.id.ctv_navdraw_main_perfil_empresa).performClick();
        Pruebas.esperar(() -> "1".equals(parametro(Util.Parametro.ACTIVAR_PERFIL_EMPRESA)));
        assertEquals(1, Util.getIdEmpresa(main));
        Pruebas.esperar(() -> main.findViewById(R.id.ll_navdraw_main_perfil_empresa).getVisibility() == View.VISIBLE);
        // The profile button starts PerfilEmpresa; building that activity from the same intent
        // lets its name and municipality fields be read.
        PerfilEmpresa perfil = Robolectric.buildActivity(PerfilEmpresa.class, pulsarYEsperarPantalla(R.id.btn_navdraw_main_perfil_empresa)).setup().get();
        assertEquals("SEGURIDAD PRIVADA DEL PACIFICO SA DE CV", ((EditText) perfil.findViewById(R.id.et_empresa_razon_social)).getText().toString());
        assertEquals("TIJUANA", ((EditText) perfil.findViewById(R.id.et_empresa_municipio)).getText().toString());

        // A second click turns the profile off, which zeroes both the id kept by Util and the one
        // in the stored company profile.
        main.findViewById(R.id.ctv_navdraw_main_perfil_empresa).performClick();
        Pruebas.esperar(() -> "0".equals(parametro(Util.Parametro.ACTIVAR_PERFIL_EMPRESA)));
        assertEquals(0, Util.getIdEmpresa(main));
        assertEquals(0, AlertaService.getInstance().conexionDBGetPerfilEmpresa().getIdEmpresa());
    }

    @Test
    public void companyTheCenterNoLongerFindsIsHiddenOnResume() {
        main.findViewById(R.id.ctv_navdraw_main_perfil_empresa).performClick();
        Pruebas.esperar(() -> main.findViewById(R.id.ll_navdraw_main_perfil_empresa).getVisibility() == View.VISIBLE);
        // With every company removed from the Centro after the profile is on, the next lookup
        // finds none.
        centro.empresas.clear();

        // Pausing then resuming Main runs its resume-time handling; the profile must then be
        // hidden, unchecked, stored as "0" and its id zeroed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        Pruebas.esperar(() -> main.findViewById(R.id.ll_navdraw_main_perfil_empresa).getVisibility() == View.GONE);
        assertFalse(((CheckedTextView) main.findViewById(R.id.ctv_navdraw_main_perfil_empresa)).isChecked());
        assertEquals("0", parametro(Util.Parametro.ACTIVAR_PERFIL_EMPRESA));
        assertEquals(0, Util.getIdEmpresa(main));
    }

    @Test
    public void webPagesOpenInVisualizadorWebAndStatisticsInBrowser() {
        // The two arrays are paired by index: each button must open VisualizadorWeb with a URL
        // containing the matching fragment, compared in lower case.
        int[] botones = {R.id.btn_navdraw_main_amber, R.id.btn_navdraw_main_guia, R.id.btn_navdraw_main_ayuda, R.id.btn_navdraw_main_tutorial};
        String[] paginas = {"alertamovil.php?id_persona_extraviada=0", "guiamovil", "movilayuda", "moviltutorial"};
        for (int i = 0; i < botones.length; i++) {
            Intent pagina = pulsarYEsperarPantalla(botones[i]);
            assertEquals(VisualizadorWeb.class.getName(), pagina.getComponent().getClassName());
            // The URL is the failure message, so a mismatch shows what was opened.
            assertTrue(pagina.getStringExtra("URL"), pagina.getStringExtra("URL").toLowerCase().contains(paginas[i]));
            // Building the activity from the intent checks that its WebView loads exactly the URL
            // it was given.
            VisualizadorWeb web = Robolectric.buildActivity(VisualizadorWeb.class, pagina).setup().get();
            assertEquals(pagina.getStringExtra("URL"), shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
        }
        // Statistics leaves the app instead: an ACTION_VIEW intent with a fixed address.
        Intent estadisticas = pulsarYEsperarPantalla(R.id.btn_navdraw_main_estadisticas);
        assertEquals(Intent.ACTION_VIEW, estadisticas.getAction());
        assertEquals("https://www.portal.example/contenidos/engano.php", estadisticas.getDataString());
    }

    @Test
    public void logoutEmptiesLocalDataAndReturns12() {
        // Logout asks for confirmation; accepting must finish Main with result code 12, delete
        // every row of Usuarios and clear the stored phone and connected-user id.
        main.findViewById(R.id.btn_navdraw_main_logout).performClick();
        MainTest.pulsar(MainTest.dialogo(main.getString(R.string.codigo_salirApp)), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(12, shadowOf(main).getResultCode());
        Cursor c = AlertaService.getInstance().conexionDBSelect("SELECT _id FROM Usuarios");
        assertEquals(0, c.getCount());
        c.close();
        assertEquals("", Util.getTelefono(main));
        assertEquals(0, Util.getUsuarioConectado(main));
    }
}
