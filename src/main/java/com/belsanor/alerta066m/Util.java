/*
 * Holds the app's process-wide settings and small helpers: switches, request and state codes,
 * server and storage names, and static mutable flags that any caller can read or change without
 * locking. Per-user data and UI choices are saved through private typed helpers that open a named
 * SharedPreferences file in private mode. Most reads catch errors and fall back to a default.
 * Writes go through apply, except setFirstMap and setShowSplash, which use commit. The network
 * helpers query ConnectivityManager and the interface list. Chat photos over 150 KiB go through
 * compressImageIfNeeded, which decodes the file, rotates it by its EXIF orientation, scales it
 * with getImageReduced2 and writes a JPEG copy whose path it returns.
 */
package com.belsanor.alerta066m;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;

/**
 * Every member is static, so the non-final fields below are one copy per process, shared by every
 * activity and service that touches them.
 */
public class Util {

    /**
     * Both are false, so isDebugEnabled returns false and printException and printDebugLog emit
     * nothing until one of them is set to true.
     */
    private static final boolean DEBUG = false;
    private static final boolean FORCE_LOG = false;

    public static final boolean IGNORAR_VALIDACION_GPS = false;
    public static final boolean SEND_CALL_LOCATION_VIA_WS = true;
    public static final boolean SEND_PANICO_VIA_WS = true;
    public static final boolean PANICO_AUTOANSWER_ENABLED = true;
    public static final boolean SEND_IMAGEN_CHAT_VIA_WS = true;

    public static final boolean FORZAR_UBICACION_CHAT = false;
    public static final boolean FALSE_LOCATION = false;
    public static final String CIUDAD_FORZADA = "ROSARITO";
    public static final boolean FORZAR_CIUDAD = false;
    public static final boolean FORZAR_SELECCION_MUNICIPIO = false;

    public static final boolean ENABLE_PERFIL_EMPRESA = true;

    public static final boolean USE_LOCAL_LAN = false;

    /**
     * BUILD is not final and starts at 0 until some code assigns it, so it equals PRODUCCION (1)
     * only after an explicit assignment.
     */
    public static int BUILD;
    public static final int PRODUCCION = 1;

    public static final boolean ENVIAR_LOGIN = false;


    //Configuraciones iniciales
    public static final boolean VERIFICAR_VERSION_APP = true;

    /**
     * Enum ordinals follow declaration order, so inserting a constant in the middle shifts the
     * ordinal of every later one; anything that stores ordinals would then read the wrong
     * constant.
     */
    public static enum Parametro {NUM_EXTOR_VERSION,
        ACTUALIZAR_LISTA_EXTORSION,
        CHECK_NUMEROS_EXTORSION,
        solicitarCorreo,
        OCULTAR_AVISO_GPS,
        OCULTAR_AVISO_MODO_SILENCIOSO,
        GCM_ID,
        ACTIVAR_AVISO_EXTORSION,
        ACTIVAR_PERFIL_EMPRESA,
        MOSTRAR_RC_AVISO,
        MOSTRAR_SPLASH
    }

