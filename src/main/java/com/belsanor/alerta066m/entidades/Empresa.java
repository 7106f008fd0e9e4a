/*
 * Data holder for a private-security company's registration, filled by WSGeneral.consultaCASP from
 * the server's answer and read through its getters. existe tells callers whether the other fields
 * describe a registered company. When the call fails, the whole object is replaced by a fresh one,
 * so existe is false and every other field is at its default.
 */
package com.belsanor.alerta066m.entidades;

/**
 * Private-security company profile. existe is set by the web service; text fields start empty.
 */
public class Empresa {
    /**
     * Becomes true only when the answer's existe text is exactly "true"; any other text leaves it
     * false.
     */
    private boolean existe = false;
    /**
     * idEmpresa and municipio are read with Nodo.i, so a blank answer field gives 0. Non-numeric
     * text makes consultaCASP fall back to a fresh Empresa.
     */
    private int idEmpresa = 0;
    private String razonSocial = "";
    private String domicilio = "";
    private String rfc = "";
    /**
     * Street numbers are kept as text, so values with letters or dashes pass through unchanged.
     */
    private String noExt = "";
    private String noInt = "";
    private String calle1 = "";
    private String calle2 = "";
    /**
     * Both phone fields are stored as given, with no format check.
     */
    private String tel1 = "";
    private String tel2 = "";
    private String tipoPersona = "";
    private int municipio = 0;
    private String autorizacion = "";

    public boolean isExiste() {
        return existe;
    }

    public void setExiste(boolean existe) {
        this.existe = existe;
    }

    public int getIdEmpresa() {
        return idEmpresa;
    }

    public void setIdEmpresa(int idEmpresa) {
        this.idEmpresa = idEmpresa;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }

    public String getDomicilio() {
        return domicilio;
    }

    public void setDomicilio(String domicilio) {
        this.domicilio = domicilio;
    }

    public String getRfc() {
        return rfc;
    }

    public void setRfc(String rfc) {
        this.rfc = rfc;
    }

    public String getNoExt() {
        return noExt;
    }

    public void setNoExt(String noExt) {
        this.noExt = noExt;
    }

    public String getNoInt() {
        return noInt;
    }

    public void setNoInt(String noInt) {
        this.noInt = noInt;
    }

    public String getCalle1() {
        return calle1;
    }

    public void setCalle1(String calle1) {
        this.calle1 = calle1;
    }

    public String getCalle2() {
        return calle2;
    }

    public void setCalle2(String calle2) {
        this.calle2 = calle2;
    }

    public String getTel1() {
        return tel1;
    }

    public void setTel1(String tel1) {
        this.tel1 = tel1;
    }

    public String getTel2() {
        return tel2;
    }

    public void setTel2(String tel2) {
        this.tel2 = tel2;
    }

    public String getTipoPersona() {
        return tipoPersona;
    }

    public void setTipoPersona(String tipoPersona) {
        this.tipoPersona = tipoPersona;
    }

    public int getMunicipio() {
        return municipio;
    }

    public void setMunicipio(int municipio) {
        this.municipio = municipio;
    }

    public String getAutorizacion() {
        return autorizacion;
    }

    public void setAutorizacion(String autorizacion) {
        this.autorizacion = autorizacion;
    }
}
