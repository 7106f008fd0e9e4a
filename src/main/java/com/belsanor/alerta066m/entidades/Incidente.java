/*
 * Value object whose three fields are set once by the constructor and have no setters.
 * WSGeneral.getIncidentesRelevantes builds it from coordinates parsed with Nodo.d and the type
 * read as text.
 */
package com.belsanor.alerta066m.entidades;

/**
 * A recent incident shown as a marker on the risk map.
 */
public class Incidente {
    private double latitud;
    private double longitud;
    private String tipoIncidente;

    public Incidente(double latitud, double longitud, String tipoIncidente) {
        this.latitud = latitud;
        this.longitud = longitud;
        this.tipoIncidente = tipoIncidente;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getTipoIncidente() {
        return tipoIncidente;
    }
}
