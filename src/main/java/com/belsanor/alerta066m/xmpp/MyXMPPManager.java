/*
 * Wraps one Smack XMPP TCP connection for the app and turns app actions into chat messages, and
 * server replies into Android Handler messages. connect() starts a background task that opens the
 * connection. Smack then calls connected(), which logs in with the device IMEI and a stored
 * password. If the server rejects those credentials, createAccount registers them and reconnects.
 * Once authenticated, the class listens on every chat. Each outgoing method builds a chat message
 * to the single recipient from Util.getXMPPRecipient(), with a "tipo" Jive property naming the
 * request. processMessage reads the same "tipo" on replies and posts a matching Util code to
 * mHandler. setContext must be called before connect, because login and every send read IMEI,
 * phone and company from the context.
 */
package com.belsanor.alerta066m.xmpp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.chat.ChatMensaje;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.entidades.Parametro;
import com.belsanor.alerta066m.entidades.UsuarioMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovil066;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager.AutoReceiptMode;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * One instance is the connection listener, the chat manager listener and the message listener, so
 * the lifecycle, chat creation and incoming messages all come back to this object and share its
 * connection, context and handler.
 */
public class MyXMPPManager implements ConnectionListener, ChatManagerListener, ChatMessageListener{
	/**
	 * Read by login, createAccount and every send method through Util lookups; stays null until
	 * setContext is called.
	 */
	private Context context;
	/**
	 * Receives every result this class produces: decoded server replies from processMessage and
	 * the local image entry from sendImage, each as a Message whose what is a Util constant.
	 */
	private Handler mHandler;
	/**
	 * Created once in the constructor and reused across disconnect and connect cycles;
	 * ConnectionTask skips connecting when it already reports connected.
	 */
	private XMPPTCPConnection connection;
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread running the field
	 * initializer, so the manager has to be built on a thread that has a Looper, such as the main
	 * thread.
	 */
	private Handler uiHandler = new Handler();

	private FileTransferManager ftmanager = null;
	private OutgoingFileTransfer outgoing = null;

	/**
	 * Builds the connection configuration and the connection, but opens no socket; nothing goes
	 * over the network until connect() is called.
	 */
	public MyXMPPManager(Handler mHandler) {
		this.mHandler = mHandler;
		XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
	    // With SecurityMode.required the connection is abandoned if TLS cannot be negotiated, so
	    // the IMEI and password are never sent unencrypted.
	    builder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
	    builder.setServiceName("alertachat");
	    builder.setHost("xmpp.alertachat.example");
	    // Parsing the literal yields the port number 5222.
	    builder.setPort(Integer.parseInt("5222"));
	    builder.setDebuggerEnabled(Util.isDebugEnabled());
	    
	    // These static setters change the defaults for XMPPTCPConnection objects created
	    // afterwards, so they have to run before the constructor call below to take effect on this
	    // connection.
	    XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);
	    XMPPTCPConnection.setUseStreamManagementDefault(true);
	    
