/*
 * Data holder for the basic profile, one getter and setter per field. WSGeneral.obtenerPerfil
 * fills it from the UsuarioMovilBasico element of the answer. WSGeneral.editarPerfil sends every
 * field inside one usuario element under the same names.
 */
package com.belsanor.alerta066m.entidades;

/**
 * The user's basic profile. idUsuario stays 0 until a user is loaded; text fields start empty.
 */
public class UsuarioMovilBasico {
    /**
     * Read with Nodo.i, so a blank idUsuario in the answer also leaves it at 0.
     */
    private int idUsuario = 0;
    private String nombre = "";
    private String aPaterno = "";
    private String aMaterno = "";
    /**
     * Free text; no set of allowed values is checked here.
     */
    private String sexo = "";
    /**
     * Kept as a string in whatever format the server sends and expects.
     */
    private String fechaNacimiento = "";
    /**
     * Municipality id, sent as decimal text; it stays 0 when unset or blank in the answer.
     */
    private int idMunicipio = 0;
    private String telefono = "";
    private String correoPersonal = "";

    public int getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getaPaterno() {
        return aPaterno;
    }

    public void setaPaterno(String aPaterno) {
        this.aPaterno = aPaterno;
    }

    public String getaMaterno() {
        return aMaterno;
    }

    public void setaMaterno(String aMaterno) {
        this.aMaterno = aMaterno;
    }

    public String getSexo() {
        return sexo;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public String getFechaNacimiento() {
        return fechaNacimiento;
    }

    public void setFechaNacimiento(String fechaNacimiento) {
        this.fechaNacimiento = fechaNacimiento;
    }

    public int getIdMunicipio() {
        return idMunicipio;
    }

    public void setIdMunicipio(int idMunicipio) {
        this.idMunicipio = idMunicipio;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getCorreoPersonal() {
        return correoPersonal;
    }

    public void setCorreoPersonal(String correoPersonal) {
        this.correoPersonal = correoPersonal;
    }
}
