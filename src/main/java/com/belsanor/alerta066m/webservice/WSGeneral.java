/*
 * Builds SOAP 1.1 requests by hand, posts them with HttpURLConnection and turns the answer into a
 * small tree of Nodo elements. Each public method then maps that tree onto the app's entity and
 * response classes. Every call runs public method, then call (or invocar directly), then the
 * envelope built from name/value pairs, the POST, the scan for the Result element and leer's tree,
 * before the method reads fields by name. Nothing is kept between calls, and each call opens and
 * disconnects its own connection. All public methods except getNumerosExtorsion catch every
 * exception, log it through Util.printException and return an empty, zero or false result.
 */
package com.belsanor.alerta066m.webservice;

import android.content.Context;
import android.util.Base64;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.chat.ChatMensaje;
import com.belsanor.alerta066m.entidades.ContactoAlerta066;
import com.belsanor.alerta066m.entidades.DispositivoMovil;
import com.belsanor.alerta066m.entidades.Empresa;
import com.belsanor.alerta066m.entidades.Incidente;
import com.belsanor.alerta066m.entidades.NumeroExtorsion;
import com.belsanor.alerta066m.entidades.Parametro;
import com.belsanor.alerta066m.entidades.TipoReporte;
import com.belsanor.alerta066m.entidades.UsuarioMovil;
import com.belsanor.alerta066m.entidades.UsuarioMovil066;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;

import org.jivesoftware.smack.SmackException;
import org.repackage.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * SOAP 1.1 client of the 066 center's web service. Every call posts an envelope with one element
 * a parameter (objects as one element holding their fields) and reads the method's Result
 * element: scalars as text, objects as field elements, lists as repeated elements of fields.
 */
public class WSGeneral {

    /**
     * Every request goes to this one endpoint; consultarDisponibilidad can change the action,
     * method and tag but not the endpoint.
     */
    private static final String URL_WS = "http://ws.portal.example:8066/WSMovil.asmx";
    /**
     * Used twice, as the prefix of the SOAPAction that call builds and as the xmlns of the method
     * element, so changing it changes both.
     */
    private static final String NAMESPACE = "http://tempuri.org/";
    // Chat icons by operator type, as MyXMPPManager maps them: index = icon.
    private static final String[] OPERADORES = {"", "usuario", "operador", "policia", "cruzroja", "supervisor", "bombero"};

    /**
     * One element of the answer: its text and its child elements. Missing fields read as "" or 0.
     */
    private static class Nodo {
        /**
         * Concatenation of the text directly inside this element, whitespace between children
         * included. Text inside child elements stays with those children.
         */
        String texto = "";
        final String nombre;
        /**
         * Child elements in document order; the list methods treat each child of the Result as one
         * record.
         */
        final ArrayList<Nodo> hijos = new ArrayList<Nodo>();

        Nodo(String nombre) {
            this.nombre = nombre;
        }

        /**
         * Returns the first child with that name. A missing child gives a fresh empty Nodo that is
         * not added to hijos, so reading fields through it yields "" and 0 instead of a
         * NullPointerException.
         */
        Nodo hijo(String campo) {
            for (Nodo h : hijos) {
                if (h.nombre.equals(campo)) return h;
            }
            return new Nodo(campo);
        }

        /**
         * No trim here, so string fields keep any surrounding whitespace the server sends.
         */
        String s(String campo) {
            return hijo(campo).texto;
        }

        /**
         * Goes through entero, so a blank field gives 0 and non-numeric text such as "12a" throws
         * NumberFormatException.
         */
        int i(String campo) {
            return entero(s(campo));
        }

        /**
         * Blank gives 0. parseDouble expects a dot as the decimal separator: "19.43" gives 19.43,
         * while "19,43" throws NumberFormatException.
         */
        double d(String campo) {
            String t = s(campo).trim();
            return t.length() == 0 ? 0 : Double.parseDouble(t);
        }
    }

    /**
     * Shared by Nodo.i and the scalar methods. It trims first because leer keeps whitespace: "
     * 7\n" gives 7, and a blank text gives 0.
     */
    private static int entero(String texto) {
        return texto.trim().length() == 0 ? 0 : Integer.parseInt(texto.trim());
    }