	    this.connection = new XMPPTCPConnection(builder.build());
	    // Blocking requests such as login and account creation wait up to 10000 ms (10 s) for a
	    // reply before Smack raises NoResponseException.
	    this.connection.setPacketReplyTimeout(10000);
	    // Registering here is what makes connected() and authenticated() run, and those two drive
	    // login and listener setup.
	    this.connection.addConnectionListener(this);
	}
	
	/**
	 * Returns at once; success or failure shows up only through the ConnectionListener callbacks
	 * and the task's log lines, not through a return value.
	 */
	public void connect(){
		new ConnectionTask().execute();
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Runs on a fresh thread so the blocking socket shutdown never runs on the caller's thread.
	 * The method returns before the disconnect finishes and gives no completion signal.
	 */
	public void disconnect() {
		new Thread(new Runnable() {
			public void run() {
				connection.disconnect();
			}
		}).start();
	}

	/**
	 * Logs in with the IMEI as user name, the stored password and the resource "MOVIL". A
	 * SASLErrorException means the server refused these credentials, and that is taken to mean the
	 * account does not exist yet, so registration follows. Any other failure is only printed, and
	 * no retry happens here.
	 */
	private void login() {
		try {
		this.connection.login(Util.getIMEI(context), Util.getClaveXMPP(context), "MOVIL");
		} catch (SASLErrorException e) {
			e.printStackTrace();
			createAccount();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Registers the IMEI and password through in-band registration on the already open connection.
	 * On success it drops the connection and opens it again, so that connected() runs login once
	 * more, this time against the new account.
	 */
	private void createAccount() {
		AccountManager accountManager = AccountManager.getInstance(connection);
		try {
			accountManager.createAccount(Util.getIMEI(context), Util.getClaveXMPP(context));
			Util.printDebugLog("** Cuenta creada con exito");

			// A separate thread keeps the 2 s pause off the thread that delivered the connected()
			// callback. disconnect() itself starts another thread, so the sleep gives it time to
			// close the socket before connect() checks isConnected and would otherwise skip
			// reconnecting.
			new Thread() {
				@Override
				public void run() {
					try {
						disconnect();
						sleep(2000);
						connect();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();

		} catch (XMPPException xe) {
			// Covers server-side refusals of the registration, for example when registration is
			// disabled; the account is not retried.
			Util.printDebugLog("** Error al crear la cuenta");
			Util.printException(xe);
		} catch (NotConnectedException e) {
			e.printStackTrace();
		} catch (NoResponseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null-safe check; each call writes a debug line, and every send guard calls it at least once.
	 */
	private boolean isConnected() {
		boolean isConnected = false;
		if (connection != null)
			isConnected = connection.isConnected();
		Util.printDebugLog("*** isConnected: " + isConnected);
		return isConnected;
	}

	/**
	 * Sends need both conditions: a connected but not yet logged-in stream would reject the chat
	 * message.
	 */
	private boolean isAutentificado() {
		boolean autentificado = false;
		if (isConnected() && connection.isAuthenticated()) {
			autentificado = true;
		} else {
			autentificado = false;
		}
		return autentificado;
	}

	/**
	 * Creates a new Chat to the fixed recipient on every call; chatCreated then attaches this
	 * listener to it. NotConnectedException is logged and rethrown so that callers can report
	 * failure. This path adds no common properties, so callers that use it directly set ciudad,
	 * produccion and build themselves.
	 */
	private void sendMessage(final Message message) throws NotConnectedException {

		try{
			ChatManager chatmanager = ChatManager.getInstanceFor(connection);
			Chat chat = chatmanager.createChat(Util.getXMPPRecipient());
			chat.sendMessage(message);
		}catch(SmackException.NotConnectedException e){
			Util.printException(e);
			throw e;
		}
	}
	
	/**
	 * Adds the current city (from Util.getCiudadActual), the production flag and the build number
	 * to every message that passes through it. It then delegates to sendMessage. Being
	 * synchronized, it sends only one message at a time per manager, while sendChatRequest and
	 * sendChatEnd go straight to sendMessage outside this lock.
	 */
	public synchronized void sendFinalMessage(Message message) throws NotConnectedException {
		if(!isAutentificado()){
			throw new SmackException.NotConnectedException();
		}
		JivePropertiesManager.addProperty(message, "ciudad", Util.getCiudadActual(context));
		JivePropertiesManager.addProperty(message, "produccion", String.valueOf(Util.PRODUCCION));
		JivePropertiesManager.addProperty(message, "build", String.valueOf(Util.BUILD));
		
		sendMessage(message);
	}

	/**
	 * Asks the server whether the extortion number list is newer than the given version. The
	 * answer comes back as tipo NUMEROS_EXTORSION in processMessage. The pre-check tests only the
	 * connection; if login has not finished, sendFinalMessage throws, and that also ends in false.
	 */
	private boolean sendCheckNumerosExtorsion(int version) {
		if (isConnected()) {
			Message message = new Message(Util.getXMPPRecipient(), Type.chat);
			JivePropertiesManager.addProperty(message, "tipo", "NUMEROS_EXTORSION");
			JivePropertiesManager.addProperty(message, "version", String.valueOf(version));
			message.setBody("ACTUALIZA LISTA EXTORSION: " + version);
			
			try {
				sendFinalMessage(message);
				return true;
			} catch (NotConnectedException e) {
				Util.printException(e);
				return false;
			}
		} else 
			return false;
	}
	
	/**
	 * Sends the installed build number; the server reply arrives as tipo VALIDA_VERSION_ANDROID
	 * and is posted as Util.MAIN_VERSION with the server's version in arg1.
	 */
	public void sendValidaVersion() throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "VALIDA_VERSION_ANDROID");
		JivePropertiesManager.addProperty(message, "versionCode", String.valueOf(Util.BUILD));
		message.setBody("VALIDA VERSION ANDROID (" + Util.BUILD + ")");
		sendFinalMessage(message);
	}

	/**
	 * Opens a chat session (tipo NC) with location, address, neighbourhood id, city and phone. The
	 * server answers with tipo NC carrying respuesta "error" when it refuses the request, or with
	 * NCB when the user is blocked. It bypasses sendFinalMessage, so ciudad here is the caller's
	 * argument, not Util.getCiudadActual.
	 */
	public void sendChatRequest(double latitud, double longitud, String direccion, String ciudad, boolean gps, int idColonia) 
			throws NotConnectedException{
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		
		JivePropertiesManager.addProperty(message, "tipo", "NC");
		JivePropertiesManager.addProperty(message, "latitud", String.valueOf(latitud));
		JivePropertiesManager.addProperty(message, "longitud", String.valueOf(longitud));
		JivePropertiesManager.addProperty(message, "direccion", direccion);
		JivePropertiesManager.addProperty(message, "idColonia", String.valueOf(idColonia));
		JivePropertiesManager.addProperty(message, "ciudad", ciudad);
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		// idCuentaTelefono gets the same phone value as telefono; the other chat and panic senders
		// do the same.
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		
		// Booleans go over the wire as "S" or "N"; processMessage reads the "EE" typing status in
		// the same form.
		JivePropertiesManager.addProperty(message, "gps", (gps ? "S" : "N"));
		JivePropertiesManager.addProperty(message, "idEmpresa", String.valueOf(Util.getIdEmpresa(context)));
		JivePropertiesManager.addProperty(message, "produccion", String.valueOf(Util.PRODUCCION));
		JivePropertiesManager.addProperty(message, "build", String.valueOf(Util.BUILD));
		message.setBody("NUEVO CHAT DE: " + Util.getTelefono(context));
		
		sendMessage(message);
	}
	
	/**
	 * Unlike its siblings, it reports failure as false instead of throwing. Both the
	 * not-authenticated case and a NotConnectedException during the send return false. orden
	 * numbers the message within the chat, so the server's tipo NR receipt can refer back to it.
	 */
	public boolean sendChatMessage(String mensaje, int orden, String idLlamada) {
		if(isAutentificado()){
			final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
			JivePropertiesManager.addProperty(message, "tipo", "MC");
			JivePropertiesManager.addProperty(message, "orden", String.valueOf(orden));
			JivePropertiesManager.addProperty(message, "mensaje", mensaje);
			JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
			JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
			JivePropertiesManager.addProperty(message, "idLlamada", idLlamada);
			message.setBody("MENSAJE DE CHAT (" + Util.getTelefono(context) + "): " + mensaje);
			try {
				sendFinalMessage(message);
				return true;
			} catch (NotConnectedException e) {
				return false;
			}
		} else
			return false; 
	}
	
	/**
	 * Tells the server that the operator message numbered orden in call idLlamada was received; it
	 * is the outgoing form of the NR receipt that processMessage also handles.
	 */
	public void sendChatMessageRecibido(int orden, String idLlamada) throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "NR");
		JivePropertiesManager.addProperty(message, "orden", String.valueOf(orden));
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idLlamada", idLlamada);
		message.setBody("MENSAJE DE CHAT RECIBIDO (" + Util.getTelefono(context) + "): " + orden);
		sendFinalMessage(message);
	}
	
	/**
	 * Reports whether the user is typing as "S"/"N"; the operator side's status comes back as tipo
	 * EE and is mapped to the two CHAT_STATE_ESTATUS_ESCRITURA codes.
	 */
	public void sendEstatusEscritura(boolean estatus, String idLlamada) throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "EE");
		JivePropertiesManager.addProperty(message, "estatus", (estatus ? "S" : "N"));
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idLlamada", idLlamada);
		message.setBody("EL USUARIO ESTA ESCRIBIENDO (" + Util.getTelefono(context) + "): " + (estatus ? "S" : "N"));
		sendFinalMessage(message);
	}
	
	/**
	 * Sends a location inside an active chat; cadena goes only into the readable body, not into a
	 * property, so the coordinates and ids travel only in the properties.
	 */
	public void sendChatLocation(double latitud, double longitud, String idLlamada, String cadena) throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "CL");
		JivePropertiesManager.addProperty(message, "latitud", String.valueOf(latitud));
		JivePropertiesManager.addProperty(message, "longitud", String.valueOf(longitud));
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idLlamada", idLlamada);
		message.setBody("UBICACION DE CHAT RECIBIDA (" + Util.getTelefono(context) + ") " + cadena + ": (" + latitud + ", " + longitud + ")");
		sendFinalMessage(message);
	}
	
	/**
	 * Ends the chat from the phone side (tipo TC). Like sendChatRequest it calls sendMessage
	 * directly, so it sets ciudad, produccion and build itself and does not take the
	 * sendFinalMessage lock.
	 */
	public void sendChatEnd(String idLlamada, String ciudad) throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "TC");
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idLlamada", idLlamada);
		JivePropertiesManager.addProperty(message, "ciudad", ciudad);
		JivePropertiesManager.addProperty(message, "produccion", String.valueOf(Util.PRODUCCION));
		JivePropertiesManager.addProperty(message, "build", String.valueOf(Util.BUILD));
		message.setBody("CHAT TERMINADO POR EL USUARIO MOVIL (" + Util.getTelefono(context) + ")");
		sendMessage(message);
	}
	
	/**
	 * Sends a location tied to a phone call (tipo LL), identifying the sender by logged-in user
	 * id, phone, IMEI and company id.
	 */
	public void sendLlamadaLocation(double latitud, double longitud, String cadena) throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "LL");
		JivePropertiesManager.addProperty(message, "idUsuario", String.valueOf(Util.getUsuarioConectado(context)));
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "latitud", String.valueOf(latitud));
		JivePropertiesManager.addProperty(message, "longitud", String.valueOf(longitud));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "imei", Util.getIMEI(context));
		JivePropertiesManager.addProperty(message, "idEmpresa", String.valueOf(Util.getIdEmpresa(context)));
		
		message.setBody("UBICACION DE LLAMADA (" + Util.getTelefono(context) + ") " + cadena + ": (" + latitud + ", " + longitud + ") - ID_PERSONA: " + Util.getUsuarioConectado(context));
		sendFinalMessage(message);
	}
	
	/**
	 * Raises a panic alert (tipo PA) with full location and device identity. A refusal comes back
	 * as tipo PA with respuesta "error", and a block comes back as PAB. Both are posted as
	 * PANICO_STATE codes.
	 */
	public void sendPanico(double latitud, double longitud, String direccion, String ciudad, boolean gps, int idColonia) 
			throws NotConnectedException{
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		
		JivePropertiesManager.addProperty(message, "tipo", "PA");
		JivePropertiesManager.addProperty(message, "latitud", String.valueOf(latitud));
		JivePropertiesManager.addProperty(message, "longitud", String.valueOf(longitud));
		JivePropertiesManager.addProperty(message, "direccion", direccion);
		JivePropertiesManager.addProperty(message, "idColonia", String.valueOf(idColonia));
		JivePropertiesManager.addProperty(message, "ciudad", ciudad);
		JivePropertiesManager.addProperty(message, "gps", (gps ? "S" : "N"));
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "produccion", String.valueOf(Util.PRODUCCION));
		JivePropertiesManager.addProperty(message, "build", String.valueOf(Util.BUILD));
		JivePropertiesManager.addProperty(message, "imei", Util.getIMEI(context));
		JivePropertiesManager.addProperty(message, "idEmpresa", String.valueOf(Util.getIdEmpresa(context)));
		
		message.setBody("PANICO ACTIVADO (" + Util.getTelefono(context) + "): (" + latitud + ", " + longitud + ") - " + ciudad);
		sendFinalMessage(message);
	}
	
	/**
	 * Cancels an active panic alert (tipo PD); only phone and IMEI identify the device, with no
	 * location.
	 */
	public void sendDetenerPanico() throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "PD");
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "imei", Util.getIMEI(context));
		message.setBody("DETENER PANICO (" + Util.getTelefono(context) + ")");
		sendFinalMessage(message);
	}
	
	/**
	 * Follow-up location during a panic (tipo PL), carrying the same identity fields as
	 * sendLlamadaLocation.
	 */
	public void sendPanicoLocation(double latitud, double longitud, String cadena) throws NotConnectedException {
		if(!isAutentificado())
			throw new SmackException.NotConnectedException();
		
		final Message message = new Message(Util.getXMPPRecipient(), Type.chat);
		JivePropertiesManager.addProperty(message, "tipo", "PL");
		JivePropertiesManager.addProperty(message, "idUsuario", String.valueOf(Util.getUsuarioConectado(context)));
		JivePropertiesManager.addProperty(message, "telefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "latitud", String.valueOf(latitud));
		JivePropertiesManager.addProperty(message, "longitud", String.valueOf(longitud));
		JivePropertiesManager.addProperty(message, "idCuentaTelefono", Util.getTelefono(context));
		JivePropertiesManager.addProperty(message, "imei", Util.getIMEI(context));
		JivePropertiesManager.addProperty(message, "idEmpresa", String.valueOf(Util.getIdEmpresa(context)));
		
		message.setBody("UBICACION DE PANICO RECIBIDA (" + Util.getTelefono(context) + ")" + cadena + ": (" + latitud + ", " + longitud + ")");
		sendFinalMessage(message);
	}

	/**
	 * Sends nothing over XMPP. It only posts a ChatMensaje holding the image path and a time label
	 * to mHandler, so the image appears in the conversation. When the connection is down the label
	 * is "00:00".
	 */
	public void sendImage(final String rutaImagen, final String clave) {
		String minutos;
		try {
			if (isConnected()) {
				Calendar c = Calendar.getInstance();
				// Pads single-digit minutes: minute 7 gives "0" + 7 = "07", while minute 42 gives
				// "" + 42 = "42".
				minutos = c.get(Calendar.MINUTE) <= 9 ? "0" : "";
				minutos += c.get(Calendar.MINUTE);
				// Calendar.HOUR is the 12-hour field (0 to 11), so 14:07 becomes "2:07" and 12:30
				// becomes "0:30".
				String hora = c.get(Calendar.HOUR) + ":" + minutos;
				ChatMensaje chatMensajeDto = new ChatMensaje(rutaImagen, null, hora);
				mHandler.obtainMessage(Util.CHAT_STATE_SEND_IMAGE, -1, -1, chatMensajeDto).sendToTarget();
			} else {
				ChatMensaje chatMensajeDto = new ChatMensaje(rutaImagen, null, "00:00");
				mHandler.obtainMessage(Util.CHAT_STATE_SEND_IMAGE, -1, -1, chatMensajeDto).sendToTarget();
				Util.printDebugLog("*** XMPP not connected");
			}
		} catch (Exception e) {
			// Any failure while building or posting the entry is logged and swallowed; the caller
			// gets no signal.
			Util.printException(e);
			Util.printDebugLog("ERROR: " + e.getMessage());
		}
	}

	/************* ConnectionListener Callbacks ********************/
	@Override
	public void connected(XMPPConnection connection) {
		// Called once the stream is up. Login runs only if the stream is not already
		// authenticated, which it can be after a stream-management resumption.
		Log.d("xmpp", "Connected!");
		
		if(!this.connection.isAuthenticated()) {
	         login();
	    }
	}

	@Override
	public void authenticated(XMPPConnection connection, boolean resumed) {
		Log.d("xmpp", "Authenticated!");
		ChatManager chatManager = ChatManager.getInstanceFor(this.connection);
		chatManager.addChatListener(this);
	}

	@Override
	public void connectionClosed() {
		// This and the remaining lifecycle callbacks only log; none of them changes state or
		// starts a reconnect from this class.
		Log.d("xmpp", "ConnectionCLosed!");
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d("xmpp", "ConnectionClosedOn Error!");
	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.d("xmpp", "Reconnectingin " + seconds);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d("xmpp", "ReconnectionFailed!");
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d("xmpp", "ReconnectionSuccessful");
	}
	/************* ChatListener Callbacks **************************/
	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// Applies to chats opened locally by sendMessage as well as chats opened by the server, so
		// a reply on any chat reaches processMessage.
		chat.addMessageListener(this);
	}

	@Override
	public void processMessage(final Chat chat, final Message message) {
		// Every incoming message is expected to carry a "tipo" property. It is compared
		// case-insensitively below, while the nested "estatus" and "respuesta" values use exact
		// equals, except in the EE branch. Numeric properties go through Integer.parseInt, which
		// throws NumberFormatException on missing or non-numeric text.
		String tipo = (String) JivePropertiesManager.getProperty(message, "tipo");
		if (tipo.equalsIgnoreCase("VALIDA_VERSION_ANDROID")) {
			String versionCode = (String) JivePropertiesManager.getProperty(message, "versionCode");
			// The server's version number travels in arg1 of the Handler message; arg2 stays -1.
			int version = Integer.parseInt(versionCode);
			mHandler.obtainMessage(Util.MAIN_VERSION, version, -1).sendToTarget();
		} else if (tipo.equalsIgnoreCase("NUMEROS_EXTORSION")) {
			String versionCode = (String) JivePropertiesManager.getProperty(message, "version");
			int version = Integer.parseInt(versionCode);
			mHandler.obtainMessage(Util.SERVICE_STATE_UPDATE_EXTORTION, version, -1).sendToTarget();
		} else if (tipo.equalsIgnoreCase("PARAMETROS")) {
			// Only one parameter, "solicitarCorreo", is put into the list that is posted to the
			// handler.
			List<Parametro> parametros = new ArrayList<Parametro>();
			Parametro solicitarCorreo = new Parametro("solicitarCorreo", 
					(String) JivePropertiesManager.getProperty(message, "solicitarCorreo"));
			parametros.add(solicitarCorreo);
			
			// These city phone-number values are written into static fields of Util rather than
			// into the posted message, so they change global state for any code that reads those
			// fields later.
			Util.ARRAY_PANICO_NUMBER_CALL_MEXICALI = (String) JivePropertiesManager.getProperty(message, "panicoNumberMexicali");
			Util.ARRAY_PANICO_NUMBER_CALL_TIJUANA = (String) JivePropertiesManager.getProperty(message, "panicoNumberTijuana");
			Util.ARRAY_PANICO_NUMBER_CALL_ENSENADA = (String) JivePropertiesManager.getProperty(message, "panicoNumberEnsenada");
			Util.ARRAY_PANICO_NUMBER_CALL_TECATE = (String) JivePropertiesManager.getProperty(message, "panicoNumberTecate");
			Util.ARRAY_PANICO_NUMBER_CALL_ROSARITO = (String) JivePropertiesManager.getProperty(message, "panicoNumberRosarito");
			Util.ARRAY_PANICO_NUMBER_CALL_SAN_QUINTIN = (String) JivePropertiesManager.getProperty(message, "panicoNumberSanQuintin");
			Util.ARRAY_PANICO_NUMBER_CALL_SAN_FELIPE = (String) JivePropertiesManager.getProperty(message, "panicoNumberSanFelipe");
			
			// The two-argument obtainMessage puts the list in obj and leaves arg1 and arg2 at 0.
			mHandler.obtainMessage(Util.LOGIN_STATE_GET_PARAMETROS, parametros).sendToTarget();
		} else if (tipo.equalsIgnoreCase("CU")) {
			String estatus = (String) JivePropertiesManager.getProperty(message, "estatus");
			Util.printDebugLog("** estatus: " + estatus);
			if (estatus.equals("EQUIPO_REGISTRADO")) {
				int idUsuario = Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idUsuario"));
				String telefono = (String) JivePropertiesManager.getProperty(message, "telefono");
				String correo = (String) JivePropertiesManager.getProperty(message, "correo");
				String solicitarCorreo = (String) JivePropertiesManager.getProperty(message, "solicitarCorreo");
				// The three values are joined with ":@:", for example "T:@:C:@:S"; a missing
				// property becomes the text "null" through string concatenation.
				String telefonoCadena = telefono + ":@:" + correo + ":@:" + solicitarCorreo;
				// arg1 carries the user id and obj the joined string; the three estatus cases
				// below differ only in the what code.
				mHandler.obtainMessage(Util.LOGIN_STATE_EQUIPO_REGISTRADO, idUsuario, -1, telefonoCadena).sendToTarget();
			} else if (estatus.equals("EQUIPO_NUEVO")) {
				int idUsuario = Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idUsuario"));
				String telefono = (String) JivePropertiesManager.getProperty(message, "telefono");
				String correo = (String) JivePropertiesManager.getProperty(message, "correo");
				String solicitarCorreo = (String) JivePropertiesManager.getProperty(message, "solicitarCorreo");
				String telefonoCadena = telefono + ":@:" + correo + ":@:" + solicitarCorreo;
				mHandler.obtainMessage(Util.LOGIN_STATE_EQUIPO_NUEVO, idUsuario, -1, telefonoCadena).sendToTarget();
			} else if (estatus.equals("USUARIO_NUEVO")) {
				int idUsuario = Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idUsuario"));
				String telefono = (String) JivePropertiesManager.getProperty(message, "telefono");
				String correo = (String) JivePropertiesManager.getProperty(message, "correo");
				String solicitarCorreo = (String) JivePropertiesManager.getProperty(message, "solicitarCorreo");
				String telefonoCadena = telefono + ":@:" + correo + ":@:" + solicitarCorreo;
				mHandler.obtainMessage(Util.LOGIN_STATE_USUARIO_NUEVO, idUsuario, -1, telefonoCadena).sendToTarget();
			} else if (estatus.equals("ERROR")) {
				// Error carries no payload; an estatus value matching none of the four cases posts
				// nothing.
				mHandler.obtainMessage(Util.LOGIN_STATE_ERROR).sendToTarget();
			}
		} else if (tipo.equalsIgnoreCase("OP")) {
			// Both objects are created for every OP message but filled and sent only in the PERFIL
			// case.
			UsuarioMovilBasico usuarioMovilBasicoDto = new UsuarioMovilBasico();
			UsuarioMovil066 usuarioMovil066Dto = new UsuarioMovil066();
			String estatus = (String) JivePropertiesManager.getProperty(message, "estatus");
			if (estatus.equals("PERFIL")) {
				usuarioMovilBasicoDto.setIdUsuario(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idUsuario")));
				usuarioMovilBasicoDto.setNombre((String) JivePropertiesManager.getProperty(message, "nombre"));
				usuarioMovilBasicoDto.setaPaterno((String) JivePropertiesManager.getProperty(message, "aPaterno"));
				usuarioMovilBasicoDto.setaMaterno((String) JivePropertiesManager.getProperty(message, "aMaterno"));
				usuarioMovilBasicoDto.setSexo((String) JivePropertiesManager.getProperty(message, "sexo"));
				usuarioMovilBasicoDto.setFechaNacimiento((String) JivePropertiesManager.getProperty(message, "fechaNacimiento"));
				usuarioMovilBasicoDto.setIdMunicipio(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idMunicipio")));
				usuarioMovilBasicoDto.setTelefono((String) JivePropertiesManager.getProperty(message, "telefono"));
				usuarioMovilBasicoDto.setCorreoPersonal((String) JivePropertiesManager.getProperty(message, "correo"));
				usuarioMovil066Dto.setIdTipoSangre(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idTipoSangre")));
				usuarioMovil066Dto.setAlergiasMedicamentos((String) JivePropertiesManager.getProperty(message, "alergiasMedicamentos"));
				usuarioMovil066Dto.setAlergiasAlimentos((String) JivePropertiesManager.getProperty(message, "alergiasAlimentos"));
				usuarioMovil066Dto.setPadecimientos((String) JivePropertiesManager.getProperty(message, "padecimientos"));
				usuarioMovil066Dto.setMedicamentos((String) JivePropertiesManager.getProperty(message, "medicamentos"));
				usuarioMovil066Dto.setInformacionAdicional((String) JivePropertiesManager.getProperty(message, "informacionAdicional"));
				
				// Joins the basic profile and the medical data into one object posted as obj.
				UsuarioMovil usuarioMovilDto = new UsuarioMovil(usuarioMovilBasicoDto, usuarioMovil066Dto);
				mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_PERFIL, -1, -1, usuarioMovilDto).sendToTarget();
			} else if (estatus.equals("CONTACTO")) {
				ContactoAlerta066 contactoAlerta066Dto = new ContactoAlerta066();
				contactoAlerta066Dto.setIdContacto(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idContacto")));
				contactoAlerta066Dto.setIdUsuario(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idUsuario")));
				contactoAlerta066Dto.setNombre((String) JivePropertiesManager.getProperty(message, "nombre"));
				contactoAlerta066Dto.setaPaterno((String) JivePropertiesManager.getProperty(message, "aPaterno"));
				contactoAlerta066Dto.setaMaterno((String) JivePropertiesManager.getProperty(message, "aMaterno"));
				contactoAlerta066Dto.setParentesco(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "parentesco")));
				contactoAlerta066Dto.setFechaNacimiento((String) JivePropertiesManager.getProperty(message, "fechaNacimiento"));
				contactoAlerta066Dto.setTelefono((String) JivePropertiesManager.getProperty(message, "telefono"));
				contactoAlerta066Dto.setCalle((String) JivePropertiesManager.getProperty(message, "calle"));
				contactoAlerta066Dto.setNumero((String) JivePropertiesManager.getProperty(message, "numero"));
				contactoAlerta066Dto.setIdTipoSangre(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idTipoSangre")));
				contactoAlerta066Dto.setIdMunicipio(Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idMunicipio")));
				contactoAlerta066Dto.setReferencias((String) JivePropertiesManager.getProperty(message, "referencias"));
				// Contact data goes out as one object in obj, with arg1 and arg2 left at -1.
				mHandler.obtainMessage(Util.LOGIN_STATE_OBTENER_CONTACTO, -1, -1, contactoAlerta066Dto).sendToTarget();
			} else if (estatus.equals("PERFIL_COMPLETO")) {
				mHandler.obtainMessage(Util.LOGIN_STATE_PERFIL_COMPLETO).sendToTarget();
			} else if (estatus.equals("ERROR")) {
				mHandler.obtainMessage(Util.LOGIN_STATE_ERROR).sendToTarget();
			}
		} else if (tipo.equalsIgnoreCase("CC")) {
			String estatus = (String) JivePropertiesManager.getProperty(message, "estatus");
			if (estatus.equals("CORRECTO")) {
				mHandler.obtainMessage(Util.CONFIRMACION_STATE_CORRECTO).sendToTarget();
			} else if (estatus.equals("EQUIOCADO")) {
				mHandler.obtainMessage(Util.CONFIRMACION_STATE_EQUIVOCADO).sendToTarget();
			} else if (estatus.equals("NO_EXISTE")) {
				mHandler.obtainMessage(Util.CONFIRMACION_STATE_NO_EXISTE).sendToTarget();
			}
		} else if (tipo.equalsIgnoreCase("RD")) {
			mHandler.obtainMessage(Util.LOGIN_STATE_DISPOSITIVO).sendToTarget();
		} else if (tipo.equalsIgnoreCase("PC")) {
			mHandler.obtainMessage(Util.PERFIL_STATE_PROBAR_CONEXION_OK).sendToTarget();
		} else if (tipo.equalsIgnoreCase("NCA")) {
			// The new contact id goes in arg1; obj is null.
			int idContacto = Integer.parseInt((String) JivePropertiesManager.getProperty(message, "idContacto"));
			mHandler.obtainMessage(Util.PERFIL_ALERTA_NUEVO_CONTACTO, idContacto, -1, null).sendToTarget();
		} else if (tipo.equalsIgnoreCase("ECA")) {
			mHandler.obtainMessage(Util.PERFIL_ALERTA_EDITAR_CONTACTO).sendToTarget();
		} else if (tipo.equalsIgnoreCase("NT")) {
			String tipoNotificacion = (String) JivePropertiesManager.getProperty(message, "tipoNotificacion");
			String tituloEsp = (String) JivePropertiesManager.getProperty(message, "tituloEsp");
			String mensajeEsp = (String) JivePropertiesManager.getProperty(message, "mensajeEsp");
			String tituloIng = (String) JivePropertiesManager.getProperty(message, "tituloIng");
			String mensajeIng = (String) JivePropertiesManager.getProperty(message, "mensajeIng");
			// Joined with single colons in a fixed order, for example "A:B:C:D:E" for type,
			// Spanish title, Spanish text, English title and English text.
			String cadena = tipoNotificacion + ":" + tituloEsp + ":" + mensajeEsp + ":" + tituloIng + ":" + mensajeIng;
			mHandler.obtainMessage(Util.NOTIFICACION_STATE_MENSAJE, -1, -1, cadena).sendToTarget();
		} else if (tipo.equalsIgnoreCase("NC")) {
			String respuesta = (String) JivePropertiesManager.getProperty(message, "respuesta");
			String mensaje = (String) JivePropertiesManager.getProperty(message, "mensaje");
			// Only "error" answers are forwarded; any other respuesta value for NC is dropped
			// without a message.
			if (respuesta.equals("error")) {
				mHandler.obtainMessage(Util.CHAT_STATE_REQUEST_OUT, -1, -1, mensaje).sendToTarget();
			}
		} else if (tipo.equalsIgnoreCase("NCB")) {
			String mensaje = (String) JivePropertiesManager.getProperty(message, "mensaje");
			mHandler.obtainMessage(Util.CHAT_STATE_REQUEST_BLOCKED, -1, -1, mensaje).sendToTarget();
		} else if (tipo.equalsIgnoreCase("MC")) {
			String mensaje = (String) JivePropertiesManager.getProperty(message, "mensaje");
			String tipoOperador = (String) JivePropertiesManager.getProperty(message, "tipoOperador");
			String orden = (String) JivePropertiesManager.getProperty(message, "orden");
			String idLlamada = (String) JivePropertiesManager.getProperty(message, "idLlamada");
			// trim allows whitespace around the number, so " 3 " parses to 3.
			int ordenInt = Integer.parseInt(orden.trim());
			// Stays 0 when tipoOperador matches none of the five known roles, so the receiver sees
			// icon 0 for an unknown sender type.
			int icono = 0;
			if (tipoOperador.equalsIgnoreCase("operador")) {
				icono = Util.CHAT_ICON_OPERADOR;
			} else if (tipoOperador.equalsIgnoreCase("policia")) {
				icono = Util.CHAT_ICON_POLICIA;
			} else if (tipoOperador.equalsIgnoreCase("cruzroja")) {
				icono = Util.CHAT_ICON_CRUZ_ROJA;
			} else if (tipoOperador.equalsIgnoreCase("supervisor")) {
				icono = Util.CHAT_ICON_SUPERVISOR;
			} else if (tipoOperador.equalsIgnoreCase("bombero")) {
				icono = Util.CHAT_ICON_BOMBERO;
			}
			// arg1 is the sender icon, arg2 the message number, and obj is idLlamada and the text
			// joined with ":@:", for example "L:@:M".
			mHandler.obtainMessage(Util.CHAT_STATE_READ, icono, ordenInt, idLlamada + ":@:" + mensaje).sendToTarget();
		} else if (tipo.equalsIgnoreCase("TOC")) {
			mHandler.obtainMessage(Util.CHAT_STATE_TIMEOUT).sendToTarget();
		} else if (tipo.equalsIgnoreCase("NR")) {
			String orden = (String) JivePropertiesManager.getProperty(message, "orden");
			mHandler.obtainMessage(Util.CHAT_STATE_NOTIF_RECIBIDO, -1, -1, orden).sendToTarget();
		} else if (tipo.equalsIgnoreCase("EE")) {
			String estatus = (String) JivePropertiesManager.getProperty(message, "estatus");
			// Unlike the other estatus checks this one ignores case, matching the "S"/"N" that
			// sendEstatusEscritura sends.
			if (estatus.equalsIgnoreCase("S")) {
				mHandler.obtainMessage(Util.CHAT_STATE_ESTATUS_ESCRITURA_SI).sendToTarget();
			} else if (estatus.equalsIgnoreCase("N")) {
				mHandler.obtainMessage(Util.CHAT_STATE_ESTATUS_ESCRITURA_NO).sendToTarget();
			}
		} else if (tipo.equalsIgnoreCase("TC")) {
			String idLlamada = (String) JivePropertiesManager.getProperty(message, "idLlamada");
			// The two-argument obtainMessage puts the call id in obj with arg1 and arg2 at 0.
			mHandler.obtainMessage(Util.CHAT_STATE_END, idLlamada).sendToTarget();
		} else if (tipo.equalsIgnoreCase("PA")) {
			String respuesta = (String) JivePropertiesManager.getProperty(message, "respuesta");
			String mensaje = (String) JivePropertiesManager.getProperty(message, "mensaje");
			// As with NC, only "error" answers to a panic are forwarded.
			if (respuesta.equals("error")) {
				mHandler.obtainMessage(Util.PANICO_STATE_REQUEST_OUT, -1, -1, mensaje).sendToTarget();
			}
		} else if (tipo.equalsIgnoreCase("PAB")) {
			String mensaje = (String) JivePropertiesManager.getProperty(message, "mensaje");
			mHandler.obtainMessage(Util.PANICO_STATE_REQUEST_BLOCKED, -1, -1, mensaje).sendToTarget();
		}
	}

	/**
	 * Runs the blocking connect off the calling thread. Each connect() creates a new task, so the
	 * synchronized doInBackground locks only that task instance and does not stop two connect
	 * attempts from running at once.
	 */
	class ConnectionTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Returns false when the connection is already up. Otherwise it returns true after trying,
		 * whether or not the connection succeeded, because every failure is only logged.
		 */
		protected synchronized Boolean doInBackground(Void... params) {
			if (connection.isConnected()){
				return false;
			}
			Log.d("Connect() Function", "MyXMPPManager connecting....");
			try {
				// Opening the stream is what triggers connected() and, through it, login.
				connection.connect();
				DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
				// In always mode Smack answers every incoming message that asks for a delivery
				// receipt.
				receiptManager.setAutoReceiptMode(AutoReceiptMode.always);
				// Receipts for messages this app sent are received but ignored, since the listener
				// returns without acting.
				receiptManager.addReceiptReceivedListener(new ReceiptReceivedListener() {
			        public void onReceiptReceived(String fromid, String toid, String msgid, Stanza packet) {
			        	return;
			        }
			    });
			} catch (IOException e) {
				Log.e("(MyXMPPManager)", "IOException: " + e.getMessage());
			} catch (SmackException e) {
				Log.e("(MyXMPPManager)", "SMACKException: " + e.getMessage());
			} catch (XMPPException e) {
				Log.e("connect(MyXMPPManager)", "XMPPException: "
						+ e.getMessage());
			}
			return true;
		}
	}
}
