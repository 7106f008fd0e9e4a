/*
 * Runs the quick phone-number login screen: the user picks a country, types a 3-character area
 * code and a 7-character number, and the activity either resumes a stored session or registers the
 * device with the web service. On start, checkLogin tries the cached user id, then the local
 * database, and otherwise waits for the button. registrarDispositivo then calls
 * WSGeneral.loginUsuario on a worker thread and routes by the returned status. Worker threads hand
 * results back through runOnUiThread or mHandler, and most handler cases act only while
 * myProgressDialog is showing. Profile and contact data are written to local tables through
 * AlertaService with hand-built SQL, and any result from an activity started here finishes this
 * one.
 */
package com.belsanor.alerta066m.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.adapters.SpinnerPaisAdapter;
import com.belsanor.alerta066m.componentes.SpinnerItem;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.entidades.DispositivoMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.LoginResponse;
import com.belsanor.alerta066m.webservice.WSGeneral;

public class LoginExpress extends AppCompatActivity {
    /**
     * Number field that must hold exactly 7 trimmed characters; its watcher and the area-code
     * watcher both test both fields, so typing in either one updates the button state.
     */
    EditText et_telefono;
    /**
     * Area-code field that must hold exactly 3 trimmed characters; it is concatenated in front of
     * the number for the cached phone and sent separately to the login service.
     */
    EditText et_ladaTelefono;
    Spinner sp_pais;
    AlertDialog alertDialog;
    private ProgressDialog myProgressDialog;
    private ProgressDialog progressDialogLogin;
    private ProgressDialog progressDialogRM;
    Button iniciarSesion;
    /**
     * Phase of the progress dialog: mostrarLoading(LoadingState, String) records it,
     * dismissMyProgressDialog resets it to CERRADO, and the LOADING_TIMEOUT case acts only in
     * CONECTANDO.
     */
    private enum LoadingState {
        CERRADO, CONECTANDO, LOGIN, VERIFICANDO, PERFIL
    }
    /**
     * Message code handled by mHandler: while the state is still CONECTANDO and the dialog is
     * showing, it closes the dialog and runs checkLogin again.
     */
    private final int LOADING_TIMEOUT = -1;
    private LoadingState mCurrentLoadingState = LoadingState.CERRADO;

