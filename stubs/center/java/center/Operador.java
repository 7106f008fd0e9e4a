// Stand-in for the 066 center's dispatch desk: the operator's XMPP client, server@066movilbc/Smack.
package center;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jivesoftware.smackx.ping.PingManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes the app's messages (Jive property tipo) into the center and sends the operator's words,
 * typed on the center's console or called by tests. Every property goes as a String.
 */
public class Operador implements StanzaListener {

    /** The app logs in on alertachat with its device id and resource MOVIL. */
    private static final String MOVIL = "@alertachat/MOVIL";
    private static final String[] PARAMETROS = {"solicitarCorreo", "panicoNumberMexicali", "panicoNumberTijuana",
            "panicoNumberEnsenada", "panicoNumberTecate", "panicoNumberRosarito", "panicoNumberSanQuintin", "panicoNumberSanFelipe"};
    private static final String ORDENES = "[operador] ordenes: mc <idLlamada> <tipoOperador> <texto> | tc <idLlamada> | "
            + "toc <idLlamada> | nt <MENSAJE|ACTUALIZACION> <titulo> <mensaje> | parametros | numeros <version>";

    private final Centro centro;
    private final XMPPTCPConnection conexion;
    /** The caller's JID of each call, by idLlamada; and the devices heard from or reached. */
    private final Map<String, String> llamantes = new ConcurrentHashMap<>();
    private final Set<String> conocidos = ConcurrentHashMap.newKeySet();

    private Operador(Centro centro, XMPPTCPConnection conexion) {
        this.centro = centro;
        this.conexion = conexion;
    }

