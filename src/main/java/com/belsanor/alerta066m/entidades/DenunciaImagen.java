/*
 * Pairs a path string with a comentario string behind plain getters and setters; the no-argument
 * constructor starts both as empty strings rather than null.
 */
package com.belsanor.alerta066m.entidades;

public class DenunciaImagen {
    private String path;
    private String comentario;

    public DenunciaImagen(){
        this.path = "";
        this.comentario = "";
    }

    /**
     * Stores the arguments exactly as given, with no null or empty check.
     */
    public DenunciaImagen(String path, String comentario) {
        this.path = path;
        this.comentario = comentario;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }
}
