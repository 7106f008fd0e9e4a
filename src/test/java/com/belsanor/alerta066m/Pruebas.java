package com.belsanor.alerta066m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import com.belsanor.alerta066m.service.AlertaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test support: the host's grants, the running service, a signed-in user, waiting for the app's threads. */
public final class Pruebas {

    private Pruebas() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a user grants at the permission prompts: every permission the manifest asks for. */
    public static void concederPermisos() {
        try {
            shadowOf(app()).grantPermissions(app().getPackageManager().getPackageInfo(app().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** AlertaService as Splash starts it: the screens reach the database through it. */
    public static AlertaService servicio() {
        return Robolectric.buildService(AlertaService.class).create().get();
    }

    /** A signed-in user as the sign-in screens leave it: the Usuarios row and the preferences. */
    public static void firmar(int idUsuario, String telefono, String nombre) {
        AlertaService.getInstance().conexionDBUpdate("INSERT INTO Usuarios (_id, nombre, aPaterno, aMaterno, sexo, "
                + "fechaNacimiento, idMunicipio, telefono, correoPersonal, conectadoXMPP) VALUES (" + idUsuario + ", '"
                + nombre + "', 'PEREZ', '', 'F', '1990-01-01', 1, '" + telefono + "', '', 1)");
        AlertaService.getInstance().conexionDBUpdate("INSERT INTO PerfilAlerta066 (_id) VALUES (" + idUsuario + ")");
        Util.setUsuarioConectado(app(), idUsuario);
        Util.setTelefono(app(), telefono);
        Util.setNombre(app(), nombre);
    }

    /** A GPS fix as the device reports it: GPS on, the fix delivered to listeners and kept as the last known one. */
    public static void ubicar(double latitud, double longitud) {
        LocationManager lm = app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitud);
        l.setLongitude(longitud);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
    }

    /** A picture as newer pickers hand it over: a provider's row with a name and no file path (no DATA column). */
    public static Uri fotoSinRuta() {
        ShadowContentResolver.registerProviderInternal("fotos", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor fila = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                fila.addRow(new Object[]{"foto.jpg"});
                return fila;
            }
            public String getType(Uri u) { return "image/jpeg"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        return Uri.parse("content://fotos/1");
    }

    /** Runs the main looper, and gives the app's worker threads time, until the condition holds. */
    public static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 20000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("the app did not get there in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the app starts. */
    public static Intent siguiente() {
        Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return siguiente[0];
    }

    /** The first column of the first row of a query on the app's database, or null. */
    public static String texto(String sql) {
        try (Cursor c = AlertaService.getInstance().conexionDBSelect(sql)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }
}
