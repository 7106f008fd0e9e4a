/*
 * Opens single screens under Robolectric and checks what each one shows or starts. A new Centro is
 * started for every test and stopped after it. Each test builds its activity through Robolectric's
 * controller and drives it with clicks, shadow calls or direct callback calls. It then inspects
 * the views, the next started intent or the saved file. Shared helpers switch the GPS provider on
 * the shadow LocationManager and click list rows, returning the intent each click started.
 */
package com.belsanor.alerta066m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belsanor.alerta066m.activities.Configuracion;
import com.belsanor.alerta066m.activities.MainCompact;
import com.belsanor.alerta066m.activities.PerfilAlerta066;
import com.belsanor.alerta066m.activities.PerfilUsuario;
import com.belsanor.alerta066m.componentes.CustomCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import center.Centro;

/** The screens that nothing in the app opens, or that no other area's test opens, as they start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Centro centro;

    /**
     * Runs before every test in this order: a fresh center, granted permissions, then
     * AlertaService through Pruebas.servicio.
     */
    @Before
    public void setUp() throws Exception {
        centro = Centro.iniciar(8066);
        Pruebas.concederPermisos();
        Pruebas.servicio();
    }

    /**
     * Stops the center even when a test fails, so every test begins with its own Centro.
     */
    @After
    public void tearDown() {
        centro.detener();
    }

    /**
     * Sets whether the shadow LocationManager reports the GPS provider as enabled; screens that
     * query the provider see this value.
     */
    private static void gps(boolean activo) {
        shadowOf(Pruebas.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, activo);
    }

    /**
     * Builds the row's view from the adapter with no view to recycle and clicks it, with position
     * and id both equal to fila. getNextStartedActivity takes the started intent off the shadow's
     * queue, so a second call returns the second click's intent rather than the first one again.
     */
    private static Intent tocar(Activity pantalla, ListView lista, int fila) {
        lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
        return shadowOf(pantalla).getNextStartedActivity();
    }

    @Test
    public void configuracionMirrorsGpsAndOpensTheProfiles() {
        // GPS is on before the screen is created, so the checkbox starts checked.
        gps(true);
        Configuracion pantalla = Robolectric.buildActivity(Configuracion.class).setup().get();
        CheckBox gps = pantalla.findViewById(R.id.cb_habilitarGPS);
        ListView opciones = pantalla.findViewById(R.id.lv_listaOpciones);
        assertTrue(gps.isChecked());
        assertEquals(pantalla.getString(R.string.codigo_confPerfilBasico), opciones.getAdapter().getItem(0));

        // Clicking the box asks for the location settings screen for a result, and the box keeps
        // its state until that result comes back.
        gps.performClick();
        ShadowActivity.IntentForResult ajustes = shadowOf(pantalla).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.intent.getAction());
        assertTrue(gps.isChecked());
        // The provider is turned off while the user is away in settings. The result is CANCELED,
        // yet the box must follow the provider, so it ends unchecked.
        gps(false);
        shadowOf(pantalla).receiveResult(ajustes.intent, Activity.RESULT_CANCELED, null);
        assertFalse(gps.isChecked());

        // Row 0 opens the user profile in edit mode; row 1 opens PerfilAlerta066.
        Intent perfil = tocar(pantalla, opciones, 0);
        assertEquals(PerfilUsuario.class.getName(), perfil.getComponent().getClassName());
        assertEquals("EDITAR", perfil.getStringExtra("FROM"));
        assertEquals(PerfilAlerta066.class.getName(), tocar(pantalla, opciones, 1).getComponent().getClassName());
    }

    /** A photo taken with the display in landscape (rotation 90) is saved as the camera took it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customCameraKeepsALandscapePhotoUnturned() throws Exception {
        File foto = new File(Pruebas.app().getCacheDir(), "paisaje.jpg");
        // The display rotation is set before the activity is built, so the screen starts in
        // landscape.
        shadowOf(Pruebas.app().getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        CustomCamera pantalla = Robolectric.buildActivity(CustomCamera.class,
                new Intent(Pruebas.app(), CustomCamera.class).putExtra("picturePath", foto.getPath())).setup().get();
        SurfaceHolder superficie = ((SurfaceView) pantalla.findViewById(R.id.surfaceCamera)).getHolder();
        // The test calls the SurfaceHolder callbacks itself with a 640x480 surface, as a real
        // surface would after layout.
        pantalla.surfaceCreated(superficie);
        pantalla.surfaceChanged(superficie, PixelFormat.RGBA_8888, 640, 480);

        // Robolectric's camera hands over no bytes, so its JPEG callback gets a 640x480 picture.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 640x480 ARGB bitmap compressed at quality 90 gives real JPEG bytes of a known
        // size.
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The JPEG callback is a private field, reached by reflection; renaming the field breaks
        // this test.
        Field callback = CustomCamera.class.getDeclaredField("myPictureCallback_JPG");
        callback.setAccessible(true);
        ((Camera.PictureCallback) callback.get(pantalla)).onPictureTaken(jpeg.toByteArray(), null);

        // 14 is the result code CustomCamera is expected to set once the file is written.
        assertEquals(14, shadowOf(pantalla).getResultCode());
        BitmapFactory.Options tamano = new BitmapFactory.Options();
        // Decoding bounds only reads the JPEG header into outWidth and outHeight, without
        // allocating pixels. A result of 640x480 means width and height were not swapped; a turned
        // photo would read 480x640.
        tamano.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(foto.getPath(), tamano);
        assertEquals(640, tamano.outWidth);
        assertEquals(480, tamano.outHeight);
    }

    @Test
    public void customCameraShowsPreviewAndShutter() {
        Intent intent = new Intent(Pruebas.app(), CustomCamera.class).putExtra("picturePath",
                new File(Pruebas.app().getCacheDir(), "foto.jpg").getPath());
        CustomCamera pantalla = Robolectric.buildActivity(CustomCamera.class, intent).setup().get();

        // isShown is true only when the view and all its ancestors are visible and attached.
        assertTrue(pantalla.findViewById(R.id.surfaceCamera).isShown());
        assertTrue(pantalla.findViewById(R.id.btn_takePicture).isShown());
    }

    @Test
    public void mainCompactShowsUserAndMunicipioOfTheFix() {
        // The stored name "Ana" must appear upper-cased as "ANA" in the action bar title.
        Util.setNombre(Pruebas.app(), "Ana");
        gps(true);
        MainCompact pantalla = Robolectric.buildActivity(MainCompact.class).setup().get();
        assertEquals("ANA", pantalla.getSupportActionBar().getTitle().toString());

        // A fix in Ensenada: the subtitle shows the municipio and the address line shows the
        // estado. Both fill in after the fix, hence the waits.
        Pruebas.ubicar(31.8610, -116.6210);

        Pruebas.esperar(() -> "ENSENADA".equals(String.valueOf(pantalla.getSupportActionBar().getSubtitle())));
        TextView domicilio = pantalla.findViewById(R.id.tv_main_compact_domicilio);
        Pruebas.esperar(() -> domicilio.getText().toString().equals("BAJA CALIFORNIA"));
    }

    /** The address line is looked up at the fix: a fix outside the center's area shows no estado. */
    @Test
    public void mainCompactAddressLineFollowsTheFix() {
        gps(true);
        MainCompact pantalla = Robolectric.buildActivity(MainCompact.class).setup().get();
        Pruebas.ubicar(29.0729, -110.9559);
        TextView domicilio = pantalla.findViewById(R.id.tv_main_compact_domicilio);
        // Waits until the "Buscando" placeholder is replaced, then requires an empty line rather
        // than placeholder or stale text.
        Pruebas.esperar(() -> !domicilio.getText().toString().startsWith("Buscando"));
        assertEquals("", domicilio.getText().toString());
    }

    /** The blinking background stops with the screen. */
    @Test
    public void mainCompactStopsBlinkingWhenDestroyed() {
        // Keeps the controller so the test can drive the rest of the lifecycle.
        ActivityController<MainCompact> pantalla = Robolectric.buildActivity(MainCompact.class).setup();
        View fondo = pantalla.get().findViewById(R.id.activity_main_compact);
        // The screen is destroyed before time moves on. The 21 seconds of main-looper time then
        // run every message posted for that span, so a blink still scheduled could leave a color
        // other than opaque white 0xFFFFFFFF.
        pantalla.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) fondo.getBackground()).getColor());
    }
}
