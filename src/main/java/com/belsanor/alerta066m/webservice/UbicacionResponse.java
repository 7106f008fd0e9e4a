/*
 * Holds the municipality, state, colony, road names and colony id that WSGeneral.getUbicacionSVC
 * reads from the answer. When that call fails the method returns a fresh instance, so callers get
 * empty strings and idColonia 0 instead of a partly filled object.
 */
package com.belsanor.alerta066m.webservice;

/**
 * Place that getUbicacionSVC resolves from a coordinate. Text fields start empty.
 */
public class UbicacionResponse {
    private String municipio = "";
    private String estado = "";
    private String colonia = "";
    /**
     * Road names arrive as one string and are stored as sent.
     */
    private String vialidades = "";
    private int idColonia = 0;

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getColonia() {
        return colonia;
    }

    public void setColonia(String colonia) {
        this.colonia = colonia;
    }

    public String getVialidades() {
        return vialidades;
    }

    public void setVialidades(String vialidades) {
        this.vialidades = vialidades;
    }

    public int getIdColonia() {
        return idColonia;
    }

    public void setIdColonia(int idColonia) {
        this.idColonia = idColonia;
    }
}
