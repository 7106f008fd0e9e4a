/*
 * Data holder for the device fields that WSGeneral.registrarDispositivo sends, each inside one
 * dispositivo element under the same name as the field.
 */
package com.belsanor.alerta066m.entidades;

/**
 * The phone registered for a user.
 */
public class DispositivoMovil {
    /**
     * All six fields start as empty strings, so an unset field is sent as an empty element rather
     * than left out.
     */
    private String imei = "";
    private String marca = "";
    private String modelo = "";
    private String so = "";
    /**
     * The element name with the underscore is written as a literal in WSGeneral, so renaming this
     * field changes only the Java side, not the request.
     */
    private String version_so = "";
    private String telefono = "";

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }

    public String getSo() {
        return so;
    }

    public void setSo(String so) {
        this.so = so;
    }

    public String getVersion_so() {
        return version_so;
    }

    public void setVersion_so(String version_so) {
        this.version_so = version_so;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }
}
