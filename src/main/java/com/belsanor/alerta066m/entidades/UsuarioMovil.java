/*
 * Groups one UsuarioMovilBasico and one UsuarioMovil066 into a single object, each reachable and
 * replaceable through its own getter and setter.
 */
package com.belsanor.alerta066m.entidades;

public class UsuarioMovil {

    private UsuarioMovilBasico usuarioMovilBasico;
    private UsuarioMovil066 usuarioMovil066;

    /**
     * Creates both parts at once so the getters return non-null objects until a setter or the
     * other constructor supplies different ones.
     */
    public UsuarioMovil(){
        this.usuarioMovilBasico = new UsuarioMovilBasico();
        this.usuarioMovil066 = new UsuarioMovil066();
    }

    /**
     * Keeps the passed references themselves, so changes made to either part through another
     * reference show up here too.
     */
    public UsuarioMovil(UsuarioMovilBasico usuarioMovilBasico, UsuarioMovil066 usuarioMovil066){
        this.usuarioMovilBasico = usuarioMovilBasico;
        this.usuarioMovil066 = usuarioMovil066;
    }

    public UsuarioMovilBasico getUsuarioMovilBasico() {
        return usuarioMovilBasico;
    }

    public void setUsuarioMovilBasico(UsuarioMovilBasico usuarioMovilBasico) {
        this.usuarioMovilBasico = usuarioMovilBasico;
    }

    public UsuarioMovil066 getUsuarioMovil066() {
        return usuarioMovil066;
    }

    public void setUsuarioMovil066(UsuarioMovil066 usuarioMovil066) {
        this.usuarioMovil066 = usuarioMovil066;
    }
}