    /**
     * Derives the SOAPAction and the answer element from the method name: for "obtenerVersion" the
     * action is NAMESPACE followed by "obtenerVersion", and the parser looks for
     * obtenerVersionResult. nameValuePairs alternates names and values and must have even length,
     * or invocar reads past its end.
     */
    private static Nodo call(String method, String... nameValuePairs) throws IOException, XmlPullParserException {
        return invocar(NAMESPACE + method, method, method + "Result", nameValuePairs);
    }

    /**
     * Names "objeto/campo" put consecutive fields inside one element named objeto.
     */
    private static Nodo invocar(String soapAction, String method, String tag, String... nameValuePairs) throws IOException, XmlPullParserException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + method + " xmlns=\"" + NAMESPACE + "\">");
        // The object element currently open, or null while top-level parameters are being written.
        String abierto = null;
        // Trace for registrarDispositivo with pairs
        // "idUsuario","5","dispositivo/imei","A","dispositivo/marca","B": it writes
        // <idUsuario>5</idUsuario>, then opens <dispositivo>, adds <imei>A</imei><marca>B</marca>,
        // and the line after the loop closes </dispositivo>.
        for (int k = 0; k < nameValuePairs.length; k += 2) {
            int barra = nameValuePairs[k].indexOf('/');
            String objeto = barra < 0 ? null : nameValuePairs[k].substring(0, barra);
            // An open object is closed before a new one opens, which handles two different objects
            // in a row. Fields of one object must be consecutive: a later run with the same prefix
            // opens a second element of that name.
            if (abierto != null && !abierto.equals(objeto)) xml.append("</").append(abierto).append('>');
            if (objeto != null && !objeto.equals(abierto)) xml.append('<').append(objeto).append('>');
            abierto = objeto;
            // With no slash barra is -1, so substring(0) keeps the whole name.
            String campo = nameValuePairs[k].substring(barra + 1);
            // Values pass through escapar, but names are written as given, so they must already be
            // valid element names.
            xml.append('<').append(campo).append('>').append(escapar(nameValuePairs[k + 1])).append("</").append(campo).append('>');
        }
        // Closes an object whose fields end the list, as in contacto, where every pair is
        // prefixed.
        if (abierto != null) xml.append("</").append(abierto).append('>');
        xml.append("</").append(method).append("></soap:Body></soap:Envelope>");
        // Encoded before connecting because fixed-length streaming needs the byte count. That
        // count differs from the character count for accented text: "ñ" is one char but two UTF-8
        // bytes.
        byte[] cuerpo = xml.toString().getBytes("UTF-8");

        HttpURLConnection conexion = (HttpURLConnection) new URL(URL_WS).openConnection();
        try {
            // 15 s to connect and 30 s to read. A timeout surfaces as an IOException in the
            // caller's catch, or out of getNumerosExtorsion.
            conexion.setConnectTimeout(15000);
            conexion.setReadTimeout(30000);
            conexion.setDoOutput(true);
            conexion.setRequestMethod("POST");
            conexion.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 carries the operation in this header, with the value in double quotes.
            conexion.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            // Sends exactly cuerpo.length bytes without buffering the whole body; writing a
            // different number of bytes makes the request fail.
            conexion.setFixedLengthStreamingMode(cuerpo.length);
            OutputStream salida = conexion.getOutputStream();
            salida.write(cuerpo);
            // Closing the stream completes the request body before getResponseCode waits for the
            // answer.
            salida.close();
            // Any status other than 200 throws with that code. Under SOAP 1.1 a server fault comes
            // with status 500, so faults end here as exceptions rather than being parsed.
            if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException(conexion.getResponseCode());
            }
            InputStream entrada = conexion.getInputStream();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(entrada, "UTF-8");
            // Skips the envelope and the response wrapper; only the first element named tag is
            // read, and leer consumes it up to its end tag.
            for (int evento = parser.next(); evento != XmlPullParser.END_DOCUMENT; evento = parser.next()) {
                if (evento == XmlPullParser.START_TAG && parser.getName().equals(tag)) {
                    return leer(parser);
                }
            }
            // Reached when the document ends without any element named tag; the caller's catch
            // then treats it like any other failure.
            throw new XmlPullParserException("La respuesta no trae " + tag);
        } finally {
            // Runs after the return inside the loop as well as after exceptions, so every path
            // releases the connection.
            conexion.disconnect();
        }
    }

    /**
     * Expects the parser to stand on the START_TAG of the element to read. Each nested START_TAG
     * goes to a recursive call that consumes up to its own END_TAG, so the first END_TAG this loop
     * sees is its own. For <r> <a>1</a></r> it returns r with texto " " and one child a with texto
     * "1".
     */
    private static Nodo leer(XmlPullParser parser) throws IOException, XmlPullParserException {
        Nodo nodo = new Nodo(parser.getName());
        StringBuilder texto = new StringBuilder();
        for (int evento = parser.next(); evento != XmlPullParser.END_TAG; evento = parser.next()) {
            if (evento == XmlPullParser.START_TAG) nodo.hijos.add(leer(parser));
            else if (evento == XmlPullParser.TEXT) texto.append(parser.getText());
        }
        nodo.texto = texto.toString();
        return nodo;
    }

    /**
     * & is replaced first; done later, the & in each &lt; and &gt; would be escaped again into
     * &amp;lt;. A null value becomes an empty element.
     */
    private static String escapar(String valor) {
        return valor == null ? "" : valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * A call whose answer is only whether it went through: a failure is logged and gives false.
     */
    private static boolean enviar(String method, String... nameValuePairs) {
        try {
            // The Result is discarded. true means only that the POST got status 200 and the Result
            // element was found.
            call(method, nameValuePairs);
            return true;
        } catch (Exception e) {
            Util.printException(e);
            return false;
        }
    }

    /**
     * Every pair carries the contacto/ prefix, so invocar wraps all thirteen fields in one
     * contacto element. Int fields become decimal text through string concatenation.
     */
    private static String[] contacto(ContactoAlerta066 c) {
        return new String[]{"contacto/idContacto", "" + c.getIdContacto(), "contacto/idUsuario", "" + c.getIdUsuario(),
                "contacto/nombre", c.getNombre(), "contacto/aPaterno", c.getaPaterno(), "contacto/aMaterno", c.getaMaterno(),
                "contacto/parentesco", "" + c.getParentesco(), "contacto/fechaNacimiento", c.getFechaNacimiento(),
                "contacto/telefono", c.getTelefono(), "contacto/calle", c.getCalle(), "contacto/numero", c.getNumero(),
                "contacto/idTipoSangre", "" + c.getIdTipoSangre(), "contacto/idMunicipio", "" + c.getIdMunicipio(),
                "contacto/referencias", c.getReferencias()};
    }

    public static void actualizarFirebaseToken(String telefono, String token) {
        // The outcome is dropped; a failed update shows only in the log.
        enviar("actualizarFirebaseToken", "telefono", telefono, "token", token);
    }

    public static int obtenerVersionNumExtor() {
        try {
            // Reads the Result text as an integer; a failure and an empty answer both give 0.
            return entero(call("obtenerVersionNumExtor").texto);
        } catch (Exception e) {
            Util.printException(e);
            return 0;
        }
    }

    /**
     * Unlike every other reader here, errors propagate to the caller. A record with a non-numeric
     * idNumero also aborts, with an unchecked NumberFormatException that is not declared.
     */
    public static ArrayList<NumeroExtorsion> getNumerosExtorsion(Context context) throws IOException, XmlPullParserException {
        ArrayList<NumeroExtorsion> numeros = new ArrayList<NumeroExtorsion>();
        // Each child of the Result is one number, and its fields are read by name, so their order
        // inside the record does not matter.
        for (Nodo n : call("getNumerosExtorsion", "telefono", Util.getTelefono(context)).hijos) {
            numeros.add(new NumeroExtorsion(n.i("idNumero"), n.s("numero"), n.s("delito")));
        }
        return numeros;
    }

    public static void registrarExtorsion(String telefono) {
        enviar("registrarExtorsion", "telefono", telefono);
    }

    public static ArrayList<Parametro> obtenerParametros() {
        ArrayList<Parametro> parametros = new ArrayList<Parametro>();
        try {
            for (Nodo n : call("obtenerParametros").hijos) {
                parametros.add(new Parametro(n.s("nombre"), n.s("valor")));
            }
        } catch (Exception e) {
            Util.printException(e);
            // The records only read strings, so any failure here comes from call itself and the
            // caller gets an empty list.
            parametros.clear();
        }
        return parametros;
    }

    public static void sendLlamadaLocation(Context context, double latitud, double longitud, String provider) {
        // Coordinates are turned into text by Double.toString, which always uses a dot whatever
        // the device locale: 19.43 becomes "19.43". The two location calls below do the same.
        enviar("sendLlamadaLocation", "telefono", Util.getTelefono(context), "latitud", "" + latitud, "longitud", "" + longitud, "provider", provider);
    }

    public static void sendAlertaPanicoMujerLocation(Context context, double latitud, double longitud) {
        enviar("sendAlertaPanicoMujerLocation", "telefono", Util.getTelefono(context), "latitud", "" + latitud, "longitud", "" + longitud);
    }

    public static void sendAlertaPanicoLocation(Context context, double latitud, double longitud) {
        enviar("sendAlertaPanicoLocation", "telefono", Util.getTelefono(context), "latitud", "" + latitud, "longitud", "" + longitud);
    }

    public static void editarPerfil(UsuarioMovilBasico usuario) {
        // The nine profile fields go inside one usuario element. The boolean from enviar is
        // dropped here, unlike in editarPerfilMedico.
        enviar("editarPerfil", "usuario/idUsuario", "" + usuario.getIdUsuario(), "usuario/nombre", usuario.getNombre(),
                "usuario/aPaterno", usuario.getaPaterno(), "usuario/aMaterno", usuario.getaMaterno(), "usuario/sexo", usuario.getSexo(),
                "usuario/fechaNacimiento", usuario.getFechaNacimiento(), "usuario/idMunicipio", "" + usuario.getIdMunicipio(),
                "usuario/telefono", usuario.getTelefono(), "usuario/correoPersonal", usuario.getCorreoPersonal());
    }

    public static UbicacionResponse getUbicacionSVC(double latitud, double longitud) {
        UbicacionResponse ubicacion = new UbicacionResponse();
        try {
            // The place fields are direct children of the Result; any that are missing stay "" and
            // idColonia stays 0.
            Nodo r = call("getUbicacionSVC", "latitud", "" + latitud, "longitud", "" + longitud);
            ubicacion.setMunicipio(r.s("municipio"));
            ubicacion.setEstado(r.s("estado"));
            ubicacion.setColonia(r.s("colonia"));
            ubicacion.setVialidades(r.s("vialidades"));
            ubicacion.setIdColonia(r.i("idColonia"));
        } catch (Exception e) {
            Util.printException(e);
            // Replacing the object drops fields set before the failure. A non-numeric idColonia
            // would otherwise leave municipio, estado, colonia and vialidades filled.
            ubicacion = new UbicacionResponse();
        }
        return ubicacion;
    }

    public static ArrayList<TipoReporte> obtenerTiposReporte() {
        ArrayList<TipoReporte> tipos = new ArrayList<TipoReporte>();
        try {
            for (Nodo n : call("obtenerTiposReporte").hijos) {
                tipos.add(new TipoReporte(n.i("idTipoReporte"), n.s("nombre")));
            }
        } catch (Exception e) {
            Util.printException(e);
            // All or none: a non-numeric idTipoReporte in the third record also discards the two
            // records already added.
            tipos.clear();
        }
        return tipos;
    }

    public static int registrarReporteCiudadano(String telefono, String nombre, String paterno, String materno, double latitud, double longitud, String domicilio, int tipoReporte, String comentarios) {
        try {
            // The Result is read as an integer, so 0 stands both for a failure and for an answer
            // of "0" or an empty one.
            return entero(call("registrarReporteCiudadano", "telefono", telefono, "nombre", nombre, "paterno", paterno, "materno", materno,
                    "latitud", "" + latitud, "longitud", "" + longitud, "domicilio", domicilio, "tipoReporte", "" + tipoReporte,
                    "comentarios", comentarios).texto);
        } catch (Exception e) {
            Util.printException(e);
            return 0;
        }
    }

    public static void registrarImagenRC(int idReporte, String base64Image, String comentario) {
        // The Base64 text is sent as element content; escapar leaves it unchanged because the
        // Base64 alphabet has no &, < or >.
        enviar("registrarImagenRC", "idReporte", "" + idReporte, "imagen", base64Image, "comentario", comentario);
    }

    public static int nuevoContactoMedico(ContactoAlerta066 contacto) {
        try {
            // Same contact layout as editarContactoMedico. The Result is read as an integer, and a
            // failure gives 0.
            return entero(call("nuevoContactoMedico", contacto(contacto)).texto);
        } catch (Exception e) {
            Util.printException(e);
            return 0;
        }
    }

    public static void editarContactoMedico(ContactoAlerta066 contacto) {
        enviar("editarContactoMedico", contacto(contacto));
    }

    public static void sendChatMensajeRecibido(Context context, int orden, String idLlamada) {
        // The orden int is sent as decimal text after the phone and call id; the outcome shows
        // only in the log.
        enviar("sendChatMensajeRecibido", "telefono", Util.getTelefono(context), "idLlamada", idLlamada, "orden", "" + orden);
    }

    public static void sendImagenChat(Context context, String idLlamada, int ordenMovil, byte[] imagen) {
        // NO_WRAP keeps the Base64 text on one line without inserted line breaks. A null image is
        // sent as an empty element.
        enviar("sendImagenChat", "telefono", Util.getTelefono(context), "idLlamada", idLlamada, "ordenMovil", "" + ordenMovil,
                "imagen", imagen == null ? "" : Base64.encodeToString(imagen, Base64.NO_WRAP));
    }

    /**
     * The operator's messages of the call, each with the icon of its operator type.
     */
    public static ArrayList<ChatMensaje> obtenerMensajesChat(Context context, String idLlamada) {
        ArrayList<ChatMensaje> mensajes = new ArrayList<ChatMensaje>();
        try {
            for (Nodo n : call("obtenerMensajesChat", "telefono", Util.getTelefono(context), "idLlamada", idLlamada).hijos) {
                // Looks up the lowercased operator type in OPERADORES: "Policia" becomes
                // "policia", at index 3. A name not in the table gives -1, which max raises to 0.
                int icono = Math.max(0, Arrays.asList(OPERADORES).indexOf(n.s("tipoOperador").toLowerCase()));
                // orden is read with Nodo.i, so a non-numeric orden in any record clears the whole
                // list through the catch.
                mensajes.add(new ChatMensaje(icono, n.s("mensaje"), n.s("hora"), n.i("orden"), 1));
            }
        } catch (Exception e) {
            Util.printException(e);
            mensajes.clear();
        }
        return mensajes;
    }

    public static LoginResponse loginUsuario(Context context, String clavePais, String telefono, String correo, String imei) {
        LoginResponse respuesta = new LoginResponse();
        try {
            Nodo r = call("loginUsuario", "clavePais", clavePais, "telefono", telefono, "correo", correo, "imei", imei);
            respuesta.setEstatus(r.s("estatus"));
            respuesta.setIdUsuario(r.i("idUsuario"));
            respuesta.setTelefono(r.s("telefono"));
            respuesta.setCorreo(r.s("correo"));
            respuesta.setSolicitarCorreo(r.s("solicitarCorreo"));
            // Taken from the answer; a missing error element reads as "" through Nodo's
            // missing-field rule.
            respuesta.error = r.s("error");
        } catch (Exception e) {
            Util.printException(e);
            // A fresh object, so no field from a half-read answer survives.
            respuesta = new LoginResponse();
            // The message ends with the exception's toString, so error is never empty after a
            // failed call.
            respuesta.error = "No se pudo consultar el servidor: " + e;
        }
        return respuesta;
    }

    /**
     * An unknown phone gives a profile with empty fields.
     */
    public static UsuarioMovil obtenerPerfil(String telefono) {
        UsuarioMovil usuario = new UsuarioMovil();
        try {
            // The answer nests two elements, UsuarioMovilBasico and UsuarioMovil066; a missing one
            // yields a part with all-default values rather than an error.
            Nodo r = call("obtenerPerfil", "telefono", telefono);
            Nodo b = r.hijo("UsuarioMovilBasico");
            UsuarioMovilBasico basico = new UsuarioMovilBasico();
            basico.setIdUsuario(b.i("idUsuario"));
            basico.setNombre(b.s("nombre"));
            basico.setaPaterno(b.s("aPaterno"));
            basico.setaMaterno(b.s("aMaterno"));
            basico.setSexo(b.s("sexo"));
            basico.setFechaNacimiento(b.s("fechaNacimiento"));
            basico.setIdMunicipio(b.i("idMunicipio"));
            basico.setTelefono(b.s("telefono"));
            basico.setCorreoPersonal(b.s("correoPersonal"));
            Nodo m = r.hijo("UsuarioMovil066");
            UsuarioMovil066 medico = new UsuarioMovil066();
            medico.setIdUsuario(m.i("idUsuario"));
            medico.setIdTipoSangre(m.i("idTipoSangre"));
            medico.setAlergiasMedicamentos(m.s("alergiasMedicamentos"));
            medico.setAlergiasAlimentos(m.s("alergiasAlimentos"));
            medico.setPadecimientos(m.s("padecimientos"));
            medico.setMedicamentos(m.s("medicamentos"));
            medico.setInformacionAdicional(m.s("informacionAdicional"));
            // usuario is replaced only after both parts are read, so on any exception the caller
            // gets the blank UsuarioMovil built at the start.
            usuario = new UsuarioMovil(basico, medico);
        } catch (Exception e) {
            Util.printException(e);
        }
        return usuario;
    }

    public static ArrayList<ContactoAlerta066> obtenerContactos(int idUsuario) {
        ArrayList<ContactoAlerta066> contactos = new ArrayList<ContactoAlerta066>();
        try {
            // Each child of the Result is one contact; its int fields go through Nodo.i and the
            // rest are copied as text.
            for (Nodo n : call("obtenerContactos", "idUsuario", "" + idUsuario).hijos) {
                ContactoAlerta066 c = new ContactoAlerta066();
                c.setIdContacto(n.i("idContacto"));
                c.setIdUsuario(n.i("idUsuario"));
                c.setNombre(n.s("nombre"));
                c.setaPaterno(n.s("aPaterno"));
                c.setaMaterno(n.s("aMaterno"));
                c.setParentesco(n.i("parentesco"));
                c.setFechaNacimiento(n.s("fechaNacimiento"));
                c.setTelefono(n.s("telefono"));
                c.setCalle(n.s("calle"));
                c.setNumero(n.s("numero"));
                c.setIdTipoSangre(n.i("idTipoSangre"));
                c.setIdMunicipio(n.i("idMunicipio"));
                c.setReferencias(n.s("referencias"));
                contactos.add(c);
            }
        } catch (Exception e) {
            Util.printException(e);
            // All or none: one malformed numeric field in any record discards the contacts already
            // read.
            contactos.clear();
        }
        return contactos;
    }

    public static void eliminarContactoMedico(int idContacto) {
        // The outcome shows only in the log; callers get no result.
        enviar("eliminarContactoMedico", "idContacto", "" + idContacto);
    }

    public static ArrayList<Incidente> getIncidentesRelevantes(Context context) {
        ArrayList<Incidente> incidentes = new ArrayList<Incidente>();
        try {
            for (Nodo n : call("getIncidentesRelevantes", "telefono", Util.getTelefono(context)).hijos) {
                // Coordinates go through Nodo.d, so a comma decimal or other non-numeric text in
                // any record clears the whole list.
                incidentes.add(new Incidente(n.d("latitud"), n.d("longitud"), n.s("tipoIncidente")));
            }
        } catch (Exception e) {
            Util.printException(e);
            incidentes.clear();
        }
        return incidentes;
    }

    /**
     * existe is false when the phone belongs to no registered private-security company.
     */
    public static Empresa consultaCASP(String telefono) {
        Empresa empresa = new Empresa();
        try {
            Nodo r = call("consultaCASP", "telefono", telefono);
            // Exact, case-sensitive match with no trim: "true" sets existe, while "True" or "
            // true" leave it false.
            empresa.setExiste(r.s("existe").equals("true"));
            empresa.setIdEmpresa(r.i("idEmpresa"));
            empresa.setRazonSocial(r.s("razonSocial"));
            empresa.setDomicilio(r.s("domicilio"));
            empresa.setRfc(r.s("rfc"));
            empresa.setNoExt(r.s("noExt"));
            empresa.setNoInt(r.s("noInt"));
            empresa.setCalle1(r.s("calle1"));
            empresa.setCalle2(r.s("calle2"));
            empresa.setTel1(r.s("tel1"));
            empresa.setTel2(r.s("tel2"));
            empresa.setTipoPersona(r.s("tipoPersona"));
            empresa.setMunicipio(r.i("municipio"));
            empresa.setAutorizacion(r.s("autorizacion"));
        } catch (Exception e) {
            Util.printException(e);
            // A fresh object, so existe is false and no field from a partly read answer remains.
            empresa = new Empresa();
        }
        return empresa;
    }

    public static boolean esNumeroPermitidoRC(Context context) {
        try {
            // Trimmed before the comparison, unlike consultaCASP; any other text, or a failure,
            // gives false.
            return call("esNumeroPermitidoRC", "telefono", Util.getTelefono(context)).texto.trim().equals("true");
        } catch (Exception e) {
            Util.printException(e);
            return false;
        }
    }

    /**
     * Takes the action, method and answer tag from the caller instead of deriving them from
     * NAMESPACE, and sends no parameters. The service counts as available only when the trimmed
     * Result text is "true".
     */
    public static boolean consultarDisponibilidad(String soapAction, String method, String tag) {
        try {
            return invocar(soapAction, method, tag).texto.trim().equals("true");
        } catch (Exception e) {
            Util.printException(e);
            return false;
        }
    }

    public static int obtenerVersion() {
        try {
            // Same reading as obtenerVersionNumExtor: a failure and an empty answer both give 0.
            return entero(call("obtenerVersion").texto);
        } catch (Exception e) {
            Util.printException(e);
            return 0;
        }
    }

    public static String verificarConfirmacion(String telefono, String codigo) {
        try {
            // Returns the trimmed Result; a failure gives "", which callers see the same as an
            // empty answer.
            return call("verificarConfirmacion", "telefono", telefono, "codigo", codigo).texto.trim();
        } catch (Exception e) {
            Util.printException(e);
            return "";
        }
    }

    public static void registrarDispositivo(int idUsuario, DispositivoMovil dispositivoMovil) {
        // idUsuario goes at the top level, and the six device fields go inside one dispositivo
        // element, in the same order as they are listed.
        enviar("registrarDispositivo", "idUsuario", "" + idUsuario, "dispositivo/imei", dispositivoMovil.getImei(),
                "dispositivo/marca", dispositivoMovil.getMarca(), "dispositivo/modelo", dispositivoMovil.getModelo(),
                "dispositivo/so", dispositivoMovil.getSo(), "dispositivo/version_so", dispositivoMovil.getVersion_so(),
                "dispositivo/telefono", dispositivoMovil.getTelefono());
    }

    public static boolean editarPerfilMedico(UsuarioMovil066 usuario) {
        // Returns enviar's result, so the caller can tell whether the request went through.
        return enviar("editarPerfilMedico", "usuario/idUsuario", "" + usuario.getIdUsuario(), "usuario/idTipoSangre", "" + usuario.getIdTipoSangre(),
                "usuario/alergiasMedicamentos", usuario.getAlergiasMedicamentos(), "usuario/alergiasAlimentos", usuario.getAlergiasAlimentos(),
                "usuario/padecimientos", usuario.getPadecimientos(), "usuario/medicamentos", usuario.getMedicamentos(),
                "usuario/informacionAdicional", usuario.getInformacionAdicional());
    }

    /**
     * "1" = alert opened, "-1" = phone blocked for misuse, "" = the center could not be reached.
     */
    public static String sendAlertaPanicoMujer(Context context, double latitud, double longitud, String direccion, boolean gpsActivo, String ciudad, int idIncidente) throws SmackException.NotConnectedException {
        try {
            // gps is sent as "S" or "N" and the coordinates as Double.toString text. The trimmed
            // Result is returned, and every exception is turned into "".
            return call("sendAlertaPanicoMujer", "telefono", Util.getTelefono(context), "imei", Util.getIMEI(context),
                    "latitud", "" + latitud, "longitud", "" + longitud, "direccion", direccion, "gps", gpsActivo ? "S" : "N",
                    "ciudad", ciudad, "idIncidente", "" + idIncidente).texto.trim();
        } catch (Exception e) {
            Util.printException(e);
            return "";
        }
    }

    public static String sendAlertaPanico(Context context, double latitud, double longitud, String direccion, boolean gpsActivo, String ciudad) throws SmackException.NotConnectedException {
        try {
            // Same request as sendAlertaPanicoMujer without idIncidente. It returns the trimmed
            // Result, or "" on any failure.
            return call("sendAlertaPanico", "telefono", Util.getTelefono(context), "imei", Util.getIMEI(context),
                    "latitud", "" + latitud, "longitud", "" + longitud, "direccion", direccion, "gps", gpsActivo ? "S" : "N",
                    "ciudad", ciudad).texto.trim();
        } catch (Exception e) {
            Util.printException(e);
            return "";
        }
    }
}
