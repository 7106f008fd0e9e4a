/*
 * Long-running Android service that holds the app's local database connection (Conexion), its XMPP
 * manager and its location machinery, and hands out its one instance through getInstance instead
 * of binding. Messages from the XMPP manager arrive on mHandler and are relayed to whichever
 * Handler an activity registered with setHandler; extortion-version updates and server
 * notifications are handled by the service itself. onCreate opens the database, starts XMPP, two
 * background tasks and two repeating alarms, and registers the call receiver according to a stored
 * parameter. onStartCommand acts on boolean extras of each start intent: sync, wakeup, network
 * change, extortion download or alert, and parameter refresh. Location work runs on one
 * LocalizationThread at a time, whose mode decides whether each fix goes to a chat, a call, a
 * panic web service, an activity or the local ubicaciones table.
 */
package com.belsanor.alerta066m.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.belsanor.alerta066m.R;
import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.activities.Login;
import com.belsanor.alerta066m.activities.PopupDialog;
import com.belsanor.alerta066m.activities.Splash;
import com.belsanor.alerta066m.chat.ChatMensaje;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.entidades.DatosLocalizacion;
import com.belsanor.alerta066m.entidades.Empresa;
import com.belsanor.alerta066m.entidades.NumeroExtorsion;
import com.belsanor.alerta066m.entidades.Parametro;
import com.belsanor.alerta066m.entidades.UsuarioMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;
import com.belsanor.alerta066m.localizacion.LocalizacionGP;
import com.belsanor.alerta066m.receivers.SyncAlarmReceiver;
import com.belsanor.alerta066m.receivers.WakeUpAlarmReceiver;
import com.belsanor.alerta066m.webservice.WSGeneral;
import com.belsanor.alerta066m.xmpp.MyXMPPManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.SmackException;
import org.repackage.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Started service with no binding; activities reach it through the static instance and steer it
 * with intent extras, setHandler and its public send and start methods.
 */
public class AlertaService extends Service {

	/* Thread para localizacion */
	private LocalizationThread localizationThread;
	
	/**
	 * Runs once from onCreate to import extortion numbers into the database in the background.
	 */
	private ImportTask importTask;
	
	private Timer refreshTimer = new Timer();
	private TimerTask refresher;
	/**
	 * Last extortion download task; descargarNumerosExtorsion checks its status so that a new
	 * download is not started while this one is RUNNING.
	 */
	private SyncTask syncTask;

	/**
	 * Set in onCreate, so getInstance returns null until the system has created the service.
	 */
	private static AlertaService mService = null;
	private MyXMPPManager xmppManager;
	/**
	 * Replaced each time iniciarLocalizacionThread runs; every LocalizationThread captures the
	 * value current when it is constructed and works only with that locator.
	 */
	private LocalizacionGP localizacionGP;

	/**
	 * Every conexionDB* method forwards to this connection, which onCreate opens and onDestroy
	 * closes, so those methods need the service to be created first.
	 */
	private Conexion mConexion;
	
	private AlertaServiceTask alertaServiceTask;
	
	/**
	 * At most one activity receives relayed messages; setHandler replaces it, and while it is null
	 * every forwarding case below drops its message.
	 */
	private Handler externalHandler;
	
	public Location location;
	
	/**
	 * Overlay added to the WindowManager by the service's own showExtortionWarning; the call
	 * receiver keeps a separate field of the same name.
	 */
	private View vExtortionWarning;
	
	/**
	 * Created and started by AlertaServiceTask, interrupted in onDestroy.
	 */
	private EmergenciasPanicoThread emergenciasPanicoThread;

	private boolean isSendingPanicLocation = false;

	/* Reenvia a la actividad registrada los mensajes recibidos del XMPPManager */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The Handler was built with the no-argument constructor while the service was
			// created, so it runs on that thread's looper, the main thread. Each forwarding case
			// builds a fresh message for the activity, keeping only the fields listed; arguments
			// it does not keep are set to -1 or left out.
			switch (msg.what) {
			case Util.MAIN_VERSION:
				if (externalHandler != null) {
					externalHandler.obtainMessage(msg.what, msg.arg1, msg.arg2,
							msg.obj).sendToTarget();
				}
				break;

			// Handled here whether or not an activity is registered; arg1 carries the version
			// number of the extortion list announced by the server.
			case Util.SERVICE_STATE_UPDATE_EXTORTION:
				nuevaVersionExtorsion(msg.arg1);
				break;

			case Util.CHAT_STATE_REQUEST_OUT:
			case Util.CHAT_STATE_REQUEST_BLOCKED:
				if (externalHandler != null) {
					String texto = (String) msg.obj;
					// Only the text in obj reaches the activity; both arguments become -1.
					externalHandler.obtainMessage(msg.what, -1, -1, texto).sendToTarget();
				}
				break;

			case Util.CHAT_STATE_READ:
				if (externalHandler != null) {
					String texto = (String) msg.obj;
					externalHandler.obtainMessage(Util.CHAT_STATE_READ, msg.arg1, msg.arg2, texto).sendToTarget();
				}
				break;

			// Mensaje de chat.
			case Util.CHAT_STATE_SEND_IMAGE:
				if (externalHandler != null) {
					ChatMensaje cm = (ChatMensaje) msg.obj;
					externalHandler.obtainMessage(Util.CHAT_STATE_SEND_IMAGE, -1, -1, cm).sendToTarget();
				}
				break;

			// These states carry only their code; any arguments or object in the incoming message
			// are dropped.
			case Util.CHAT_STATE_ESTATUS_ESCRITURA_SI:
			case Util.CHAT_STATE_ESTATUS_ESCRITURA_NO:
			case Util.CHAT_STATE_TIMEOUT:
			case Util.LOGIN_STATE_PERFIL_COMPLETO:
			case Util.LOGIN_STATE_DISPOSITIVO:
			case Util.LOGIN_STATE_ERROR:
			case Util.CONFIRMACION_STATE_CORRECTO:
			case Util.CONFIRMACION_STATE_EQUIVOCADO:
			case Util.CONFIRMACION_STATE_NO_EXISTE:
			case Util.PERFIL_STATE_PROBAR_CONEXION_OK:
			case Util.PERFIL_ALERTA_EDITAR_CONTACTO:
				if (externalHandler != null) {
					externalHandler.obtainMessage(msg.what).sendToTarget();
				}
				break;

			case Util.CHAT_STATE_NOTIF_RECIBIDO:
				if (externalHandler != null) {
					String texto = (String) msg.obj;
					externalHandler.obtainMessage(Util.CHAT_STATE_NOTIF_RECIBIDO, -1, -1, texto).sendToTarget();
				}
				break;

			case Util.CHAT_STATE_END:
				if (externalHandler != null) {
					String texto = (String) msg.obj;
					externalHandler.obtainMessage(Util.CHAT_STATE_END, texto).sendToTarget();
				}
				break;

			// The list object is passed on unchanged, without copying.
			case Util.LOGIN_STATE_GET_PARAMETROS:
				if (externalHandler != null) {
					ArrayList<?> lista = (ArrayList<?>) msg.obj;
					externalHandler.obtainMessage(Util.LOGIN_STATE_GET_PARAMETROS, lista).sendToTarget();
				}
				break;

			case Util.LOGIN_STATE_EQUIPO_REGISTRADO:
			case Util.LOGIN_STATE_EQUIPO_NUEVO:
			case Util.LOGIN_STATE_USUARIO_NUEVO:
				if (externalHandler != null) {
					String texto = (String) msg.obj;
					// arg1 is kept and arg2 forced to -1, so the activity can rely on arg1 alone
					// for these three states.
					externalHandler.obtainMessage(msg.what, msg.arg1, -1, texto).sendToTarget();
				}
				break;

			case Util.LOGIN_STATE_OBTENER_PERFIL:
				if (externalHandler != null) {
					UsuarioMovil usuario = (UsuarioMovil) msg.obj;
					externalHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_PERFIL, -1, -1, usuario).sendToTarget();
				}
				break;

