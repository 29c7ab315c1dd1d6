package com.app.batallapirata.puntuaciones;

import java.util.Vector;

/**
 * Interfaz base para definir las operaciones relacionadas con 
 * las puntuaciones del juego.
 * 
 *
 */
public interface PuntuacionesInterface {

	public static final String TABLE_PUNTUACIONES = "puntuaciones";
	public static final String KEY_PUNTOS = "puntos";
	public static final String KEY_NOMBRE = "nombre";
	public static final String KEY_FECHA = "fecha";
	public static final String KEY_DEVICE = "device";
	
	/**
	 * Realiza una consulta de las mejores puntuaciones
	 * 
	 * @param max Cantidad máxima de puntuaciones a incluir en la lista.
	 * @return Lista de puntuaciones de mayor a menor
	 */
	public Vector<PuntuacionItem> listaPuntuaciones(int max); 
	
	/**
	 * Realiza una consulta de las mejores puntuaciones obtenidas por el usuario actual
	 * 
	 * @param max Cantidad máxima de puntuaciones a incluir en la lista.
	 * @return Lista de puntuaciones del usuario, de mayor a menor
	 */
	public Vector<PuntuacionItem> listaPuntuacionesUsuario(int max);
	
	/**
	 * Guarda la puntuación obtenida por el usuario al finalizar el juego
	 * 
	 * @param puntos Cantidad de puntos obtenidos
	 * @param nombre Nombre del usuario
	 */
	public void guardarPuntuacion(int puntos, String nombre);
	
}
