/*
 * Shows the app's settings screen, loaded from an XML preference resource, and each time the
 * screen pauses it replaces a blank user name in the default shared preferences with the default
 * player name. The public key and default constants name the values this screen stores, so other
 * code can read them from the same preferences.
 */
package com.app.batallapirata.preferencias;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.app.batallapirata.R;
import com.app.batallapirata.utils.Utils;

/**
 * 
 * Fragmento que permite mostrar las opciones de configuración de la app.
 * 
 *
 */
public class Preferences extends PreferenceFragment {
	
	public static final String KEY_NOMBRE_USUARIO = "nombre";
	public static final String KEY_MUSICA = "musica";
	public static final String KEY_EFECTOS = "efectos";
	public static final String KEY_NOMBRE_RIVAL = "rival";
	public static final String KEY_AUTOPOS = "autoposicionado";
	
	/**
	 * Both default names are resolved once, when the class is first loaded, through
	 * Utils.getString.
	 */
	public static final String NOMBRE_USUARIO_DEFAULT = Utils.getString(R.string.default_jugador1);
	public static final String NOMBRE_RIVAL_DEFAULT = Utils.getString(R.string.default_jugador2);
	
	
	private SharedPreferences pref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.pref_usuario);
		// The application's default shared preferences, which is the store the preference screen
		// writes to.
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	}

	@Override
	public void onPause() {
		// Validation runs before super.onPause, so the name is corrected as soon as the user
		// leaves the screen.
		validaPreferencias();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean validaPreferencias() {
		
		String nombre = pref.getString(KEY_NOMBRE_USUARIO, "");
		// A name of only spaces such as "   " trims to length 0 and is replaced; commit writes it
		// synchronously.
		if (nombre.trim().length() == 0) {
			pref.edit().putString(KEY_NOMBRE_USUARIO, NOMBRE_USUARIO_DEFAULT).commit();
		}
		
		return true;
	}

}
