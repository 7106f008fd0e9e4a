/*
 * Signs a phone user in with a three-digit area code, a seven-digit number and a country chosen in
 * a spinner. When the launching intent carries a FROM value, the form is skipped and checkLogin
 * opens Main at once if a connected user id is already stored; otherwise it asks AlertaService's
 * local database. A manual login first looks the number up in the local Usuarios table, and on a
 * miss calls the web service, whose status is posted to mHandler. mHandler then continues to
 * sendLogin, usuarioNuevo or an error dialog on the main thread. The single progress dialog
 * myProgressDialog and mCurrentLoadingState are shared by the worker threads and the handler, and
 * most handler cases act only while that dialog is showing.
 */
package com.belsanor.alerta066m.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.SpinnerPaisAdapter;
import com.belsanor.alerta066m.componentes.SpinnerItem;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.entidades.UsuarioMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.LoginResponse;
import com.belsanor.alerta066m.webservice.WSGeneral;

import java.util.List;

public class Login extends Activity {

    /**
     * Steps shown in the progress dialog. Only CONECTANDO is tested, by the timeout case of
     * mHandler, and dismissMyProgressDialog always returns the state to CERRADO.
     */
    private enum LoadingState {
        CERRADO, CONECTANDO, LOGIN, VERIFICANDO, PERFIL
    }

