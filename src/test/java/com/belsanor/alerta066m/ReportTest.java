/*
 * Exercises the citizen report screen DenunciaCiudadana against a Centro on port 8066. Covered are
 * the drawer entry in Main, picking a place on DenunciaMapa, adding gallery or camera pictures
 * with a caption, and sending. Also covered is what the user sees when the center is down or
 * returns no report types. Each test starts the center, grants permissions, creates AlertaService,
 * signs in user 11 with TEL and sets Util.BUILD to 1 before any screen opens. Each screen is built
 * on its own, so results pass between activities by hand through receiveResult. Native graphics
 * mode makes bitmaps really encode and decode, which the size and JPEG-header checks rely on.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.belsanor.alerta066m.activities.DenunciaCiudadana;
import com.belsanor.alerta066m.activities.DenunciaMapa;
import com.belsanor.alerta066m.activities.Main;
import com.belsanor.alerta066m.adapters.DenunciaImagenAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import center.Centro;

/** The citizen report: the drawer offers it to the phones the center allows; a report with place, address and picture arrives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {

    /** A phone on the center's list of phones allowed to report. */
    private static final String TEL = "6641112233";
    private Centro centro;

    @Before
    public void setUp() throws Exception {
        // A new center for each test keeps one test's reports out of the next; detener in the
        // After method stops it again.
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        Pruebas.servicio();
        Pruebas.firmar(11, TEL, "SOFIA");
        Util.BUILD = 1;
    }

    @After
    public void tearDown() {
        centro.detener();
    }

    @Test
    public void allowedPhoneGetsReportButtonThatOpensDenunciaCiudadana() {
        Main main = MainTest.abrirMain();
        // The report entry stays hidden until the app knows this phone may report, so the test
        // waits for it instead of checking at once.
        Pruebas.esperar(() -> main.findViewById(R.id.ll_navdraw_main_reporte_ciudadano).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.btn_navdraw_main_denuncia).performClick();
        Intent[] abierta = new Intent[1];
        // Activities started from Main are read from Main's own shadow; nothing is recorded until
        // the click's work has run.
        Pruebas.esperar(() -> (abierta[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(DenunciaCiudadana.class.getName(), abierta[0].getComponent().getClassName());
        // The drawer opens the form with FROM set to 28, the same value every other test here uses
        // to build it.
        assertEquals(28, abierta[0].getIntExtra("FROM", 0));
    }

    @Test
    public void reportWithPickedPlaceAddressAndPictureArrivesAtCenter() throws Exception {
        DenunciaCiudadana denuncia = Robolectric.buildActivity(DenunciaCiudadana.class,
                new Intent(Pruebas.app(), DenunciaCiudadana.class).putExtra("FROM", 28)).setup().get();
        Spinner tipos = denuncia.findViewById(R.id.sp_denuncia_tipo);
        // The report types come from the center asynchronously; this center serves four, and every
        // step below needs them loaded.
        Pruebas.esperar(() -> tipos.getAdapter() != null && tipos.getAdapter().getCount() == 4);

        denuncia.findViewById(R.id.iv_denuncia_maps).performClick();
        // The map is opened for a result, so its intent comes from the for-result record and the
        // map screen is built from it by hand.
        Intent aMapa = shadowOf(denuncia).getNextStartedActivityForResult().intent;
        DenunciaMapa mapa = Robolectric.buildActivity(DenunciaMapa.class, aMapa).setup().get();
        // Drains the main looper once so the map screen's queued startup work runs before the
        // location is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        Pruebas.ubicar(32.5260, -117.0190);
        // The save button is disabled until the screen has a position, so waiting on it ties the
        // click to the simulated fix.
        Pruebas.esperar(() -> mapa.findViewById(R.id.btn_denuncia_guardar_ubicacion).isEnabled());
        mapa.findViewById(R.id.btn_denuncia_guardar_ubicacion).performClick();
        Pruebas.esperar(mapa::isFinishing);
        // The map finishes with result code 100; that code and the map's result intent are passed
        // on to the form unchanged.
        assertEquals(100, shadowOf(mapa).getResultCode());
        shadowOf(denuncia).receiveResult(aMapa, 100, shadowOf(mapa).getResultIntent());
        // After a place comes back, the form shows the approximate address in a dialog: the
        // codigo_domicilioAprox text, a blank line, then the address. Confirming the dialog keeps
        // that address for the report.
        MainTest.pulsar(MainTest.dialogo(denuncia.getString(R.string.codigo_domicilioAprox)
                + "\n\nPASEO DE LOS HEROES Y BLVD. SANCHEZ TABOADA, ZONA RIO"), AlertDialog.BUTTON_POSITIVE);

        shadowOf(denuncia).clickMenuItem(R.id.action_denuncia_galeria);
        Intent galeria = shadowOf(denuncia).getNextStartedActivity();
        // The gallery result is a file: Uri, so the form has a real path to read the picture from.
        shadowOf(denuncia).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto())));
        // A picture opens a caption dialog whose view is an EditText; waiting for it means the
        // picture has been taken in.
        Pruebas.esperar(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("puerta forzada");
        MainTest.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        ((EditText) denuncia.findViewById(R.id.et_denuncia_comentarios)).setText("robo de auto");
        denuncia.findViewById(R.id.btn_denuncia_enviar).performClick();
        // A dialog with codigo_reporteExitoso means the center accepted the report, so its first
        // record can be read next.
        MainTest.dialogo(denuncia.getString(R.string.codigo_reporteExitoso));
        Centro.Registro reporte = centro.reportes.get(0);
        // The type label arrives upper-cased, and so do the comments and the caption checked
        // below.
        assertEquals("ROBO", reporte.tipo);
        assertEquals("PASEO DE LOS HEROES Y BLVD. SANCHEZ TABOADA, ZONA RIO", reporte.datos.get("domicilio"));
        // The latitude arrives as text and is compared within 1e-6.
        assertEquals(32.5260, Double.parseDouble(reporte.datos.get("latitud")), 1e-6);
        assertEquals("ROBO DE AUTO", reporte.datos.get("comentarios"));
        assertEquals("PUERTA FORZADA", reporte.comentarios.get(0));
        // FF D8 is the JPEG start-of-image marker, so the upload carries the encoded picture file
        // itself.
        assertEquals(0xFF, reporte.imagenes.get(0)[0] & 0xFF);
        assertEquals(0xD8, reporte.imagenes.get(0)[1] & 0xFF);
    }

    /** A portrait photo over 150 KB is reduced for upload keeping its shape. */
    @Test
    public void largePortraitPictureIsReducedUpright() throws Exception {
        DenunciaCiudadana denuncia = Robolectric.buildActivity(DenunciaCiudadana.class,
                new Intent(Pruebas.app(), DenunciaCiudadana.class).putExtra("FROM", 28)).setup().get();
        int[] pixeles = new int[600 * 800];
        // A fixed seed makes the same picture on every run.
        Random azar = new Random(7);
        // 0xFF000000 sets full alpha and nextInt(0x1000000) picks any 24-bit colour; noise in
        // every pixel keeps the JPEG well above 150 KB, where a flat colour would compress far
        // below it.
        for (int i = 0; i < pixeles.length; i++) pixeles[i] = 0xFF000000 | azar.nextInt(0x1000000);
        File archivo = new File(Pruebas.app().getCacheDir(), "retrato.jpg");
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            Bitmap.createBitmap(pixeles, 600, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }

        shadowOf(denuncia).clickMenuItem(R.id.action_denuncia_galeria);
        Intent galeria = shadowOf(denuncia).getNextStartedActivity();
        shadowOf(denuncia).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(archivo)));
        RecyclerView imagenes = denuncia.findViewById(R.id.rv_denuncia_imagenes);
        Pruebas.esperar(() -> imagenes.getAdapter().getItemCount() == 1);
        BitmapFactory.Options tamano = new BitmapFactory.Options();
        tamano.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the size of the reduced file the adapter holds, without
        // decoding its pixels.
        BitmapFactory.decodeFile(((DenunciaImagenAdapter) imagenes.getAdapter()).getAll().get(0).getPath(), tamano);
        // 600x800 becomes 480x640: both sides are scaled by 0.8, so the 3:4 portrait shape and
        // orientation are kept.
        assertEquals(480, tamano.outWidth);
        assertEquals(640, tamano.outHeight);
    }

    /** The center can't be reached when the report goes out: the user is told and the form stays open. */
    @Test
    public void reportTheCenterDidNotRegisterKeepsTheFormOpen() throws Exception {
        DenunciaCiudadana denuncia = abrir(4).get();
        // Stopping the center after the types have loaded leaves a complete form whose send then
        // fails.
        centro.detener();
        denuncia.findViewById(R.id.btn_denuncia_enviar).performClick();
        MainTest.dialogo(denuncia.getString(R.string.codigo_errorInesperado));
        assertFalse(denuncia.isFinishing());
        // A new center is started so that detener in the After method has a running center to
        // stop.
        centro = Centro.iniciar(8066);
    }

    /** With no report types from the center there is no type to send: the user is told. */
    @Test
    public void sendWithoutReportTypesAsksForTheFields() throws Exception {
        // Stopped before the form opens, so the form loads zero report types.
        centro.detener();
        DenunciaCiudadana denuncia = abrir(0).get();
        denuncia.findViewById(R.id.btn_denuncia_enviar).performClick();
        MainTest.dialogo(denuncia.getString(R.string.codigo_camposRequeridos));
        centro = Centro.iniciar(8066);
    }

    /** The system recreates the form while the camera is in front: the picture and the picked place still go out. */
    @Test
    public void pictureAndPlaceSurviveRecreationWhileCameraIsInFront() throws Exception {
        ResolveInfo camara = new ResolveInfo();
        camara.activityInfo = new ActivityInfo();
        camara.activityInfo.packageName = "camara";
        camara.activityInfo.name = "camara.Camara";
        // An activity registered for ACTION_IMAGE_CAPTURE gives the form's camera intent something
        // to resolve to.
        shadowOf(Pruebas.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camara);
        ActivityController<DenunciaCiudadana> controlador = abrir(4);
        controlador.get().findViewById(R.id.iv_denuncia_maps).performClick();
        // The place comes back directly as latitud and longitud extras with code 100, without
        // building the map screen.
        shadowOf(controlador.get()).receiveResult(shadowOf(controlador.get()).getNextStartedActivityForResult().intent, 100,
                new Intent().putExtra("latitud", 32.5260).putExtra("longitud", -117.0190));
        shadowOf(controlador.get()).clickMenuItem(R.id.action_denuncia_camara);
        Intent foto = shadowOf(controlador.get()).getNextStartedActivityForResult().intent;
        // Stands in for the camera by copying a JPEG to the EXTRA_OUTPUT file the form asked the
        // camera to write.
        Files.copy(foto().toPath(), Paths.get(((Uri) foto.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
                StandardCopyOption.REPLACE_EXISTING);

        // recreate destroys and rebuilds the activity from its saved state, as the system does
        // while another app is in front; later results go to the new instance.
        DenunciaCiudadana denuncia = controlador.recreate().get();
        Pruebas.esperar(() -> ((Spinner) denuncia.findViewById(R.id.sp_denuncia_tipo)).getAdapter() != null);
        // The camera returns RESULT_OK with no data, so the form has to find the picture through
        // the output path it saved.
        shadowOf(denuncia).receiveResult(foto, Activity.RESULT_OK, null);
        Pruebas.esperar(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        MainTest.pulsar(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        denuncia.findViewById(R.id.btn_denuncia_enviar).performClick();
        MainTest.dialogo(denuncia.getString(R.string.codigo_reporteExitoso));
        assertEquals(32.5260, Double.parseDouble(centro.reportes.get(0).datos.get("latitud")), 1e-6);
        assertEquals(1, centro.reportes.get(0).imagenes.size());
    }

    /** A gallery pick that gives no file path adds no picture; the form goes on. */
    @Test
    public void galleryPickWithoutFilePathAddsNoPicture() {
        DenunciaCiudadana denuncia = abrir(4).get();
        shadowOf(denuncia).clickMenuItem(R.id.action_denuncia_galeria);
        shadowOf(denuncia).receiveResult(shadowOf(denuncia).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Pruebas.fotoSinRuta()));
        // The no-pictures label stays visible: nothing was added, and the screen carried on.
        assertEquals(View.VISIBLE, denuncia.findViewById(R.id.tv_denuncia_no_imagenes).getVisibility());
    }

    /** The report form with its report types loaded from the center. */
    private static ActivityController<DenunciaCiudadana> abrir(int tipos) {
        ActivityController<DenunciaCiudadana> controlador = Robolectric.buildActivity(DenunciaCiudadana.class,
                new Intent(Pruebas.app(), DenunciaCiudadana.class).putExtra("FROM", 28)).setup();
        Spinner spinner = controlador.get().findViewById(R.id.sp_denuncia_tipo);
        // Waits for the spinner to hold exactly the given number of types; for 0 it waits for an
        // adapter that exists but is empty.
        Pruebas.esperar(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == tipos);
        return controlador;
    }

    /** A picture in the device's storage, as the gallery hands it over. */
    private static File foto() throws Exception {
        // A small 64x48 solid blue picture keeps the file well under 150 KB.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File archivo = new File(Pruebas.app().getCacheDir(), "foto.jpg");
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return archivo;
    }
}
