// Stand-in for the 066 center's server: its SOAP web service WSMovil.asmx and the data behind it.
package center;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers the app's SOAP calls from in-memory state seeded from stubs/center/centro.txt. Every
 * public method is synchronized with the calls it answers, so tests and the operator may use them.
 */
public class Centro {

    private static final String DATOS = "stubs/center/centro.txt";
    private static final String[] EMPRESA = {"", "idEmpresa", "razonSocial", "domicilio", "rfc", "noExt", "noInt", "calle1",
            "calle2", "tel1", "tel2", "tipoPersona", "municipio", "autorizacion"};

    /** An account, keyed by its ten-digit phone. perfil and medico hold the fields the app sends. */
    public static class Usuario {
        public final int id;
        public final String telefono;
        public String codigo = "", token = "";
        public final Map<String, String> perfil = new LinkedHashMap<>(), medico = new LinkedHashMap<>();
        public final Set<String> equipos = new HashSet<>();

        Usuario(int id, String telefono) {
            this.id = id;
            this.telefono = telefono;
            perfil.put("idUsuario", "" + id);
            perfil.put("telefono", telefono);
            perfil.put("correoPersonal", "");
            medico.put("idUsuario", "" + id);
        }
    }

    /** A panic alert or a citizen report: its type, the data sent, and a report's pictures. */
    public static class Registro {
        public final int id;
        public final String tipo;
        public final Map<String, String> datos;
        public final long fecha = System.currentTimeMillis();
        public final List<byte[]> imagenes = new ArrayList<>();
        public final List<String> comentarios = new ArrayList<>();
        public boolean activa = true;

        Registro(int id, String tipo, Map<String, String> datos) {
            this.id = id;
            this.tipo = tipo;
            this.datos = datos;
        }
    }

    /** A chat call: the caller's data, the messages of both sides by orden, the pictures by ordenMovil. */
    public static class Llamada {
        public final String idLlamada, telefono;
        public final Map<String, String> datos;
        public final List<Mensaje> mensajes = new ArrayList<>();
        public final Map<Integer, byte[]> imagenes = new LinkedHashMap<>();
        public boolean terminada;

        Llamada(String idLlamada, String telefono, Map<String, String> datos) {
            this.idLlamada = idLlamada;
            this.telefono = telefono;
            this.datos = datos;
        }
    }

    /** tipoOperador is "usuario" for the caller's messages, else operador, policia, cruzroja, ... */
    public static class Mensaje {
        public final int orden;
        public final String texto, tipoOperador, hora = new SimpleDateFormat("H:mm").format(new Date());
        public boolean recibido;

        Mensaje(int orden, String texto, String tipoOperador) {
            this.orden = orden;
            this.texto = texto;
            this.tipoOperador = tipoOperador;
        }
    }

    public final Map<String, Usuario> usuarios = new LinkedHashMap<>();
    public final Map<Integer, Map<String, String>> contactos = new LinkedHashMap<>();
    public final List<Registro> alertas = new ArrayList<>(), reportes = new ArrayList<>();
    public final Map<String, List<Map<String, String>>> recorridos = new LinkedHashMap<>();
    public final Map<String, Llamada> llamadas = new LinkedHashMap<>();
    final List<String[]> numeros = new ArrayList<>(), municipios = new ArrayList<>(), colonias = new ArrayList<>(),
            tipos = new ArrayList<>();
    public final List<String[]> empresas = new ArrayList<>();
    final Map<String, String> parametros = new LinkedHashMap<>();
    final Map<String, Boolean> disponible = new HashMap<>();
    final Set<String> permitidosRC = new HashSet<>(), bloqueados = new HashSet<>();
    int version, versionNumeros;
    private int ids = 1000;
    private final Random random = new Random();
    private HttpServer servidor;

