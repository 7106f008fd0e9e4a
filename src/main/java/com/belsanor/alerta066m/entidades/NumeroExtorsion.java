package com.belsanor.alerta066m.entidades;

/**
 * A phone number reported for extortion and the crime it was used for.
 */
public class NumeroExtorsion {
    private int idNumero;
    private String numero;
    private String delito;

    public NumeroExtorsion(int idNumero, String numero, String delito) {
        this.idNumero = idNumero;
        this.numero = numero;
        this.delito = delito;
    }

    public int getIdNumero() {
        return idNumero;
    }

    public void setIdNumero(int idNumero) {
        this.idNumero = idNumero;
    }

    public String getNumero() {
        return numero;
    }

    public String getDelito() {
        return delito;
    }
}