    /**
     * Message code that mHandler treats as a loading timeout: if the connecting dialog is still
     * up, it closes it and runs checkLogin again.
     */
    private final int LOADING_TIMEOUT = -1;
    /**
     * Written by mostrarLoading on the calling thread, which can be a worker thread, before the
     * dialog itself changes on the UI thread.
     */
    private LoadingState mCurrentLoadingState = LoadingState.CERRADO;
    /**
     * myProgressDialog is reused for every loading step; whether it is showing decides if most
     * mHandler cases act at all.
     */
    private ProgressDialog myProgressDialog, progressDialogLogin, progressDialogRM, progressDialogMensaje;
    private AlertDialog alertDialog;
    private Spinner sp_pais = null;
    private EditText et_ladaTelefono = null, et_telefono = null;
    private Button btn_login = null, btn_registrate = null;
    private ImageView btn_video = null;
    private TextView tvVersion = null;
    /**
     * from holds the FROM extra, or "login" after a manual login or a launch without FROM.
     * openMain forwards it to Main, and it forwards the three notification values only when from
     * is "notificacion".
     */
    private String from = "", tituloNotif = "", mensajeNotif = "", idPersonaExtraviada;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inicializarGraficos();
        // Intent.getExtras returns null when the intent has no extras, so this line needs the
        // launching intent to carry at least one extra.
        from = getIntent().getExtras().getString("FROM");
        if (from != null) {
            // Widget and notification launches go straight to checkLogin. Any other FROM value
            // first starts AlertaService in the foreground with getParameters set. With no FROM,
            // the form stays up for manual entry.
            if (from.equalsIgnoreCase("widget_llamada") || from.equalsIgnoreCase("widget_chat") || from.equalsIgnoreCase("widget_panico") || from.equalsIgnoreCase("notificacion")) {
                if (from.equalsIgnoreCase("notificacion")) {
                    tituloNotif = getIntent().getExtras().getString("TITULO");
                    mensajeNotif = getIntent().getExtras().getString("MENSAJE");
                    idPersonaExtraviada = getIntent().getExtras().getString("ID_PERSONA_EXTRAVIADA");
                }
                checkLogin();
            } else {
                Intent service = new Intent(this, AlertaService.class);
                service.putExtra("getParameters", true);
                startForegroundService(service);
                checkLogin();
            }
        } else {
            from = "login";
        }
        // Keeps the soft keyboard hidden when the screen opens, even though the area-code field
        // takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Switches on the result code, not the request code, which is 0 for every activity started
        // for result here (Main, LoginRegistro and Confirmacion).
        switch (resultCode) {
            case Util.RESULT_CLOSE_CONFIRMACION:
                // Stores 0 as the connected user and wipes the local database, so the next
                // checkLogin cannot take the stored-user shortcut.
                Util.setUsuarioConectado(this, 0);
                AlertaService.getInstance().conexionDBCleanDB();
                break;
            case Util.RESULT_LOGOUT:
                // Clears both number fields and focuses the area code so a different number can be
                // typed. The watchers then disable the login button.
                if (et_telefono != null) et_telefono.setText("");
                if (et_ladaTelefono != null) {
                    et_ladaTelefono.setText("");
                    et_ladaTelefono.requestFocus();
                }
                break;
            case Util.RESULT_CLOSE_ALL:
                finish();
                break;
            default:
                // Any other result closes this screen unless Util.LOGOUT_MAIN is set.
                if (!Util.LOGOUT_MAIN) {
                    finish();
                }
                break;
        }
    }

    /**
     * Builds the form. The country spinner's position is mapped to a dialing prefix by
     * getClavePais. The text watchers enable the login button only for a complete number, and the
     * buttons start login, registration or the help video.
     */
    private void inicializarGraficos() {
        sp_pais = (Spinner) findViewById(R.id.sp_login_pais_telefono);
        SpinnerPaisAdapter dataAdapter = new SpinnerPaisAdapter(getApplicationContext(), R.layout.row_spinner_pais);
        dataAdapter.setDropDownViewResource(R.layout.row_spinner_pais);
        // Order matters: getClavePais maps position 0 to "+52" and any other position to "+1".
        dataAdapter.add(new SpinnerItem(1, "México (+52)"));
        dataAdapter.add(new SpinnerItem(2, "USA (+1)"));
        sp_pais.setAdapter(dataAdapter);

        et_ladaTelefono = (EditText) findViewById(R.id.et_login_lada_telefono);
        et_ladaTelefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enables login only when both trimmed lengths match exactly. For example, "55"
                // with "1234567" keeps it disabled, while "555" with "1234567" enables it.
                // et_telefono and btn_login are assigned further down, but the watcher only runs
                // on later typing, by which time both are set.
                if (s.toString().trim().length() == 3 && et_telefono.getText().toString().trim().length() == 7) {
                    btn_login.setEnabled(true);
                } else {
                    btn_login.setEnabled(false);
                }
                // Moves focus to the number field as soon as the area code reaches three
                // characters.
                if (s.toString().trim().length() == 3) et_telefono.requestFocus();
            }
        });

        et_telefono = (EditText) findViewById(R.id.et_login_telefono);
        et_telefono.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the area-code watcher, checked from the other field so that editing
                // either field updates the button.
                if (s.toString().trim().length() == 7 && et_ladaTelefono.getText().toString().trim().length() == 3) {
                    btn_login.setEnabled(true);
                } else {
                    btn_login.setEnabled(false);
                }
            }
        });

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the lengths again before logging in; if they don't match, a message is
                // shown and nothing is sent.
                if (et_ladaTelefono.getText().toString().trim().length() == 3 && et_telefono.getText().toString().trim().length() == 7) {
                    login();
                } else {
                    showDialog(getResources().getString(R.string.login_mensajeLogin), 0, "");
                }
            }
        });

        btn_registrate = (Button) findViewById(R.id.btn_login_registrate);
        btn_registrate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (et_ladaTelefono.getText().toString().trim().length() == 3 && et_telefono.getText().toString().trim().length() == 7) {
                    // Passes the two raw field texts joined, for example "555" + "1234567" gives
                    // "5551234567", to Confirmacion with FROM set to "DIRECTO" and an empty email.
                    openConfirmacion(et_ladaTelefono.getText().toString() + et_telefono.getText().toString());
                } else {
                    showDialog(getResources().getString(R.string.login_mensajeRegistrar), 0, "");
                }
            }
        });

        btn_video = (ImageView) findViewById(R.id.btn_login_video);
        btn_video.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "http://video.example/movil/video.php";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                // NEW_TASK opens the external viewer in its own task rather than on top of this
                // screen's back stack.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        try {
            tvVersion = (TextView) findViewById(R.id.tv_login_version);
            // Shows "v" followed by the installed versionName. If the lookup fails, the error is
            // only logged and the label keeps its layout text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version_name = packageInfo.versionName;
            tvVersion.setText("v" + version_name);
        } catch (PackageManager.NameNotFoundException e) {
            Util.printException(e);
        }
    }

    /**
     * Does nothing unless myProgressDialog exists and is showing; otherwise it closes it and
     * resets the state to CERRADO.
     */
    private void dismissDialog() {
        if (myProgressDialog != null && myProgressDialog.isShowing()) {
            dismissMyProgressDialog();
        }
    }

    private void checkLogin() {
        // A device name of "generic" skips every check and opens Main directly.
        if ("generic".equalsIgnoreCase(Build.DEVICE)) {
            openMain();
        } else if (Util.getUsuarioConectado(this) > 0) {
            // The stored id is numeric, so it is concatenated unquoted. The phone it finds is
            // copied into Util before Main opens.
            Cursor c = AlertaService.getInstance().conexionDBSelect("SELECT telefono FROM Usuarios WHERE _id = " + Util.getUsuarioConectado(this));
            if (c.moveToNext()) Util.setTelefono(this, c.getString(0));
            c.close();
            openMain();
        } else {
            // With no stored user, it shows the connecting dialog and asks the service's database
            // for its connected user on a worker thread.
            mostrarLoading(LoadingState.CONECTANDO, getResources().getText(R.string.codigo_conectando).toString());
            new Thread("Login_checkLogin") {
                @Override
                public void run() {
                    try {
                        UsuarioMovilBasico usuario = AlertaService.getInstance().conexionDBGetUsuarioConectadoDB();
                        // A positive id means the local database knows a connected user.
                        // sendLogin(..., true) then opens Main if the Usuarios row exists, or
                        // downloads the profile if it does not.
                        if (usuario.getIdUsuario() > 0) {
                            dismissDialog();
                            sendLogin(usuario.getIdUsuario(), usuario.getTelefono(), true);
                        } else {
                            dismissDialog();
                            // Re-reads the stored id, since it may have been set while the thread
                            // was running. If it is still 0, the form simply stays up.
                            if (Util.getUsuarioConectado(Login.this) > 0) {
                                Cursor c = AlertaService.getInstance().conexionDBSelect("SELECT telefono FROM Usuarios WHERE _id = " + Util.getUsuarioConectado(Login.this));
                                if (c.moveToNext()) Util.setTelefono(Login.this, c.getString(0));
                                c.close();
                                openMain();
                            }
                        }
                    } catch (Exception ignored) {
                        // Any failure closes the dialog and starts AlertaService in the foreground
                        // from the UI thread, leaving the form for manual login.
                        dismissDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startForegroundService(new Intent(getApplicationContext(), AlertaService.class));
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Posted to the UI thread, so worker threads can call it. With tipoMensaje 1, the Accept
     * button opens registration for telefono as an existing user with local data kept; with 0, it
     * only closes the dialog.
     */
    private void showDialog(final String mensaje, final int tipoMensaje, final String telefono) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                alertDialog = new AlertDialog.Builder(Login.this).create();
                alertDialog.setMessage(mensaje);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (tipoMensaje == 1) {
                                    openRegistro(telefono, false, false);
                                }
                            }
                        });
                alertDialog.show();
            }
        });
    }

    /**
     * Created during field initialization on the main thread, so handleMessage runs there and can
     * touch views and dialogs posted by worker threads.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case LOADING_TIMEOUT:
                    if (mCurrentLoadingState == LoadingState.CONECTANDO) {
                        if (myProgressDialog != null && myProgressDialog.isShowing()) {
                            dismissMyProgressDialog();
                            checkLogin();
                        }
                    }
                    break;

                case Util.LOGIN_STATE_EQUIPO_REGISTRADO:
                    // This gate drops results that arrive after the dialog was closed, for example
                    // by the timeout case.
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        dismissMyProgressDialog();
                        int idUsuario = msg.arg1;
                        String parametros = (String) msg.obj;
                        // msg.obj is "telefono:@:correo:@:solicitarCorreo" as built in login, and
                        // only the first part is used. For example, "5551234567:@:x:@:0" gives
                        // "5551234567".
                        String telefono = parametros.split(":@:")[0];
                        sendLogin(idUsuario, telefono, true);
                    }
                    break;

                case Util.LOGIN_STATE_EQUIPO_NUEVO:
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        dismissMyProgressDialog();
                        int idUsuario = msg.arg1;
                        String parametros = (String) msg.obj;
                        String telefono = parametros.split(":@:")[0];
                        // Passing false makes sendLogin show the new-device dialog instead of
                        // opening Main.
                        sendLogin(idUsuario, telefono, false);
                    }
                    break;

                case Util.LOGIN_STATE_USUARIO_NUEVO:
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        dismissMyProgressDialog();
                        int idUsuario = msg.arg1;
                        String parametros = (String) msg.obj;
                        String telefono = parametros.split(":@:")[0];
                        // arg1 carries the user id assigned by the web service.
                        usuarioNuevo(idUsuario, telefono);
                    }
                    break;

                case Util.LOGIN_STATE_OBTENER_PERFIL:
                    // Profile and contact messages do not close the dialog, so every message from
                    // the same download passes the gate. They arrive in posting order: profile,
                    // each contact, then PERFIL_COMPLETO.
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        UsuarioMovil usuario = (UsuarioMovil) msg.obj;
                        agregarUsuario(usuario);
                    }
                    break;

                case Util.LOGIN_STATE_OBTENER_CONTACTO:
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        ContactoAlerta066 contacto = (ContactoAlerta066) msg.obj;
                        agregarContacto(contacto);
                    }
                    break;

                case Util.LOGIN_STATE_PERFIL_COMPLETO:
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        // Only this step closes the dialog, once all downloaded rows have been
                        // written.
                        dismissMyProgressDialog();
                        openMain();
                    }
                    break;

                case Util.LOGIN_STATE_ERROR:
                    // Errors close any loading dialog without the showing gate, then report the
                    // failure.
                    if (myProgressDialog != null && myProgressDialog.isShowing()) dismissMyProgressDialog();
                    if (progressDialogRM != null && progressDialogRM.isShowing()) progressDialogRM.dismiss();
                    showDialog(getResources().getString(R.string.codigo_errorInesperado), 0, "");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Callers must ensure myProgressDialog is not null; every call site checks it first.
     */
    private void dismissMyProgressDialog() {
        myProgressDialog.dismiss();
        mCurrentLoadingState = LoadingState.CERRADO;
    }

    private void mostrarLoading(LoadingState loadingState, final String mensaje) {
        mCurrentLoadingState = loadingState;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reuses a dialog that is already showing and only changes its text, so successive
                // steps such as LOGIN and VERIFICANDO appear in one dialog.
                if (myProgressDialog == null || !myProgressDialog.isShowing()) {
                    myProgressDialog = new ProgressDialog(Login.this);
                    myProgressDialog.setMessage(mensaje);
                    myProgressDialog.setCancelable(false);
                    myProgressDialog.setIndeterminate(true);
                    myProgressDialog.show();
                } else {
                    myProgressDialog.setMessage(mensaje);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void mostrarLoadingMensajeError() {
        // Shows a non-cancelable network-error dialog, waits 2000 ms inside the same UI-thread
        // runnable, and then dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialogMensaje == null || !progressDialogMensaje.isShowing()) {
                    progressDialogMensaje = new ProgressDialog(Login.this);
                    progressDialogMensaje.setMessage(getResources().getText(R.string.codigo_errorRed));
                    progressDialogMensaje.setCancelable(false);
                    progressDialogMensaje.setIndeterminate(true);
                    progressDialogMensaje.show();

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Util.printDebugLog(e.toString());
                    }
                    progressDialogMensaje.dismiss();
                }
            }
        });
    }

    private String getClavePais() {
        // Relies on the spinner order set in inicializarGraficos: position 0 is México and
        // position 1 is USA.
        if (sp_pais.getSelectedItemPosition() == 0) {
            return "+52";
        } else {
            return "+1";
        }
    }

    // Duplica las comillas simples para usar el valor dentro de un literal SQL
    private static String escaparSql(Object valor) {
        // For example, O'Brien becomes O''Brien. String.valueOf turns a null value into the text
        // "null".
        return String.valueOf(valor).replace("'", "''");
    }

    private void login() {
        // Resets from so Main receives "login" even when this screen was first opened from a
        // widget or a notification.
        from = "login";
        // The trimmed area code and number are joined into the ten-character phone used for the
        // local lookup and the web service.
        final String telefono = et_ladaTelefono.getText().toString().trim() + et_telefono.getText().toString().trim();
        mostrarLoading(LoadingState.LOGIN, getResources().getText(R.string.codigo_iniciandoSesion).toString());

        new Thread("Login_login") {
            @Override
            public void run() {
                // An outer worker thread checks the local Usuarios table first. Only on a miss
                // does the second thread call the web service.
                String sql = "SELECT _id FROM Usuarios WHERE telefono = '" + escaparSql(telefono) + "'";
                Cursor c = AlertaService.getInstance().conexionDBSelect(sql);
                if (c.moveToNext()) {
                    // The dialog is closed before sendLogin, so a profile download inside it opens
                    // a fresh dialog through mostrarLoading.
                    if (myProgressDialog != null && myProgressDialog.isShowing()) dismissMyProgressDialog();

                    int idUsuario = c.getInt(0);
                    c.close();
                    if (idUsuario > 0) {
                        if (progressDialogLogin != null && progressDialogLogin.isShowing()) progressDialogLogin.dismiss();
                        if (myProgressDialog != null && myProgressDialog.isShowing()) dismissMyProgressDialog();
                        sendLogin(idUsuario, telefono, true);
                        return;
                    }
                }
                c.close();

                // Switches the same dialog to the verifying step before the network call starts.
                mostrarLoading(LoadingState.VERIFICANDO, getResources().getText(R.string.codigo_verificando).toString());

                new Thread("Login_login2") {
                    @Override
                    public void run() {
                        // Sends the country prefix, phone, an empty string and the device IMEI.
                        // The returned status string picks the handler code, and any status other
                        // than the three known ones is treated as ERROR.
                        LoginResponse loginResponse = WSGeneral.loginUsuario(Login.this, getClavePais(), telefono, "", Util.getIMEI(Login.this));
                        if (loginResponse.getEstatus().equals("EQUIPO_REGISTRADO")) {
                            // arg1 carries the user id, arg2 is unused (-1), and obj packs three
                            // response fields joined by ":@:".
                            mHandler.obtainMessage(Util.LOGIN_STATE_EQUIPO_REGISTRADO, loginResponse.getIdUsuario(), -1, loginResponse.getTelefono() + ":@:" +
                                    loginResponse.getCorreo() + ":@:" +
                                    loginResponse.getSolicitarCorreo()
                            ).sendToTarget();
                        } else if (loginResponse.getEstatus().equals("EQUIPO_NUEVO")) {
                            mHandler.obtainMessage(Util.LOGIN_STATE_EQUIPO_NUEVO, loginResponse.getIdUsuario(), -1, loginResponse.getTelefono() + ":@:" +
                                    loginResponse.getCorreo() + ":@:" +
                                    loginResponse.getSolicitarCorreo()
                            ).sendToTarget();
                        } else if (loginResponse.getEstatus().equals("USUARIO_NUEVO")) {
                            mHandler.obtainMessage(Util.LOGIN_STATE_USUARIO_NUEVO, loginResponse.getIdUsuario(), -1, loginResponse.getTelefono() + ":@:" +
                                    loginResponse.getCorreo() + ":@:" +
                                    loginResponse.getSolicitarCorreo()
                            ).sendToTarget();
                        } else if (loginResponse.getEstatus().equals("ERROR")) {
                            mHandler.obtainMessage(Util.LOGIN_STATE_ERROR).sendToTarget();
                        } else {
                            mHandler.obtainMessage(Util.LOGIN_STATE_ERROR).sendToTarget();
                        }
                    }
                }.start();
            }
        }.start();
    }

    /**
     * Returns true when a Usuarios row with this id exists locally, and closes the cursor before
     * returning.
     */
    private boolean existeUsuarioEnBD(int idUsuario) {
        String sql = "SELECT _id FROM Usuarios WHERE _id = " + idUsuario;
        Cursor c = AlertaService.getInstance().conexionDBSelect(sql);
        boolean existe = c.moveToNext();
        c.close();
        return existe;
    }

    private void openMain() {
        // A stored phone of "NO DEFINIDO" is replaced from the Usuarios row of the connected user
        // before Main opens.
        if (Util.getTelefono(this).equals("NO DEFINIDO")) {
            Cursor c = AlertaService.getInstance().conexionDBSelect("SELECT telefono FROM Usuarios WHERE _id = " + Util.getUsuarioConectado(this));
            if (c.moveToNext()) Util.setTelefono(this, c.getString(0));
            c.close();
        }
        Intent intent = new Intent(this, Main.class);
        intent.putExtra("FROM", from);
        if (from.equalsIgnoreCase("notificacion")) {
            intent.putExtra("TITULO", tituloNotif);
            intent.putExtra("MENSAJE", mensajeNotif);
            intent.putExtra("ID_PERSONA_EXTRAVIADA", idPersonaExtraviada);
        }
        // Closes any loading dialog, then starts Main for result so that onActivityResult decides
        // whether this screen closes, resets or wipes data when Main returns.
        dismissDialog();
        startActivityForResult(intent, 0);
    }

    private void openConfirmacion(String telefono) {
        // Direct registration starts Confirmacion without waiting for a result, so this screen
        // stays open underneath.
        Intent intent = new Intent(this, Confirmacion.class);
        intent.putExtra("FROM", "DIRECTO");
        intent.putExtra("TELEFONO", telefono);
        intent.putExtra("CORREO", "");
        startActivity(intent);
    }

    private void openRegistro(String telefono, boolean esUsuarioNuevo, boolean borrarInfoLocal) {
        // Reads the local solicitarCorreo parameter, with "0" as the default. A value of "1" sends
        // the user to LoginRegistro and also wipes the local database; otherwise Confirmacion
        // opens with FROM set to "NUEVO" or "REGISTRADO".
        String solicitarCorreo = AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.solicitarCorreo, "0");
        boolean esSolicitadoCorreo = solicitarCorreo.equals("1");
        if (borrarInfoLocal || esSolicitadoCorreo) AlertaService.getInstance().conexionDBCleanDB();

        Intent i = null;
        if (esSolicitadoCorreo) {
            i = new Intent(this, LoginRegistro.class);
        } else {
            i = new Intent(this, Confirmacion.class);
            i.putExtra("FROM", (esUsuarioNuevo ? "NUEVO" : "REGISTRADO"));
            i.putExtra("CORREO", "");
        }
        // Both targets receive the country prefix from the spinner and the phone, and both are
        // started for result.
        i.putExtra("CLAVE_PAIS", getClavePais());
        i.putExtra("TELEFONO", telefono);
        startActivityForResult(i, 0);
    }

    private void agregarUsuario(UsuarioMovil usuarioMovil) {
        // Inserts the downloaded user with empty XMPP credentials and conectadoXMPP set to 1.
        // Numeric fields are concatenated as they are, and text fields pass through escaparSql.
        String sql = "INSERT INTO Usuarios (_id, nombre, aPaterno, aMaterno, sexo, " +
                "fechaNacimiento, idMunicipio, telefono, correoPersonal, usuarioXMPP, " +
                "contrasenaXMPP, conectadoXMPP) VALUES (" +
                usuarioMovil.getUsuarioMovilBasico().getIdUsuario() + ", '" +
                escaparSql(usuarioMovil.getUsuarioMovilBasico().getNombre()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovilBasico().getaPaterno()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovilBasico().getaMaterno()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovilBasico().getSexo()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovilBasico().getFechaNacimiento()) + "', " +
                usuarioMovil.getUsuarioMovilBasico().getIdMunicipio() + ", '" +
                escaparSql(usuarioMovil.getUsuarioMovilBasico().getTelefono()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovilBasico().getCorreoPersonal()) + "', '" +
                "', '" + "', " +
                1 +
                ")";
        AlertaService.getInstance().conexionDBUpdate(sql);

        // The medical profile row shares the user's _id, the same key that usuarioNuevo uses for
        // its empty profile row.
        String sql2 = "INSERT INTO PerfilAlerta066 (_id, idTipoSangre, alergiaMedicamentos, " +
                "alergiaAlimentos, padecimientos, medicamentos, infoAdicional) VALUES (" +
                usuarioMovil.getUsuarioMovilBasico().getIdUsuario() + ", " +
                usuarioMovil.getUsuarioMovil066().getIdTipoSangre() + ", '" +
                escaparSql(usuarioMovil.getUsuarioMovil066().getAlergiasMedicamentos()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovil066().getAlergiasAlimentos()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovil066().getPadecimientos()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovil066().getMedicamentos()) + "', '" +
                escaparSql(usuarioMovil.getUsuarioMovil066().getInformacionAdicional()) + "')";
        AlertaService.getInstance().conexionDBUpdate(sql2);
    }

    private void agregarContacto(ContactoAlerta066 contacto) {
        String sql = "";
        // Chooses UPDATE or INSERT by contact id, so downloading the same contact again overwrites
        // its row instead of adding another.
        boolean existe = AlertaService.getInstance().conexionDBExisteId(contacto.getIdContacto(), "ContactosAlerta066");
        if (existe) {
            sql = "UPDATE ContactosAlerta066 SET " +
                    "idUsuario = " + contacto.getIdUsuario() +
                    ", nombre = '" + escaparSql(contacto.getNombre()) +
                    "', aPaterno = '" + escaparSql(contacto.getaPaterno()) +
                    "', aMaterno = '" + escaparSql(contacto.getaMaterno()) +
                    "', parentesco = " + contacto.getParentesco() +
                    ", fechaNacimiento = '" + escaparSql(contacto.getFechaNacimiento()) +
                    "', telefono = '" + escaparSql(contacto.getTelefono()) +
                    "', calle = '" + escaparSql(contacto.getCalle()) +
                    "', numero = '" + escaparSql(contacto.getNumero()) +
                    "', idTipoSangre = " + contacto.getIdTipoSangre() +
                    ", idMunicipio = " + contacto.getIdMunicipio() +
                    ", referencias = '" + escaparSql(contacto.getReferencias()) +
                    "' WHERE _id = " + contacto.getIdContacto() +
                    "";

        } else {
            sql = "INSERT INTO ContactosAlerta066 (" +
                    "_id, idUsuario, nombre, " +
                    "aPaterno, aMaterno, parentesco, " +
                    "fechaNacimiento, telefono, calle, " +
                    "numero, idTipoSangre, idMunicipio, referencias) VALUES (" +
                    contacto.getIdContacto() + ", " + contacto.getIdUsuario() + ", " +
                    "'" + escaparSql(contacto.getNombre()) + "', '" + escaparSql(contacto.getaPaterno()) + "', '" + escaparSql(contacto.getaMaterno()) + "', " +
                    contacto.getParentesco() + ", '" + escaparSql(contacto.getFechaNacimiento()) + "', '" + escaparSql(contacto.getTelefono()) + "', " +
                    "'" + escaparSql(contacto.getCalle()) + "', '" + escaparSql(contacto.getNumero()) + "', " + contacto.getIdTipoSangre() + ", " +
                    contacto.getIdMunicipio() + ", '" + escaparSql(contacto.getReferencias()) + "'" +
                    ")";
        }
        AlertaService.getInstance().conexionDBUpdate(sql);
    }

    private void sendLogin(final int idUsuario, final String telefono, final boolean esEquipoRegistrado) {
        // Stores the id and phone before any branch, so openMain and a later checkLogin both see
        // this user as connected.
        Util.setUsuarioConectado(this, idUsuario);
        Util.setTelefono(this, telefono);
        if (esEquipoRegistrado) {
            // A registered device whose row already exists locally goes straight to Main.
            // Otherwise the profile and contacts are downloaded on a worker thread and handed to
            // mHandler, which writes them on the main thread.
            if (existeUsuarioEnBD(idUsuario)) {
                openMain();
            } else {
                mostrarLoading(LoadingState.PERFIL, getResources().getText(R.string.codigo_obteniendoPerfil).toString());
                new Thread() {
                    @Override
                    public void run() {
                        UsuarioMovil usuarioMovil = WSGeneral.obtenerPerfil(telefono);
                        // The profile message is posted before the contacts are fetched, so its
                        // Usuarios row is written before any contact row.
                        mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_PERFIL, usuarioMovil).sendToTarget();

                        // CONTACTO
                        List<ContactoAlerta066> listaContactos = WSGeneral.obtenerContactos(idUsuario);
                        // An empty contact list posts no contact messages, and the flow goes
                        // straight to PERFIL_COMPLETO.
                        for (ContactoAlerta066 contacto : listaContactos) {
                            mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_CONTACTO, contacto).sendToTarget();
                        }

                        mHandler.obtainMessage(Util.LOGIN_STATE_PERFIL_COMPLETO).sendToTarget();
                    }
                }.start();
            }
        } else {
            // An unregistered device gets a dialog whose Accept button runs openRegistro(telefono,
            // false, false).
            showDialog(getResources().getText(R.string.Login_mensajeEquipoNuevo).toString(), 1, telefono);
        }
    }

    private void usuarioNuevo(int idUsuario, String telefono) {
        // Stores the new id and phone, then wipes the local database so only this user's rows
        // remain.
        Util.setUsuarioConectado(this, idUsuario);
        Util.setTelefono(this, telefono);
        AlertaService.getInstance().conexionDBCleanDB();

        // Creates a bare Usuarios row with just the phone and conectadoXMPP set to 0, plus an
        // empty PerfilAlerta066 row with the same id, for registration to fill in.
        String sql = "INSERT INTO Usuarios (_id, telefono, conectadoXMPP) VALUES (" + idUsuario + ", '" +
                escaparSql(telefono) + "', " + 0 + ")";
        AlertaService.getInstance().conexionDBUpdate(sql);

        String sql2 = "INSERT INTO PerfilAlerta066 (_id) VALUES (" + idUsuario + ")";
        AlertaService.getInstance().conexionDBUpdate(sql2);

        // Opens registration as a new user; local data was already cleared above, so
        // borrarInfoLocal is false.
        openRegistro(telefono, true, false);
    }
}
