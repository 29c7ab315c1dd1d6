package com.app.batallapirata.puntuaciones;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * Gestor de persistencia de puntuaciones.
 * 
 * Por defecto, almacena los datos en la BBDD local del telefono.
 * 
 */
public class PuntuacionesLocalDB {

	private static PuntuacionesLocalDB puntuacionesLocalDB;
	
	private PuntuacionesSQLiteHelper puntuacionesSQLiteHelper;
	private SQLiteDatabase puntuacionesDB;
	private Context context;


	/**
	 * Contructor. Prepara la aplicacion
	 * para trabajar contra la base de datos de puntuaciones.
	 * 
	 * @param ctx Contexto de la aplicacion.
	 */
	private PuntuacionesLocalDB(Context ctx){
		this.context = ctx;
		inicializa();
	}

	public static PuntuacionesLocalDB getInstancia(Context ctx) {
		if (puntuacionesLocalDB == null) {
			puntuacionesLocalDB = new PuntuacionesLocalDB(ctx);
		}
		return puntuacionesLocalDB;
	}
	
	/**
	 * Inicializa los componentes de conexion.
	 */
	public void inicializa() {
		puntuacionesSQLiteHelper = new PuntuacionesSQLiteHelper(context, 
				"puntuacionesDB", null, 1);
	}
	
	public Vector<PuntuacionItem> listaPuntuaciones(int max) {
		return puntuacionesSQLiteHelper.listaPuntuaciones(max);
	}
	
	public Vector<PuntuacionItem> listaPuntuacionesUsuario(int max) {
		return puntuacionesSQLiteHelper.listaPuntuacionesUsuario(max);
	}
	
	public void guardarPuntuacion(int puntos, String nombre) {
		puntuacionesSQLiteHelper.guardarPuntuacion(puntos, nombre);
	}
	
	
}
