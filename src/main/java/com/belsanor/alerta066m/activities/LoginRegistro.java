package com.belsanor.alerta066m.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.entidades.UsuarioMovil;
import com.belsanor.alerta066m.service.AlertaService;
import com.belsanor.alerta066m.webservice.LoginResponse;
import com.belsanor.alerta066m.webservice.WSGeneral;

/**
 * Screen that checks a phone and email and either logs in, sends the user to Confirmacion, or
 * creates a local user. The back key returns result 8, and results 7 and 12 from the next screen
 * are passed on to the caller.
 */
public class LoginRegistro 
	extends Activity 
{

	private EditText et_ladaTelefono = null;
	private EditText et_telefono = null;
	private AutoCompleteTextView et_correo = null;
	private Button btn_registrar = null;
	
	private AlertDialog alertDialog;
	private ProgressDialog myProgressDialog;
	private ProgressDialog progressDialogMensaje;
	private ProgressDialog progressDialogLogin;
	private ProgressDialog progressDialogRM;
	
	private String clavePais = "";
	private String telefono = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_registro);
        
        // Both extras are read before inicializarGraficos, which uses telefono to prefill the
        // fields. The screen requires an extras bundle and fails on a launch without one.
        clavePais = getIntent().getExtras().getString("CLAVE_PAIS");
        telefono = getIntent().getExtras().getString("TELEFONO");
        
        inicializarGraficos();

        /* Evitar que el teclado aparezca en automatico */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode, because Main and Confirmacion are both started
		// with request code 0.
		switch (resultCode) {
			// Result 8 clears the connected user and wipes the local database but keeps this
			// screen open so the user can try again.
			case Util.RESULT_CLOSE_CONFIRMACION:
				Util.setUsuarioConectado(LoginRegistro.this, 0);
				AlertaService.getInstance().conexionDBCleanDB();
				break;
			case Util.RESULT_CLOSE_ALL:
			case Util.RESULT_LOGOUT:
				setResult(resultCode);
				finish();
				break;
			default:
				/* Si se va a cerrar sesión no se cierra el login o registro */
				if (!Util.LOGOUT_MAIN)
					finish();
		}
    }
	
	/* Boton atras */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back returns result 8, the same code this screen handles in onActivityResult to clear
	    // the session.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	setResult(Util.RESULT_CLOSE_CONFIRMACION);
  			finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
    }
	
	/* Inicializar graficos */
	@SuppressWarnings("deprecation")
	private void inicializarGraficos() {
		et_ladaTelefono = (EditText) findViewById(R.id.et_registro_lada_telefono);
		et_ladaTelefono.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// The three watchers share one rule: area code of exactly 3 characters, number of
				// exactly 7, and a non-empty email. Change it in all three, or the button state
				// depends on which field was edited last.
				if (s.toString().trim().length() == 3 && et_telefono.getText().toString().trim().length() == 7 && et_correo.getText().toString().trim().length() > 0)
					btn_registrar.setEnabled(true);
				else
					btn_registrar.setEnabled(false);
				// Once the area code reaches 3 characters, focus moves to the number field.
				if (s.toString().trim().length() == 3)
					et_telefono.requestFocus();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// The watchers use et_telefono, et_correo and btn_registrar, which are assigned only
		// below. They must not fire until all fields are found, so the prefill at the end of this
		// method has to stay last.
		et_telefono = (EditText) findViewById(R.id.et_registro_telefono);
		et_telefono.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() == 7 && et_ladaTelefono.getText().toString().trim().length() == 3 && et_correo.getText().toString().trim().length() > 0)
					btn_registrar.setEnabled(true);
				else
					btn_registrar.setEnabled(false);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		et_correo = (AutoCompleteTextView) findViewById(R.id.et_registro_correo);
		et_correo.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() > 0 && et_ladaTelefono.getText().toString().trim().length() == 3 && et_telefono.getText().toString().trim().length() == 7)
					btn_registrar.setEnabled(true);
				else
					btn_registrar.setEnabled(false);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
        et_correo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean focus) {
				// The email suggestions open only while the field is empty.
				if(et_correo.getText().toString().length() == 0 && focus)
					et_correo.showDropDown();
			}
		});
        et_correo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(et_correo.getText().toString().length() == 0)
					et_correo.showDropDown();
			}
		});
        
        btn_registrar = (Button) findViewById(R.id.btn_registro_registrar);
		btn_registrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				registrar();
			}
		});
		
		// A 10-character phone is split 3 + 7, for example "5551234567" into "555" and "1234567".
		// That is the reverse of the join in registrar(). setText fires the watchers, so the
		// button may become enabled here.
		if (telefono != null && telefono.length() == 10) {
			et_ladaTelefono.setText(telefono.substring(0, 3));
			et_telefono.setText(telefono.substring(3));
		}
	}
	
	/* Mostrar alerta con mensaje dentro de hilo principal */
	private void showDialog(final String mensaje, final int tipo, final String titulo) {
		// Safe to call from the worker threads because the dialog is built on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				alertDialog = new AlertDialog.Builder(LoginRegistro.this).create();
				alertDialog.setMessage(mensaje);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getResources().getText(R.string.codigo_aceptar),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {}
				});
				alertDialog.show();
			}
		});
	}
	
	/* Mostrar dialogo de progreso con mensaje recibido */
	/* Es necesario especificar si el dialogo muestra el boton Cancelar (true = se muestra, false = no se muestra) */
	private void mostrarLoading(final String mensaje, final boolean mostrarCancelar) {
		runOnUiThread(new Runnable() {
			public void run() {
				/* Si ya se esta mostrando el dialogo, solo se actualiza el mensaje */
				if(myProgressDialog != null && myProgressDialog.isShowing()) {
					myProgressDialog.setMessage(mensaje);
					return;
				}
				
				myProgressDialog = new ProgressDialog(LoginRegistro.this);
				myProgressDialog.setMessage(mensaje);
				myProgressDialog.setCancelable(false);
				myProgressDialog.setIndeterminate(true);
				myProgressDialog.setIndeterminateDrawable(ContextCompat.getDrawable(LoginRegistro.this, R.drawable.progreso_animacion_cel));		
				if (mostrarCancelar) {
					// The button only closes the dialog. Once it is closed, mHandler cases 58 to
					// 63 drop their results, so cancelling throws away the web service answer.
					myProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,	int which) {}
					});
				}
				myProgressDialog.show();
			}
		});
	}
	
	/* Mostrar dialogo de progreso con mensaje de error (no aparecen los botones de Ok y Cancelar) */
	private void mostrarLoadingMensajeError() {
		runOnUiThread(new Runnable() {
			public void run() {
				/* Si ya se esta mostrando cualquier otro mensaje, ya no se duplica */
				if(progressDialogMensaje != null && progressDialogMensaje.isShowing())
					return;
				
				progressDialogMensaje = new ProgressDialog(LoginRegistro.this);
				progressDialogMensaje.setMessage(getResources().getText(R.string.codigo_errorRed));
				progressDialogMensaje.setCancelable(false);
				progressDialogMensaje.setIndeterminate(true);
				progressDialogMensaje.setIndeterminateDrawable(ContextCompat.getDrawable(LoginRegistro.this, R.drawable.progreso_animacion_cel));
				progressDialogMensaje.show();	
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Util.printDebugLog(e.toString());
				}
				progressDialogMensaje.dismiss();
			}
		});
	}

	/* Escapar un valor de texto para usarlo dentro de una sentencia SQL */
	private static String sqlTexto(Object valor) {
		// Wraps the value in single quotes and doubles inner ones, for example O'Neil becomes
		// 'O''Neil'. A null value becomes the text 'null', not SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(valor));
	}

	/* Registrar */
	/* Proceso de verificacion de login o registro */
	/* 1. Si el telefono ya existe en la base de datos local, se inicia sesion con ese usuario
	   2. Si no, se envia el telefono junto con el correo al web service, que regresa un estatus:
       2.1 EQUIPO_REGISTRADO Inicia sesion; si los datos del usuario no existen se obtienen desde el web service
       2.2 EQUIPO_NUEVO Envia a la pantalla de confirmacion
       2.3 USUARIO_NUEVO Agrega el usuario a la base de datos y envia a la pantalla de confirmacion
       2.4 ERROR u otro estatus Muestra el mensaje de error */
	private void registrar() {
		// Area code of 3 plus number of 7 gives the 10-character phone that onCreate knows how to
		// split.
		String telefono = et_ladaTelefono.getText().toString().trim() + et_telefono.getText().toString().trim();
		String correo = et_correo.getText().toString().trim();
		
		/* Revisar si el telefono ya se encuentra en la base de datos (para mostrar menos tiempo "Cargando") */
		mostrarLoading(getResources().getText(R.string.codigo_registrando).toString(), false);
		new Thread("LoginRegistro_registrar") {
			public void run() {
				// The local lookup comes first so a phone already stored skips the web service
				// call.
				String consolaSQL = "SELECT _id FROM Usuarios WHERE telefono = " + sqlTexto(telefono);
				Cursor cursor = AlertaService.getInstance().conexionDBSelect(consolaSQL);
				
				if (cursor.moveToNext()) {
					myProgressDialog.dismiss();
					int idUsuario = cursor.getInt(0);
					cursor.close();
					/* Si hay un usuario de la consula mandar registrar el equipo. Si no mandar el registrar usuario */
					if (idUsuario > 0) {
						if(progressDialogLogin != null && progressDialogLogin.isShowing()) 
							progressDialogLogin.dismiss();
						sendLogin(idUsuario, telefono, correo, true);
						return;
					}
				}
				cursor.close();
				
				// If the first dialog is still showing, only its text changes, and no Cancelar
				// button is added.
				mostrarLoading(getResources().getText(R.string.codigo_verificando).toString(), true);

				/* Llamada al web service de login */
				final LoginResponse respuesta = WSGeneral.loginUsuario(LoginRegistro.this, clavePais, telefono, correo, Util.getIMEI(LoginRegistro.this));
				// Codes 58, 59 and 60 carry idUsuario in arg1 and
				// "telefono:@:correo:@:solicitarCorreo" in obj. The handler reads only the first
				// two parts. split keeps trailing empty parts, so an empty correo still gives a
				// second element.
				if (respuesta.getEstatus().equals("EQUIPO_REGISTRADO")) {
					/* Iniciar sesion con el equipo registrado */
					mHandler.obtainMessage(Util.LOGIN_STATE_EQUIPO_REGISTRADO, respuesta.getIdUsuario(), -1,
							respuesta.getTelefono() + ":@:" + respuesta.getCorreo() + ":@:" + respuesta.getSolicitarCorreo()).sendToTarget();
				} else if (respuesta.getEstatus().equals("EQUIPO_NUEVO")) {
					/* Confirmar equipo nuevo */
					mHandler.obtainMessage(Util.LOGIN_STATE_EQUIPO_NUEVO, respuesta.getIdUsuario(), -1,
							respuesta.getTelefono() + ":@:" + respuesta.getCorreo() + ":@:" + respuesta.getSolicitarCorreo()).sendToTarget();
				} else if (respuesta.getEstatus().equals("USUARIO_NUEVO")) {
					/* Confirmar usuario nuevo */
					mHandler.obtainMessage(Util.LOGIN_STATE_USUARIO_NUEVO, respuesta.getIdUsuario(), -1,
							respuesta.getTelefono() + ":@:" + respuesta.getCorreo() + ":@:" + respuesta.getSolicitarCorreo()).sendToTarget();
				} else if (respuesta.getEstatus().equals("ERROR")) {
					// Code 65 closes the progress dialogs and shows the generic error. The
					// server's own error text is also shown below, in a dialog and a toast, and
					// written to a file.
					mHandler.obtainMessage(Util.LOGIN_STATE_ERROR).sendToTarget();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginRegistro.this);

							alertDialogBuilder.setMessage(respuesta.error);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							Toast.makeText(LoginRegistro.this, respuesta.error, Toast.LENGTH_LONG).show();
							Util.writeToFile(respuesta.error, LoginRegistro.this);
						}
					});
				} else {
					mHandler.obtainMessage(Util.LOGIN_STATE_ERROR).sendToTarget();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginRegistro.this);

							alertDialogBuilder.setMessage(respuesta.error);
							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							Toast.makeText(LoginRegistro.this, respuesta.error, Toast.LENGTH_LONG).show();
							Util.writeToFile(respuesta.error, LoginRegistro.this);
						}
					});
				}
			}
		}.start();
	}
	
	/* Asignar mensajes de los hilos secundarios */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String[] datos = null;
			String telefono = "";
			String correo = "";
			// The Handler is created while the activity is built on the main thread, so these
			// cases run there. Cases 58 to 63 act only while myProgressDialog is showing.
			switch (msg.what) {
				case Util.LOGIN_STATE_EQUIPO_REGISTRADO:
					/* Equipo registrado */
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						int idUsuario = msg.arg1;
						datos = ((String)msg.obj).split(":@:", -1);
						telefono = datos[0];
						correo = datos[1];
						sendLogin(idUsuario, telefono, correo, true);
					}
					break;
				case Util.LOGIN_STATE_EQUIPO_NUEVO:
					/* Equipo nuevo */
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						int idUsuario = msg.arg1;
						datos = ((String)msg.obj).split(":@:", -1);
						telefono = datos[0];
						correo = datos[1];
						sendLogin(idUsuario, telefono, correo, false);
					}
					break;
				case Util.LOGIN_STATE_USUARIO_NUEVO:
					/* Usuario nuevo */
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
						int idUsuario = msg.arg1;
						datos = ((String)msg.obj).split(":@:", -1);
						telefono = datos[0];
						correo = datos[1];
						usuarioNuevo(idUsuario, telefono, correo);
					}
					break;
				case Util.LOGIN_STATE_OBTENER_PERFIL:
					/* Perfil recibido */
					if (myProgressDialog.isShowing()) {
						UsuarioMovil usuario = (UsuarioMovil)msg.obj;
						agregarUsuario(usuario);
					}
					break;
				case Util.LOGIN_STATE_OBTENER_CONTACTO:
					/* Contacto recibido */
					if (myProgressDialog.isShowing()) {
						ContactoAlerta066 contacto = (ContactoAlerta066)msg.obj;
						agregarContacto(contacto);
					}
					break;
				case Util.LOGIN_STATE_PERFIL_COMPLETO:
					/* Contactos recibidos */
					if (myProgressDialog.isShowing()) {
						// Messages from one sender thread arrive in order, so the profile and all
						// contacts are stored before Main opens.
						myProgressDialog.dismiss();
						openMain();
					}
					break;
				case Util.LOGIN_STATE_ERROR: {
					/* Error general */
					if (myProgressDialog != null && myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
					}
					if (progressDialogRM != null && progressDialogRM.isShowing()) {
						progressDialogRM.dismiss();
					}
					showDialog(getResources().getString(R.string.codigo_errorInesperado), 0, "");
				}
					break;
			}
		}
	};
	
	/* Revisar si el usuario existe en la base de datos */
	private boolean existeUsuarioEnBD(int idUsuario) {
		boolean existeUsuario = false;
		// idUsuario is an int, so it needs no escaping here.
		String consolaSQL = "SELECT _id FROM Usuarios WHERE _id = " + idUsuario;
		Cursor cursor = AlertaService.getInstance().conexionDBSelect(consolaSQL);
		// The loop body runs at most once and only tests whether any row exists.
		while (cursor.moveToNext()) {
			existeUsuario = true;
			break;
		}
		cursor.close();
		return existeUsuario;
	}
	
	/* Abrir pantalla principal */
	private void openMain() {
		/* Si no hay telefono guardado, se toma el del usuario conectado en la base de datos */
		if (Util.getTelefono(LoginRegistro.this).equals("NO DEFINIDO")) {
			// Relies on sendLogin or usuarioNuevo having already stored the connected user id.
			String consolaSQL = "SELECT telefono FROM Usuarios WHERE _id = " + Util.getUsuarioConectado(LoginRegistro.this);
			Cursor cursor = AlertaService.getInstance().conexionDBSelect(consolaSQL);
			if (cursor.moveToNext()) {
				Util.setTelefono(LoginRegistro.this, cursor.getString(0));
			}
			cursor.close();
		}
		Intent intermediario = new Intent(LoginRegistro.this, Main.class);
		intermediario.putExtra("FROM", "registro");
		// Main's result comes back through onActivityResult by its result code.
		startActivityForResult(intermediario, 0);
	}
	
	/* Abrir pantalla de confirmacion */
	/* Se envia el parametro FROM (REGISTRADO o NUEVO) junto con el telefono y el correo */
	private void openConfirmacion(String from, String telefono, String correo) {
		Intent intent = new Intent(LoginRegistro.this, Confirmacion.class);
		intent.putExtra("FROM", from);
		intent.putExtra("TELEFONO", telefono);
		intent.putExtra("CORREO", correo);
		startActivityForResult(intent, 0);
	}
	
	/* Agregar usuario desde el web service */
	private void agregarUsuario(UsuarioMovil user) {
		String consola;
		/* Tabla Usuarios */
		consola = "INSERT INTO Usuarios (_id, nombre, aPaterno, aMaterno, sexo, fechaNacimiento, idMunicipio, " +
						"telefono, correoPersonal, usuarioXMPP, contrasenaXMPP, conectadoXMPP) VALUES (" +
						user.getUsuarioMovilBasico().getIdUsuario() + ", " +
						sqlTexto(user.getUsuarioMovilBasico().getNombre()) + ", " +
						sqlTexto(user.getUsuarioMovilBasico().getaPaterno()) + ", " +
						sqlTexto(user.getUsuarioMovilBasico().getaMaterno()) + ", " +
						sqlTexto(user.getUsuarioMovilBasico().getSexo()) + ", " +
						sqlTexto(user.getUsuarioMovilBasico().getFechaNacimiento()) + ", " +
						user.getUsuarioMovilBasico().getIdMunicipio() + ", " +
						sqlTexto(user.getUsuarioMovilBasico().getTelefono()) + ", " +
						sqlTexto(user.getUsuarioMovilBasico().getCorreoPersonal()) + ", '', '', 1)";
		AlertaService.getInstance().conexionDBUpdate(consola);
		/* Tabla PerfilAlerta066 */
		consola = "INSERT INTO PerfilAlerta066 (_id, idTipoSangre, alergiaMedicamentos, alergiaAlimentos, " +
						"padecimientos, medicamentos, infoAdicional) VALUES (" + 
						user.getUsuarioMovilBasico().getIdUsuario() + ", " +
						user.getUsuarioMovil066().getIdTipoSangre() + ", " +
						sqlTexto(user.getUsuarioMovil066().getAlergiasMedicamentos()) + ", " +
						sqlTexto(user.getUsuarioMovil066().getAlergiasAlimentos()) + ", " +
						sqlTexto(user.getUsuarioMovil066().getPadecimientos()) + ", " +
						sqlTexto(user.getUsuarioMovil066().getMedicamentos()) + ", " +
						sqlTexto(user.getUsuarioMovil066().getInformacionAdicional()) + ")";
		AlertaService.getInstance().conexionDBUpdate(consola);
	}

	/* Agregar contacto desde el web service */
	private void agregarContacto(ContactoAlerta066 contacto) {
		String consola;
		/* Si el contacto ya existe en la base de datos se hace un UPDATE, si no un INSERT */
		boolean existeEnBD = AlertaService.getInstance().conexionDBExisteId(contacto.getIdContacto(), "ContactosAlerta066");
		if (existeEnBD) {
			/* ACTUALIZAR CONTACTO */
			consola = "UPDATE ContactosAlerta066 SET idUsuario = " + contacto.getIdUsuario() + ", " +
						"nombre = " + sqlTexto(contacto.getNombre()) + ", " +
						"aPaterno = " + sqlTexto(contacto.getaPaterno()) + ", " +
						"aMaterno = " + sqlTexto(contacto.getaMaterno()) + ", " +
						"parentesco = " + contacto.getParentesco() + ", " +
						"fechaNacimiento = " + sqlTexto(contacto.getFechaNacimiento()) + ", " +
						"telefono = " + sqlTexto(contacto.getTelefono()) + ", " +
						"calle = " + sqlTexto(contacto.getCalle()) + ", " +
						"numero = " + sqlTexto(contacto.getNumero()) + ", " +
						"idTipoSangre = " + contacto.getIdTipoSangre() + ", " +
						"idMunicipio = " + contacto.getIdMunicipio() + ", " +
						"referencias = " + sqlTexto(contacto.getReferencias()) + " WHERE _id = " + contacto.getIdContacto();
		} else {
			/* AGREGAR CONTACTO */
			consola = "INSERT INTO ContactosAlerta066 (_id, idUsuario, nombre, aPaterno, aMaterno, parentesco, " +
						"fechaNacimiento, telefono, calle, numero, idTipoSangre, idMunicipio, referencias) " +
						"VALUES ( " + 
						contacto.getIdContacto() + ", " +
						contacto.getIdUsuario() + ", " +
						sqlTexto(contacto.getNombre()) + ", " +
						sqlTexto(contacto.getaPaterno()) + ", " +
						sqlTexto(contacto.getaMaterno()) + ", " +
						contacto.getParentesco() + ", " +
						sqlTexto(contacto.getFechaNacimiento()) + ", " +
						sqlTexto(contacto.getTelefono()) + ", " +
						sqlTexto(contacto.getCalle()) + ", " +
						sqlTexto(contacto.getNumero()) + ", " +
						contacto.getIdTipoSangre() + ", " +
						contacto.getIdMunicipio() + ", " +
						sqlTexto(contacto.getReferencias()) + ")";
		}
		AlertaService.getInstance().conexionDBUpdate(consola);
	}
	
	/* Iniciar sesion con el usuario recibido
	   Si verificarAccion es true se abre el main (obteniendo antes perfil y contactos si el usuario no existe en la base de datos),
	   si no se envia a la pantalla de confirmacion */
	private void sendLogin(int idUsuario, String telefono, String correo, boolean verificarAccion) {
		/* Usuario conectado */
		Util.setUsuarioConectado(LoginRegistro.this, idUsuario);
		/* Usuario telefono */
		Util.setTelefono(LoginRegistro.this, telefono);
		// The connected user and phone are saved first because openMain reads them back.
		if (verificarAccion) {
			/* Verificar en la base de datos si existe el usuario */
			if (existeUsuarioEnBD(idUsuario)) {
				openMain();
			} else {
				/* Si no existe se obtienen el perfil y los contactos para ingresarlos a la base de datos */
				mostrarLoading(getResources().getText(R.string.codigo_obteniendoPerfil).toString(), false);
				// Profile, then each contact, then the open-Main signal are posted from this one
				// thread so they are handled in that order.
				new Thread() {
					public void run() {
						/* Obtener perfil del usuario */
						UsuarioMovil usuario = WSGeneral.obtenerPerfil(telefono);
						mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_PERFIL, usuario).sendToTarget();
						/* Obtener contactos del usuario */
						for (ContactoAlerta066 contacto : WSGeneral.obtenerContactos(idUsuario)) {
							mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_CONTACTO, contacto).sendToTarget();
						}
						/* Enviar a main */
						mHandler.obtainMessage(Util.LOGIN_STATE_PERFIL_COMPLETO).sendToTarget();
					}
				}.start();
			}
		} else {
			// An unconfirmed device goes to Confirmacion marked REGISTRADO, with no local insert.
			openConfirmacion("REGISTRADO", telefono, correo);
		}
	}

	/* Cuando el usuario es nuevo
	   1. Limpiar la base de datos
       2. Agregar el usuario a las tablas Usuarios y PerfilAlerta066
       3. Enviar a la pantalla de confirmacion */
	private void usuarioNuevo(int idUsuario, String telefono, String correo) {
		/* Usuario conectado */
		Util.setUsuarioConectado(LoginRegistro.this, idUsuario);
		/* Usuario telefono */
		Util.setTelefono(LoginRegistro.this, telefono);
		/* Limpiar base de datos */
		AlertaService.getInstance().conexionDBCleanDB();
		/* Agregar a la tabla usuarios */
		String consola = "INSERT INTO Usuarios (_id, telefono, conectadoXMPP) VALUES (" +
							idUsuario + ", " +
							sqlTexto(telefono) + ", 0)";
		// Runs after conexionDBCleanDB. Swapping the order would erase the rows just written, and
		// the local database would then hold only this user.
		AlertaService.getInstance().conexionDBUpdate(consola);
		/* Agregar a la tabla perfilAlerta066 */
		consola = "INSERT INTO PerfilAlerta066 (_id) VALUES (" + idUsuario + ")";
		// The profile row reuses the user's _id, matching agregarUsuario.
		AlertaService.getInstance().conexionDBUpdate(consola);
		/* Enviar a la pantalla de confirmacion */
		openConfirmacion("NUEVO", telefono, correo);
	}
}