			case Util.LOGIN_STATE_OBTENER_CONTACTO:
				if (externalHandler != null) {
					ContactoAlerta066 contacto = (ContactoAlerta066) msg.obj;
					externalHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_CONTACTO, -1, -1, contacto).sendToTarget();
				}
				break;

			case Util.PERFIL_ALERTA_NUEVO_CONTACTO:
				if (externalHandler != null) {
					// Only arg1 is kept; the object is explicitly null.
					externalHandler.obtainMessage(Util.PERFIL_ALERTA_NUEVO_CONTACTO, msg.arg1, -1, null).sendToTarget();
				}
				break;

			case Util.PANICO_STATE_REQUEST_OUT:
			case Util.PANICO_STATE_REQUEST_BLOCKED:
				if (externalHandler != null) {
					String texto = (String) msg.obj;
					externalHandler.obtainMessage(msg.what, -1, -1, texto).sendToTarget();
				}
				break;

			// Notificacion.
			case Util.NOTIFICACION_STATE_MENSAJE:
				// obj must be a text of at least five colon-separated parts: type, title, message,
				// English title, English message. For example "MENSAJE:Aviso:Hola:Notice:Hello"
				// gives tipo MENSAJE and the two title and message pairs; a colon inside any part
				// shifts every later part by one.
				String partes[] = ((String) msg.obj).split(":");
				String tipo = partes[0];
				String titulo = partes[1];
				String mensaje = partes[2];
				String titleENG = partes[3];
				String messageENG = partes[4];

				addNotification(tipo, titulo, mensaje, titleENG, messageENG);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Returns the instance stored by onCreate, or null before the service exists.
	 */
	public static AlertaService getInstance() {
		return mService;
	}
	
	/**
	 * This and the other conexionDB* methods are thin wrappers that run the Conexion call on the
	 * caller's own thread; they add no locking or error handling of their own.
	 */
	public void conexionDBUpdate(String consulta){
		this.mConexion.update(consulta);
	}
	
	public Cursor conexionDBSelect(String consulta){
		return this.mConexion.select(consulta);
	}
	
	public void conexionDBCleanDB(){
		this.mConexion.cleanDB();
	}

	public boolean conexionDBExisteId(int id, String tabla){
		return this.mConexion.existeId(id, tabla);
	}

	public UsuarioMovilBasico conexionDBGetUsuarioConectadoDB(){
		return this.mConexion.getUsuarioConectadoDB();
	}

	public void conexionDBFixPerfilEmpresa(){
		mConexion.fixPerfilEmpresa();
	}

	public Empresa conexionDBGetPerfilEmpresa(){
		return mConexion.getPerfilEmpresa();
	}

	public void conexionDBSetPerfilEmpresa(Empresa empresa){
		mConexion.setPerfilEmpresa(empresa);
	}

	public void conexionDBDeleteEmpresa(){
		mConexion.deleteEmpresa();
	}

	public String conexionDBGetNombreUsuarioConectado(){
		return mConexion.getNombreUsuarioConectado();
	}

	public String conexionDBGetTelefonoConectado(){
		return mConexion.getTelefonoConectado();
	}
	
	public void conexionDBCrearTablaUbicacionesSiNoExiste() {
		this.mConexion.crearTablaUbicacionesSiNoExiste();
	}

	public void conexionDBAgregarUbicacion(double latitud, double longitud, String provider, String fechahora) {
		this.mConexion.agregarUbicacion(latitud, longitud, provider, fechahora);
	}

	/**
	 * defValue is what callers get when the parameter is not stored, as in the "0" defaults used
	 * throughout this service.
	 */
	public String conexionDBGetParametro(Util.Parametro param, String defValue) {
		return this.mConexion.getParametro(param, defValue);
	}

	public void conexionDBEliminarContacto(int idContacto) {
		this.mConexion.eliminarContacto(idContacto);
	}

	public boolean conexionDBExisteParametro(String nombreParametro) {
		return this.mConexion.existeParametro(nombreParametro);
	}

	public void conexionDBSetParametro(String nombreParametro,
			String valorParametro) {
		this.mConexion.setParametro(nombreParametro, valorParametro);
	}

	public void conexionDBAgregarNumeroExtorsion(
			NumeroExtorsion numeroExtorsion) {
		this.mConexion.agregarNumeroExtorsion(numeroExtorsion);
	}

	public ArrayList<NumeroExtorsion> conexionDBGetNumerosExtorsion(boolean forDelete){
		return this.mConexion.getNumerosExtorsion(forDelete);
	}
	
	public void conexionDBSetNumerosExtorsion(ArrayList<NumeroExtorsion> listaNumeros){
		this.mConexion.setNumerosExtorsion(listaNumeros);
	}

	public String conexionDBGetDelitoExtorsion(String numero){
		return this.mConexion.getDelitoExtorsion(numero);
	}

	/**
	 * Programa la alarma inexacta y repetitiva de WakeUpAlarmReceiver.
	 * 
	 * @param context
	 */
	private void setWakeupAlarm(Context context) {
		// Util.minutosAlarma is turned into a long through its text form and taken as minutes;
		// times 60 gives seconds, later times 1000 gives milliseconds. With 5 minutes the first
		// alarm is due about 300000 ms after now, and later ones roughly every fifteen minutes
		// whatever minutosAlarma holds.
		long delay = Long.parseLong("" + Util.minutosAlarma);
		long alarmLength = 60 * delay;
		
		Intent intent = new Intent(context, WakeUpAlarmReceiver.class);
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this receiver, so calling
		// this again reschedules instead of adding a second alarm. Both alarm methods use request
		// code 0 but different receiver classes, so their intents do not match each other.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; being inexact, the system
		// may shift or batch the firings.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				(SystemClock.elapsedRealtime() + alarmLength * 1000),
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, sender);
	}

	/**
	 * Programa SyncAlarmReceiver para correr cada 24 horas (inexacta).
	 * 
	 * @param context
	 */
	private void setSyncAlarm(Context context) {
		// 60 * 60 * 12 * 1000 is 43,200,000 ms, twelve hours, which still fits in an int before
		// widening to long; after that first run the alarm repeats about once a day.
		long alarmLength = 60 * 60 * 12 * 1000; //PRIMERA EJECUCION EN 12 HRS
		
		Intent intent = new Intent(context, SyncAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		
		AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				(SystemClock.elapsedRealtime() + alarmLength),
				AlarmManager.INTERVAL_DAY, sender);		
		
		Util.printDebugLog("066 setSyncAlarm every day");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so code started below that calls getInstance sees this
		// instance.
		mService = this;
		
		mConexion = new Conexion(this);
		// The connection is opened before ImportTask and the parameter checks below, which read
		// and write through it.
		mConexion.conectar();

		// The manager reports back through mHandler, so all its state messages pass through the
		// relay above.
		xmppManager = new MyXMPPManager(mHandler);
		xmppManager.setContext(this);

		//Conectarse al servidor XMPP
		xmppManager.connect();
		
		// Task que arranca el thread de localizacion de emergencias.
		alertaServiceTask = new AlertaServiceTask();
		// doInBackground creates the first LocalizacionGP and starts the flag-polling thread off
		// the main thread.
		alertaServiceTask.execute(this);
		
		// Task para importar los numeros de extorsion
		importTask = new ImportTask();
		// Both tasks use AsyncTask's default serial executor, so the import begins after
		// AlertaServiceTask finishes.
		importTask.execute(this);
		
		//ALARM WAKEUP (INEXACTA)
		setWakeupAlarm(this);
		
		//ALARM  SYNC CADA 24HORAS(INEXACTA)
		setSyncAlarm(this);
		
		//CHECAR SI EL PARAMETRO DE TIPO BOOLEAN, EXISTE PARA DETERMINAR SI ES NECESARIO
		//ACTUALIZAR LA LISTA DE EXTORSION
		if(!mConexion.existeParametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION.name()))
			mConexion.setParametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION.name(), "0");
		
		// Each flag is seeded with "0" only when absent, so values written by earlier runs survive
		// restarts.
		if(!mConexion.existeParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name()))
			mConexion.setParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name(), "0");
		
		// When the parameter is absent it is created as "1" and the call receiver is registered;
		// when present, "1" registers it and any other value unregisters it and leaves the
		// foreground state.
		if(!mConexion.existeParametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION.name())) {
			//SI NO EXISTE, SE ACTIVA
			mConexion.setParametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION.name(), "1");
			startForegroundService();
		}else {
			//SI YA EXISTIA, SE RESPETA SU VALOR
			if(conexionDBGetParametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION, "0").equals("1")) {
				startForegroundService();
			}else {
				// stopForegroundService ignores the exception raised when the receiver was never
				// registered.
				stopForegroundService();
			}
		}
	}

	@Override
	public void onDestroy() {
		// The database is closed here; onDestroy does not stop a LocalizationThread that may still
		// be running.
		if (mConexion != null) {
			mConexion.desconectar();
		}
		if (emergenciasPanicoThread != null) {
			// Interrupting ends EmergenciasPanicoThread's polling loop.
			emergenciasPanicoThread.interrupt();
		}
		try {
			// unregisterReceiver throws IllegalArgumentException when startForegroundService never
			// registered the receiver, for example when ACTIVAR_AVISO_EXTORSION is not "1".
			this.unregisterReceiver(callReceiver);
		} catch (IllegalArgumentException e) {
			// El receiver no estaba registrado
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, including the null intent of a system restart.
		checkExtorsionPendiente();

		// With START_STICKY the system recreates a killed service and calls this with a null
		// intent; the old XMPP session is dropped here and connectXMPP at the end opens a new one.
		if (intent == null) {
			xmppManager.disconnect();
		}else{

			// The stored version (default "0") is read on this thread and compared with the
			// server's on a new one. Example: stored 3, server 5 gives nuevaVersionExtorsion(5);
			// server 3 only clears CHECK_NUMEROS_EXTORSION; server 0 or less sets it to "1" so
			// checkExtorsionPendiente asks again on the next start.
			boolean optoSync = intent.getBooleanExtra("sync", false);
			if(optoSync) {

				// Integer.parseInt throws NumberFormatException if the stored version is not a
				// number.
				final int version = Integer.parseInt(mConexion.getParametro(Util.Parametro.NUM_EXTOR_VERSION, "0"));
				new Thread(){
					@Override
					public void run() {
						int versionServidor = WSGeneral.obtenerVersionNumExtor();
						if(versionServidor>0){
							mConexion.setParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name(), "0");
							if(versionServidor > version){
								nuevaVersionExtorsion(versionServidor);
							}
						}else{
							mConexion.setParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name(), "1");
						}
					}
				}.start();
			}
			
			/* CAMBIO DE CONEXION A RED DETECTADO O WAKEUP */
			boolean networkChanged = intent.getBooleanExtra("networkChanged", false);
			// A wakeup extra also forces a reconnection, not only a network change.
			if(networkChanged || intent.getBooleanExtra("wakeup", false)){
				// false leaves an active chat alone; see forceReconnection for the other
				// conditions.
				forceReconnection(false);

				/* Si no se esta descargando ya la lista */
				if(!Util.descargandoNumerosExtorsion){
					// ACTUALIZAR_LISTA_EXTORSION stays "1" until a download brings at least one
					// number, so a failed or empty download is retried on each later wakeup or
					// network change.
					String optoExtor = mConexion.getParametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION, "0");
					if(optoExtor.equals("1")){
						descargarNumerosExtorsion();
					}
				}
			}

			boolean forceXMPPReconnection = intent.getBooleanExtra("forceXMPPReconnection", false);
			if(forceXMPPReconnection){
				// true reconnects even during a chat, but still not while a connection is in
				// progress or panic is active.
				forceReconnection(true);
			}
			
			/* SE INICIALIZA EL LOCALIZADOR EN MODO ACTUALIZACION DE UBICACION */
			//Esto es para tener siempre una base de datos con ubicaciones
			boolean wakeup = intent.getBooleanExtra("wakeup", false);
			if(wakeup){
				// Mode 5 records one fix in the ubicaciones table and then stops; it is skipped
				// while a chat or panic is active.
				iniciarUbicacionServicio();
			}
			
			boolean descargarExtorsion = intent.getBooleanExtra("descargarExtorsion", false);
			if (descargarExtorsion) {
				// Requested without checking any flag; descargarNumerosExtorsion still keeps a
				// second task from starting while one is running.
				descargarNumerosExtorsion();
			}

			boolean alertaExtorsion = intent.getBooleanExtra("INCOMING_EXTORTION_NUMBER", false);
			if (alertaExtorsion) {
				String numero = intent.getStringExtra("NUMBER");
				String delito = intent.getStringExtra("DELITO");
				// The overlay is shown on the main thread, while the report goes to the web
				// service on its own thread.
				showExtortionWarning(numero, delito);
				new Thread("AlertaService_onStartCommand"){
					final String telefono;
					{
						// The instance initializer copies numero into the thread, since the
						// effectively final local can be read there.
						this.telefono = numero;
					}
					@Override
					public void run() {
						WSGeneral.registrarExtorsion(telefono);
					}
				}.start();
			}

			boolean getParameters = intent.getBooleanExtra("getParameters", false);
			if (getParameters) {
				getParametersFromServer();
			}
		}

		// These run for every start command, so the service returns to the foreground each time,
		// whatever ACTIVAR_AVISO_EXTORSION holds; that parameter decides here only whether the
		// call receiver is registered.
		connectXMPP();
		createNotificationChannel(this);
		setServiceOnForeground();
		// START_STICKY asks the system to recreate the service after it is killed, which leads to
		// the null-intent branch above.
		return START_STICKY;
	}

	public void forceReconnection(boolean force){
		// Example: with no connection in progress, a chat active and force false, nothing happens;
		// with force true it reconnects unless panic is active. The disconnect and connect run on
		// a new thread so the caller does not wait.
		if(!Util.CONECTANDO_XMPP && (!Util.chatActivado || force) && !Util.panicoActivado){
			new Thread("AlertaService_forceReconnection"){
				@Override
				public void run() {
					xmppManager.disconnect();
					connectXMPP();
				}
			}.start();
		}
	}


	/**
	 * Si quedo pendiente revisar la version de numeros de extorsion, la consulta al servidor.
	 */
	private void checkExtorsionPendiente() {
		// Same logic as the sync branch of onStartCommand, but only when CHECK_NUMEROS_EXTORSION
		// is "1", which a failed version query leaves behind.
		final int version = Integer.parseInt(mConexion.getParametro(Util.Parametro.NUM_EXTOR_VERSION, "0"));
		String optoExtor = mConexion.getParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION, "0");
		if(optoExtor.equals("1")){
			Thread trd = new Thread(){
				@Override
				public void run() {
					int versionServidor = WSGeneral.obtenerVersionNumExtor();
					if(versionServidor>0){
						mConexion.setParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name(), "0");
						if(versionServidor > version){
							nuevaVersionExtorsion(versionServidor);
						}
					}else{
						mConexion.setParametro(Util.Parametro.CHECK_NUMEROS_EXTORSION.name(), "1");
					}
				}
			};
		
			trd.start();
		}
	}
	
	/**
	 * The new version and the pending-download flag are stored before the download starts, so if
	 * it fails the flag keeps it due for the network and wakeup retries. Called on the main thread
	 * from mHandler and from background threads.
	 */
	private void nuevaVersionExtorsion(int version){
		mConexion.setParametro(Util.Parametro.NUM_EXTOR_VERSION.name(), String.valueOf(version));
		mConexion.setParametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION.name(), "1");
		descargarNumerosExtorsion();
	}
	
	/**
	 * synchronized makes the status check and the new task one step for callers on different
	 * threads.
	 */
	private synchronized void descargarNumerosExtorsion(){
		if(syncTask == null || (syncTask != null && syncTask.getStatus() != AsyncTask.Status.RUNNING)){
			syncTask = new SyncTask();
			syncTask.execute(this);
		}
	}
	
	/**
	 * Downloads the full extortion list from the web service and stores it;
	 * Util.descargandoNumerosExtorsion is true for the duration so onStartCommand does not ask for
	 * another download meanwhile.
	 */
	public class SyncTask extends AsyncTask<AlertaService, Integer, Long> {
		@Override
		protected Long doInBackground(AlertaService... arg0) {
			long cantidad = 0;
			Util.descargandoNumerosExtorsion = true;
			Util.printDebugLog("********** iniciando descarga de numeros de extorsion **********");
			try {
				ArrayList<NumeroExtorsion> list = WSGeneral
						.getNumerosExtorsion(AlertaService.this);
				cantidad = list.size();
				// An empty list leaves the stored numbers and the pending flag untouched, so the
				// download is retried later.
				if(list.size() > 0){
					Util.printDebugLog("********** agregando " + list.size() + " numeros de la lista **********");
					mConexion.setNumerosExtorsion(list);
					mConexion.setParametro(Util.Parametro.ACTUALIZAR_LISTA_EXTORSION.name(), "0");
				}
			} catch (HttpResponseException e) {
				Util.printDebugLog("EXTORSION: " + e.getMessage());
				Util.printException(e);
			} catch (IOException e) {
				Util.printDebugLog("EXTORSION: " + e.getMessage());
				Util.printException(e);
			} catch (XmlPullParserException e) {
				Util.printDebugLog("EXTORSION: " + e.getMessage());
				Util.printException(e);
			} catch (Exception e) {
				Util.printDebugLog("EXTORSION: " + e.getMessage());
				Util.printException(e);
			}
			Util.printDebugLog("********** termino descarga de numeros de extorsion **********");
			// Reset after the try, so a failed download clears it too.
			Util.descargandoNumerosExtorsion = false;
			return cantidad;
		}
	
		@Override
		protected void onPreExecute() {
		}
	
		@Override
		protected void onPostExecute(Long result) {
		}
	}

	private void showExtortionWarning(String numero , String delito) {
		// The previous overlay is removed from the window first, so this method keeps at most one
		// of its warnings on screen.
		if(vExtortionWarning != null){
			vExtortionWarning.setVisibility(View.GONE);
			((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(vExtortionWarning);
			vExtortionWarning = null;
		}
		
		// Inflated without a parent because the view is attached straight to the WindowManager
		// below.
		vExtortionWarning = LayoutInflater.from(getBaseContext()).inflate(R.layout.popup_extortion_screen, null);
		
		// An application overlay (the window type apps may use from Android 8) is drawn over other
		// apps. FLAG_NOT_FOCUSABLE leaves keys and outside touches to the app below.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
	            WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
	            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
	            PixelFormat.TRANSLUCENT);
		
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// Shifts the window 10 pixels down from the top edge set by the gravity.
		params.y = 10;
        
        TextView tvNumero = (TextView)vExtortionWarning.findViewById(R.id.tv_popup_extortion_numero);
        tvNumero.setText(numero);

        TextView tvDelito = (TextView)vExtortionWarning.findViewById(R.id.tv_popup_extortion_delito);
        tvDelito.setText(delito);
        
        Button btn_aceptar = (Button)vExtortionWarning.findViewById(R.id.btn_popup_extortion_reportar);
		btn_aceptar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding only makes the view GONE; it stays attached until the next warning
				// removes it. FLAG_ACTIVITY_NEW_TASK is needed because the page is opened from a
				// Service context.
				vExtortionWarning.setVisibility(View.GONE);
				Intent npi = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.denuncia.example/089movil"));
				npi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(npi);
			}
		});
		
		Button btn_cancelar = (Button)vExtortionWarning.findViewById(R.id.btn_popup_extortion_ignorar);
		btn_cancelar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignoring only hides the overlay, as with the report button.
				vExtortionWarning.setVisibility(View.GONE);
			}
		});
	    
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		// Adding a TYPE_APPLICATION_OVERLAY window needs the draw-over-other-apps permission;
		// without it the WindowManager rejects the view.
		wm.addView(vExtortionWarning, params);
	}

	public synchronized void getParametersFromServer(){
		// synchronized covers only creating and starting the thread; the download and writes run
		// later on that thread.
		Thread trd = new Thread("Service_getParametersFromServer"){
			@Override
			public void run(){
				ArrayList<Parametro> parametros = WSGeneral.obtenerParametros();
				// Each server parameter is written by name, overwriting the local value; an empty
				// list leaves local parameters as they are.
				if(parametros.size() > 0){
					for(Parametro param : parametros){
						conexionDBSetParametro(param.getNombre(), param.getValor());
					}
				}
			}
		};
		trd.start();
	}

	/**
	 * Conecta al servidor de XMPP.
	 */
	public void connectXMPP() {
		// No esta conectando a XMPP. Hace la conexion.
		if (!Util.CONECTANDO_XMPP) {
			// Conecta con el servidor de XMPP.
			Thread tp = new Thread("AlertaService_connectXMPP") {
				@Override
				public void run() {
					// The flag stays true while connect runs, so forceReconnection and later calls
					// here skip starting another connection until it returns.
					Util.CONECTANDO_XMPP = true;
					xmppManager.connect();
					Util.CONECTANDO_XMPP = false;
				}
			};
			tp.start();
		}
	}

	/**
	 * Cierra la conexion al servidor XMPP.
	 */
	public void disconnectXMPP() {
		xmppManager.disconnect();
	}

	private void addNotification(String tipo, String pTitulo, String pMensaje, String pTitleENG, String pMessageENG) {
		// Titulo y mensaje a desplegar.
		String titulo = pTitulo;
		String mensaje = pMensaje;

		// Revisa si es ingles.
		if (Locale.getDefault().getLanguage().equals("en")) {
			// Only a default language of "en" picks the English pair; every other locale shows the
			// first title and message.
			titulo = pTitleENG;
			mensaje = pMessageENG;
		}

		// Stays null when tipo is neither ACTUALIZACION nor MENSAJE.
		Intent i = null;
		
		// Intent que se abre al tocar la notificacion
		if (tipo.equals("ACTUALIZACION")) {			
			// Opens the store app's page for this package when Google Play is installed, otherwise
			// the Play Store web page.
			if(Util.isGooglePlayInstalled(this))
				i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + getPackageName()));
			else
				i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
		}
		else if (tipo.equals("MENSAJE")) {
			// Login gets FROM set to "notificacion" with the shown title and message as extras.
			i = new Intent(this, Login.class);

			i.putExtra("FROM", "notificacion");
			i.putExtra("TITULO", titulo);
			i.putExtra("MENSAJE", mensaje);
		}

		// Publica el intent.
		PendingIntent notificationIntent = PendingIntent.getActivity( this, 0, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Util.printDebugLog("*** SDK LEVEL: " + Build.VERSION.SDK_INT);

		// Request code 0 with FLAG_UPDATE_CURRENT means each new notification rewrites the extras
		// of the one PendingIntent shared by earlier ones.
		createNotificationChannel(this);
		// Uses the same high-importance channel as the foreground notification.
		Notification notification = (new NotificationCompat.Builder(this, CHANNEL_FORE))
				.setContentTitle(titulo).setContentText(mensaje)
				.setSmallIcon(R.drawable.icono_48)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
				.setContentIntent(notificationIntent)

				//EVITA VIBRAR Y SONAR A CADA NOTIFICACION SI ES LA MISMA	
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.build();

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Id 0 means each new message replaces the previous one; the foreground notification uses
		// CNOTIFY_FORE, 1, so the two never replace each other.
		notificationManager.notify(0, notification);
	}

	public void setHandler(Handler handler) {
		// Passing null stops all relaying to activities.
		this.externalHandler = handler;
	}

	public void sendValidaVersion() {
		try {
			// A missing connection is logged and swallowed; the caller gets no sign of it.
			xmppManager.sendValidaVersion();
		} catch (SmackException.NotConnectedException e) {
			Util.printException(e);
		}
	}

	public void sendChatRequest(double lat, double lon, String telefono, String tmpId, boolean forceXMPP, int tipo) throws SmackException.NotConnectedException {
		// Connects on the caller's thread first; unlike the wrappers that swallow it,
		// NotConnectedException from the send reaches the caller.
		xmppManager.connect();
		xmppManager.sendChatRequest(lat, lon, telefono, tmpId, forceXMPP, tipo);
	}

	public void sendChatMessage(String mensaje, int idMensaje, String destinatario) {
		// The result goes back as CHAT_STATE_WRITE with arg1 1 for sent or 0 for failed, arg2 the
		// message id and obj the text.
		boolean ok = xmppManager.sendChatMessage(mensaje, idMensaje, destinatario);
		if (externalHandler != null) {
			if (ok) {
				externalHandler
						.obtainMessage(Util.CHAT_STATE_WRITE,
								1, idMensaje, mensaje).sendToTarget();
			} else {
				externalHandler
						.obtainMessage(Util.CHAT_STATE_WRITE,
								0, idMensaje, mensaje).sendToTarget();
			}
		}
	}

	public void sendChatMessageRecibido(int idMensaje, String remitente) {
		try {
			xmppManager.sendChatMessageRecibido(idMensaje, remitente);
		} catch (SmackException.NotConnectedException e) {
			Util.printException(e);
		}
	}

	public void sendEstatusEscritura(boolean escribiendo, String remitente) {
		try {
			xmppManager.sendEstatusEscritura(escribiendo, remitente);
		} catch (SmackException.NotConnectedException e) {
			Util.printException(e);
		}
	}

	public void sendImage(String rutaImagen, String clave) {
		xmppManager.sendImage(rutaImagen, clave);
	}

	public void sendChatEnd(String idLlamada, String ciudad) throws SmackException.NotConnectedException {
		xmppManager.sendChatEnd(idLlamada, ciudad);
	}

	/**
	 * Mode 1 sends every new fix to the chat under idLlamada; unlike the call and service modes it
	 * does not refuse while chat or panic is active.
	 */
	public void iniciarLocalizacionChat(String idLlamada) {
		Util.printDebugLog("iniciarLocalizacionChat");
		// Detiene el thread de localizacion.
		detenerLocalizacionThread();

		iniciarLocalizacionThread(1, idLlamada, true, false);
	}

	/**
	 * Called from LocalizationThread, a background thread; the activity is told about the new
	 * position even when the XMPP send failed.
	 */
	public void sendChatLocation(double lat, double lon, String idLlamada, String provider) {
		try {
			xmppManager.sendChatLocation(lat, lon, idLlamada, provider);
		} catch (SmackException.NotConnectedException e) {
			Util.printException(e);
		}

		// Notifica a la actividad de chat para el cambio en la ubicacion.
		if (externalHandler != null) {
			String texto = "Location: " + lat + ", " + lon;
			externalHandler.obtainMessage(Util.CHAT_STATE_SEND_LOCATION,	-1, -1, texto).sendToTarget();
		}
	}

	public void iniciarLocalizacionLlamada() {
		Util.printDebugLog("iniciarLocalizacionLlamada");
		
		// Refusing here keeps a call-button location from replacing the thread of an active chat
		// or panic.
		if(Util.chatActivado || Util.panicoActivado){
			Util.printDebugLog("iniciarLocalizacionLlamada - cancelado por emergencia activada");
			return;
		}
		
		// Detiene el thread de localizacion.
		detenerLocalizacionThread();

		iniciarLocalizacionThread(2, "", true, false);
	}

	public void sendLlamadaLocation(double lat, double lon, String provider) {
		// Mode 2 fixes go to the web service instead of XMPP.
		WSGeneral.sendLlamadaLocation(this, lat, lon, provider);
	}

	public void sendPanico(double latitud, double longitud, String telefono, String tmpIdLlamada, boolean forceXMPP, int tipo) throws SmackException.NotConnectedException {
		// NotConnectedException reaches the caller.
		xmppManager.sendPanico(latitud, longitud, telefono, tmpIdLlamada, forceXMPP, tipo);
	}

	public void sendDetenerPanico() {
		try {
			// Failure to reach the server is only logged.
			xmppManager.sendDetenerPanico();
		} catch (SmackException.NotConnectedException e) {
			Util.printException(e);
		}
	}

	public void iniciarLocalizacionPanico(boolean isWoman) {
		Util.printDebugLog("iniciarLocalizacionPanico");
		
		// Detiene el thread de localizacion.
		detenerLocalizacionThread();

		// Nueva ubicacion para actualizar el panico en cada cambio
		iniciarLocalizacionThread(3, "", true, isWoman);
		
		// After Util.MAX_TIME_SENDING_LOCATION ms, panic location stops and panicoActivado is
		// cleared, unless another location thread (a new panic, a chat) has replaced this one.
		final LocalizationThread hiloPanico = localizationThread;
		// Each call gets its own Timer, with its own background thread that runs the task once.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run() {
				// If localizationThread is already null, the check passes and panicoActivado is
				// still cleared.
				if (localizationThread != null && localizationThread != hiloPanico) {
					return;
				}
				detenerLocalizacionThread();
				Util.panicoActivado = false;
			}		
		}, Util.MAX_TIME_SENDING_LOCATION);
	}

	public void sendPanicoLocation(double latitud, double longitud, String provider, boolean isWoman) {
		// isWoman chooses which panic web service gets the fix.
		if(isWoman){
			WSGeneral.sendAlertaPanicoMujerLocation(this, latitud, longitud);
		}else{
			WSGeneral.sendAlertaPanicoLocation(this, latitud, longitud);
		}
	}

	public void iniciarUbicacionServicio() {
		Util.printDebugLog("iniciarUbicacionServicio");
		
		if(Util.chatActivado || Util.panicoActivado){
			Util.printDebugLog("iniciarUbicacionServicio - cancelado por emergencia activada");
			return;
		}
		// Detiene el thread de localizacion.
		detenerLocalizacionThread();

		// actualizar false starts the locator without asking for continuous updates; mode 5 stops
		// after one stored fix.
		iniciarLocalizacionThread(5, "", false, false);
	}

	/**
	 * Replaces localizacionGP; the new thread keeps this one as its own. Callers stop the previous
	 * thread first so only one thread polls.
	 */
	public void iniciarLocalizacionThread(int solicito, String idLlamada, boolean actualizar, boolean isWoman) {
		// Mode codes for solicito: 1 chat, 2 call button, 3 panic, 4 one fix to the activity, 5
		// one fix saved to the database.
		localizacionGP = new LocalizacionGP(this);
		localizacionGP.iniciarLocalizacion(actualizar);

		// localizacionGP must be assigned before this constructor runs, because the thread's field
		// initializer copies the outer field at construction.
		localizationThread = new LocalizationThread(solicito, idLlamada, isWoman);
		localizationThread.start();

		Util.printDebugLog("localizacionThread start ...");
	}

	public void detenerLocalizacionThread() {
		Util.printDebugLog("detenerLocalizacionThread");
		// Stops the current thread's own locator and drops the reference; the thread's loop ends
		// after its current one-second sleep.
		if (localizationThread != null) {
			localizationThread.detener();
			localizationThread = null;
		}
	}

	/**
	 * SE USA PARA SABER LO INFORMACION DE LA LLAMADA DE FORMA DESATIBA
	 */
	private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
		// Saved by onReceive so contestarTelefono can reach system services and send broadcasts.
		private Context context;
		// Separate from the service's overlay field of the same name.
		private View vExtortionWarning;
		// Background colour index, 0 to 2, kept on the receiver so it carries over between
		// warnings.
		private int toogleBG = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception while reading the broadcast, including missing extras, is caught and
			// only logged.
			try {
				this.context = context;
				
				Bundle extras = intent.getExtras();
				if(extras != null){
					for(String key : extras.keySet()){
						System.out.println("911Movil Key " + key);
					}
				}
				
				//CAPTURAR LA ACCION PARA SABER SI SE ENSENAN LOS NUMEROS EN SALIENTE
				boolean saliente = false;
				
				// A missing state becomes the text "NULL", which matches none of the EXTRA_STATE
				// values checked below.
				String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
				if(state == null)
					state = "NULL";
				
				String incomingNumber = intent.getExtras().getString("incoming_number");

				saliente = intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL");
				
				if(saliente == true)
					incomingNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
				else{				
					incomingNumber = intent.getExtras().getString("incoming_number");
					// A missing incoming number becomes "DESCONOCIDO" before the lookups below.
					if(incomingNumber == null)
						incomingNumber = "DESCONOCIDO";
				}
				
				procesarLlamada(context, incomingNumber, state, saliente);
			} catch (Exception e) {
				Util.printDebugLog(e.getMessage());
			}
		}

		// The branch taken depends on TelephonyManager.getCallState(), not on the broadcast's
		// state text, which is only logged.
		private void procesarLlamada(Context context, String numero, String strState, boolean saliente) {
			TelephonyManager telephony;
			telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				Util.printDebugLog("Call with: " + numero + " state: " + strState + " tmState: " + telephony.getCallState());

				if (strState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					Util.printDebugLog("EXTRA_STATE_IDLE");
				} else if (strState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					Util.printDebugLog("EXTRA_STATE_OFFHOOK");
				} else if (strState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					Util.printDebugLog("EXTRA_STATE_RINGING");
				}

				// While ringing, an extortion match takes precedence: a non-empty delito shows the
				// warning, otherwise a number on a panic list may be answered.
				if (telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING) { // 1
					Util.printDebugLog("CALL_STATE_RINGING: " + numero);
					
					String delito = "";
					
					/* SI LA EXTORSION ESTA ACTIVA DESDE LA BASE DE DATOS */
					if(conexionDBExisteParametro("ACTIVAR_AVISO_EXTORSION")){							
						// The lookup runs only while the extortion warning parameter is "1";
						// otherwise delito stays empty.
						if(conexionDBGetParametro(Util.Parametro.ACTIVAR_AVISO_EXTORSION, "0").equals("1")){
							delito = conexionDBGetDelitoExtorsion(numero);
						}
					}
					if(delito.length() > 0){
						showExtortionWarning(context, numero, delito);
					} else{
						//CONTESTAR SI ES UN NUMERO DE PANICO
						if(Util.isIn(numero, Util.ARRAY_PANICO_NUMBER_CALL_MEXICALI) || 
							Util.isIn(numero, Util.ARRAY_PANICO_NUMBER_CALL_TIJUANA) ||
							Util.isIn(numero, Util.ARRAY_PANICO_NUMBER_CALL_ENSENADA) ||
							Util.isIn(numero, Util.ARRAY_PANICO_NUMBER_CALL_ROSARITO) ||
							Util.isIn(numero, Util.ARRAY_PANICO_NUMBER_CALL_SAN_QUINTIN) ||
							Util.isIn(numero, Util.ARRAY_PANICO_NUMBER_CALL_SAN_FELIPE) ||
							Util.isIn(numero, Util.ARRAY_PANICO_NUMBER_CALL_TECATE)){
							// contestarTelefono answers only while Util.panicoActivado is true.
							contestarTelefono();				
						}
					}
				} else if (telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) { // 2
					Util.printDebugLog("CALL_STATE_OFFHOOK: " + numero);
					numero.equalsIgnoreCase("911");
				} else if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE && !saliente) { // 0
					// EmergenciasPanicoThread sees this flag within about two seconds and stops
					// the location thread.
					Util.printDebugLog("CALL_STATE_IDLE: " + numero);
					//SI TERMINA LA LLAMADA, DETENER LOCALIZACION
					Util.detenerEPLocalizacion = true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void contestarTelefono(){
			Util.printDebugLog("Numero válido para panico");
			// Nothing happens unless a panic alert is active.
			if(Util.panicoActivado){
				Util.printDebugLog( "Android version - " + Build.VERSION.SDK_INT + " - Contestando llamada...");

				TelecomManager tm = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
				if(tm != null){
					// acceptRingingCall needs ANSWER_PHONE_CALLS at run time; without it the code
					// falls through to the older methods below.
					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
						tm.acceptRingingCall();
						Util.printDebugLog( "acceptRingingCall");
						return;
					}else{
						Util.printDebugLog( "Permiso denegado para contestar llamadas");
					}
				}

				// Si no se pudo con TelecomManager, se simula el boton de auricular
				Util.printDebugLog( "Utilizando método antiguo...");
				try {
					// Sends a headset-hook key press through the shell input command; only when
					// starting that command throws IOException are the media-button broadcasts
					// below sent instead.
					Runtime.getRuntime().exec(
							"input keyevent "
									+ Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));

				} catch (IOException e) {
					// A key-down then a key-up media-button broadcast, each ordered and limited to
					// receivers holding CALL_PRIVILEGED.
					Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON);
					KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
							KeyEvent.KEYCODE_HEADSETHOOK);
					i.putExtra(Intent.EXTRA_KEY_EVENT, event);
					context.sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");

					i = new Intent(Intent.ACTION_MEDIA_BUTTON);
					event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
					i.putExtra(Intent.EXTRA_KEY_EVENT, event);
					context.sendOrderedBroadcast(i, "android.permission.CALL_PRIVILEGED");
				}
			}

			return;
		}
		
		private void showExtortionWarning(Context context, String numero , String delito) {
			//SONAR ALERTA
			MediaPlayer mp_my = MediaPlayer.create(context, R.raw.alert);
			// Each warning's player releases itself when its sound ends, so repeated warnings do
			// not keep players alive.
			mp_my.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp_my.start();
			
			if(vExtortionWarning != null){
				// Hides the previous warning view before a new one is inflated.
				vExtortionWarning.setVisibility(View.GONE);
				vExtortionWarning = null;
			}
			
			vExtortionWarning = LayoutInflater.from(context).inflate(R.layout.popup_extortion_screen, null);
			
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
		            WindowManager.LayoutParams.WRAP_CONTENT,
		            WindowManager.LayoutParams.WRAP_CONTENT,
		            WindowManager.LayoutParams.TYPE_PHONE,
		            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
		            PixelFormat.TRANSLUCENT);
			
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			params.y = 10;
			
			// Alterna el color de fondo cada 300 ms
			final LinearLayout llBackground = (LinearLayout)vExtortionWarning.findViewById(R.id.ll_background);
	        // Created on the receiver's thread, the main thread. After a 1 s delay it cycles three
	        // background colours every 300 ms, until this warning is hidden or replaced.
	        final Handler handler = new Handler();
	        handler.postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
	        		// The index cycles 0, 1, 2, 0: starting from 0, the colours change at 1 s, 1.3
	        		// s and 1.6 s, then back to the first at 1.9 s.
	        		if(toogleBG == 0){
	        			llBackground.setBackgroundColor(0xFF20639B);
	        			toogleBG++;
	        		}else if(toogleBG == 1){
	        			llBackground.setBackgroundColor(0xFFC70039);
	        			toogleBG++;
	        		}else if(toogleBG == 2){
	        			llBackground.setBackgroundColor(Color.WHITE);
	        			toogleBG = 0;
	        		}
	        		// The next step is posted only while the background layout reports itself
	        		// VISIBLE.
	        		if(llBackground.getVisibility() == View.VISIBLE)
	        			handler.postDelayed(this, 300);
	        	}
	        }, 1000);
	        
	        TextView tvNumero = (TextView)vExtortionWarning.findViewById(R.id.tv_popup_extortion_numero);
	        tvNumero.setText(numero);
			
	        TextView tvDelito = (TextView)vExtortionWarning.findViewById(R.id.tv_popup_extortion_delito);
	        tvDelito.setText(delito);
	        
	        Button btn_aceptar = (Button)vExtortionWarning.findViewById(R.id.btn_popup_extortion_reportar);
			btn_aceptar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vExtortionWarning.setVisibility(View.GONE);
					Intent npi = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.denuncia.example/089movil"));
					npi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(npi);
				}
			});
			
			Button btn_cancelar = (Button)vExtortionWarning.findViewById(R.id.btn_popup_extortion_ignorar);
			btn_cancelar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vExtortionWarning.setVisibility(View.GONE);
				}
			});
			
			final ImageView ivEmergencias = (ImageView)vExtortionWarning.findViewById(R.id.iv_emergencia);
			// R.drawable.emergencia must be an animation-list resource; the cast to
			// AnimationDrawable throws otherwise.
			ivEmergencias.setImageDrawable(context.getResources().getDrawable(R.drawable.emergencia));
		    AnimationDrawable animation = (AnimationDrawable)ivEmergencias.getDrawable();
		    animation.start();
			
			// PopupDialog gets numero and delito as extras; FLAG_ACTIVITY_NEW_TASK is needed
			// because the receiver's context is not an activity.
			Intent intent = new Intent();
			intent.setClass(context, PopupDialog.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("numero", numero);
			intent.putExtra("delito", delito);
			context.startActivity(intent);
		}
	};

	private class EmergenciasPanicoThread extends Thread {
		@Override
		public void run() {
			// Polls the flags set elsewhere every 2 s and clears each one before acting, so one
			// set produces one action. The loop ends when onDestroy interrupts the thread.
			while (!isInterrupted()) {
				// The start request goes to iniciarLocalizacionLlamada, which still refuses while
				// chat or panic is active.
				if (Util.iniciarLocalizacionEmergencias) {
					Util.printDebugLog("iniciando ubicacion emergencias ...");
					Util.iniciarLocalizacionEmergencias = false;
					iniciarLocalizacionLlamada();
				}
				
				if (Util.detenerEPLocalizacion) {
					Util.detenerEPLocalizacion = false;
					// Set by the call receiver when a call goes idle.
					detenerLocalizacionThread();
				}

				try {
					sleep(2000);
				} catch (Exception e) {
					Util.printException(e);
					// An InterruptedException from sleep clears the interrupted status, so
					// interrupting again lets the loop test see it and end.
					interrupt();
				}
			}
		}
	}

	/**
	 * Creates the first locator and starts the polling thread in the background.
	 */
	class AlertaServiceTask extends AsyncTask<AlertaService, Integer, Long> {		
		@Override
		protected Long doInBackground(AlertaService... myService) {
			// Localizacion y Permisos
			localizacionGP = new LocalizacionGP(myService[0]);
			emergenciasPanicoThread = new EmergenciasPanicoThread();
			emergenciasPanicoThread.start();
			return (long) 0;
		}
	}
	
	/**
	 * Imports the extortion numbers into the database off the main thread.
	 */
	class ImportTask extends AsyncTask<AlertaService, Integer, Long> {
		@Override
		protected Long doInBackground(AlertaService... myService) {
			mConexion.importNumerosExtorsion();
			return (long) 0;
		}
	}

	/**
	 * Envia o guarda la ubicacion obtenida segun quien la solicito
	 */
	class LocalizationThread extends Thread {
		/**
		 * Loop flag: run sets it true at start and detener clears it.
		 */
		private boolean activo = false;
		/**
		 * Most recent fix read from the locator; cleared by detener.
		 */
		private DatosLocalizacion dl_ultima = null;
		/**
		 * Set when the locator reports a change, cleared once the fix has been handled.
		 */
		private boolean nuevaUbicacion = false;
		/**
		 * Mode code chosen by iniciarLocalizacionThread.
		 */
		private int solicito;
		private String idLlamada; // Chat
		boolean panicoMujer;
		// The locator started with this thread. A thread being stopped reads and stops only its
		// own, never the one a newer thread was started with.
		private LocalizacionGP localizacionGP = AlertaService.this.localizacionGP;

		public LocalizationThread(int solicito, String idLlamada, boolean isWoman) {
			this.solicito = solicito;
			this.idLlamada = idLlamada;
			this.panicoMujer = isWoman;
		}

		/**
		 * Called from other threads through detenerLocalizacionThread and from run itself in modes
		 * 4 and 5.
		 */
		public void detener() {
			Util.printDebugLog("detener localizacion GPS y NETWORK");
			activo = false;
			if (localizacionGP != null) {
				localizacionGP.detenerLocalizacion();
				localizacionGP = null;
			}

			dl_ultima = null;
		}

		@Override
		public void run() {
			activo = true;
			while (activo) {

				// GPS - Revisa si la localizacion le ha cambiado.
				if (localizacionGP != null) {
					if (localizacionGP.isUpdated()) {
						Util.printDebugLog("localizacionGP isUpdated");
						dl_ultima = localizacionGP.getLocalizacion();
						nuevaUbicacion = true;
					}
				} 

				// Each pass handles at most one fix and then sleeps a second, so a mode sends at
				// most one position per second.
				if (nuevaUbicacion) {
					switch (solicito) {
					case 1: // CHAT
						sendChatLocation(dl_ultima.getLatitud(),	dl_ultima.getLongitud(), idLlamada, dl_ultima.getProvider());
						break;
					case 2: // Boton Llamada.
						sendLlamadaLocation(dl_ultima.getLatitud(),	dl_ultima.getLongitud(), dl_ultima.getProvider());
						break;
					case 3: // Boton Panico.
						sendPanicoLocation(dl_ultima.getLatitud(),	dl_ultima.getLongitud(), dl_ultima.getProvider(), panicoMujer);
						break;
					case 4:
						if (externalHandler != null) {
							externalHandler.obtainMessage(Util.MAIN_LOCATION, dl_ultima).sendToTarget();
						}
						// Mode 4 delivers one fix and stops; the loop ends after the sleep.
						detener();
						break;
					case 5: // ACTUALIZACION UBICACION
						// The table is created on demand before every insert.
						conexionDBCrearTablaUbicacionesSiNoExiste();
						if(dl_ultima != null){
							// Time of the fix in the device's default time zone, in the format
							// shown.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String date = sdf.format(dl_ultima.getFechahora());

							conexionDBAgregarUbicacion(
									dl_ultima.getLatitud(),
									dl_ultima.getLongitud(),
									dl_ultima.getProvider(),
									date);
						}
						//Detener el GPS y el Network
						detener();

						Util.printDebugLog("Se guardo ubicacion: " + mConexion.getTableCount("ubicaciones"));
								
						break;
					}

					nuevaUbicacion = false;
				}

				try {
					// Interruption is only logged; the loop still ends only when activo is false.
					sleep(1000);
				} catch (InterruptedException e) {
					Util.printDebugLog("ERROR: " + e.getMessage());
				}

			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients use getInstance instead.
		return null;
	}

	public void startForegroundService(){
		// The receiver is registered at run time for phone-state broadcasts only, then the service
		// goes to the foreground.
		IntentFilter intentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
		intentFilter.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(callReceiver, intentFilter);
		setServiceOnForeground();
	}
	
	public void stopForegroundService(){
		try {
			// If unregistering throws because the receiver was not registered, stopForeground is
			// skipped as well.
			unregisterReceiver(callReceiver);
			stopForeground(true);
		}catch (Exception e) {}
	}

	private void setServiceOnForeground() {
		String versionName = "";
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			// A missing package entry leaves the title without a version suffix.
			versionName = " v" + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Util.printDebugLog(nnfe.getMessage());
		}

		createNotificationChannel(this);
		Intent intent = new Intent(this, Splash.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_FORE)
				.setSmallIcon(R.drawable.icono_32)
				.setContentTitle("911MovilBC." + versionName)
				.setContentIntent(pendingIntent)
				.setOnlyAlertOnce(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

		// From API 33 the foreground start also declares the location service type; older versions
		// use the two-argument call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			startForeground(CNOTIFY_FORE, notification.build());
		} else {
			startForeground(CNOTIFY_FORE, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
		}
	}
	
	/**
	 * Shared by the foreground notification and the server messages, so both get IMPORTANCE_HIGH.
	 */
	public static final String CHANNEL_FORE = "CHANNEL_NI";
	/**
	 * Differs from the id 0 used by addNotification, so messages never replace the foreground
	 * notification.
	 */
	private static final int CNOTIFY_FORE = 1;
	public static void createNotificationChannel(Context context) {
		// Creating a channel whose id already exists only updates its name and description, which
		// is why this is called before every notification.
		NotificationChannel serviceChannel = new NotificationChannel(
				CHANNEL_FORE,
				"CHANNEL_NUEVO_INCIDENTE",
				NotificationManager.IMPORTANCE_HIGH
		);
		serviceChannel.setDescription("CANAL PARA NUEVOS INCIDENTES");
		context.getSystemService(NotificationManager.class)
			.createNotificationChannel(serviceChannel);
		
	}
}
