/*
 * Gates app startup behind runtime permissions and a chain of notices, then stores a device
 * identifier, starts the alert service and opens a login screen. Control runs from onCreate to
 * onRequestPermissionsResult with code 0, which is also called directly with empty arrays. Notices
 * can send the user to do-not-disturb policy or overlay settings, and the return from those comes
 * back through onActivityResult with code 1. Every path that is not finished after a denial ends
 * in continuaInicio, and the login screens it opens return with code 0, which finishes the splash.
 * The permission list, notificationManager and the last inflated notice view are shared across
 * these steps, and the back key is ignored throughout.
 */
package com.belsanor.alerta066m.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.service.AlertaService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * Clase Splash para levantar imagen principal e iniciar servicio de recepción de ALERTAS
 */
public class Splash extends Activity {

    /**
     * Checked by checkPermisosOK and requested in one batch, so fillArrayPermisos must fill it
     * before either use.
     */
    private ArrayList<String> stringArrayPermisos = new ArrayList<String>();
    /**
     * Button listeners read its checkbox when clicked, so it must point at the dialog on screen;
     * each branch inflates into it just before building and showing that dialog.
     */
    private View modoSilenciosoView;
    /**
     * Set in onCreate before any branch tests do-not-disturb policy access, both here and in
     * onRequestPermissionsResult.
     */
    private NotificationManager notificationManager;

    /*
 * Verifica que los permisos sean aceptados antes de iniciar la aplicacion
 * */
    private boolean checkPermisosOK() {
        // Stops at the first permission not granted and logs it; an empty list yields true.
        for (String permiso : stringArrayPermisos) {
            if (ActivityCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED) {
                Util.printDebugLog("Permiso denegado para: " + permiso);
                return false;
            }
        }
        return true;
    }

