package com.app.batallapirata.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;
import android.widget.Toast;

import com.app.batallapirata.preferencias.Preferences;
import com.app.batallapirata.provider.ApplicationContextProvider;

/**
 * Esta clase contiene una serie de utils y constantes útiles para la aplicación.
 */
public class Utils {
	/**
	 * Preferencia donde almacenamos el id de registro de google cloud messaging.
	 */
	public final static String KEY_PREF_ID_REGISTRO = "idRegistro";
	
	/**
	 * Nombre de las shared preferences donde guardamos el id de registro de GCM.
	 */
	public final static String GCM_PREFERENCES_NAME = "GCMPreferences";
	
	/**
	 * Modos de juego.
	 */
	public static final int MODO_JUEGO_INDIVIDUAL = 1;
	public static final int MODO_JUEGO_BLUETOOTH = 2;
	public static final int MODO_JUEGO_ONLINE = 3;
	
	/**
	 * Clave donde almacenamos en la sharedpreferences el modo de juego.
	 */
	public static final String KEY_MODO_JUEGO = "modo_juego";
	
	/**
	 * Clave donde almacenamos en la sharedpreferences si hay un dispositivo bluetooth enlazado.
	 */
	public static final String KEY_DISPOSITIVO_ENLAZADO = "dispositivo_enlazado";
	
	/**
	 * This is fetched again from the application context on each use rather than set up once.
	 */
	private static SharedPreferences prefs;
	
	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * @param mp mediaplayer con la pista de audio a reproducir
	 * @param track recurso con la pista de audio a reproducir
	 * @return el mediaplayer una vez se ha reproducido la pista o el mediaplayer pasado como parámetro
	 */
	public static MediaPlayer playMusic(MediaPlayer mp, int track) {
		try {
			prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
			// Music plays unless the "musica" preference has been set to false; an unset value
			// means on.
			boolean playMusic = prefs.getBoolean("musica", true);
			if (playMusic) {
				// With music on, an existing player resumes. A missing one is created looping at
				// 75% volume and started; callers keep the returned player and pass it back.
				if (mp != null) {
					mp.start();
				} else {
					// MediaPlayer.create returns null when the track cannot be prepared. The next
					// call then throws, the error is logged below, and null is returned.
					mp = MediaPlayer.create(ApplicationContextProvider.getContext(), track);
					mp.setLooping(true);
					mp.setVolume(0.75f, 0.75f);
					mp.start();
				}
			} else if (mp != null) {
				// With music off, an existing player is paused, not released, so it can resume
				// later.
				mp.pause();
			}
		} catch (Exception e) {
			Log.e("MediaPlayer playMusic", "No se ha podido reproducir la pista de audio: "+e);
		}
		
		return mp;
	}
	
	/**
	 * @return true si hay que reproducir efectos de sonido
	 */
	public static boolean playSoundFX() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
		return prefs.getBoolean("efectos", true);
	}
	
	/**
	 * @return devuelve el nombre del jugador principal
	 */
	public static String getNombreJugador() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
		Log.d("Utils", "nombre jugador principal=: "+prefs.getString("nombre", Preferences.NOMBRE_USUARIO_DEFAULT));
		return prefs.getString("nombre", Preferences.NOMBRE_USUARIO_DEFAULT);
	}
	
	/**
	 * @return devuelve el nombre del jugador rival
	 */
	public static String getNombreRival() {
		prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
		Log.d("Utils", "nombre jugador principal=: "+prefs.getString("rival", Preferences.NOMBRE_RIVAL_DEFAULT));
		return prefs.getString("rival", Preferences.NOMBRE_RIVAL_DEFAULT);
	}
	
	public static void setNombreRival(String nombre){
		String aux;
		// Null, or the player's own default name, is stored as the rival default name instead.
		if(nombre == null || nombre.equals(Preferences.NOMBRE_USUARIO_DEFAULT)){
			aux = Preferences.NOMBRE_RIVAL_DEFAULT;
		}
		else{
			aux = nombre;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContextProvider.getContext());
		// commit() writes synchronously before returning.
		prefs.edit().putString("rival", aux).commit();
	}
	
	/**
	 * Devuelve el string con el id solicitado.
	 * 
	 * @param idString id del string a localizar.
	 * @return String de los resources.
	 */
	public static String getString(int idString) {
		return ApplicationContextProvider.getContext().getString(idString);
	}
	
	/**
	 * Devuelve el identificador del dispositivo que ejecuta la aplicación.
	 * 
	 * @return id del dispositivo en formato string.
	 */
	public static String getDeviceId() {
		ContentResolver resolver = ApplicationContextProvider.getContext().getContentResolver();
		return Secure.getString(resolver, Secure.ANDROID_ID);
	}

	public static String dameIdRegistro(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFERENCES_NAME,Context.MODE_PRIVATE);
		// Returns the empty string when no registration id has been saved yet.
		return prefs.getString(KEY_PREF_ID_REGISTRO,"");
	}
	
	public static void guardarIdRegistro(Context context, String regId) {
		final SharedPreferences prefs = context.getSharedPreferences(GCM_PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_PREF_ID_REGISTRO, regId);
        editor.commit();
	}
	
}
