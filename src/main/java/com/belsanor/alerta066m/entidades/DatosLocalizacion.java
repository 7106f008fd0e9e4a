/*
 * Holds one position reading, set through the five-argument constructor. The place resolved for
 * that reading (city, state, address and colony id) is filled later through the setters. The
 * no-argument constructor leaves every field at its default, including a null timestamp.
 */
package com.belsanor.alerta066m.entidades;

import java.util.Date;

/**
 * A location fix with the place it resolved to. Text fields start as empty strings, numbers as 0.
 */
public class DatosLocalizacion {
    /**
     * Coordinates default to 0, so an unset reading reads as latitude 0, longitude 0.
     */
    private double latitud = 0;
    private double longitud = 0;
    private float presicion = 0;
    private String provider = "";
    /**
     * Has no default and no setter: it stays null unless the five-argument constructor sets it.
     */
    private Date fechahora;
    private String ciudad = "";
    private String estado = "";
    private String direccion = "";
    private int idColonia = 0;

    public DatosLocalizacion() {
    }

    /**
     * Sets only the reading; ciudad, estado, direccion and idColonia keep their defaults until
     * their setters run.
     */
    public DatosLocalizacion(double latitud, double longitud, float presicion, String provider, Date fechahora) {
        this.latitud = latitud;
        this.longitud = longitud;
        this.presicion = presicion;
        this.provider = provider;
        this.fechahora = fechahora;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public void setPresicion(float presicion) {
        this.presicion = presicion;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Date getFechahora() {
        return fechahora;
    }

    public String getCiudad() {
        return ciudad;
    }

    public void setCiudad(String ciudad) {
        this.ciudad = ciudad;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public int getIdColonia() {
        return idColonia;
    }

    public void setIdColonia(int idColonia) {
        this.idColonia = idColonia;
    }
}
