/*
 * Plain data holder for one emergency contact, with a getter and setter per field and no checks on
 * any value. WSGeneral.obtenerContactos fills it field by field from the server's answer.
 * WSGeneral sends every field back inside one contacto element when a contact is created or
 * edited.
 */
package com.belsanor.alerta066m.entidades;

/**
 * Emergency contact of the medical profile. Ids are 0 and text is empty until set.
 */
public class ContactoAlerta066 {
    /**
     * An id that was never set is still sent, as the text "0", because WSGeneral writes every
     * field.
     */
    private int idContacto = 0;
    private int idUsuario = 0;
    /**
     * The text defaults keep these fields non-null. A setter given null would reach the request as
     * an empty element, through escapar.
     */
    private String nombre = "";
    private String aPaterno = "";
    private String aMaterno = "";
    /**
     * Stored as an int code and sent as its decimal text, e.g. 3 becomes "3".
     */
    private int parentesco = 0;
    /**
     * Kept as a string with no format check here; whatever text is set is what the server
     * receives.
     */
    private String fechaNacimiento = "";
    private String telefono = "";
    private String calle = "";
    private String numero = "";
    /**
     * Blood type and municipality are numeric ids read with Nodo.i, so a blank field in the answer
     * leaves them 0.
     */
    private int idTipoSangre = 0;
    private int idMunicipio = 0;
    private String referencias = "";

    public int getIdContacto() {
        return idContacto;
    }

    public void setIdContacto(int idContacto) {
        this.idContacto = idContacto;
    }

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

    public int getParentesco() {
        return parentesco;
    }

    public void setParentesco(int parentesco) {
        this.parentesco = parentesco;
    }

    public String getFechaNacimiento() {
        return fechaNacimiento;
    }

    public void setFechaNacimiento(String fechaNacimiento) {
        this.fechaNacimiento = fechaNacimiento;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public int getIdTipoSangre() {
        return idTipoSangre;
    }

    public void setIdTipoSangre(int idTipoSangre) {
        this.idTipoSangre = idTipoSangre;
    }

    public int getIdMunicipio() {
        return idMunicipio;
    }

    public void setIdMunicipio(int idMunicipio) {
        this.idMunicipio = idMunicipio;
    }

    public String getReferencias() {
        return referencias;
    }

    public void setReferencias(String referencias) {
        this.referencias = referencias;
    }
}