    public static Operador conectar(Centro centro) throws Exception {
        XMPPTCPConnection conexion = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("066movilbc").setHost("xmpp.alertachat.example").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword("server", "alerta066").setResource("Smack").build());
        Operador operador = new Operador(centro, conexion);
        conexion.addSyncStanzaListener(operador, MessageTypeFilter.CHAT);
        conexion.connect();
        conexion.login();
        System.out.println("[operador] conectado como " + conexion.getUser());
        return operador;
    }

    public void desconectar() {
        conexion.disconnect();
    }

    /** The center's console: one order a line, until its input closes. Without XMPP the center runs alone. */
    static void consola(Centro centro) throws IOException {
        Operador operador;
        try {
            operador = conectar(centro);
        } catch (Exception e) {
            System.out.println("[operador] sin servidor XMPP: " + e);
            return;
        }
        System.out.println(ORDENES);
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String linea; (linea = entrada.readLine()) != null; ) {
            try {
                operador.atender(linea);
            } catch (Exception e) {
                System.out.println("[operador] " + e + "\n" + ORDENES);
            }
        }
    }

    public void atender(String linea) throws NotConnectedException {
        String[] p = linea.trim().split("\\s+", 4);
        switch (p[0].toLowerCase()) {
            case "mc": mensaje(p[1], p[2], p[3]); break;
            case "tc": terminar(p[1]); break;
            case "toc": sinOperador(p[1]); break;
            case "nt": notificacion(p[1], p[2], p[3], p[2], p[3]); break;
            case "parametros": parametros(); break;
            case "numeros": numerosExtorsion(Integer.parseInt(p[1])); break;
            case "": break;
            default: System.out.println(ORDENES);
        }
    }

    /** MC to the caller of the call. Gives the message's orden. */
    public int mensaje(String idLlamada, String tipoOperador, String texto) throws NotConnectedException {
        int orden = centro.agregarMensajeOperador(idLlamada, texto, tipoOperador);
        enviar(llamantes.get(idLlamada), "MC", texto, "mensaje", texto, "tipoOperador", tipoOperador,
                "orden", "" + orden, "idLlamada", idLlamada);
        return orden;
    }

    public void terminar(String idLlamada) throws NotConnectedException {
        centro.terminarLlamada(idLlamada);
        enviar(llamantes.get(idLlamada), "TC", "CHAT TERMINADO POR EL OPERADOR", "idLlamada", idLlamada);
    }

    /** TOC: no operator took the call. */
    public void sinOperador(String idLlamada) throws NotConnectedException {
        centro.terminarLlamada(idLlamada);
        enviar(llamantes.get(idLlamada), "TOC", "NINGUN OPERADOR TOMO EL CHAT", "idLlamada", idLlamada);
    }

    /** tipoNotificacion MENSAJE or ACTUALIZACION, to every device. */
    public void notificacion(String tipoNotificacion, String tituloEsp, String mensajeEsp, String tituloIng, String mensajeIng)
            throws NotConnectedException {
        for (String jid : dispositivos()) {
            enviar(jid, "NT", tituloEsp + ": " + mensajeEsp, "tipoNotificacion", tipoNotificacion, "tituloEsp", tituloEsp,
                    "mensajeEsp", mensajeEsp, "tituloIng", tituloIng, "mensajeIng", mensajeIng);
        }
    }

    /** solicitarCorreo and the panic numbers of each city, as the center holds them, to every device. */
    public void parametros() throws NotConnectedException {
        String[] propiedades = new String[PARAMETROS.length * 2];
        synchronized (centro) {
            for (int i = 0; i < PARAMETROS.length; i++) {
                propiedades[2 * i] = PARAMETROS[i];
                propiedades[2 * i + 1] = centro.parametros.getOrDefault(PARAMETROS[i], "");
            }
        }
        for (String jid : dispositivos()) enviar(jid, "PARAMETROS", "PARAMETROS", propiedades);
    }

    public void numerosExtorsion(int version) throws NotConnectedException {
        for (String jid : dispositivos()) enviar(jid, "NUMEROS_EXTORSION", "ACTUALIZA LISTA EXTORSION: " + version, "version", "" + version);
    }

    /** Whether the device (the id it logs in with) is online: it answers a ping. It is known from then on. */
    public boolean alcanza(String dispositivo) {
        try {
            if (!PingManager.getInstanceFor(conexion).ping(dispositivo + MOVIL)) return false;
        } catch (NotConnectedException | NoResponseException e) {
            return false;
        }
        conocidos.add(dispositivo + MOVIL);
        return true;
    }

    /** The devices heard from or reached, and those registered at the center. */
    private Set<String> dispositivos() {
        Set<String> todos = new LinkedHashSet<>(conocidos);
        synchronized (centro) {
            for (Centro.Usuario u : centro.usuarios.values()) {
                for (String equipo : u.equipos) todos.add(equipo + MOVIL);
            }
        }
        return todos;
    }

    @Override
    public void processPacket(Stanza stanza) {
        Message m = (Message) stanza;
        String de = m.getFrom();
        Map<String, String> p = new LinkedHashMap<>();
        for (String nombre : JivePropertiesManager.getPropertiesNames(m)) p.put(nombre, "" + JivePropertiesManager.getProperty(m, nombre));
        String tipo = p.getOrDefault("tipo", ""), id = p.getOrDefault("idLlamada", "");
        conocidos.add(de);
        System.out.println("[operador] <- " + de + " " + p);
        try {
            switch (tipo) {
                case "NC":
                    id = centro.abrirLlamada(p.get("telefono"), p);
                    llamantes.put(id, de);
                    System.out.println("[operador] llamada " + id + " de " + p.get("telefono") + " en " + p.get("ciudad") + ": " + p.get("direccion"));
                    break;
                case "MC":
                    centro.agregarMensajeUsuario(id, p.get("mensaje"), Integer.parseInt(p.get("orden")));
                    enviar(de, "NR", "MENSAJE RECIBIDO: " + p.get("orden"), "orden", p.get("orden"), "idLlamada", id);
                    break;
                case "EE":
                    synchronized (centro) {
                        centro.llamadas.get(id).datos.put("escribiendo", p.get("estatus"));
                    }
                    break;
                case "CL":
                    synchronized (centro) {
                        centro.recorridos.computeIfAbsent(Centro.diezDigitos(p.get("telefono")), k -> new ArrayList<>()).add(p);
                    }
                    break;
                case "TC":
                    for (Map.Entry<String, String> llamada : llamantes.entrySet()) {
                        if (llamada.getKey().equals(id) || id.equals("-1") && llamada.getValue().equals(de)) centro.terminarLlamada(llamada.getKey());
                    }
                    break;
                case "PD":
                    centro.detenerPanico(p.get("telefono"));
                    break;
            }
        } catch (Exception e) {
            System.out.println("[operador] " + tipo + ": " + e);
        }
    }

    private void enviar(String para, String tipo, String cuerpo, String... propiedades) throws NotConnectedException {
        Message m = new Message(para, Message.Type.chat);
        m.setBody(cuerpo);
        JivePropertiesManager.addProperty(m, "tipo", tipo);
        for (int i = 0; i < propiedades.length; i += 2) JivePropertiesManager.addProperty(m, propiedades[i], propiedades[i + 1]);
        conexion.sendStanza(m);
        System.out.println("[operador] -> " + para + " " + tipo + " " + Arrays.toString(propiedades));
    }
}
