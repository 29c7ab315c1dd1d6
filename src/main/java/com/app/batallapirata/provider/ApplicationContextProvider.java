package com.app.batallapirata.provider;

import android.app.Application;
import android.content.Context;

/**
 * Aplicación que guarda su contexto para las clases que no tienen uno propio.
 */
public class ApplicationContextProvider extends Application {

	private static Context contexto;

	@Override
	public void onCreate() {
		super.onCreate();
		contexto = getApplicationContext();
	}

	public static Context getContext() {
		return contexto;
	}
}
