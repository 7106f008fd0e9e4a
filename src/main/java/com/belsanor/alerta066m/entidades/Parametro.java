package com.belsanor.alerta066m.entidades;

/**
 * A named configuration value sent by the server.
 */
public class Parametro {
    private String nombre;
    private String valor;

    public Parametro(String nombre, String valor) {
        this.nombre = nombre;
        this.valor = valor;
    }

    public String getNombre() {
        return nombre;
    }

    public String getValor() {
        return valor;
    }
}
