/*
 * Robolectric tests for the extortion-call warning: a simulated ringing call from a listed number
 * must play the alert sound and start PopupDialog, while an unlisted one must do neither. The
 * popup and the service's overlay are then checked for what they show and what their buttons do.
 * MediaPlayer is shadowed so the alert resource can be played, and every player created is kept in
 * reproductores, which alertaSono scans. The last test checks NumerosExtorsion's list against the
 * seeded numbers and then against the Centro's after a refresh.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.alerta066m.activities.NumerosExtorsion;
import com.belsanor.alerta066m.activities.PopupDialog;
import com.belsanor.alerta066m.service.AlertaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import center.Centro;

/** The extortion-call warning and the list of extortion numbers (NumerosExtorsion). */
@RunWith(RobolectricTestRunner.class)
public class ExtortionTest {

    /**
     * Created in every setUp and stopped in tearDown.
     */
    private Centro centro;
    /**
     * Shadows of every MediaPlayer created during a test, in creation order; filled by the create
     * listener set in setUp and cleared by a test that needs to see a later start.
     */
    private final List<ShadowMediaPlayer> reproductores = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        // Registers media info for the alert resource's URI so the shadow player accepts that
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + Pruebas.app().getPackageName()
                + "/" + R.raw.alert), new ShadowMediaPlayer.MediaInfo());
        // The listener is installed before the service starts, so players created from then on are
        // recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> reproductores.add(shadow));
        Pruebas.servicio();
    }

    @After
    public void tearDown() {
        centro.detener();
    }

    /**
     * Simulates a ringing call in two ways: the TelephonyManager shadow's call state, and a
     * PHONE_STATE_CHANGED broadcast carrying the state and number. Idling the main looper delivers
     * the broadcast before the caller checks anything.
     */
    private void llamadaEntrante(String numero) {
        TelephonyManager telefonia = (TelephonyManager) Pruebas.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telefonia).setCallState(TelephonyManager.CALL_STATE_RINGING, numero);
        Intent llamada = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        llamada.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        llamada.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, numero);
        Pruebas.app().sendBroadcast(llamada);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * True if any recorded player has the alert resource as its source and is in the STARTED
     * state; a player that has been stopped or reset no longer counts.
     */
    private boolean alertaSono() {
        for (ShadowMediaPlayer p : reproductores) {
            if (p.getSourceResId() == R.raw.alert && p.getState() == ShadowMediaPlayer.State.STARTED) return true;
        }
        return false;
    }

    @Test
    public void callFromListedNumberPlaysAlertAndOpensPopupWithNumberAndCrime() {
        llamadaEntrante("5500000002");

        assertTrue(alertaSono());
        Intent popup = shadowOf(Pruebas.app()).getNextStartedActivity();
        assertEquals(PopupDialog.class.getName(), popup.getComponent().getClassName());
        // Clearing the list before building PopupDialog makes the second alertaSono show that the
        // popup starts the alert itself, not that the first player is still playing.
        reproductores.clear();
        Robolectric.buildActivity(PopupDialog.class, popup).setup();
        assertTrue(alertaSono());
        // The popup's content is a Dialog, so the number and crime fields are read from the latest
        // dialog rather than from the activity.
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("5500000002", ((TextView) dialogo.findViewById(R.id.tv_popup_extortion_numero)).getText().toString());
        assertEquals("SECUESTRO VIRTUAL", ((TextView) dialogo.findViewById(R.id.tv_popup_extortion_delito)).getText().toString());
    }

    /** Once the popup is closed its background stops flashing. */
    @Test
    public void closedPopupStopsFlashing() {
        // The intent carries the number and crime as the extras the popup reads, so no call has to
        // be simulated.
        Intent intent = new Intent(Pruebas.app(), PopupDialog.class).putExtra("numero", "5500000002").putExtra("delito", "SECUESTRO VIRTUAL");
        ActivityController<PopupDialog> popup = Robolectric.buildActivity(PopupDialog.class, intent).setup();
        // Kept so its background can still be read after the activity is destroyed.
        View fondo = ShadowDialog.getLatestDialog().findViewById(R.id.ll_background);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_extortion_ignorar).performClick();
        popup.pause().stop().destroy();
        // Two seconds of main-looper time lets any remaining flash steps run; the background must
        // then be left at the fixed colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0xFFC62828, ((ColorDrawable) fondo.getBackground()).getColor());
    }

    @Test
    public void popupReportOpensReportPageAndIgnoreCloses() {
        Intent intent = new Intent(Pruebas.app(), PopupDialog.class).putExtra("numero", "5500000002").putExtra("delito", "SECUESTRO VIRTUAL");
        PopupDialog reportar = Robolectric.buildActivity(PopupDialog.class, intent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_extortion_reportar).performClick();
        Intent pagina = shadowOf(reportar).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        // Reporting opens an ACTION_VIEW page ending in /089movil and finishes the popup.
        assertTrue(pagina.getDataString().endsWith("/089movil"));
        assertTrue(reportar.isFinishing());

        // A second popup from the same intent checks the other button: ignoring dismisses the
        // dialog, finishes the activity and starts nothing.
        PopupDialog ignorar = Robolectric.buildActivity(PopupDialog.class, intent).setup().get();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        dialogo.findViewById(R.id.btn_popup_extortion_ignorar).performClick();
        assertFalse(dialogo.isShowing());
        assertTrue(ignorar.isFinishing());
        assertNull(shadowOf(ignorar).getNextStartedActivity());
    }

    /** Android 8 refuses phone-type windows to apps: the warning goes in an application overlay. */
    @Test
    public void incomingExtortionNumberShowsOverlayOfATypeAppsMayUse() {
        // The service is started directly with the extras for an incoming extortion number,
        // skipping the call receiver.
        Intent inicio = new Intent(Pruebas.app(), AlertaService.class).putExtra("INCOMING_EXTORTION_NUMBER", true)
                .putExtra("NUMBER", "5500000002").putExtra("DELITO", "SECUESTRO VIRTUAL");
        AlertaService.getInstance().onStartCommand(inicio, 0, 2);

        List<View> ventanas = ((ShadowWindowManagerImpl) Shadow.extract(Pruebas.app().getSystemService(WindowManager.class))).getViews();
        // The last view added to the window manager is taken as the warning; it must show the
        // number and use TYPE_APPLICATION_OVERLAY.
        View aviso = ventanas.get(ventanas.size() - 1);
        assertEquals("5500000002", ((TextView) aviso.findViewById(R.id.tv_popup_extortion_numero)).getText().toString());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) aviso.getLayoutParams()).type);
    }

    @Test
    public void callFromUnlistedNumberOpensNothing() {
        llamadaEntrante("6865551234");

        // For an unlisted number no player is created at all, and no activity is started.
        assertTrue(reproductores.isEmpty());
        assertNull(shadowOf(Pruebas.app()).getNextStartedActivity());
    }

    @Test
    public void listShowsNumbersByNumberAndRefreshesFromCenter() {
        // On open the list holds the ten seeded numbers, ordered by number, so the first and last
        // can be checked.
        NumerosExtorsion pantalla = Robolectric.buildActivity(NumerosExtorsion.class).setup().get();
        ListView lista = pantalla.findViewById(R.id.lv_numextor_lista);
        Pruebas.esperar(() -> lista.getAdapter().getCount() == 10);
        assertEquals("2220000001", numero(lista, 0));
        assertEquals("9980000001", numero(lista, 9));

        // Refresh replaces them with the Centro's three numbers; the waits poll because the list
        // changes after the click returns.
        pantalla.findViewById(R.id.btn_numextor_actualizar).performClick();

        Pruebas.esperar(() -> lista.getAdapter().getCount() == 3);
        assertEquals("3312345678", numero(lista, 0));
        assertEquals("FRAUDE TELEFONICO", ((TextView) lista.getAdapter().getView(0, null, lista)
                .findViewById(R.id.tv_row_numextor_delito)).getText().toString());
        assertEquals("6641239876", numero(lista, 2));
    }

    /**
     * Builds the row view for a position through the adapter and reads its number field, so no
     * layout pass of the ListView is needed.
     */
    private static String numero(ListView lista, int fila) {
        return ((TextView) lista.getAdapter().getView(fila, null, lista).findViewById(R.id.tv_row_numextor_numero)).getText().toString();
    }
}
