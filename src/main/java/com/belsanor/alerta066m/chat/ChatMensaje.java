/*
 * Mutable chat message record with public fields, filled by one of three constructors: an empty
 * user message, a text message whose numeric sent flag becomes a boolean, or an image message
 * carrying its outgoing file transfer.
 */
package com.belsanor.alerta066m.chat;

import com.belsanor.alerta066m.Util;

import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

public class ChatMensaje {

    public int icon;
    public boolean image;
	public boolean sending;
	public String mensaje;
	public String hora;
	public int orden;
	public boolean enviado;
	public boolean recibido;
	public OutgoingFileTransfer outgoing;

    public ChatMensaje() {
        this.icon = Util.CHAT_ICON_USUARIO;
        this.image = false;
        this.sending = false;
		this.mensaje = "";
		this.hora = "";
		this.orden = 0;
		this.enviado = false;
		this.recibido = false;
		this.outgoing = null;
	}
	
	public ChatMensaje(int icon, String mensaje, String hora, int orden, int enviado) {
        this.icon = icon;
        this.image = false;
        this.sending = false;
        this.mensaje = mensaje;
		this.hora = hora;
		this.orden = orden;
		// Only 1 counts as sent; 0 or any other number leaves enviado false.
		this.enviado = enviado == 1;
		this.recibido = false;
		this.outgoing = null;
	}
	
	/**
	 * Sets image to true and keeps the OutgoingFileTransfer; it is the only constructor that does
	 * either.
	 */
	public ChatMensaje(String mensaje, OutgoingFileTransfer outgoing, String hora) {
        this.icon = Util.CHAT_ICON_USUARIO;
        this.image = true;
        this.sending = false;
		this.mensaje = mensaje;
		this.orden = 0;
		this.enviado = false;
		this.recibido = false;
		this.outgoing = outgoing;
		this.hora = hora;
	}
	
}