    /**
     * Llena Array de permisos para muestra de dialogos y su respectivo request a Sistema Operativo
     */
    private void fillArrayPermisos() {
        // A fresh list on each call, so a recreated activity does not collect duplicate entries.
        stringArrayPermisos = new ArrayList<>();
        // Normal permissions such as vibrate and internet are granted at install when declared in
        // the manifest, so the runtime dialog mainly concerns camera, phone, location and audio.
        stringArrayPermisos.add(Manifest.permission.VIBRATE);
        stringArrayPermisos.add(Manifest.permission.INTERNET);
        stringArrayPermisos.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        stringArrayPermisos.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        stringArrayPermisos.add(Manifest.permission.CAMERA);
        stringArrayPermisos.add(Manifest.permission.CALL_PHONE);
        stringArrayPermisos.add(Manifest.permission.READ_PHONE_STATE);
        stringArrayPermisos.add(Manifest.permission.ACCESS_NETWORK_STATE);
        stringArrayPermisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
        stringArrayPermisos.add(Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must run before checkPermisosOK, or the check loops over an empty list and passes.
        fillArrayPermisos();
        // Needed before either branch below asks for policy access.
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Any missing permission leads first to an explanatory dialog, and the real outcome
        // arrives in onRequestPermissionsResult with request code 0.
        if (!checkPermisosOK()) {
            AlertDialog dialogo = new AlertDialog.Builder(this).create();
            dialogo.setMessage("Esta aplicación necesita de algunos permisos para poder ofrecer un " +
                    "buen servicio, a continuación se le solicitarán, en caso de no aceptarlos la " +
                    "aplicación no funcionará.");
            // The dialog can't be cancelled, and onKeyDown also swallows back, so the only way
            // forward is the request.
            dialogo.setCancelable(false);
            dialogo.setButton(DialogInterface.BUTTON_POSITIVE, "Continuar",
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Requests the whole list, including permissions already granted;
                            // results come back with permissions and grantResults paired by index.
                            androidx.core.app.ActivityCompat.requestPermissions(Splash.this,
                                    stringArrayPermisos.toArray(new String[0]), 0);
                        }
                    });
            dialogo.show();
        } else {

            // Startup continues directly only when both do-not-disturb policy access and overlay
            // permission are granted. Missing policy access gets the same notices as after the
            // permission request, unless the user opted out of the silent-mode notice. Otherwise
            // the overlay notice is shown unless the user opted out earlier.
            if (notificationManager.isNotificationPolicyAccessGranted() && Settings.canDrawOverlays(this)) {
                continuaInicio();
            } else if (!notificationManager.isNotificationPolicyAccessGranted() && Util.mostrarAvisoModoSilencioso(this)) {
                // Reuses the result handler with empty arrays: the denial loop has nothing to
                // check, so control goes straight to the silent-mode notice, since policy access
                // is known to be missing here.
                onRequestPermissionsResult(0, new String[0], new int[0]);
            } else {
                //Mostrar mensaje antes de cambiar el Modo SuperPuesto
                if (Util.mostrarAvisoExtorsion(this)) {
                    // onCreate already runs on the UI thread, so runOnUiThread runs this runnable
                    // at once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            modoSilenciosoView = getLayoutInflater().inflate(
                                    R.layout.dialogo_aviso_extorsion, null);
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(
                                    Splash.this);
                            builder2.setCancelable(false);
                            builder2.setView(modoSilenciosoView);
                            builder2.setPositiveButton("Continuar",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The checkbox means do not show again: a ticked box
                                            // stores false, so this notice is skipped on later
                                            // launches.
                                            CheckBox cbx_mostrarModoSilencioso =
                                                    modoSilenciosoView.findViewById(R.id
                                                            .cbx_mostrarModoSilencioso);
                                            Util.setMostrarAvisoExtorsion(Splash.this, !cbx_mostrarModoSilencioso
                                                    .isChecked());
                                            Intent intent = new Intent(
                                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                            // Returning from the settings screen lands in
                                            // onActivityResult, which goes on with startup.
                                            startActivityForResult(intent, 1);
                                        }
                                    });
                            // Skipping leaves overlay permission as it is and continues startup at
                            // once.
                            builder2.setNegativeButton("Omitir",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            CheckBox cbx_mostrarModoSilencioso =
                                                    modoSilenciosoView.findViewById(R.id
                                                            .cbx_mostrarModoSilencioso);
                                            Util.setMostrarAvisoExtorsion(Splash.this, !cbx_mostrarModoSilencioso
                                                    .isChecked());
                                            continuaInicio();
                                        }
                                    });
                            builder2.show();
                        }
                    });
                } else {
                    // The overlay notice was turned off earlier, so startup goes on without the
                    // missing settings.
                    continuaInicio();
                }
            }

        }


    }

    /**
     * Metodo para verificar permisos solicitados si no se aceptan finaliza aplicacion
     *
     * @param requestCode,  codigo de la solicitud
     * @param permissions , permisos a aceptar por usuario de la app
     * @param grantResults , valor para verificar si los permisos fueron aceptados o rechazados
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 0 comes from the permission request or from the direct call in onCreate; any result
        // with code 1 just continues startup.
        switch (requestCode) {

            case 0: {
                // One denial stops the flow: the dialog's only button finishes the activity, and
                // the return keeps the later checks from running.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // permissions and grantResults have the same length, so permissions[i]
                        // names the denied entry.
                        Util.printDebugLog("Permiso denegado para: " + permissions[i]);
                        AlertDialog alerta = new AlertDialog.Builder(this).create();
                        alerta.setMessage("La aplicación no podrá funcionar si no se aceptan los permisos");
                        alerta.setCancelable(false);
                        alerta.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar", new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alerta.show();
                        return;
                    }
                }
                // Every requested permission was granted, or the arrays were empty; the next gate
                // is do-not-disturb policy access, which is granted on a settings screen and not
                // through a runtime request.
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    //Mostrar mensaje antes de cambiar el Modo Silencioso
                    System.out.println("Si tiene permiso para modo silencioso");


                    // This branch shows the silent-mode notice without reading the stored
                    // preference; the shortcut in onCreate calls in here only when that preference
                    // is on.
                    modoSilenciosoView = getLayoutInflater().inflate(R.layout.dialog_modo_silencioso, null);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(Splash.this);
                    builder2.setCancelable(false);
                    builder2.setView(modoSilenciosoView);
                    builder2.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            CheckBox checkBox = modoSilenciosoView.findViewById(R.id.cbx_mostrarModoSilencioso);
                            // Same inverted checkbox rule: ticked stores false, so the notice is
                            // skipped next time.
                            Util.setMostrarAvisoModoSilencioso(Splash.this, !checkBox.isChecked());
                            Intent intent = new Intent(
                                    Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            // Request code 1 sends the return from settings to onActivityResult,
                            // which calls continuaInicio directly, so the overlay notice is not
                            // offered on this path.
                            startActivityForResult(intent, 1);
                        }
                    });
                    // Skipping policy access falls through to the same overlay notice that
                    // onCreate uses.
                    builder2.setNegativeButton("Omitir", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CheckBox cbx_mostrarModoSilencioso = modoSilenciosoView.findViewById(R.id.cbx_mostrarModoSilencioso);
                            Util.setMostrarAvisoModoSilencioso(Splash.this, !cbx_mostrarModoSilencioso.isChecked());

                            //Mostrar mensaje antes de cambiar el Modo SuperPuesto
                            if (Util.mostrarAvisoExtorsion(Splash.this)) {
                                // Already on the UI thread inside a click listener, so this runs
                                // at once; it replaces modoSilenciosoView with the overlay layout,
                                // which the new dialog's listeners then read.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        modoSilenciosoView = getLayoutInflater().inflate(
                                                R.layout.dialogo_aviso_extorsion, null);
                                        AlertDialog.Builder builder2 = new AlertDialog.Builder(
                                                Splash.this);
                                        builder2.setCancelable(false);
                                        builder2.setView(modoSilenciosoView);
                                        builder2.setPositiveButton("Continuar",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        CheckBox cbx_mostrarModoSilencioso =
                                                                modoSilenciosoView.findViewById(R.id
                                                                        .cbx_mostrarModoSilencioso);
                                                        Util.setMostrarAvisoExtorsion(Splash.this, !cbx_mostrarModoSilencioso
                                                                .isChecked());
                                                        Intent intent = new Intent(
                                                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                        startActivityForResult(intent, 1);
                                                    }
                                                });
                                        builder2.setNegativeButton("Omitir",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        CheckBox cbx_mostrarModoSilencioso =
                                                                modoSilenciosoView.findViewById(R.id
                                                                        .cbx_mostrarModoSilencioso);
                                                        Util.setMostrarAvisoExtorsion(Splash.this, !cbx_mostrarModoSilencioso
                                                                .isChecked());
                                                        continuaInicio();

                                                    }
                                                });
                                        builder2.show();
                                    }
                                });
                            } else {
                                continuaInicio();

                            }

                        }
                    });
                    builder2.show();

                } else {

                    // Policy access is granted in this branch, so the test comes down to whether
                    // overlay permission is granted.
                    if (notificationManager.isNotificationPolicyAccessGranted() && Settings.canDrawOverlays(this)) {
                        continuaInicio();
                    } else {
                        //Mostrar mensaje antes de cambiar el Modo SuperPuesto
                        if (Util.mostrarAvisoExtorsion(this)) {
                            // Same overlay notice as in onCreate: Continuar opens overlay settings
                            // with code 1, and Omitir continues startup.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    modoSilenciosoView = getLayoutInflater().inflate(
                                            R.layout.dialogo_aviso_extorsion, null);
                                    AlertDialog.Builder builder2 = new AlertDialog.Builder(
                                            Splash.this);
                                    builder2.setCancelable(false);
                                    builder2.setView(modoSilenciosoView);
                                    builder2.setPositiveButton("Continuar",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    CheckBox cbx_mostrarModoSilencioso =
                                                            modoSilenciosoView.findViewById(R.id
                                                                    .cbx_mostrarModoSilencioso);
                                                    Util.setMostrarAvisoExtorsion(Splash.this, !cbx_mostrarModoSilencioso
                                                            .isChecked());
                                                    Intent intent = new Intent(
                                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                    startActivityForResult(intent, 1);
                                                }
                                            });
                                    builder2.setNegativeButton("Omitir",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    CheckBox cbx_mostrarModoSilencioso =
                                                            modoSilenciosoView.findViewById(R.id
                                                                    .cbx_mostrarModoSilencioso);
                                                    Util.setMostrarAvisoExtorsion(Splash.this, !cbx_mostrarModoSilencioso
                                                            .isChecked());
                                                    continuaInicio();

                                                }
                                            });
                                    builder2.show();
                                }
                            });
                        } else {
                            continuaInicio();

                        }
                    }


                }
                break;
            }
            case 1: {
                // A result with code 1 goes straight on with startup.
                continuaInicio();

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back, so neither the splash nor its dialogs can be left that way; other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Util.printDebugLog("ignorando back key");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Final startup step, reached from the dialogs, from onCreate and from onActivityResult with
     * code 1; it stores the identifier and version code, starts the service and then routes to a
     * login screen.
     */
    private void continuaInicio() {


        //Obtenemos el identificación del telefono movil  por medio de la función de Firebase
        final String[] imei = {""};
        // The completion listener runs later on the main thread, after this method has already
        // stored the fallback below.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {

            // isComplete is also true for a failed task; getResult then throws, and the catch
            // shows the error as a toast.
            if (task.isComplete()) {

                try {
                    imei[0] = task.getResult();
                    // The token arrives after the fallback below is stored, so it replaces it.
                    Util.setIMEI(Splash.this, imei[0]);
                } catch (Exception ex) {

                    Toast.makeText(Splash.this,
                            "Error" + ex.toString(), Toast.LENGTH_SHORT).show();
                    imei[0] = "8ygbf127";
                }

            }
        });


        // The listener can't run until this main-thread call returns, so imei[0] is still empty
        // here and the hardware serial is stored first.
        if (imei[0] == null || imei[0].isEmpty()) {
            imei[0] = Build.SERIAL;
        }


        Util.setIMEI(this, imei[0]);

        try {
            // Caches the app's version code in a static field on Util; if the lookup fails, the
            // error is only printed and the field keeps its earlier value.
            Util.BUILD = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            Util.printDebugLog("BUILD VersionCore: " + Util.BUILD);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // Started before routing, so the alert service runs whichever login screen opens next.
        startService();

        try {
            // getExtras returns null when the launch intent has no extras; the exception that
            // follows is caught, and startup falls through to the usual login choice below.
            if (getIntent().getExtras().getString("FROM", "").equals("notificacion")) {
                // Title, message and id from the notification are passed unchanged to Login.
                String TITULO = getIntent().getExtras().getString("TITULO");
                String MENSAJE = getIntent().getExtras().getString("MENSAJE");
                String ID_PERSONA_EXTRAVIADA = getIntent().getExtras()
                        .getString("ID_PERSONA_EXTRAVIADA");

                Intent intent = new Intent(this, Login.class);
                intent.putExtra("FROM", "notificacion");
                intent.putExtra("TITULO", TITULO);
                intent.putExtra("MENSAJE", MENSAJE);
                intent.putExtra("ID_PERSONA_EXTRAVIADA", ID_PERSONA_EXTRAVIADA);
                // Request code 0, so when Login returns, onActivityResult finishes the splash; the
                // return skips the normal routing below.
                startActivityForResult(intent, 0);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored user id above zero skips the two-second splash delay and opens login at once.
        if (Util.getUsuarioConectado(this) > 0) {
            openLogin();
        } else {
            iniciarTimer();
        }
    }

    private void startService() {

        // startForegroundService needs API 26 or later and obliges the service to call
        // startForeground within a few seconds, or the system stops it.
        Intent serviceIntent = new Intent(getApplicationContext(), AlertaService.class);
        serviceIntent.putExtra("getParameters", true);
        startForegroundService(serviceIntent);
    }

    /**
     * Metodo para mostrar la imagen principal dos segundos antes de abrir el inicio de sesion
     */
    private void iniciarTimer() {
        // The two-second wait runs on its own thread so the UI is not blocked; the dialog and the
        // navigation go back to the UI thread.
        Thread timer = new Thread("Splash_iniciarTimer") {
            public void run() {
                try {
                    sleep(2000);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {


                            // When Util.isDebugEnabled is true, the user must accept a
                            // development-environment notice before login opens.
                            if (Util.isDebugEnabled()) {
                                AlertDialog dlg = new AlertDialog.Builder(Splash.this).create();
                                dlg.setMessage("Esta es una versión que se conecta a Desarrollo");
                                dlg.setCancelable(false);
                                dlg.setButton(DialogInterface.BUTTON_POSITIVE, "Aceptar",
                                        (dialog, which) -> openLogin());
                                dlg.show();
                            } else {
                                openLogin();
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    Util.printDebugLog("ERROR Splash: " + e.toString());
                    // An interrupted wait still goes on to login, without the debug notice.
                    openLogin();
                }
            }
        };
        timer.start();
    }

    /**
     * Metodo para iniciar APP desde el Inicio y sesion
     */
    private void openLogin() {
        // LoginExpress is told it came from the splash; request code 0 means its return finishes
        // this activity.
        Intent intent = new Intent(Splash.this, LoginExpress.class);
        intent.putExtra("FROM", "splash");
        startActivityForResult(intent, 0);
    }


    /**
     * Metodo para finalizar la actividad al regresar de la actividad iniciada
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from the overlay or policy settings screens (request code 1) goes on with
        // startup. Every other result closes the splash whatever the resultCode.
        if (requestCode == 1)
            continuaInicio();
        else
            finish();
    }


}
