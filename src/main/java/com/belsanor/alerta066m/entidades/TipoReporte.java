package com.belsanor.alerta066m.entidades;

/**
 * A citizen report type. toString gives the name, which is what the spinner shows.
 */
public class TipoReporte {
    private int idTipoReporte;
    private String nombre;

    public TipoReporte(int idTipoReporte, String nombre) {
        this.idTipoReporte = idTipoReporte;
        this.nombre = nombre;
    }

    public int getIdTipoReporte() {
        return idTipoReporte;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