    /**
     * These flags are plain static fields with no volatile or locking, so a write on one thread is
     * not guaranteed to be seen at once by another.
     */
    public static boolean chatActivado = false;
    public static boolean panicoActivado = false;
    /**
     * Set once when the class is loaded, so it marks the first use of Util in this process rather
     * than a user action.
     */
    public static Date inicioSistema = new Date();
    public static boolean descargandoNumerosExtorsion = false;
    public static final boolean VALIDAR_PERFIL_EMPRESA = true;
    public static final String EMERGENCIAS_NUMBER_CALL = "911";
    public static final int CHAT_INTERVAL_LOCATION_TIME = 5;
    public static final int CHAT_INTERVAL_LOCATION_DISTANCE = 5;
    public static final int CHAT_REQUEST_TIMEOUT = 300;
    public static final int DISPONIBILIDAD_CHAT = 0;
    public static final int DISPONIBILIDAD_PANICO = 1;
    public static final int DISPONIBILIDAD_PANICO_MUJERES = 2;
    public static final int SPLASH_TIMER = 2;
    public static final int LOGIN_REQUEST_TIMEOUT = 60;
    public static final int CHAT_ICON_USUARIO = 1;
    public static final int CHAT_ICON_OPERADOR = 2;
    public static final int CHAT_ICON_POLICIA = 3;
    public static final int CHAT_ICON_CRUZ_ROJA = 4;
    public static final int CHAT_ICON_SUPERVISOR = 5;
    public static final int CHAT_ICON_BOMBERO = 6;
    /**
     * These int codes are compared only by value, so two codes that the same switch or result
     * handler can receive must hold different numbers; a new code needs a value not already taken
     * in that group.
     */
    public static final int ACTIVITY_MAIN = 1;
    public static final int ACTIVITY_CHAT = 2;
    public static final int ACTIVITY_ALERTA_PERSONAL = 3;
    public static final int ACTIVITY_PERFIL = 4;
    public static final int ACTIVITY_ALERTA_066 = 5;
    public static final int RESULT_NONE = 6;
    public static final int RESULT_CLOSE_ALL = 7;
    public static final int RESULT_CLOSE_CONFIRMACION = 8;
    public static final int RESULT_AGREGAR_CONTACTO = 9;
    public static final int RESULT_EDITAR_CONTACTO = 10;
    public static final int RESULT_ENABLE_GPS_CONF = 11;
    public static final int RESULT_LOGOUT = 12;
    public static final int CHAT_TAKE_PICTURE = 13;
    public static final int CHAT_TAKE_PICTURE_OK = 14;
    public static final int CHAT_SELECT_PICTURE = 15;
    public static final int CHAT_ENABLE_GPS = 16;
    public static final int MAIN_ENABLE_GPS = 17;
    public static final int MAIN_LOCATION = 18;
    public static final int MAIN_VERSION = 19;
    public static final int MAIN_NAVDRAW_PERFIL = 20;
    public static final int MAIN_NAVDRAW_MEDICO = 21;
    public static final int MAIN_NAVDRAW_ACTIVAR_089 = 22;
    public static final int MAIN_NAVDRAW_ACTIVAR_EMPRESA = 23;
    public static final int MAIN_NAVDRAW_PERFIL_EMPRESA = 24;
    public static final int MAIN_NAVDRAW_ESTADISTICAS = 25;
    public static final int MAIN_NAVDRAW_DEMO = 26;
    public static final int MAIN_NAVDRAW_MAPA = 27;
    public static final int MAIN_NAVDRAW_DENUNCIA = 28;
    public static final int MAIN_NAVDRAW_ESCOLTA = 29;
    public static final int MAIN_NAVDRAW_AMBER = 30;
    public static final int MAIN_NAVDRAW_GUIA = 31;
    public static final int MAIN_NAVDRAW_AYUDA = 32;
    public static final int MAIN_NAVDRAW_LOGOUT = 33;
    public static final int MAIN_NAVDRAW_POLITICA = 34;
    public static final int MAIN_NAVDRAW_TUTORIAL = 35;
    public static final int MAIN_NAVDRAW_FIREBASE = 999;
    public static final int MAPA_NAVDRAW_MEXICALI = 34;
    public static final int MAPA_NAVDRAW_TIJUANA = 35;
    public static final int MAPA_NAVDRAW_ENSENADA = 36;
    public static final int MAPA_NAVDRAW_TECATE = 37;
    public static final int MAPA_NAVDRAW_ROSARITO = 38;
    public static final int MAPA_NAVDRAW_SAN_QUINTIN = 39;
    public static final int MAPA_NAVDRAW_SAN_FELIPE = 40;
    public static final int MAPA_NAVDRAW_INUNDACIONES = 41;
    public static final int MAPA_NAVDRAW_ENCHARCAMIENTOS = 42;
    public static final int SERVICE_STATE_TOAST = 43;
    public static final int SERVICE_STATE_REFRESH = 44;
    public static final int SERVICE_STATE_UPDATE_EXTORTION = 45;
    public static final int CHAT_STATE_REQUEST_OUT = 46;
    public static final int CHAT_STATE_REQUEST_BLOCKED = 47;
    public static final int CHAT_STATE_WRITE = 48;
    public static final int CHAT_STATE_READ = 49;
    public static final int CHAT_STATE_SEND_IMAGE = 50;
    public static final int CHAT_STATE_SEND_LOCATION = 51;
    public static final int CHAT_STATE_ESTATUS_ESCRITURA_SI = 52;
    public static final int CHAT_STATE_ESTATUS_ESCRITURA_NO = 53;
    public static final int CHAT_STATE_NOTIF_RECIBIDO = 54;
    public static final int CHAT_STATE_TIMEOUT = 55;
    public static final int CHAT_STATE_END = 56;
    public static final int LOGIN_STATE_GET_PARAMETROS = 57;
    public static final int LOGIN_STATE_EQUIPO_REGISTRADO = 58;
    public static final int LOGIN_STATE_EQUIPO_NUEVO = 59;
    public static final int LOGIN_STATE_USUARIO_NUEVO = 60;
    public static final int LOGIN_STATE_OBTENER_PERFIL = 61;
    public static final int LOGIN_STATE_OBTENER_CONTACTO = 62;
    public static final int LOGIN_STATE_PERFIL_COMPLETO = 63;
    public static final int LOGIN_STATE_DISPOSITIVO = 64;
    public static final int LOGIN_STATE_ERROR = 65;
    public static final int CONFIRMACION_STATE_CORRECTO = 66;
    public static final int CONFIRMACION_STATE_EQUIVOCADO = 67;
    public static final int CONFIRMACION_STATE_NO_EXISTE = 68;
    public static final int PERFIL_STATE_PROBAR_CONEXION_OK = 69;
    public static final int PERFIL_ALERTA_NUEVO_CONTACTO = 70;
    public static final int PERFIL_ALERTA_EDITAR_CONTACTO = 71;
    public static final int PANICO_STATE_REQUEST_OUT = 72;
    public static final int PANICO_STATE_REQUEST_BLOCKED = 73;
    public static final int NOTIFICACION_STATE_MENSAJE = 74;
    public static final int LOGIN_NUEVO_USUARIO = 75;
    public static final String XMPP_HOST = "chat.portal.example";
    public static final String XMPP_PORT = "5222";
    public static final String XMPP_PORT_FILE_TRANSFER = "7777";
    public static final String XMPP_RECIPIENT = "server@066movilbc/Smack";
    public static final String XMPP_RECIPIENT_DEV = "serverdev@066movilbc/Smack";
    /**
     * getMyXMPPJID builds this device's address as the stored IMEI value followed by XMPP_DOMAIN
     * and XMPP_RESOURCE_MOVIL.
     */
    private static final String XMPP_DOMAIN = "@066movilbc";
    private static final String XMPP_RESOURCE_MOVIL = "/MOVIL";
    private static final String XMPP_RESOURCE_SERVER = "/Smack";
    public static final String LOGIN_CLAVE_MEXICO = "+52";
    public static final String LOGIN_CLAVE_USA = "+1";
    public static final String DB_NAME = "DBAlerta066.db";
    public static final String DB_NAME_TEMP = "DBAlerta066_temp.db";
    public static final int DB_VERSION = 1;
    public static int maxTimeLocation = 1800;
    public static int minutosAlarma = 5;
    public static int tiempoEntrePanico = 1;
    /**
     * 1 * 60 * 60 * 1000 is 3,600,000, one hour in milliseconds; the field is not final, so
     * callers can change it at runtime.
     */
    public static int MAX_TIME_SENDING_LOCATION = 1 * 60 * 60 * 1000;
    public static boolean LOGOUT_MAIN = false;
    /**
     * This starts as the same Date object as inicioSistema, not a copy: assigning a new Date
     * separates them, but calling setTime on either would change both.
     */
    public static Date ultimoPanico = inicioSistema;
    public static final int ID_MEXICALI = 1;
    public static final int ID_TIJUANA = 2;
    public static final int ID_ENSENADA = 3;
    public static final int ID_TECATE = 4;
    public static final int ID_ROSARITO = 5;
    public static final int ID_SAN_QUINTIN = 6;
    public static final int ID_SAN_FELIPE = 7;
    public static final int VERSION_MINIMA_ANDROID_CAMARA = 7;
    public static boolean CONECTANDO_XMPP = false;
    public static final int EMERGENCIAS_PANICO_WAIT_CHECK = 2;
    /**
     * These file and key names are what the saved data is looked up by, so renaming one leaves
     * earlier saved values under the old name, and readers get their defaults.
     */
    public static final String SHARED_PREFERENCES_NAME_PREFERENCIAS = "Preferencias";
    public static final String SHARED_PREFERENCES_KEY_MOSTRAR_MODO_SILENCIOSO = "mostrarAvisoModoSilencioso";
    public static final String SHARED_PREFERENCES_KEY_MOSTRAR_AVISO_EXTORSION = "mostrarAvisoExtorsion";
    public static final String SHARED_PREFERENCES_NAME_DATOS_USUARIO = "DatosUsuario";
    public static final String SHARED_PREFERENCES_KEY_IMEI = "IMEI";
    public static final String SHARED_PREFERENCES_KEY_CLAVE_XMPP = "claveXMPP";
    public static final String SHARED_PREFERENCES_KEY_ID_EMPRESA = "idEmpresa";
    public static final String SHARED_PREFERENCES_KEY_MOSTRAR_POLITICA = "1";
    public static final String SHARED_PREFERENCES_KEY_ID_USUARIO_CONECTADO = "idUsuarioConectado";
    public static final String SHARED_PREFERENCES_KEY_NAME = "name";
    public static final String SHARED_PREFERENCES_KEY_TELEFONO = "telefono";
    public static final String SHARED_PREFERENCES_KEY_CIUDAD_ACTUAL = "ciudadActual";
    public static final String URL_AMBER_REGULAR = "http://www.portal.example/intranet/AlertaMovil.php?id_persona_extraviada=";
    public static final String URL_AMBER_BIG = "http://www.portal.example/movil/AlertaMovil.php";
    public static final String URL_AYUDA_REGULAR = "http://www.portal.example/contenidos/movilAyuda.php";
    public static final String URL_AYUDA_BIG = "http://www.portal.example/contenidos/movilAyuda.php";
    public static final String URL_AYUDA_REGULAR_ENGLISH = "http://www.portal.example/contenidos/movilayuda-ingles.php";
    public static final String URL_TUTORIAL_ENGLISH = "https://www.portal.example/moviltutorial/";
    public static final String URL_TUTORIAL = "https://www.portal.example/moviltutorial/";
    public static final String URL_NOTICIAS_REGULAR = "http://www.portal.example/contenidos/guiamovil.php";
    public static final String URL_NOTICIAS_REGULAR_ENGLISH = "http://www.portal.example/contenidos/guiamovil_ingles.php";
    public static final String URL_NOTICIAS_BIG = "http://www.portal.example/contenidos/guiamovil.php";
    public static final String URL_FACEBOOK = "https://es-la.facebook.com/portalejemplo";
    public static final String URL_TWITTER = "https://twitter.com/portalejemplo";
    public static final String URL_ESTADISTICAS_089 = "https://www.portal.example/contenidos/engano.php";
    public static boolean iniciarLocalizacionEmergencias = false;
    public static boolean detenerEPLocalizacion = false;
    public static boolean OCULTAR_AVISO_GPS = false;
    /**
     * The panic numbers for each city start empty; with isIn(valor, "") the split yields one empty
     * element, so only an empty valor matches.
     */
    public static String ARRAY_PANICO_NUMBER_CALL_MEXICALI = "";
    public static String ARRAY_PANICO_NUMBER_CALL_TIJUANA = "";
    public static String ARRAY_PANICO_NUMBER_CALL_ENSENADA = "";
    public static String ARRAY_PANICO_NUMBER_CALL_TECATE = "";
    public static String ARRAY_PANICO_NUMBER_CALL_ROSARITO = "";
    public static String ARRAY_PANICO_NUMBER_CALL_SAN_QUINTIN = "";
    public static String ARRAY_PANICO_NUMBER_CALL_SAN_FELIPE = "";
    /**
     * Negative IDs keep these two map layers apart from the city IDs, which run from 1 to 7.
     */
    public static final int ID_INUNDACIONES = -1;
    public static final int ID_ENCHARCAMIENTOS = -2;

