/*
 * Drives the app end to end inside Robolectric, acting as the host system. Each round idles the
 * main looper, then creates every service and activity the app asked to start, and closes
 * finishing activities while sending their results to whoever opened them. The list and maps are
 * the shared state: abiertas is a stack whose last entry is the top screen, and llamantes and
 * intents remember, for each activity, who opened it and with which intent, so a result can be
 * delivered later. The loop ends after twenty quiet rounds in a row, and the center is stopped
 * however the run ends.
 */
package com.belsanor.alerta066m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsanor.alerta066m.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import center.Centro;

/**
 * The start: Robolectric plays the Android host. It opens the launcher activity (Splash), grants
 * what a user grants at the prompts and plays the activity manager: every activity and service the
 * app starts is created and run, and results go back to their callers. Each screen that opens is
 * printed with its texts and saved to target/screens/. It stops at the first screen that waits for
 * the user. Run: mvn -B test -Dtest=AppHost (after bash stubs/xmpp/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Open activities in opening order; the last one is the screen on top, and it becomes the
     * caller of any activity started next.
     */
    private final List<ActivityController<? extends Activity>> abiertas = new ArrayList<>();
    /**
     * Caller of each activity, null for the first screen; used to route its result once it
     * finishes.
     */
    private final Map<Activity, Activity> llamantes = new HashMap<>();
    /**
     * Intent each activity was opened with, handed back in receiveResult so the caller can match
     * the result to its request.
     */
    private final Map<Activity, Intent> intents = new HashMap<>();
    /**
     * One instance per service class name, so later starts reach the same service through
     * onStartCommand instead of creating it again.
     */
    private final Map<String, Service> servicios = new HashMap<>();

    @Test
    public void start() throws Exception {
        // The center is up before Splash opens, and the finally block stops it even if a step
        // throws.
        Centro centro = Centro.iniciar(8066);
        try {
            Application app = RuntimeEnvironment.getApplication();
            ShadowApplication host = shadowOf(app);
            // Runtime permissions, notification policy access and overlay drawing are all granted
            // up front, so screens that check them carry on instead of waiting at a prompt.
            Pruebas.concederPermisos();
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
            ShadowSettings.setCanDrawOverlays(true);

            abrir(new Intent(app, Splash.class), null);
            // Counts rounds in a row with nothing started or closed, and any action resets it; at
            // 500 ms of looper time per round, 20 quiet rounds mean ten simulated seconds with no
            // activity.
            int quietas = 0;
            while (quietas < 20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                // idleFor only advances simulated time, so this real pause gives threads outside
                // the main looper time to progress before the next round.
                Thread.sleep(100);
                boolean algo = false;
                Intent i;
                // In each round, services are drained before activities.
                while ((i = host.getNextStartedService()) != null) {
                    iniciarServicio(i);
                    algo = true;
                }
                while ((i = host.getNextStartedActivity()) != null) {
                    // The activity on top at this moment becomes the caller of each newly started
                    // one.
                    abrir(i, arriba());
                    algo = true;
                }
                algo |= devolverResultados();
                quietas = algo ? 0 : quietas + 1;
            }
            System.out.println("== waits for the user: " + arriba().getClass().getSimpleName());
        } finally {
            centro.detener();
        }
    }

    /**
     * Top of the stack, or null before any activity has been opened.
     */
    private Activity arriba() {
        return abiertas.isEmpty() ? null : abiertas.get(abiertas.size() - 1).get();
    }

    /**
     * Builds the activity named by the intent's component and runs setup (create, start, resume).
     * It records the activity with its caller and intent, idles the main looper so posted work
     * runs, then prints and saves the screen. An intent without a component is only logged.
     */
    @SuppressWarnings("unchecked")
    private void abrir(Intent intent, Activity llamante) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println("== outside the app: " + intent);
            return;
        }
        // Class.forName throws if the name is not on the test classpath.
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, intent).setup();
        abiertas.add(c);
        llamantes.put(c.get(), llamante);
        intents.put(c.get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
        mostrar(c.get());
    }

    /**
     * Each service class is created once (onCreate only), and every start goes to onStartCommand
     * with flags 0 and start id 1.
     */
    @SuppressWarnings("unchecked")
    private void iniciarServicio(Intent intent) throws Exception {
        String nombre = intent.getComponent().getClassName();
        Service s = servicios.get(nombre);
        if (s == null) {
            s = Robolectric.buildService((Class<? extends Service>) Class.forName(nombre), intent).create().get();
            servicios.put(nombre, s);
            System.out.println("== service started: " + nombre);
        }
        s.onStartCommand(intent, 0, 1);
    }

    /**
     * Walks the stack from top to bottom, so removing index n leaves the lower indices in place.
     * Each finishing activity is taken through pause, stop and destroy. Its result goes to its
     * caller only if that caller is not finishing itself; otherwise the result is dropped. Returns
     * whether anything closed.
     */
    private boolean devolverResultados() {
        boolean algo = false;
        for (int n = abiertas.size() - 1; n >= 0; n--) {
            Activity a = abiertas.get(n).get();
            if (!a.isFinishing()) {
                continue;
            }
            Activity llamante = llamantes.get(a);
            abiertas.remove(n).pause().stop().destroy();
            if (llamante != null && !llamante.isFinishing()) {
                // For example, if A opened B and B finished, B leaves the stack and A receives B's
                // opening intent, result code and result data.
                shadowOf(llamante).receiveResult(intents.get(a), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            }
            System.out.println("== closed: " + a.getClass().getSimpleName());
            algo = true;
        }
        return algo;
    }

    /**
     * Prints the screen's texts, then draws its decor view into an ARGB bitmap and writes it as a
     * PNG named after the activity's simple class name, so a later screen of the same class
     * overwrites the earlier file.
     */
    private void mostrar(Activity a) throws Exception {
        View v = a.getWindow().getDecorView();
        System.out.println("== screen: " + a.getClass().getName());
        textos(v);
        // A view never laid out has zero width, and createBitmap rejects zero sizes, so the view
        // is measured and laid out at a fixed 480 by 800.
        if (v.getWidth() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, a.getClass().getSimpleName() + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Prints visible text depth-first; a view that is not VISIBLE skips its whole subtree. A
     * TextView with empty text prints its hint instead, and one with neither prints nothing.
     */
    private void textos(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
            if (s != null && s.length() > 0) {
                System.out.println("   " + s);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                textos(g.getChildAt(i));
            }
        }
    }
}
