/*
 * Tests AlertaService's start-up, the two repeating alarms it schedules and the download of the
 * extortion-number list. A Centro is started fresh for each test. The service comes from
 * Pruebas.servicio in setUp and is queried through its conexionDB methods. The alarma helper finds
 * a scheduled alarm by the receiver its PendingIntent targets, and dispararSync fires the sync
 * alarm through the shadow AlarmManager.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;

import com.belsanor.alerta066m.activities.Splash;
import com.belsanor.alerta066m.receivers.SyncAlarmReceiver;
import com.belsanor.alerta066m.receivers.WakeUpAlarmReceiver;
import com.belsanor.alerta066m.service.AlertaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import center.Centro;

/** AlertaService's start, its alarms and the extortion-list sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private Centro centro;
    private AlertaService servicio;

    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        servicio = Pruebas.servicio();
    }

    @After
    public void tearDown() {
        centro.detener();
    }

    /**
     * A missing parameter reads as "".
     */
    private String parametro(Util.Parametro p) {
        return servicio.conexionDBGetParametro(p, "");
    }

    /**
     * Returns the first scheduled alarm whose saved intent names receptor's class. If none does,
     * it throws an AssertionError that names the receiver.
     */
    private ShadowAlarmManager.ScheduledAlarm alarma(Class<?> receptor) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(Pruebas.app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receptor.getName())) return a;
        }
        throw new AssertionError("no alarm for " + receptor.getSimpleName());
    }

    private void dispararSync() {
        shadowOf(Pruebas.app().getSystemService(AlarmManager.class)).fireAlarm(alarma(SyncAlarmReceiver.class));
    }

    @Test
    public void startOpensSeededDatabaseSetsAlarmsAndSeedsParameters() {
        // The seeded database already holds 5 municipios for idEstado 2 and a known extortion
        // number.
        Cursor c = servicio.conexionDBSelect("SELECT count(*) FROM Municipios WHERE idEstado = 2");
        c.moveToNext();
        assertEquals(5, c.getInt(0));
        c.close();
        assertEquals("SECUESTRO VIRTUAL", servicio.conexionDBGetDelitoExtorsion("5500000002"));

        ShadowAlarmManager.ScheduledAlarm despertar = alarma(WakeUpAlarmReceiver.class), sync = alarma(SyncAlarmReceiver.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, despertar.getType());
        // Robolectric's clock stands still unless it is advanced, so elapsedRealtime() here equals
        // the scheduling time. The wake-up alarm first fires 300000 ms later, then every 15
        // minutes. The sync alarm fires after 43200000 ms, then daily.
        assertEquals(SystemClock.elapsedRealtime() + 5 * 60 * 1000, despertar.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, despertar.getIntervalMs());
        assertEquals(SystemClock.elapsedRealtime() + 12 * 3600 * 1000, sync.getTriggerAtMs());
        assertEquals(AlarmManager.INTERVAL_DAY, sync.getIntervalMs());

        // Start-up seeds three flags: no pending list update, no pending version check, and
        // warnings on.
        assertEquals("0", parametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION));
        assertEquals("0", parametro(Util.Parametro.CHECK_NUMEROS_EXTORSION));
        assertEquals("1", parametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION));
        // The service runs in the foreground with notification id 1, and tapping that notification
        // opens Splash.
        assertEquals(1, shadowOf(servicio).getLastForegroundNotificationId());
        assertEquals(Splash.class.getName(), shadowOf(shadowOf(servicio).getLastForegroundNotification().contentIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void missingExtortionTableIsImportedFromAssetAtStart() {
        // Dropping the table and starting the service again makes it re-import the list from the
        // asset: version "1", with 10 numbers.
        servicio.conexionDBUpdate("DROP TABLE NumerosExtorsion");

        AlertaService reiniciado = Pruebas.servicio();

        Pruebas.esperar(() -> reiniciado.conexionDBGetParametro(Util.Parametro.NUM_EXTOR_VERSION, "").equals("1"));
        assertEquals("SECUESTRO VIRTUAL", reiniciado.conexionDBGetDelitoExtorsion("5500000002"));
        assertEquals(10, reiniciado.conexionDBGetNumerosExtorsion(true).size());
    }

    @Test
    public void syncAlarmDownloadsNewerListVersion() {
        // The local version is set to 1, so the center's list is newer.
        servicio.conexionDBSetParametro(Util.Parametro.NUM_EXTOR_VERSION.name(), "1");

        dispararSync();

        // Waits for both the new number and the cleared update flag. Afterwards the version is "3"
        // and the old number returns "", so the list was replaced rather than merged.
        Pruebas.esperar(() -> servicio.conexionDBGetDelitoExtorsion("6641239876").equals("SECUESTRO VIRTUAL")
                && parametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION).equals("0"));
        assertEquals("3", parametro(Util.Parametro.NUM_EXTOR_VERSION));
        assertEquals("", servicio.conexionDBGetDelitoExtorsion("5500000002"));
    }

    @Test
    public void versionCheckMissedWhileCenterIsDownIsRetriedAtNextStart() throws Exception {
        servicio.conexionDBSetParametro(Util.Parametro.NUM_EXTOR_VERSION.name(), "1");
        // With the center down, the check fails. The service marks it as pending with
        // CHECK_NUMEROS_EXTORSION = "1" and keeps version "1".
        centro.detener();
        dispararSync();
        Pruebas.esperar(() -> parametro(Util.Parametro.CHECK_NUMEROS_EXTORSION).equals("1"));
        assertEquals("1", parametro(Util.Parametro.NUM_EXTOR_VERSION));

        centro = Centro.iniciar(8066);
        // A new center and a second start (startId 2) run the pending check: version 3 of the list
        // is downloaded and the flag goes back to "0".
        servicio.onStartCommand(new Intent(Pruebas.app(), AlertaService.class), 0, 2);

        Pruebas.esperar(() -> servicio.conexionDBGetDelitoExtorsion("5551234567").equals("EXTORSION TELEFONICA"));
        assertEquals("3", parametro(Util.Parametro.NUM_EXTOR_VERSION));
        assertEquals("0", parametro(Util.Parametro.CHECK_NUMEROS_EXTORSION));
    }
}