    /**
     * Any read failure, such as the key holding a different type, yields the caller's default
     * instead of throwing.
     */
    private static boolean getBooleanShared(Context context, String archivo, String clave, boolean defaultValor) {
        boolean respuesta;
        try {
            SharedPreferences prefs = context.getSharedPreferences(archivo, Context.MODE_PRIVATE);
            respuesta = prefs.getBoolean(clave, defaultValor);
        } catch (Exception e) {
            respuesta = defaultValor;
        }
        return respuesta;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new value, but a process killed before the write finishes can lose
     * it.
     */
    private static void setBooleanShared(Context context, String archivo, String clave, boolean valor) {
        SharedPreferences prefs = context.getSharedPreferences(archivo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(clave, valor);
        editor.apply();
    }

    /**
     * Both a missing key and a read failure return 0, so callers such as getIdEmpresa and
     * getUsuarioConectado cannot tell a value never set from a stored 0.
     */
    private static int getIntShared(Context context, String archivo, String clave) {
        int respuesta;
        try {
            SharedPreferences prefs = context.getSharedPreferences(archivo, Context.MODE_PRIVATE);
            respuesta = prefs.getInt(clave, 0);
        } catch (Exception e) {
            respuesta = 0;
        }
        return respuesta;
    }

    private static void setIntShared(Context context, String archivo, String clave, int valor) {
        SharedPreferences prefs = context.getSharedPreferences(archivo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(clave, valor);
        editor.apply();
    }

    /**
     * respuesta starts as "" so a missing key and a caught exception both return "", never null;
     * getClaveXMPP relies on this to detect a secret not yet made.
     */
    private static String getStringShared(Context context, String archivo, String clave) {
        String respuesta = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(archivo, Context.MODE_PRIVATE);
            respuesta = prefs.getString(clave, "");
        } catch (Exception e) {
        }
        return respuesta;
    }

    private static void setStringShared(Context context, String archivo, String clave, String valor) {
        SharedPreferences prefs = context.getSharedPreferences(archivo, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(clave, valor);
        editor.apply();
    }

    /**
     * The default is true, so the notice shows until setMostrarAvisoModoSilencioso stores false;
     * mostrarAvisoExtorsion below follows the same rule.
     */
    public static boolean mostrarAvisoModoSilencioso(Context context) {

        return Util.getBooleanShared(context, SHARED_PREFERENCES_NAME_PREFERENCIAS, SHARED_PREFERENCES_KEY_MOSTRAR_MODO_SILENCIOSO, true);
    }

    public static void setMostrarAvisoModoSilencioso(Context context, boolean valor) {
        Util.setBooleanShared(context, SHARED_PREFERENCES_NAME_PREFERENCIAS, SHARED_PREFERENCES_KEY_MOSTRAR_MODO_SILENCIOSO, valor);
    }


    public static boolean mostrarAvisoExtorsion(Context context) {
        return Util.getBooleanShared(context, SHARED_PREFERENCES_NAME_PREFERENCIAS, SHARED_PREFERENCES_KEY_MOSTRAR_AVISO_EXTORSION, true);
    }

    public static void setMostrarAvisoExtorsion(Context context, boolean valor) {
        Util.setBooleanShared(context, SHARED_PREFERENCES_NAME_PREFERENCIAS, SHARED_PREFERENCES_KEY_MOSTRAR_AVISO_EXTORSION, valor);
    }


    /**
     * openFileOutput in private mode replaces debug.txt in the app's internal storage on each
     * call, so only the data from the last call is kept; the writer uses the platform default
     * charset.
     */
    public static void writeToFile(String data, Context context) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("debug.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Case-insensitive linear search that stops at the first match; an empty array gives false.
     * Example: isIn("abc", {"x", "ABC"}) is true. A null valor gives false, but a null element in
     * the array makes equalsIgnoreCase throw.
     */
    public static boolean isIn(String valor, String[] array) {
        boolean respuesta = false;
        for (String value : array) {
            if (value.equalsIgnoreCase(valor)) {
                respuesta = true;
                break;
            }
        }
        return respuesta;
    }

    /**
     * split(",") does not trim, so "111, 222" yields " 222" and isIn("222", "111, 222") is false;
     * trailing empty items are dropped, and a null list throws.
     */
    public static boolean isIn(String valor, String array) {
        String[] arrayString = array.split(",");
        return isIn(valor, arrayString);
    }


    /**
     * Reads without a try block and defaults to true, so the map tutorial counts as first until
     * setFirstMap stores false; setFirstMap uses commit, which writes to disk before it returns.
     */
    public static boolean isFirstMap(Context contexto) {
        SharedPreferences prefs = contexto.getSharedPreferences("Tutoriales", Context.MODE_PRIVATE);
        return prefs.getBoolean("firstMap", true);
    }

    public static void setFirstMap(Context contexto, boolean valor) {
        SharedPreferences prefs = contexto.getSharedPreferences("Tutoriales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firstMap", valor);
        editor.commit();
    }

    /**
     * A missing key gives true but a read failure gives false, unlike getBooleanShared, which
     * falls back to its default in both cases; showDrawerRC below follows the same rule.
     */
    public static boolean showDrawer(Context contexto) {
        boolean respuesta;
        try {

            SharedPreferences prefs = contexto.getSharedPreferences("Tutoriales", Context.MODE_PRIVATE);
            respuesta = prefs.getBoolean("showDrawer", true);
        } catch (Exception e) {
            respuesta = false;
        }
        return respuesta;
    }

    public static void setShowDrawer(Context contexto, boolean valor) {
        SharedPreferences prefs = contexto.getSharedPreferences("Tutoriales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showDrawer", valor);
        editor.apply();
    }

    public static boolean showDrawerRC(Context contexto) {
        boolean respuesta;
        try {
            SharedPreferences prefs = contexto.getSharedPreferences("Tutoriales", Context.MODE_PRIVATE);
            respuesta = prefs.getBoolean("showDrawerRC", true);
        } catch (Exception e) {
            respuesta = false;
        }
        return respuesta;
    }

    public static void setShowDrawerRC(Context contexto, boolean valor) {
        SharedPreferences prefs = contexto.getSharedPreferences("Tutoriales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showDrawerRC", valor);
        editor.apply();
    }

    /**
     * Kept in its own "Util" file, apart from Preferencias and Tutoriales; defaults to true, and
     * setShowSplash writes with commit.
     */
    public static boolean showSplash(Context contexto) {
        return contexto.getSharedPreferences("Util", Context.MODE_PRIVATE).getBoolean("showSplash", true);
    }

    public static void setShowSplash(Context contexto, boolean valor) {
        SharedPreferences prefs = contexto.getSharedPreferences("Util", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("showSplash", valor);
        editor.commit();
    }


    /**
     * Both logging helpers are gated by isDebugEnabled, so with the current switches exceptions
     * passed here are silently dropped.
     */
    public static void printException(Exception e) {
        if (isDebugEnabled()) {
            e.printStackTrace();
        }
    }

    public static void printDebugLog(String message) {
        if (isDebugEnabled()) {
            Log.i("Debug", "-->" + message);
        }
    }

    /**
     * Checks every network whose type name is "WIFI" in any case; the loop does not stop early,
     * and one connected Wi-Fi network is enough to return true.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
        boolean wifiConnected = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    wifiConnected = true;
        }
        return wifiConnected;
    }


    /**
     * Only type names "WIFI" and "MOBILE" count, so a device connected only through another
     * network type gets false here.
     */
    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;

            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces and their addresses
     * are listed; IPv6 addresses are skipped. If none is found, or listing fails, it returns "",
     * and here the stack trace is printed whatever isDebugEnabled says.
     */
    public static String getCurrentIPAddress() {
        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress().toUpperCase();
                        if (inetAddress instanceof Inet4Address) {
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return "";
    }


    public static boolean isDebugEnabled() {
        return DEBUG || FORCE_LOG;
    }


    public static void setIdEmpresa(Context context, int idEmpresa) {
        Util.setIntShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_ID_EMPRESA, idEmpresa);
    }

    public static int getIdEmpresa(Context context) {

        return Util.getIntShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_ID_EMPRESA);
    }


    /**
     * Stores a derived value, not the raw id: "ABC123" on a model named "Model X" is saved as
     * "abc123-model x", and getIMEI returns it in that form. A null imei throws.
     */
    public static void setIMEI(Context context, String imei) {
        Util.setStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_IMEI, imei.toLowerCase() + "-" + Build.MODEL.toLowerCase());
    }

    public static String getIMEI(Context context) {

        return Util.getStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_IMEI);
    }

    /**
     * The XMPP password: a random secret made on the first call and kept in DatosUsuario, so it
     * stays the same for the life of the install.
     */
    public static synchronized String getClaveXMPP(Context context) {
        String clave = Util.getStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_CLAVE_XMPP);
        if (clave.isEmpty()) {
            // new BigInteger(130, SecureRandom) is uniform in 0 to 2^130 - 1, and base 32 holds 5
            // bits a digit, so the text is at most 26 characters (fewer when the top bits are
            // zero). The method is synchronized on Util.class, so two threads in one process
            // cannot each make and store a different secret.
            clave = new BigInteger(130, new SecureRandom()).toString(32);
            Util.setStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_CLAVE_XMPP, clave);
        }
        return clave;
    }

