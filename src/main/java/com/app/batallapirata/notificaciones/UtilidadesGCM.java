package com.app.batallapirata.notificaciones;

/**
 * Utilidades de las notificaciones: indica si hay una pantalla de la aplicación abierta.
 */
public class UtilidadesGCM {

	public static boolean actividadAbierta = false;
}
