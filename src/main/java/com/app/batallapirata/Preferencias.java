/*
 * Hosts the Preferences fragment as the whole content of the settings screen.
 */
package com.app.batallapirata;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.app.batallapirata.preferencias.Preferences;

/**
 * Pantalla de configuración: muestra el fragmento de preferencias.
 */
public class Preferencias extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Using android.R.id.content is what lets the tests find the fragment by that id.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new Preferences())
                .commit();
    }
}
