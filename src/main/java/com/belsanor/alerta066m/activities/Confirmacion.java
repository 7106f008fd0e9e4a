/*
 * Confirms the code sent to the user's phone, then registers the device and either opens the
 * new-profile screen or loads the profile before opening the main screen. Each network call runs
 * on its own worker thread and reports back to mHandler with a message code, so the steps form a
 * fixed chain: verify the code, register the device, then open the profile form or fetch the
 * profile. The shared myProgressDialog links the steps. Each handler case acts only while that
 * dialog is showing, and dismisses it before starting the next step. A static instance set in
 * onStart lets setSMSCodigo be reached from other code to fill in and submit a code, which it does
 * only while the SMS wait dialog is showing.
 */
package com.belsanor.alerta066m.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.DispositivoMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovil;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.WSGeneral;

public class Confirmacion extends Activity {
	
	/**
	 * Message codes for mHandler, copied from Util constants; they must stay compile-time
	 * constants with distinct values, since the switch in handleMessage uses them as case labels
	 * and duplicate labels would not compile.
	 */
	private static final int _obtenerPerfil_Obtenido = Util.LOGIN_STATE_OBTENER_PERFIL;
	private static final int _registrarDispositivo_OK = Util.LOGIN_STATE_DISPOSITIVO;
	private static final int _verificarConfirmacion_OK = Util.CONFIRMACION_STATE_CORRECTO;
	private static final int _verificarConfirmacion_CodigoEquivocado = Util.CONFIRMACION_STATE_EQUIVOCADO;
	private static final int _verificarConfirmacion_ErrorInesperado = Util.CONFIRMACION_STATE_NO_EXISTE;
	
	/**
	 * Set in onStart and cleared in onDestroy, so getInstance returns null before the first start
	 * and after destruction; callers must check for null.
	 */
	private static Confirmacion confInstance = null;
		
	/**
	 * Origin read from the FROM extra: "DIRECTO" hides the email field and skips the SMS wait, and
	 * "NUEVO" leads to the new-profile screen after device registration.
	 */
	private String from = "";
		
	private String telefonoLogin = "",
					correoLogin = "";

	private AlertDialog alertDialog;
	private Button btn_enviarConfirmacion;
	private EditText et_confirmacionTelefono, 
					 et_confirmacionCorreo, 
					 et_numeroConfirmacion;
	
	/**
	 * myProgressDialog is shared by every network step and also acts as the gate in mHandler;
	 * progressDialogSMS is the cancelable wait for an incoming code.
	 */
	private ProgressDialog myProgressDialog, progressDialogSMS;

	
	public static Confirmacion getInstance() {
		return confInstance;
	}
    
	/**
	 * Acts only while the SMS wait dialog is still showing. It dismisses the dialog, puts the code
	 * in the field and clicks send, so it follows the same path as a manual submit. Once the user
	 * has chosen to type the code by hand, a later call does nothing. It touches views, so it must
	 * run on the main thread.
	 */
	public void setSMSCodigo(String sms){
    	if(progressDialogSMS!=null && progressDialogSMS.isShowing()){
    		progressDialogSMS.dismiss();
    		et_numeroConfirmacion.setText(sms);
    		btn_enviarConfirmacion.performClick();
    	}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Registered on start, so setSMSCodigo can reach the screen once it is visible.
    	confInstance = this;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	confInstance = null;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmacion);
		
		// The extras are read without null checks, so the starting intent must carry extras, and
		// FROM must be present or the later equals calls on it throw.
		from=this.getIntent().getExtras().getString("FROM");
		
		telefonoLogin=this.getIntent().getExtras().getString("TELEFONO");
		correoLogin=this.getIntent().getExtras().getString("CORREO");
		
		inicializarGraficos();
		