    Centro() throws IOException {
        for (String linea : Files.readAllLines(Paths.get(DATOS), StandardCharsets.UTF_8)) {
            if (linea.isBlank() || linea.startsWith("#")) continue;
            String[] c = linea.split("\\|");
            switch (c[0]) {
                case "version": version = Integer.parseInt(c[1]); break;
                case "versionNumeros": versionNumeros = Integer.parseInt(c[1]); break;
                case "extorsion": numeros.add(new String[]{c[1], c[2]}); break;
                case "parametro": parametros.put(c[1], c[2]); break;
                case "disponible": disponible.put(c[1], c[2].equals("1")); break;
                case "municipio": municipios.add(c); break;
                case "colonia": colonias.add(c); break;
                case "tipoReporte": tipos.add(c); break;
                case "empresa": empresas.add(c); break;
                case "permitidoRC": permitidosRC.add(c[1]); break;
                case "bloqueado": bloqueados.add(c[1]); break;
                default: throw new IOException("Linea desconocida en " + DATOS + ": " + linea);
            }
        }
    }

    public static Centro iniciar(int puerto) throws IOException {
        Centro centro = new Centro();
        centro.servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        centro.servidor.createContext("/WSMovil.asmx", centro::atender);
        centro.servidor.setExecutor(Executors.newCachedThreadPool());
        centro.servidor.start();
        System.out.println("[centro] escuchando en http://127.0.0.1:" + puerto + "/WSMovil.asmx");
        return centro;
    }

    public void detener() {
        servidor.stop(0);
        ((ExecutorService) servidor.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        Centro centro = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8066);
        Operador.consola(centro);
    }

    // ---- operator and admin side ----

    public synchronized void bloquear(String telefono) {
        bloqueados.add(diezDigitos(telefono));
    }

    public synchronized void setVersion(int versionCode) {
        version = versionCode;
    }

    /** servicio: chat, panico or panicoMujeres. */
    public synchronized void setDisponible(String servicio, boolean valor) {
        disponible.put(servicio, valor);
    }

    public synchronized void setParametro(String nombre, String valor) {
        parametros.put(nombre, valor);
    }

    public synchronized void detenerPanico(String telefono) {
        for (Registro alerta : alertas) {
            if (alerta.datos.get("telefono").equals(diezDigitos(telefono))) alerta.activa = false;
        }
    }

    public synchronized String abrirLlamada(String telefono, Map<String, String> datos) {
        Llamada llamada = new Llamada("" + ++ids, diezDigitos(telefono), datos);
        llamadas.put(llamada.idLlamada, llamada);
        return llamada.idLlamada;
    }

    /** Gives the message's orden: its place in the call's conversation. */
    public synchronized int agregarMensajeOperador(String idLlamada, String texto, String tipoOperador) {
        List<Mensaje> mensajes = llamadas.get(idLlamada).mensajes;
        mensajes.add(new Mensaje(mensajes.size() + 1, texto, tipoOperador));
        return mensajes.size();
    }

    public synchronized void agregarMensajeUsuario(String idLlamada, String texto, int orden) {
        llamadas.get(idLlamada).mensajes.add(new Mensaje(orden, texto, "usuario"));
    }

    public synchronized void terminarLlamada(String idLlamada) {
        llamadas.get(idLlamada).terminada = true;
    }

    // ---- SOAP ----