    /**
     * The key for this value is the string "1"; the stored value is the id string passed in, and
     * it reads back as "" until it is set.
     */
    public static void setMostrarPolitica(Context context, String idPolitica) {
        Util.setStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_MOSTRAR_POLITICA, idPolitica);
    }

    public static String getMostrarPolitica(Context context) {

        return Util.getStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_MOSTRAR_POLITICA);
    }

    public static void setUsuarioConectado(Context context, int idUsuario) {
        Util.setIntShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_ID_USUARIO_CONECTADO, idUsuario);
    }

    public static int getUsuarioConectado(Context context) {

        return Util.getIntShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_ID_USUARIO_CONECTADO);
    }

    public static void setNombre(Context context, String nombre) {
        Util.setStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_NAME, nombre);
    }

    public static String getNombre(Context context) {

        return Util.getStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_NAME);
    }


    public static void setTelefono(Context context, String telefono) {
        Util.setStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_TELEFONO, telefono);
    }

    public static String getTelefono(Context context) {

        return Util.getStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_TELEFONO);
    }

    /**
     * Reads the saved city once per comparison and matches it case-insensitively. Both spellings
     * of San Quintín are accepted, so "san quintin" gives 6 and "tijuana" gives 2.
     */
    public static int getIdCiudadActual(Context context) {
        if (getCiudadActual(context).equalsIgnoreCase("MEXICALI")) {
            return Util.ID_MEXICALI;
        }
        if (getCiudadActual(context).equalsIgnoreCase("TIJUANA")) {
            return Util.ID_TIJUANA;
        }
        if (getCiudadActual(context).equalsIgnoreCase("ENSENADA")) {
            return Util.ID_ENSENADA;
        }
        if (getCiudadActual(context).equalsIgnoreCase("TECATE")) {
            return Util.ID_TECATE;
        }
        if (getCiudadActual(context).equalsIgnoreCase("ROSARITO")) {
            return Util.ID_ROSARITO;
        }
        if (getCiudadActual(context).equalsIgnoreCase("SAN QUINTÍN") || getCiudadActual(context).equalsIgnoreCase("SAN QUINTIN")) {
            return Util.ID_SAN_QUINTIN;
        }
        if (getCiudadActual(context).equalsIgnoreCase("SAN FELIPE")) {
            return Util.ID_SAN_FELIPE;
        }
        // An empty, unknown or unreadable city falls through to Mexicali rather than signalling an
        // error.
        return Util.ID_MEXICALI;
    }

    public static String getCiudadActual(Context context) {

        return Util.getStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_CIUDAD_ACTUAL);
    }

    public static void setCiudadActual(Context context, String ciudadActual) {
        Util.setStringShared(context, SHARED_PREFERENCES_NAME_DATOS_USUARIO, SHARED_PREFERENCES_KEY_CIUDAD_ACTUAL, ciudadActual);
    }


    /**
     * Any result other than SUCCESS, such as services missing, disabled or needing an update,
     * returns false.
     */
    public static boolean isGooglePlayInstalled(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Example: a stored IMEI value "abc123-model x" gives "abc123-model x@066movilbc/MOVIL";
     * before setIMEI runs, the part before the @ is empty.
     */
    public static String getMyXMPPJID(Context context){
        return getIMEI(context)+XMPP_DOMAIN+XMPP_RESOURCE_MOVIL;
    }

    /**
     * Always returns the production recipient; XMPP_RECIPIENT_DEV is not chosen here.
     */
    public static String getXMPPRecipient(){
        return Util.XMPP_RECIPIENT;
    }


    public static String compressImageIfNeeded(Context context, String filePath) {

        // Files of 150 * 1024 = 153,600 bytes or less, and paths with no file (length 0), skip
        // compression and the input path comes back unchanged.
        File archivoEntrada = new File(filePath);
        //Si el tamaño es muy grande comprimir

        if (archivoEntrada.length() > 1024 * 150) {
            FileOutputStream out;
            // Example: an input named IMG_1.jpg maps to Alerta066_IMG_1.jpg_COMPRESSED.JPG under
            // Alerta066M/Imagenes in the app's external files folder. The same input name always
            // maps to the same output, which is why an older copy is removed first.
            String ubicacionComprimido = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "Alerta066M" + File.separator + "Imagenes" + File.separator + "Alerta066_" + archivoEntrada.getName() + "_COMPRESSED.JPG";
            //En que ruta comprimir?
            File archivoComprimido = new File(ubicacionComprimido);
            if (archivoComprimido.exists()) {
                archivoComprimido.delete();
            }
            try {
                //Crear folder
                boolean mkdirs = archivoComprimido.getParentFile().mkdirs();
                //Crear archivo
                archivoComprimido.createNewFile();
                out = new FileOutputStream(archivoComprimido);
                Bitmap bueno = BitmapFactory.decodeFile(archivoEntrada.getPath());
                ExifInterface exif = new ExifInterface(filePath);
                // Orientation is read from the original file path, since the decoded Bitmap
                // carries no EXIF data.
                int orientacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                // Only the four plain rotations are handled; any other EXIF value, such as a
                // mirrored one, leaves the matrix as identity and the image unrotated.
                if (orientacion == ExifInterface.ORIENTATION_NORMAL) {
                    matrix.postRotate(0);
                } else if (orientacion == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientacion == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientacion == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }

                // The rotation is applied to the full-size bitmap before scaling. The 640x480
                // resize then acts on the upright image. Filtering smooths the rotated pixels.
                bueno = Bitmap.createBitmap(bueno, 0, 0, bueno.getWidth(), bueno.getHeight(), matrix, true);
                bueno = getImageReduced2(bueno);
                // Quality 80 on an image of at most 640x480 keeps the copy small; the stream is
                // flushed and closed only on this success path.
                bueno.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                // The path switches to the compressed copy only after the JPEG is written; if an
                // IOException occurs, the caller gets the original path back.
                filePath = ubicacionComprimido;
            } catch (IOException e) {
                Util.printException(e);
            }
        }
        return filePath;
    }

    /**
     * Scales the image to fit 640 on its longer side and 480 on its shorter side, keeping its
     * aspect ratio. Example: an 800x600 image becomes 640x480 and a 600x800 portrait 480x640.
     */
    public static Bitmap getImageReduced2(Bitmap imagen) {
        // Because escala can be above 1, small images are enlarged: 320x240 becomes 640x480. The
        // smaller ratio wins: for 1000x500, 640/1000 = 0.64 beats 480/500 = 0.96, giving 640x320.
        float escala = Math.min(640f / Math.max(imagen.getWidth(), imagen.getHeight()), 480f / Math.min(imagen.getWidth(), imagen.getHeight()));
        // Math.round keeps each side at the nearest whole pixel; filter is false, so scaling uses
        // nearest-neighbour sampling.
        return Bitmap.createScaledBitmap(imagen, Math.round(imagen.getWidth() * escala), Math.round(imagen.getHeight() * escala), false);
    }


    //Funcion para reducir la imagen a 640 de ancho
    public static Bitmap getImageReduced(Bitmap imagen) {
        //Fijamos el tamaño maximo a 640 y sus consecuencias en altura
        float tamanoMaximo = 640.0f;
        // The ratio makes the first target exactly 640 and scales the second by the same factor.
        // Example: 1280x960 gives relacion 2, anchoFinal 640 and alturaFinal 480. These are passed
        // as reqWidth and reqHeight, in that order.
        float relacion = imagen.getWidth() / tamanoMaximo;
        float anchoFinal = imagen.getWidth() / relacion;
        float alturaFinal = imagen.getHeight() / relacion;
        // The bitmap is re-encoded as a full-quality JPEG in memory because inSampleSize only
        // works when BitmapFactory decodes encoded bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        byte[] byteArray = bytes.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, this first decode only fills outWidth and outHeight in
        // options and returns no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        // inSampleSize shrinks by a whole factor, so the result is near but not exactly 640 wide.
        // Example: 1000x750 asks for 640x480, gets round(750/480) = 2 and decodes to about
        // 500x375.
        options.inSampleSize = calculateInSampleSize(options, Math.round(anchoFinal), Math.round(alturaFinal));
        options.inJustDecodeBounds = false;
        // inJustDecodeBounds is cleared before this second decode, so it builds the sampled Bitmap
        // from the same bytes.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
    }

    /**
     * Returns 1 when neither side exceeds the request. Otherwise a landscape image uses the height
     * ratio and any other image uses the width ratio, rounded: 1280x960 against 640x480 gives
     * round(960/480) = 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
// Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Rounding can give 0, for example a 300x800 image against 640x600 gives round(300/640) =
        // 0; BitmapFactory treats any value of 1 or less as 1, so no scaling happens.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

}