		// The SMS wait is shown only when the email parameter is not "1", the opposite of the
		// email field's condition. With FROM "DIRECTO" neither appears, and the two are never
		// shown together.
		if (!AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.solicitarCorreo, "0").equals("1") && !from.equals("DIRECTO")) {
			mostrarLoadingSMS();
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back does not leave directly. "Si" finishes with RESULT_CLOSE_CONFIRMACION for the
		// caller to handle, and "No" sends the whole task to the background while keeping this
		// screen alive. Returning true consumes the key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
	        ad.setTitle("911MovilBC");
	        ad.setMessage(getResources().getText(R.string.codigo_confirmacionNuevo));  
	        ad.setPositiveButton("Si", new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int which) {
	            setResult(Util.RESULT_CLOSE_CONFIRMACION);
	            finish();
	          }
	        });
	        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                moveTaskToBack(true);
	            }
	        });
	        ad.show();
	        
	        return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Main and PerfilUsuario are both opened with request code 0. Their result code is passed
		// straight through and this screen closes, so returning from either child also closes
		// confirmation.
		setResult(resultCode);
		finish();
	}
	
	private void inicializarGraficos(){
		
		et_confirmacionTelefono = (EditText) findViewById(R.id.et_confirmacion_telefono);
		et_confirmacionTelefono.setText(telefonoLogin);
		
		et_confirmacionCorreo = (EditText) findViewById(R.id.et_confirmacion_correo);
		et_confirmacionCorreo.setText(correoLogin);
		
		et_numeroConfirmacion = (EditText) findViewById(R.id.et_numero_confirmacion);

		// Keeps the send button enabled only while the code field holds at least one character;
		// spaces count here even though the code is trimmed before sending.
		et_numeroConfirmacion.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					btn_enviarConfirmacion.setEnabled(true);
				} else {
					btn_enviarConfirmacion.setEnabled(false);
				}
			}
		});
		
		btn_enviarConfirmacion = (Button) findViewById(R.id.btn_enviar_confirmacion);
		btn_enviarConfirmacion.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The phone comes from the editable field, so a number the user corrected is the
				// one verified and stored.
				enviarConfirmacion(et_confirmacionTelefono.getText().toString(),
									et_numeroConfirmacion.getText().toString().trim());
			}
		});
		
		// The email field stays visible only when the email parameter equals "1" and FROM is not
		// "DIRECTO".
		if (!AlertaService.getInstance().conexionDBGetParametro(Util.Parametro.solicitarCorreo, "0").equals("1") || from.equals("DIRECTO")) {
			et_confirmacionCorreo.setVisibility(View.GONE);
		}
		
	}

	private void mostrarLoading(final String mensaje) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Reuses a dialog that is already showing and only swaps its text, so chained
				// steps keep a single non-cancelable dialog on screen.
				if (myProgressDialog == null || !myProgressDialog.isShowing()) {
					myProgressDialog = new ProgressDialog(Confirmacion.this);
					myProgressDialog.setMessage(mensaje);
					myProgressDialog.setCancelable(false);
					myProgressDialog.setIndeterminate(true);
					myProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(Confirmacion.this,R.drawable.progreso_animacion_cel));
					myProgressDialog.show();
				} else {
					myProgressDialog.setMessage(mensaje);
				}
			}
		});
	}
	
	private void showDialog(String mensaje) {
        // The OK button only dismisses the dialog, leaving the user on this screen to try again.
        alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(mensaje);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getText(R.string.codigo_aceptar).toString(), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.show();
    }
	
	private void enviarConfirmacion(final String telefono, final String codigo){

		mostrarLoading(getResources().getText(R.string.codigo_confirmacionEnviando).toString());
		
		// Stored before verification starts, because registrarDispositivo and obtenerPerfil later
		// read the phone back through Util.getTelefono.
		Util.setTelefono(Confirmacion.this, telefono);
		
		Thread thread = new Thread("Confirmacion_enviarConfirmacion"){
			@Override
			public void run() {
				
				// The network call runs off the main thread. Its result string maps to a handler
				// code: "CORRECTO" means success, "EQUIVOCADO" means wrong code, and "NO_EXISTE"
				// or any other text gives the unexpected-error message.
				String resultado= WSGeneral.verificarConfirmacion(telefono, codigo);
				
				// With debugging enabled, any result, even a wrong code, is treated as correct.
				if (Util.isDebugEnabled()) {
					mHandler.obtainMessage(_verificarConfirmacion_OK).sendToTarget();
				}else if(resultado.equals("CORRECTO")){
					mHandler.obtainMessage(_verificarConfirmacion_OK).sendToTarget();
				}else if(resultado.equals("EQUIVOCADO")){
					mHandler.obtainMessage(_verificarConfirmacion_CodigoEquivocado).sendToTarget();
				}else if(resultado.equals("NO_EXISTE")){
					mHandler.obtainMessage(_verificarConfirmacion_ErrorInesperado).sendToTarget();
				}else{
					mHandler.obtainMessage(_verificarConfirmacion_ErrorInesperado).sendToTarget();
				}
			}
		};
		
		thread.start();
	}
	
	private void registrarDispositivo() 	{	

		mostrarLoading(getResources().getText(R.string.codigo_registrandoDisp).toString());
		
		Thread thread = new Thread("Confirmacion_registrarDispositivo") {
			public void run() {

				DispositivoMovil dispositivoMovil = new DispositivoMovil();
				
				// IMEI, brand, model and OS version are prefixed with "A", and all but the IMEI
				// are upper-cased; for example, a model "pixel 7" is sent as "APIXEL 7".
				dispositivoMovil.setImei("A"+Util.getIMEI(Confirmacion.this));
				dispositivoMovil.setMarca("A"+Build.BRAND.toUpperCase());
				dispositivoMovil.setModelo("A"+Build.MODEL.toUpperCase());
				dispositivoMovil.setSo("ANDROID_SO");
				dispositivoMovil.setVersion_so("A"+Build.VERSION.RELEASE.toUpperCase());
				dispositivoMovil.setTelefono(Util.getTelefono(Confirmacion.this));
				
				WSGeneral.registrarDispositivo(Util.getUsuarioConectado(Confirmacion.this), dispositivoMovil);
				
				// The registration result is not examined, so the success code is posted whenever
				// the call returns and the flow moves on to the profile step.
				mHandler.obtainMessage(_registrarDispositivo_OK).sendToTarget();
			}
		};

		thread.start();
	}	
	
	private void mostrarLoadingSMS(){
		runOnUiThread(new Runnable() {

			public void run() {
				// Cancelable, with a button for entering the code by hand. Either way the dialog
				// stops showing, and setSMSCodigo then does nothing.
				progressDialogSMS = new ProgressDialog(Confirmacion.this);
				progressDialogSMS.setMessage(getResources().getText(R.string.codigo_confirmacionSMS));
				progressDialogSMS.setCancelable(true);
				progressDialogSMS.setIndeterminate(true);
				progressDialogSMS.setIndeterminateDrawable(ContextCompat.getDrawable(Confirmacion.this,R.drawable.progreso_animacion_cel));
				progressDialogSMS.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getText(R.string.codigo_manualmente), new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	dialog.dismiss();
			        }
			    });
				progressDialogSMS.show();
			}
		});
	}
	
	private void openMain(){
		
		Intent intent = new Intent(this, Main.class);
		intent.putExtra("FROM", "confirmacion");
		// The request code is not checked; onActivityResult forwards any result and closes this
		// screen.
		startActivityForResult(intent, 0);
	}
	
	private void openPerfil(){
		
		Intent intent = new Intent(this, PerfilUsuario.class);
		intent.putExtra("FROM", "NUEVO");
		// Passes along the email received at login, marked as a new profile.
		intent.putExtra("CORREO", correoLogin);
		startActivityForResult(intent, 0);
	}
	
	private boolean existeUsuarioEnBD(int idUsuario){
		
		// The id is an int, so concatenating it needs no quoting; the user exists when the query
		// yields at least one row.
		String query = "SELECT _id FROM Usuarios WHERE _id = " + idUsuario;
		Cursor cursor=AlertaService.getInstance().conexionDBSelect(query);
		
		boolean existe = cursor.moveToNext();
        cursor.close();
        
        return existe;
	}
	
    /*******************************************************************************************************************
     * Obtencion del perfil                                                                                           *
     *******************************************************************************************************************
     */
	private void obtenerPerfil(){

		// A user already stored locally goes straight to Main; otherwise the profile is downloaded
		// by phone number and saved by agregarUsuario before Main opens.
		if (existeUsuarioEnBD(Util.getUsuarioConectado(this))) {
			openMain();
		}else{
			mostrarLoading(getResources().getText(R.string.codigo_obteniendoPerfil).toString());

			Thread thread = new Thread("Confirmacion_obtenerPerfil") {
				public void run() {

					UsuarioMovil usuarioMovil = WSGeneral.obtenerPerfil(Util.getTelefono(Confirmacion.this));

					mHandler.obtainMessage(_obtenerPerfil_Obtenido, usuarioMovil).sendToTarget();
				}
			};	
			thread.start();
		}
	}
	
	/**
	 * Created on the main thread, so every case runs on the UI thread and may touch views. A case
	 * proceeds only while myProgressDialog is showing, so a message that arrives after the dialog
	 * is gone is dropped.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case _verificarConfirmacion_OK:
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						registrarDispositivo();
					}
					break;

				case _registrarDispositivo_OK:
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						// "NUEVO" opens the profile form; any other origin loads the existing
						// profile.
						if (from.equals("NUEVO")) {
							openPerfil();
						}else{
							obtenerPerfil();
						}	
					}
					break;

				case _verificarConfirmacion_CodigoEquivocado:
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						showDialog(getResources().getText(R.string.codigo_confirmacionNo).toString());
					}
					break;
				
				case _verificarConfirmacion_ErrorInesperado:
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						showDialog(getResources().getText(R.string.codigo_errorInesperado).toString());
					}
					break;

				case _obtenerPerfil_Obtenido:
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						// msg.obj carries the UsuarioMovil posted by the worker thread in
						// obtenerPerfil.
						UsuarioMovil usuarioMovil = (UsuarioMovil) msg.obj;
						agregarUsuario(usuarioMovil);
					}
					break;
			}
		}
	};
	
    /*******************************************************************************************************************
    * Acceso a db		                                                                                               *
    *******************************************************************************************************************
    */
	
	// Duplica las comillas simples para que el valor no rompa la literal SQL
	private static String escaparComillas(Object valor) {
		return String.valueOf(valor).replace("'", "''");
	}
	
	private void agregarUsuario(UsuarioMovil usuarioMovil) {
		
		//Agregar Usuario a la db
		String agregarUsuario = "";
		// Values are written into the SQL text: numeric ids go in bare, and text fields are quoted
		// and passed through escaparComillas, so a value it's becomes 'it''s'. The XMPP user and
		// password start empty and conectadoXMPP starts at 1.
		agregarUsuario += "INSERT INTO Usuarios (_id, nombre, aPaterno, aMaterno, sexo, fechaNacimiento, idMunicipio, telefono, correoPersonal, usuarioXMPP, contrasenaXMPP, conectadoXMPP) ";
		agregarUsuario += "VALUES (";
		agregarUsuario += usuarioMovil.getUsuarioMovilBasico().getIdUsuario() + ", ";
		agregarUsuario += "'" + escaparComillas(usuarioMovil.getUsuarioMovilBasico().getNombre()) + "', ";
		agregarUsuario += "'" + escaparComillas(usuarioMovil.getUsuarioMovilBasico().getaPaterno()) + "', ";
		agregarUsuario += "'" + escaparComillas(usuarioMovil.getUsuarioMovilBasico().getaMaterno()) + "', ";
		agregarUsuario += "'" + escaparComillas(usuarioMovil.getUsuarioMovilBasico().getSexo()) + "', ";
		agregarUsuario += "'" + escaparComillas(usuarioMovil.getUsuarioMovilBasico().getFechaNacimiento()) + "', ";
		agregarUsuario += usuarioMovil.getUsuarioMovilBasico().getIdMunicipio() + ", ";
		agregarUsuario += "'" + escaparComillas(usuarioMovil.getUsuarioMovilBasico().getTelefono()) + "', ";
		agregarUsuario += "'" + escaparComillas(usuarioMovil.getUsuarioMovilBasico().getCorreoPersonal()) + "', ";
		agregarUsuario += "'', ";
		agregarUsuario += "'', ";
		agregarUsuario += "1";
		agregarUsuario += ")";
		AlertaService.getInstance().conexionDBUpdate(agregarUsuario);
		
        //Agregar perfil 066
		String agregarPerfil066 = "";
		// The profile row uses the user's id as its _id, which links it one-to-one with the
		// Usuarios row.
		agregarPerfil066 += "INSERT INTO PerfilAlerta066 (_id, idTipoSangre, alergiaMedicamentos, alergiaAlimentos, padecimientos, medicamentos, infoAdicional) ";
		agregarPerfil066 += "VALUES (";
		agregarPerfil066 += usuarioMovil.getUsuarioMovilBasico().getIdUsuario() + ", ";
		agregarPerfil066 += usuarioMovil.getUsuarioMovil066().getIdTipoSangre() + ", ";
		agregarPerfil066 += "'" + escaparComillas(usuarioMovil.getUsuarioMovil066().getAlergiasMedicamentos()) + "', ";
		agregarPerfil066 += "'" + escaparComillas(usuarioMovil.getUsuarioMovil066().getAlergiasAlimentos()) + "', ";
		agregarPerfil066 += "'" + escaparComillas(usuarioMovil.getUsuarioMovil066().getPadecimientos()) + "', ";
		agregarPerfil066 += "'" + escaparComillas(usuarioMovil.getUsuarioMovil066().getMedicamentos()) + "', ";
		agregarPerfil066 += "'" + escaparComillas(usuarioMovil.getUsuarioMovil066().getInformacionAdicional()) + "'";
		agregarPerfil066 += ")";
		AlertaService.getInstance().conexionDBUpdate(agregarPerfil066);
		
		//Actualiza el telefono
		String actualizarTelefono = "";
		// Only parameter row 1 is updated, with the phone from the downloaded profile.
		actualizarTelefono += "UPDATE Parametros SET telefono = '"+ escaparComillas(usuarioMovil.getUsuarioMovilBasico().getTelefono()) + "' WHERE _id = 1";
		AlertaService.getInstance().conexionDBUpdate(actualizarTelefono);
		
		//Inicializar Main
		openMain();
	}
	
}