    private void atender(HttpExchange intercambio) throws IOException {
        String metodo = "?", resultado = "";
        Map<String, String> p = new LinkedHashMap<>();
        int estado = 200;
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newDefaultInstance();
            fabrica.setNamespaceAware(true);
            Element cuerpo = (Element) fabrica.newDocumentBuilder().parse(intercambio.getRequestBody())
                    .getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body").item(0);
            Element llamada = hijos(cuerpo).get(0);
            metodo = llamada.getLocalName();
            for (Element parametro : hijos(llamada)) {
                List<Element> campos = hijos(parametro);
                if (campos.isEmpty()) p.put(parametro.getLocalName(), parametro.getTextContent());
                for (Element campo : campos) p.put(parametro.getLocalName() + "/" + campo.getLocalName(), campo.getTextContent());
            }
            resultado = responder(metodo, p);
        } catch (Exception e) {
            estado = 500;
            resultado = "" + e;
        }
        System.out.println("[centro] " + metodo + " " + resumen(p.toString()) + " -> " + estado + " " + resumen(resultado));
        String cuerpo = estado == 200 ? "<" + metodo + "Response xmlns=\"http://tempuri.org/\">"
                + o(metodo + "Result", resultado) + "</" + metodo + "Response>"
                : o("soap:Fault", x("faultcode", "soap:Server") + x("faultstring", resultado));
        byte[] respuesta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>" + cuerpo + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        intercambio.sendResponseHeaders(estado, respuesta.length);
        try (OutputStream salida = intercambio.getResponseBody()) {
            salida.write(respuesta);
        }
    }

    private synchronized String responder(String m, Map<String, String> p) {
        String tel = diezDigitos(p.getOrDefault("telefono", ""));
        Usuario u = usuarios.get(tel);
        StringBuilder s = new StringBuilder();
        switch (m) {
            case "loginUsuario": return login(p);
            case "verificarConfirmacion":
                return u == null ? "NO_EXISTE" : u.codigo.equals(p.get("codigo").trim()) ? "CORRECTO" : "EQUIVOCADO";
            case "registrarDispositivo":
                u = porId(p.get("idUsuario"));
                if (u == null) return "0";
                u.equipos.add(equipo(p.get("dispositivo/imei")));
                return "1";
            case "editarPerfil":
            case "editarPerfilMedico": {
                Map<String, String> datos = objeto(p, "usuario");
                u = porId(datos.get("idUsuario"));
                if (u == null) u = usuarios.get(diezDigitos(datos.getOrDefault("telefono", "")));
                if (u == null) return "0";
                Map<String, String> destino = m.equals("editarPerfil") ? u.perfil : u.medico;
                destino.putAll(datos);
                destino.put("idUsuario", "" + u.id);
                if (destino == u.perfil) destino.put("telefono", u.telefono);
                return "1";
            }
            case "obtenerPerfil":
                return u == null ? "" : o("UsuarioMovilBasico", campos(u.perfil)) + o("UsuarioMovil066", campos(u.medico));
            case "actualizarFirebaseToken":
                if (u == null) return "0";
                u.token = p.get("token");
                return "1";
            case "nuevoContactoMedico": {
                Map<String, String> contacto = objeto(p, "contacto");
                contacto.put("idContacto", "" + ++ids);
                contactos.put(ids, contacto);
                return "" + ids;
            }
            case "editarContactoMedico": {
                Map<String, String> contacto = objeto(p, "contacto");
                Map<String, String> guardado = contactos.get(entero(contacto.get("idContacto")));
                if (guardado == null) return "0";
                guardado.putAll(contacto);
                return "1";
            }
            case "eliminarContactoMedico":
                return contactos.remove(entero(p.get("idContacto"))) == null ? "0" : "1";
            case "obtenerContactos":
                for (Map<String, String> contacto : contactos.values()) {
                    if (entero(contacto.get("idUsuario")) == entero(p.get("idUsuario"))) s.append(o("ContactoAlerta066", campos(contacto)));
                }
                return s.toString();
            case "sendAlertaPanico":
            case "sendAlertaPanicoMujer":
                if (bloqueados.contains(tel)) return "-1";
                p.put("telefono", tel);
                alertas.add(new Registro(++ids, m.equals("sendAlertaPanico") ? "PANICO" : "PANICO MUJER", p));
                return "1";
            case "sendAlertaPanicoLocation":
            case "sendAlertaPanicoMujerLocation":
            case "sendLlamadaLocation":
                p.put("tipo", m.substring(4, m.length() - 8));
                recorridos.computeIfAbsent(tel, k -> new ArrayList<>()).add(p);
                return "1";
            case "chatDisponible":
            case "panicoDisponible":
            case "panicoMujeresDisponible":
                return "" + disponible.getOrDefault(m.substring(0, m.length() - "Disponible".length()), false);
            case "obtenerVersionNumExtor": return "" + versionNumeros;
            case "getNumerosExtorsion":
                for (int i = 0; i < numeros.size(); i++) {
                    s.append(o("NumeroExtorsion", x("idNumero", i + 1) + x("numero", numeros.get(i)[0]) + x("delito", numeros.get(i)[1])));
                }
                return s.toString();
            case "registrarExtorsion":
                if (numeros.stream().noneMatch(n -> n[0].equals(tel))) {
                    numeros.add(new String[]{tel, "ENGAÑO TELEFONICO"});
                    versionNumeros++;
                }
                return "" + versionNumeros;
            case "obtenerTiposReporte":
                for (String[] t : tipos) s.append(o("TipoReporte", x("idTipoReporte", t[1]) + x("nombre", t[2])));
                return s.toString();
            case "registrarReporteCiudadano": {
                String tipo = "REPORTE";
                for (String[] t : tipos) if (t[1].equals(p.get("tipoReporte").trim())) tipo = t[2];
                reportes.add(new Registro(++ids, tipo, p));
                return "" + ids;
            }
            case "registrarImagenRC":
                for (Registro r : reportes) {
                    if (r.id != entero(p.get("idReporte"))) continue;
                    r.imagenes.add(Base64.getMimeDecoder().decode(p.get("imagen")));
                    r.comentarios.add(p.get("comentario"));
                    return "1";
                }
                return "0";
            case "esNumeroPermitidoRC": return "" + permitidosRC.contains(tel);
            case "getIncidentesRelevantes": {
                List<Registro> recientes = new ArrayList<>(alertas);
                recientes.addAll(reportes);
                for (Registro r : recientes) {
                    if (System.currentTimeMillis() - r.fecha > 24 * 3600 * 1000L) continue;
                    s.append(o("Incidente", x("latitud", r.datos.get("latitud")) + x("longitud", r.datos.get("longitud")) + x("tipoIncidente", r.tipo)));
                }
                return s.toString();
            }
            case "obtenerVersion": return "" + version;
            case "obtenerParametros":
                parametros.forEach((nombre, valor) -> s.append(o("Parametro", x("nombre", nombre) + x("valor", valor))));
                return s.toString();
            case "consultaCASP":
                for (String[] e : empresas) {
                    if (!List.of(e[14].split(",")).contains(tel)) continue;
                    s.append(x("existe", "true"));
                    for (int i = 1; i < EMPRESA.length; i++) s.append(x(EMPRESA[i], e[i]));
                    return s.toString();
                }
                return x("existe", "false");
            case "getUbicacionSVC": return ubicacion(Double.parseDouble(p.get("latitud")), Double.parseDouble(p.get("longitud")));
            case "obtenerMensajesChat": {
                Llamada llamada = llamadas.get(p.get("idLlamada"));
                if (llamada == null) return "";
                for (Mensaje msj : llamada.mensajes) {
                    if (msj.tipoOperador.equals("usuario")) continue;
                    s.append(o("MensajeChat", x("orden", msj.orden) + x("mensaje", msj.texto) + x("tipoOperador", msj.tipoOperador)
                            + x("hora", msj.hora) + x("recibido", msj.recibido)));
                }
                return s.toString();
            }
            case "sendChatMensajeRecibido": {
                Llamada llamada = llamadas.get(p.get("idLlamada"));
                if (llamada == null) return "0";
                for (Mensaje msj : llamada.mensajes) {
                    if (msj.orden == entero(p.get("orden")) && !msj.tipoOperador.equals("usuario")) msj.recibido = true;
                }
                return "1";
            }
            case "sendImagenChat": {
                Llamada llamada = llamadas.get(p.get("idLlamada"));
                if (llamada == null) return "0";
                llamada.imagenes.put(entero(p.get("ordenMovil")), Base64.getMimeDecoder().decode(p.get("imagen")));
                return "1";
            }
            default: throw new IllegalArgumentException("Metodo desconocido: " + m);
        }
    }

    /**
     * LoginExpress sends area code and seven digits, Login and LoginRegistro "+52"/"+1" and ten
     * digits: the account is the last ten digits of both together.
     */
    private String login(Map<String, String> p) {
        String tel = diezDigitos(p.get("clavePais") + p.get("telefono"));
        if (tel.length() != 10) return x("estatus", "ERROR") + x("error", "Telefono invalido: " + p.get("telefono"));
        Usuario u = usuarios.get(tel);
        // An account that no device has confirmed yet is still new.
        String estatus = u == null || u.equipos.isEmpty() ? "USUARIO_NUEVO" : u.equipos.contains(equipo(p.get("imei"))) ? "EQUIPO_REGISTRADO" : "EQUIPO_NUEVO";
        if (u == null) {
            u = new Usuario(++ids, tel);
            usuarios.put(tel, u);
        }
        if (u.perfil.get("correoPersonal").isEmpty()) u.perfil.put("correoPersonal", p.get("correo").trim());
        u.codigo = String.format("%04d", random.nextInt(10000));
        System.out.println("[centro] SMS a " + tel + ": CLAVE DE CONFIRMACION PARA 911MOVILBC: " + u.codigo);
        return x("estatus", estatus) + x("idUsuario", u.id) + x("telefono", tel) + x("correo", u.perfil.get("correoPersonal"))
                + x("solicitarCorreo", parametros.getOrDefault("solicitarCorreo", "0"));
    }

    /** The nearest municipality within 25 km and, within 2 km, the nearest colonia; else nothing. */
    private String ubicacion(double latitud, double longitud) {
        String[] municipio = cercano(municipios, latitud, longitud, 25), colonia = cercano(colonias, latitud, longitud, 2);
        if (municipio == null) return "";
        return x("municipio", municipio[1]) + x("estado", municipio[2]) + x("colonia", colonia == null ? "" : colonia[2])
                + x("vialidades", colonia == null ? "" : colonia[5]) + x("idColonia", colonia == null ? "0" : colonia[1]);
    }

    /** Places hold latitude and longitude at 3 and 4. */
    private static String[] cercano(List<String[]> lugares, double latitud, double longitud, double km) {
        String[] mejor = null;
        double menor = km;
        for (String[] lugar : lugares) {
            double lat1 = Math.toRadians(latitud), lat2 = Math.toRadians(Double.parseDouble(lugar[3]));
            double dLat = lat2 - lat1, dLon = Math.toRadians(Double.parseDouble(lugar[4]) - longitud);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
            double distancia = 2 * 6371 * Math.asin(Math.sqrt(a));
            if (distancia <= menor) {
                menor = distancia;
                mejor = lugar;
            }
        }
        return mejor;
    }

    private Usuario porId(String id) {
        for (Usuario u : usuarios.values()) if (u.id == entero(id)) return u;
        return null;
    }

    /** Devices are registered with an "A" before the id the app logs in with. */
    private static String equipo(String imei) {
        return (imei.startsWith("A") ? imei.substring(1) : imei).toLowerCase();
    }

    static String diezDigitos(String telefono) {
        String digitos = telefono.replaceAll("\\D", "");
        return digitos.length() > 10 ? digitos.substring(digitos.length() - 10) : digitos;
    }

    private static int entero(String texto) {
        return texto == null || texto.isBlank() ? 0 : Integer.parseInt(texto.trim());
    }

    private static Map<String, String> objeto(Map<String, String> p, String nombre) {
        Map<String, String> campos = new LinkedHashMap<>();
        p.forEach((clave, valor) -> {
            if (clave.startsWith(nombre + "/")) campos.put(clave.substring(nombre.length() + 1), valor);
        });
        return campos;
    }

    private static List<Element> hijos(Node nodo) {
        List<Element> elementos = new ArrayList<>();
        for (Node n = nodo.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) elementos.add((Element) n);
        }
        return elementos;
    }

    private static String campos(Map<String, String> campos) {
        StringBuilder s = new StringBuilder();
        campos.forEach((nombre, valor) -> s.append(x(nombre, valor)));
        return s.toString();
    }

    static String x(String nombre, Object valor) {
        return o(nombre, escapar(String.valueOf(valor)));
    }

    /** An element holding the given XML. */
    static String o(String nombre, String xml) {
        return "<" + nombre + ">" + xml + "</" + nombre + ">";
    }

    private static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String resumen(String texto) {
        return texto.length() > 300 ? texto.substring(0, 300) + "..." : texto;
    }
}
