package com.app.batallapirata.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Clase singleton que almacena las fuentes que se van a utilizar desde assets.
 */
public class Fonts {
	
	private static Fonts fuentes;
	private static Context contexto;
	
	private static Typeface PIRATE_ITALIC;
	private static Typeface PIRATE_BOLD;
	private static Typeface PIRATE_BOLD_ITALIC;
	
	/**
	 * Constructor privado para mantener el patrón singleton
	 */
	private Fonts() {
		//Cargamos las fuentes de assets
    	PIRATE_ITALIC = Typeface.createFromAsset(contexto.getAssets(), "fonts/pirate-italic.ttf");
		PIRATE_BOLD = Typeface.createFromAsset(contexto.getAssets(), "fonts/pirate-bold.ttf");
		PIRATE_BOLD_ITALIC = Typeface.createFromAsset(contexto.getAssets(), "fonts/pirate-bold-italic.ttf");
	}
	
	/**
	 * Devuelve la instancia de Fonts.
	 * 
	 * @param ctx el contexto del que obtener los assets.
	 * @return La instancia de Fonts
	 */
	public static Fonts getInstancia(Context ctx) {
		// Only the first call creates the instance, so only the first ctx is used and later
		// contexts are ignored.
		if (fuentes == null) {
			// Must be set before the constructor runs, since the constructor reads the assets
			// through this context.
			contexto = ctx;
			fuentes = new Fonts();
		}
		return fuentes;
	}

	/**
	 * These static getters return null until getInstancia has run once.
	 */
	public static Typeface getPirateItalic() {
		return PIRATE_ITALIC;
	}

	public static Typeface getPirateBold() {
		return PIRATE_BOLD;
	}
	
	public static Typeface getPirateBoldItalic() {
		return PIRATE_BOLD_ITALIC;
	}

}
