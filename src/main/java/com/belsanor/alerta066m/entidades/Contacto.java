/*
 * Holds three public fields, idContacto, nombre and parentesco; the no-argument constructor sets
 * them to 0 and empty strings so none starts out null.
 */
package com.belsanor.alerta066m.entidades;

public class Contacto {
    public int idContacto;
    public String nombre;
    public String parentesco;

    public Contacto(){
        this.idContacto = 0;
        this.nombre = "";
        this.parentesco = "";
    }

    public Contacto(int idContacto, String nombre, String parentesco){
        this.idContacto = idContacto;
        this.nombre = nombre;
        this.parentesco = parentesco;
    }
}
