/*
 * Holds idUsuario, idTipoSangre and five text fields (alergiasMedicamentos, alergiasAlimentos,
 * padecimientos, medicamentos, informacionAdicional), with one getter and one setter for each.
 */
package com.belsanor.alerta066m.entidades;

public class UsuarioMovil066 {
    /**
     * Fields are package-private and start at 0 or the empty string, so a fresh instance never
     * returns null from a getter; code in the same package can also read or write them directly,
     * bypassing the setters.
     */
    int idUsuario = 0;
    int idTipoSangre = 0;
    String alergiasMedicamentos = "";
    String alergiasAlimentos = "";
    String padecimientos = "";
    String medicamentos = "";
    String informacionAdicional = "";

    public int getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(int idUsuario) {
        this.idUsuario = idUsuario;
    }

    public int getIdTipoSangre() {
        return idTipoSangre;
    }

    public void setIdTipoSangre(int idTipoSangre) {
        this.idTipoSangre = idTipoSangre;
    }

    public String getAlergiasMedicamentos() {
        return alergiasMedicamentos;
    }

    public void setAlergiasMedicamentos(String alergiasMedicamentos) {
        this.alergiasMedicamentos = alergiasMedicamentos;
    }

    public String getAlergiasAlimentos() {
        return alergiasAlimentos;
    }

    public void setAlergiasAlimentos(String alergiasAlimentos) {
        this.alergiasAlimentos = alergiasAlimentos;
    }

    public String getPadecimientos() {
        return padecimientos;
    }

    public void setPadecimientos(String padecimientos) {
        this.padecimientos = padecimientos;
    }

    public String getMedicamentos() {
        return medicamentos;
    }

    public void setMedicamentos(String medicamentos) {
        this.medicamentos = medicamentos;
    }

    public String getInformacionAdicional() {
        return informacionAdicional;
    }

    /**
     * Like every setter here, it stores whatever it receives, including null, without checking.
     */
    public void setInformacionAdicional(String informacionAdicional) {
        this.informacionAdicional = informacionAdicional;
    }
}
