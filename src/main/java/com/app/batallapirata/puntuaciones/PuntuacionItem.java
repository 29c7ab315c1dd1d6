package com.app.batallapirata.puntuaciones;

/**
 * Una puntuación de la lista: los puntos y el nombre del jugador.
 */
public class PuntuacionItem {

	private final String puntos;
	private final String nombre;

	public PuntuacionItem(String puntos, String nombre) {
		this.puntos = puntos;
		this.nombre = nombre;
	}

	public String getPuntos() {
		return puntos;
	}

	public String getName() {
		return nombre;
	}
}
