package com.belsanor.alerta066m.componentes;

/**
 * A spinner entry: the value stored and the text shown.
 */
public class SpinnerItem {
    private int valor;
    private String texto;

    public SpinnerItem(int valor, String texto) {
        this.valor = valor;
        this.texto = texto;
    }

    public int getValor() {
        return valor;
    }

    public String getTexto() {
        return texto;
    }

    @Override
    public String toString() {
        return texto;
    }
}