    /**
     * Values forwarded by openMain; from starts empty, and the notification extras are added only
     * when it equals "notificacion".
     */
    private String tituloNotif = "", mensajeNotif = "", from = "", idPersonaExtraviada;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_express);
        // inicializar must run before checkLogin, because checkLogin can reach openRegistro, which
        // reads sp_pais through getClavePais.
        inicializar();
        checkLogin();
    }

    private void inicializar(){
        iniciarSesion=findViewById(R.id.btn_login);
        et_ladaTelefono=findViewById(R.id.et_login_lada_telefono);
        et_ladaTelefono.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable arg0){
                // The button is enabled only when the area code has exactly 3 characters and the
                // number exactly 7 after trimming, e.g. "442" and "1234567"; any other length pair
                // disables it.
                if (arg0.toString().trim().length()==3 && et_telefono.getText().toString().trim().length()==7) {iniciarSesion.setEnabled(true);}
                else {iniciarSesion.setEnabled(false);}

                // Reaching 3 characters moves focus to the number field; a longer entry keeps
                // focus here and leaves the button disabled.
                if (arg0.toString().trim().length() == 3 ) {
                    et_telefono.requestFocus();
                }



            }

            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3){}


            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {}
        });
        et_telefono=findViewById(R.id.et_login_telefono);
        et_telefono.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable arg0){
                if (arg0.toString().trim().length()==7 && et_ladaTelefono.getText().toString().trim().length()==3) {iniciarSesion.setEnabled(true);}
                else {iniciarSesion.setEnabled(false);}
            }

            public void beforeTextChanged(CharSequence arg0, int arg1,int arg2, int arg3){}

            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {}
        });

        //Button Login...
        iniciarSesion.setOnClickListener(view -> {
            // Rechecks the same lengths on click. A mismatch shows the login hint with type 0,
            // which attaches no action to Accept.
            if(et_ladaTelefono.getText().toString().trim().length()==3 && et_telefono.getText().toString().trim().length()==7) {
                registrarDispositivo();
            }
            else {
                showDialog(getResources().getString(R.string.login_mensajeLogin),0,"");
            }
        });

        // Only the selected position matters: getClavePais maps position 0 to "+52" and any other
        // position to "+1", so reordering or adding items changes the prefix sent.
        sp_pais = (Spinner)findViewById(R.id.sp_login_pais_telefono);
        SpinnerPaisAdapter dataAdapter = new SpinnerPaisAdapter(getApplicationContext(), R.layout.row_spinner_pais);
        dataAdapter.setDropDownViewResource(R.layout.row_spinner_pais);
        dataAdapter.add(new SpinnerItem(1, "México (+52)"));
        dataAdapter.add(new SpinnerItem(2, "USA (+1)"));

        sp_pais.setAdapter(dataAdapter);
    }

    /**
     * Decides at start whether a session can be resumed without user input, ending in openMain or
     * sendLogin, or leaving the form waiting for the button.
     */
    private void checkLogin() {
        // When Build.DEVICE equals "generic", ignoring case, every check is skipped and Main opens
        // directly.
        if("generic".equalsIgnoreCase(Build.DEVICE)){
            openMain();
            return;
        }
        // A positive cached user id means a session exists. The phone is refreshed from that
        // user's Usuarios row, and the cached value is kept when no row is found.
        if (Util.getUsuarioConectado(LoginExpress.this)>0){
            Cursor c=AlertaService.getInstance().conexionDBSelect("SELECT telefono FROM Usuarios WHERE _id = "+Util.getUsuarioConectado(LoginExpress.this));
            if (c.moveToNext()){
                Util.setTelefono(LoginExpress.this,c.getString(0));
            }
            c.close();
            openMain();
            return;
        }

        // Otherwise the database is asked for the connected user on a worker thread, while a
        // non-cancelable dialog is shown in the CONECTANDO phase.
        mostrarLoading(LoadingState.CONECTANDO, getResources().getText(R.string.codigo_conectando).toString());
        //Thread para obtener la información del usuario conectado.
        new Thread("Login_checkLogin") {
            @Override
            public void run() {
                try {
                    //Obtiene información sobre el usuario conectado.
                    UsuarioMovilBasico usuarioBasico = AlertaService.getInstance().conexionDBGetUsuarioConectadoDB();
                    //Si se conectó correctamente el usuario.
                    if (usuarioBasico.getIdUsuario() > 0) {
                        // With a user found, sendLogin runs with login=true. It opens Main
                        // directly, or downloads the profile first when the Usuarios table has no
                        // row for that id.
                        LoginExpress.this.dismissDialog();
                        //Realiza el procedimiento para el login.
                        sendLogin(usuarioBasico.getIdUsuario(),usuarioBasico.getTelefono(), true);
                    } else {
                        //Termina el dialog de "Conectando...".
                        LoginExpress.this.dismissDialog();
                        // Rereads the cached id here; if it is still 0, nothing further happens
                        // and the screen waits for the button.
                        if (Util.getUsuarioConectado(LoginExpress.this)>0){
                            Cursor c=AlertaService.getInstance().conexionDBSelect("SELECT telefono FROM Usuarios WHERE _id = "+Util.getUsuarioConectado(LoginExpress.this));
                            if (c.moveToNext()){
                                Util.setTelefono(LoginExpress.this,c.getString(0));
                            }
                            c.close();
                            openMain();
                        }
                    }
                } catch (Exception e) {
                    //Termina el dialog de "Conectando...".
                    LoginExpress.this.dismissDialog();
                    // An exception from any call in the try block ends with AlertaService started
                    // as a foreground service from the UI thread; this branch makes no retry.
                    LoginExpress.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startForegroundService(new Intent(getApplicationContext(), AlertaService.class));
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Can be called from any thread, because the dialog is built on the UI thread. Type 1 makes
     * Accept open openRegistro for the given phone as a registered user without forcing a wipe;
     * any other type only closes the dialog.
     */
    private void showDialog(final String mensaje, final int tipoMensaje, final String telefono){

        runOnUiThread(new Runnable() {
            public void run() {
                alertDialog = new AlertDialog.Builder(LoginExpress.this).create();
                alertDialog.setMessage(mensaje);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (tipoMensaje == 1) {
                            LoginExpress.this.openRegistro(telefono, false, false);
                        }
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Shows or updates the shared progress dialog and records the phase the handler checks.
     */
    private void mostrarLoading(final LoadingState loading, final String mensaje) {
        // The state is set at once on the calling thread, while the dialog change is posted to the
        // UI thread, so the state can change before the dialog appears.
        mCurrentLoadingState = loading;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog that is already showing is reused with the new message, so successive
                // phases don't stack several dialogs.
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.setMessage(mensaje);
                } else {

                    myProgressDialog = new ProgressDialog(LoginExpress.this);
                    myProgressDialog.setMessage(mensaje);
                    myProgressDialog.setCancelable(false);
                    myProgressDialog.setIndeterminate(true);
                    myProgressDialog.show();
                }
            }
        });
    }

    /**
     * Precondition: myProgressDialog must already exist. dismissDialog is the guarded variant for
     * callers that can't be sure.
     */
    private void dismissMyProgressDialog() {
        myProgressDialog.dismiss();
        mCurrentLoadingState = LoadingState.CERRADO;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {

        // Every result ends this activity, so returning from Main, LoginRegistro, Confirmacion or
        // PerfilUsuario (each started for result here) closes the login screen instead of showing
        // it again.
        finish();

    }

    /**
     * Picks the next registration screen from the solicitarCorreo parameter and passes it the
     * country prefix and the phone.
     */
    private void openRegistro(String telefono, boolean isNuevoUsuario, boolean forzarAbrirRegistro){
        // Only the stored value "1" enables the email step; a missing parameter defaults to "0".
        boolean solicitarCorreo = AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.solicitarCorreo, "0").equals("1");
        // The local database is wiped when registration is forced or the email step applies,
        // before the next screen starts.
        if (forzarAbrirRegistro || solicitarCorreo){
            AlertaService.getInstance().conexionDBCleanDB();
        }
        Intent login;
        if (solicitarCorreo){
            login = new Intent(LoginExpress.this, LoginRegistro.class);
        }
        else {
            login = new Intent(LoginExpress.this, Confirmacion.class);
            // Confirmacion learns through FROM whether the user is new; CORREO is sent empty
            // because no email was requested.
            login.putExtra("FROM", (isNuevoUsuario ? "NUEVO" : "REGISTRADO"));
            login.putExtra("CORREO", "");
        }

        // Both targets receive the country prefix chosen in the spinner and the phone exactly as
        // passed in.
        login.putExtra("CLAVE_PAIS", getClavePais());
        login.putExtra("TELEFONO", telefono);
        startActivityForResult(login, 0);
    }

    private String getClavePais(){
        int opcionPais = sp_pais.getSelectedItemPosition();
        if (opcionPais==0){
            return "+52";
        }
        else {
            return "+1";
        }
    }

    /**
     * Caches the id and the phone first in every branch. With login=true, a worker downloads the
     * profile and contacts when no local row exists, and mHandler writes them and opens Main. With
     * login=false, it shows the new-device message, whose Accept calls openRegistro with this
     * telefono.
     */
    private void sendLogin(final int idUsuario, final String telefono, boolean login){
        Util.setUsuarioConectado(LoginExpress.this,idUsuario);
        Util.setTelefono(LoginExpress.this, telefono);
        if (login) {
            if (!existeUsuarioEnBD(idUsuario)) {
                // The PERFIL dialog must stay showing for mHandler to apply the posted messages;
                // if it closes first, the later profile and contact messages are ignored.
                mostrarLoading(LoadingState.PERFIL, getResources().getText(R.string.codigo_obteniendoPerfil).toString());
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        // Network calls run on this worker, and the database writes happen in
                        // mHandler on the main thread. Messages go out in a fixed order: profile,
                        // each contact, then completion.
                        UsuarioMovil usuario = WSGeneral.obtenerPerfil(telefono);
                        // 61: agregar usuario
                        mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_PERFIL, usuario).sendToTarget();
                        for (final ContactoAlerta066 contacto : WSGeneral.obtenerContactos(idUsuario)) {
                            // 62: agregar contacto
                            mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_CONTACTO, contacto).sendToTarget();
                        }
                        // 63: fin de la carga del perfil
                        mHandler.obtainMessage(Util.LOGIN_STATE_PERFIL_COMPLETO).sendToTarget();
                    }
                };
                t.start();
                return;
            }
            openMain();
        }
        else{
            String mensaje = getResources().getText(R.string.Login_mensajeEquipoNuevo).toString();
            showDialog(mensaje, 1, telefono);
        }
    }

    /**
     * Guarded dismissal that does nothing when no dialog exists or it isn't showing, so it can be
     * called whether or not a loading phase is active.
     */
    private void dismissDialog() {
        if (myProgressDialog != null && myProgressDialog.isShowing()) {
            dismissMyProgressDialog();
        }
    }

    /**
     * Fills in the cached phone if needed, then starts Main for result with the notification data.
     */
    private void openMain() {

        // The literal "NO DEFINIDO" marks a phone that has not been cached; it is then read from
        // the Usuarios row of the connected id.
        if(Util.getTelefono(LoginExpress.this).equals("NO DEFINIDO")) {
            Cursor c=AlertaService.getInstance().conexionDBSelect("SELECT telefono FROM Usuarios WHERE _id = "+Util.getUsuarioConectado(LoginExpress.this));
            if (c.moveToNext()){
                Util.setTelefono(LoginExpress.this,c.getString(0));
            }
            c.close();
        }

        Intent i = new Intent(LoginExpress.this, Main.class);
        i.putExtra("FROM", (from ));
        // The notification extras are forwarded only when from equals "notificacion", ignoring
        // case.
        if (from.equalsIgnoreCase("notificacion")) {
            i.putExtra("TITULO", tituloNotif);
            i.putExtra("MENSAJE", mensajeNotif);
            i.putExtra("ID_PERSONA_EXTRAVIADA", idPersonaExtraviada);
        }
        // The progress dialog is closed before Main starts, and onActivityResult finishes this
        // screen when Main returns.
        dismissDialog();
        startActivityForResult(i, 0);
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler runs
     * handleMessage on the main looper and handles messages in the order they were sent.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Except for LOGIN_STATE_ERROR, each case acts only while myProgressDialog is showing,
            // so a message that arrives after the dialog has closed is dropped.
            switch (msg.what) {
                case LOADING_TIMEOUT:
                    if (mCurrentLoadingState == LoadingState.CONECTANDO) {
                        if (myProgressDialog != null && myProgressDialog.isShowing()){
                            LoginExpress.this.dismissMyProgressDialog();
                            //Manda la reconexión
                            checkLogin();
                        }
                    }
                    break;

                case Util.LOGIN_STATE_EQUIPO_REGISTRADO: // verificación de PIN correcta
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        LoginExpress.this.dismissMyProgressDialog();

                        int idUsuario = msg.arg1;
                        // msg.obj is text split on ":@:", and only the part before the first
                        // separator is used as the phone, e.g. "4421234567:@:x" gives
                        // "4421234567".
                        String telefono = ((String)msg.obj).split(":@:")[0];
                        sendLogin(idUsuario,telefono, true);
                    }
                    break;
                case Util.LOGIN_STATE_EQUIPO_NUEVO: // verificación de equipo nuevo correcta
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        LoginExpress.this.dismissMyProgressDialog();

                        // sendLogin receives the personal email as its second argument together
                        // with login=false, which leads to the new-device dialog.
                        UsuarioMovilBasico usuario = (UsuarioMovilBasico)msg.obj;
                        int idUsuario = usuario.getIdUsuario();
                        String correo = usuario.getCorreoPersonal();
                        sendLogin(idUsuario,correo, false);
                    }
                    break;
                case Util.LOGIN_STATE_USUARIO_NUEVO: // verificación de usuario nuevo correcta
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        LoginExpress.this.dismissMyProgressDialog();

                        int idUsuario = msg.arg1;
                        String telefono = ((String)msg.obj).split(":@:")[0];
                        // A new user gets a wiped local database with minimal rows; this case
                        // opens no screen.
                        usuarioNuevo(idUsuario, telefono);
                    }
                    break;
                case Util.LOGIN_STATE_OBTENER_PERFIL: // agregar usuario
                    // Profile and contact rows are written on the main thread as the download
                    // worker posts them.
                    if (myProgressDialog != null && myProgressDialog.isShowing()){
                        UsuarioMovil usuario = (UsuarioMovil)msg.obj;
                        agregarUsuario(usuario);
                    }
                    break;
                case Util.LOGIN_STATE_OBTENER_CONTACTO: // agregar contacto
                    if (myProgressDialog != null && myProgressDialog.isShowing()){
                        ContactoAlerta066 contacto = (ContactoAlerta066)msg.obj;
                        agregarContacto(contacto);
                    }
                    break;
                case Util.LOGIN_STATE_PERFIL_COMPLETO: // fin de la carga del perfil
                    if (myProgressDialog != null && myProgressDialog.isShowing()){
                        // Completion closes the PERFIL dialog, then opens Main.
                        LoginExpress.this.dismissMyProgressDialog();
                        openMain();
                    }
                    break;
                // An error closes the main progress dialog and progressDialogRM if either is
                // showing, then shows the generic error message with no follow-up action.
                case Util.LOGIN_STATE_ERROR: // error inesperado
                    if (myProgressDialog != null && myProgressDialog.isShowing()) {
                        LoginExpress.this.dismissMyProgressDialog();
                    }

                    if (progressDialogRM != null && progressDialogRM.isShowing()) {
                        progressDialogRM.dismiss();
                    }

                    LoginExpress.this.showDialog(LoginExpress.this.getResources().getString(R.string.codigo_errorInesperado), 0, "");

                    break;
            }
        }
    };

    // Duplica las comillas simples para poder usar el valor dentro de un literal SQL.
    private static String textoSql(Object valor) {
        // String.valueOf turns null into the text "null". For example, O'Neil becomes O''Neil,
        // which SQL reads back as O'Neil inside a quoted literal.
        return String.valueOf(valor).replace("'", "''");
    }

    /**
     * Caches the session id and phone, wipes the local database, then inserts a Usuarios row with
     * only the id, the phone and conectadoXMPP 0, plus a PerfilAlerta066 row holding only the id.
     * The wipe comes first so the new rows start from an empty database.
     */
    private void usuarioNuevo(int idUsuario, String telefono) {
        Util.setUsuarioConectado(LoginExpress.this,idUsuario);
        Util.setTelefono(LoginExpress.this,telefono);
        AlertaService.getInstance().conexionDBCleanDB();
        String sql ="INSERT INTO Usuarios (_id, telefono, conectadoXMPP) " +
                "VALUES (" + idUsuario + ", '" + textoSql(telefono) + "', 0)";
        AlertaService.getInstance().conexionDBUpdate(sql);
        sql = "INSERT INTO PerfilAlerta066 (_id) " +
                "VALUES (" + idUsuario + ")";
        AlertaService.getInstance().conexionDBUpdate(sql);
    }

    /**
     * Builds two INSERT statements: the Usuarios row with empty XMPP credentials and conectadoXMPP
     * 1, then the PerfilAlerta066 row from getUsuarioMovil066(). Text values pass through textoSql
     * and are quoted; ids, municipality and blood type are concatenated unquoted as numbers.
     */
    private void agregarUsuario(UsuarioMovil usuario) {
        String sql ="INSERT INTO Usuarios (_id, nombre, aPaterno, " +
                "aMaterno, sexo, fechaNacimiento, idMunicipio, telefono, correoPersonal, usuarioXMPP, contrasenaXMPP, " +
                "conectadoXMPP) " +
                "VALUES (" + usuario.getUsuarioMovilBasico().getIdUsuario() + ", '" + textoSql(usuario.getUsuarioMovilBasico().getNombre()) + "', " +
                "'" + textoSql(usuario.getUsuarioMovilBasico().getaPaterno()) + "', '" + textoSql(usuario.getUsuarioMovilBasico().getaMaterno()) + "', " +
                "'" + textoSql(usuario.getUsuarioMovilBasico().getSexo()) + "', " +
                "'" + textoSql(usuario.getUsuarioMovilBasico().getFechaNacimiento()) + "', " + usuario.getUsuarioMovilBasico().getIdMunicipio() + ", " +
                "'" + textoSql(usuario.getUsuarioMovilBasico().getTelefono()) + "', '" + textoSql(usuario.getUsuarioMovilBasico().getCorreoPersonal()) + "', " +
                "'', '', 1)";
        AlertaService.getInstance().conexionDBUpdate(sql);

        sql = "INSERT INTO PerfilAlerta066 (_id, idTipoSangre, alergiaMedicamentos, " +
                "alergiaAlimentos, padecimientos, medicamentos, infoAdicional) " +
                "VALUES (" + usuario.getUsuarioMovilBasico().getIdUsuario() + ", " + usuario.getUsuarioMovil066().getIdTipoSangre() + ", " +
                "'" + textoSql(usuario.getUsuarioMovil066().getAlergiasMedicamentos()) + "', '" + textoSql(usuario.getUsuarioMovil066().getAlergiasAlimentos()) + "', " +
                "'" + textoSql(usuario.getUsuarioMovil066().getPadecimientos()) + "', '" + textoSql(usuario.getUsuarioMovil066().getMedicamentos()) + "', " +
                "'" + textoSql(usuario.getUsuarioMovil066().getInformacionAdicional()) + "')";
        AlertaService.getInstance().conexionDBUpdate(sql);
    }

    /**
     * Upserts by contact id. An existing _id in ContactosAlerta066 gets an UPDATE of every other
     * column, and otherwise an INSERT is made. Both statements write the same fields, so
     * downloading a contact again leaves one row.
     */
    private void agregarContacto(ContactoAlerta066 contacto) {
        String sql = "";
        if (AlertaService.getInstance().conexionDBExisteId(contacto.getIdContacto(), "ContactosAlerta066")) {
            sql = "UPDATE ContactosAlerta066 SET idUsuario = " + contacto.getIdUsuario() + ", " +
                    "nombre = '" + textoSql(contacto.getNombre()) + "', aPaterno = '" + textoSql(contacto.getaPaterno()) + "', " +
                    "aMaterno = '" + textoSql(contacto.getaMaterno()) + "', parentesco = " +contacto.getParentesco() + ", " +
                    "fechaNacimiento = '" + textoSql(contacto.getFechaNacimiento()) + "', telefono = '" + textoSql(contacto.getTelefono()) + "', " +
                    "calle = '" + textoSql(contacto.getCalle()) + "', numero = '" + textoSql(contacto.getNumero()) + "', " +
                    "idTipoSangre = " + contacto.getIdTipoSangre() +  ", " +
                    "idMunicipio = " + contacto.getIdMunicipio() + ", referencias = '" + textoSql(contacto.getReferencias()) + "' WHERE _id = " + contacto.getIdContacto();
        }
        else {
            sql = "INSERT INTO ContactosAlerta066 (_id, idUsuario, nombre, " +
                    "aPaterno, aMaterno, parentesco, fechaNacimiento, telefono, " +
                    "calle, numero, idTipoSangre, idMunicipio, referencias) " +
                    "VALUES (" + contacto.getIdContacto() + ", " + contacto.getIdUsuario() + ", '" + textoSql(contacto.getNombre()) + "', " +
                    "'" + textoSql(contacto.getaPaterno()) + "', '" + textoSql(contacto.getaMaterno()) + "', " + contacto.getParentesco() + ", '" + textoSql(contacto.getFechaNacimiento()) + "', " +
                    "'" + textoSql(contacto.getTelefono()) + "', '" + textoSql(contacto.getCalle()) + "', '" + textoSql(contacto.getNumero()) + "', " + contacto.getIdTipoSangre() + ", " +
                    "" + contacto.getIdMunicipio() + ", '" + textoSql(contacto.getReferencias()) + "')";
        }
        AlertaService.getInstance().conexionDBUpdate(sql);
    }

    /**
     * Returns true when at least one Usuarios row has this _id; the cursor is closed before
     * returning.
     */
    private boolean existeUsuarioEnBD(int idUsuario) {
        String sql = "SELECT _id FROM Usuarios WHERE _id = " + idUsuario;
        Cursor c = AlertaService.getInstance().conexionDBSelect(sql);
        boolean existe=c.moveToNext();
        c.close();
        return existe;
    }

    /**
     * Shows the "Registrando..." dialog, caches the phone and the device id, then logs in on a
     * worker and routes by the cached session or by the server status.
     */
    private void registrarDispositivo() {
        Util.getUsuarioConectado(LoginExpress.this);
        String imei = "";
        mostrarLoading("Registrando...");
        // The phone cached here is the plain concatenation with no country prefix, e.g. "442" and
        // "1234567" become "4421234567".
        Util.setTelefono(LoginExpress.this, et_ladaTelefono.getText().toString() + et_telefono.getText().toString());

        TelephonyManager tx = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The Android ID, or "" when there is none, is stored as the IMEI and later sent with the
        // login and with the device record.
        String androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        imei = androidId != null ? androidId : "";

        Util.setIMEI(LoginExpress.this, imei);

        Thread registrarDispositivo = new Thread("Confirmacion_registrarDispositivo") {
            @Override
            public void run() {
                String telefonoEnviado = et_ladaTelefono.getText().toString() + et_telefono.getText().toString();
                // The email is derived from the stored XMPP JID by replacing "/MOVIL" with ".com",
                // e.g. "abc/MOVIL" becomes "abc.com".
                final String correo = Util.getMyXMPPJID(LoginExpress.this).replace("/MOVIL", ".com");

                // The login call sends the area code and the number separately, together with a
                // fixed email literal and the stored IMEI.
                final LoginResponse loginUsuario = WSGeneral.loginUsuario(LoginExpress.this,et_ladaTelefono.getText().toString(),et_telefono.getText().toString(), "cuenta.rapida@correo.example",Util.getIMEI(LoginExpress.this));
                // A non-empty error ends the worker here, closing the progress dialog, with no
                // message and no navigation.
                if(loginUsuario.error != null && loginUsuario.error.length() > 0) {
                    dismissMyProgressDialog();
                    return;
                }

                Util.getUsuarioConectado(LoginExpress.this);
                // A nonzero cached user id means a session already exists, so the status is not
                // examined and Main opens.
                if(Util.getUsuarioConectado(LoginExpress.this) !=0 ) {
               		if (myProgressDialog != null && myProgressDialog.isShowing()){
						dismissMyProgressDialog();
					}

                    String query = "SELECT telefono" +
                            " FROM USUARIOS WHERE _id = " + Util.getUsuarioConectado(LoginExpress.this);
                    Cursor c = AlertaService.getInstance().conexionDBSelect(query);
                    if(c.moveToNext())
                        c.getString(c.getColumnIndex("telefono"));
                    c.close();

                   openMain();
                    return;

                }
                else{
                    // The server status picks the path. EQUIPO_REGISTRADO opens BotonPanico.
                    // USUARIO_NUEVO, EQUIPO_NUEVO or "" register the device and open
                    // PerfilUsuario. Any other status only closes the progress dialog.
                    if (loginUsuario.getEstatus().equals("EQUIPO_REGISTRADO")) {
                        LoginExpress.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The connected id is cached on the UI thread just before
                                // BotonPanico starts with the current city. It is started without
                                // a result, so this activity is not finished by it.
                                Util.setUsuarioConectado(LoginExpress.this, loginUsuario.getIdUsuario());
                                Intent intent=new Intent(LoginExpress.this, BotonPanico.class);
                                intent.putExtra("ciudad", Util.getCiudadActual(LoginExpress.this));
                                startActivity(intent);
                            }
                        });
                    }
                    else if (loginUsuario.getEstatus().equals("USUARIO_NUEVO") || loginUsuario.getEstatus().equals("") ||
                            loginUsuario.getEstatus().equals("EQUIPO_NUEVO")) {
                        if (loginUsuario.getEstatus().equals("USUARIO_NUEVO") || loginUsuario.getEstatus().equals("") || loginUsuario.getEstatus().equals("EQUIPO_NUEVO")) {
                            // Builds a placeholder profile with empty names, a fixed sex, birth
                            // date and municipality, the sent phone and the derived email. It is
                            // written locally through agregarUsuario and sent to the server with
                            // editarPerfil.
                            UsuarioMovil usuario = new UsuarioMovil();
                            UsuarioMovilBasico usuarioBasico = new UsuarioMovilBasico();
                            Util.setNombre(LoginExpress.this, "911 ");
                            usuarioBasico.setNombre("");
                            usuarioBasico.setaPaterno("");
                            usuarioBasico.setaMaterno("");
                            usuarioBasico.setSexo("F");
                            usuarioBasico.setFechaNacimiento("2024-01-01");
                            usuarioBasico.setIdMunicipio(1);
                            usuarioBasico.setTelefono(telefonoEnviado);
                            usuarioBasico.setCorreoPersonal(correo);
                            usuarioBasico.setIdUsuario(loginUsuario.getIdUsuario());

                            usuario.setUsuarioMovilBasico(usuarioBasico);
                            agregarUsuario(usuario);
                            WSGeneral.editarPerfil(usuarioBasico);
                        }
                        // The device record prefixes the IMEI, the upper-cased brand and model and
                        // the OS release with "A", e.g. brand "samsung" becomes "ASAMSUNG".
                        DispositivoMovil dispositivoMovil = new DispositivoMovil();
                        dispositivoMovil.setImei("A"+Util.getIMEI(LoginExpress.this));
                        dispositivoMovil.setMarca("A"+ Build.BRAND.toUpperCase());
                        dispositivoMovil.setModelo("A"+ Build.MODEL.toUpperCase());
                        dispositivoMovil.setSo("ANDROID_SO");
                        dispositivoMovil.setVersion_so("A"+ Build.VERSION.RELEASE.toUpperCase());
                        dispositivoMovil.setTelefono(Util.getTelefono(LoginExpress.this));
                        // The device is registered on the worker before the UI hand-off.
                        // PerfilUsuario then opens for result, and its return finishes this
                        // activity through onActivityResult.
                        WSGeneral.registrarDispositivo(loginUsuario.getIdUsuario(), dispositivoMovil);

                        LoginExpress.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Util.setUsuarioConectado(LoginExpress.this, loginUsuario.getIdUsuario());
                                Intent intent=new Intent(LoginExpress.this, PerfilUsuario.class);
                                intent.putExtra("FROM", "NUEVO");
                                intent.putExtra("CORREO", correo);
                                startActivityForResult(intent, 342);
                            }
                        });

                    }
                    else
                        dismissMyProgressDialog();
                }

            }
        };
        registrarDispositivo.start();

    }

    /**
     * Variant that leaves mCurrentLoadingState unchanged; when it creates a new dialog, it uses
     * the progreso_animacion_cel drawable as the indeterminate animation.
     */
    private void mostrarLoading(final String mensaje) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (myProgressDialog != null && myProgressDialog.isShowing()) {
                    myProgressDialog.setMessage(mensaje);
                } else {

                    myProgressDialog = new ProgressDialog(LoginExpress.this);
                    myProgressDialog.setMessage(mensaje);
                    myProgressDialog.setCancelable(false);
                    myProgressDialog.setIndeterminate(true);
                    myProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(LoginExpress.this,R.drawable.progreso_animacion_cel));
                    myProgressDialog.show();
                }
            }
        });
    }

}
