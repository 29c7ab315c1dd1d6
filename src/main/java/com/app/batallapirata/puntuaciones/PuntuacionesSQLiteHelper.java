/*
 * Stores game scores in a local SQLite table and reads them back sorted by points, either every
 * row or only the rows whose device column equals Utils.getDeviceId(). Each operation gets the
 * database from SQLiteOpenHelper, runs one statement and closes the database in a finally block,
 * so callers receive plain Vectors. Errors are logged and then rethrown to the caller. onCreate
 * builds the table the first time the database is opened, and onUpgrade drops and rebuilds it.
 */
package com.app.batallapirata.puntuaciones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.app.batallapirata.utils.Utils;

import java.util.Vector;

/**
 * Gestión de puntuaciones en BBDD local
 * 
 *
 */
public class PuntuacionesSQLiteHelper extends SQLiteOpenHelper implements PuntuacionesInterface {
	
	/**
	 * fecha holds milliseconds from System.currentTimeMillis, and the autoincrement _id gives
	 * every inserted score its own row.
	 */
	private String sqlCreate = "CREATE TABLE " + TABLE_PUNTUACIONES
			+ " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ KEY_PUNTOS + " INTEGER, "
			+ KEY_NOMBRE + " TEXT, " 
			+ KEY_FECHA + " LONG, "
			+ KEY_DEVICE + " TEXT)";

	
	public PuntuacionesSQLiteHelper(Context contexto, String nombre, 
			SQLiteDatabase.CursorFactory factory, int version) {
		
		super(contexto, nombre, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("PuntuacionesSQLiteH", "sqlCreate="+sqlCreate);
		
		try {
			db.execSQL(sqlCreate);
		} catch (Exception e) {
			Log.e("PuntuacionesSQLiteH", "error creando la BBDD. " + e);
			// Rethrown so the failure reaches whoever opened the database instead of leaving it
			// without a table.
			throw e;
		}
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
		// Any version change deletes every stored score before the empty table is recreated.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUNTUACIONES);
		db.execSQL(sqlCreate);
	}
	
	public void guardarPuntuacion(int puntos, String nombre) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {
			ContentValues values = new ContentValues();
			values.put(KEY_PUNTOS, puntos);
			values.put(KEY_NOMBRE, nombre);
			// The device id is stored with each score so that listaPuntuacionesUsuario can later
			// filter by it.
			values.put(KEY_DEVICE, Utils.getDeviceId());
			values.put(KEY_FECHA, System.currentTimeMillis());
			
			db.insert(TABLE_PUNTUACIONES, null, values);
		} catch (Exception e) {
			Log.e("PuntuacionesSQLiteH", "error insertando en la BBDD. " + e);
			throw e;
		}
		finally {
			// Closed in finally, so the handle is released even when the insert throws.
			db.close();
		}
	}
	
	public Vector<PuntuacionItem> listaPuntuaciones(int max) {
		// max is an int concatenated into the SQL; for example max=10 gives "... ORDER BY puntos
		// DESC LIMIT 10". SQLite treats a negative LIMIT as no limit.
		String sqlSelectPuntuaciones = "SELECT "
				+ KEY_PUNTOS + ", " + KEY_NOMBRE 
				+ " FROM " + TABLE_PUNTUACIONES
				+ " ORDER BY " + KEY_PUNTOS + " DESC"
				+ " LIMIT " + max;
				
		Log.d("PuntuacionesSQLiteH", "sqlSelectPuntuaciones="+sqlSelectPuntuaciones);
		
		Vector<PuntuacionItem> result = new Vector<PuntuacionItem>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		PuntuacionItem puntuacionItem;
		try {
			cursor = db.rawQuery(sqlSelectPuntuaciones, null);
			while (cursor.moveToNext()) {
				// Column 0 is the points, turned into a String, and column 1 is the name, in the
				// order of the SELECT.
				puntuacionItem = new PuntuacionItem(String.valueOf(cursor.getInt(0)), cursor.getString(1));
				result.add(puntuacionItem);
			}
		} catch (Exception e) {
			Log.e("PuntuacionesSQLiteH", "error consultado puntuaciones. " + e);
			throw e;
		}
		finally {
			// cursor stays null if rawQuery throws, hence the check before closing.
			if (cursor != null) cursor.close();
			db.close();
		}
		
		return result;
	}

	@Override
	public Vector<PuntuacionItem> listaPuntuacionesUsuario(int max) {
		String sqlSelectPuntuacionesUsuario = "SELECT "
				+ KEY_PUNTOS + ", " + KEY_NOMBRE 
				+ " FROM " + TABLE_PUNTUACIONES
				+ " WHERE " + KEY_DEVICE + " = ?"
				+ " ORDER BY " + KEY_PUNTOS + " DESC"
				+ " LIMIT " + max;
				
		Log.d("PuntuacionesSQLiteH", "sqlSelectPuntuacionesUsuario="+sqlSelectPuntuacionesUsuario);
		
		Vector<PuntuacionItem> result = new Vector<PuntuacionItem>();
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		PuntuacionItem puntuacionItem;
		try {
			// The device id is bound to the "?" placeholder, so only this device's rows come back.
			cursor = db.rawQuery(sqlSelectPuntuacionesUsuario, new String[] { String.valueOf(Utils.getDeviceId()) });
			while (cursor.moveToNext()) {
				puntuacionItem = new PuntuacionItem(String.valueOf(cursor.getInt(0)), cursor.getString(1));
				result.add(puntuacionItem);
			}
		} catch (Exception e) {
			Log.e("PuntuacionesSQLiteH", "error consultado puntuaciones del usuario. " + e);
			throw e;
		}
		finally {
			if (cursor != null) cursor.close();
			db.close();
		}
		
		return result;
	}

}
