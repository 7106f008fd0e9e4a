/*
 * Holds what WSGeneral.loginUsuario reads from the server: status, user id, phone, email and the
 * solicitarCorreo flag, all as text except the id. error is a public field. It is set either from
 * the answer's error element or, when the call itself fails, to a message built from the
 * exception.
 */
package com.belsanor.alerta066m.webservice;

/**
 * Result of loginUsuario. A non-empty error means the call failed.
 */
public class LoginResponse {
    public String error = "";
    private String estatus = "";
    /**
     * Stays 0 unless the answer carries a numeric idUsuario.
     */
    private int idUsuario = 0;
    private String telefono = "";
    private String correo = "";
    private String solicitarCorreo = "";

    public String getEstatus() {
        return estatus;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }

    public int getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getSolicitarCorreo() {
        return solicitarCorreo;
    }

    public void setSolicitarCorreo(String solicitarCorreo) {
        this.solicitarCorreo = solicitarCorreo;
    }
}
