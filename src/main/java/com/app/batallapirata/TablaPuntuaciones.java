/*
 * Shows one of four score lists, picked with a radio group: local best, local own, web best or web
 * own. Each list holds at most ten entries. Every change of selection loads the chosen list and
 * installs a new adapter for it.
 */
package com.app.batallapirata;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioGroup;

import com.app.batallapirata.adapters.PuntuacionesAdapter;
import com.app.batallapirata.puntuaciones.PuntuacionItem;
import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;
import com.app.batallapirata.puntuaciones.PuntuacionesServicioWeb;

import java.util.Vector;

/**
 * Pantalla de puntuaciones: las mejores y las de este dispositivo, de la BD local y del servicio web.
 */
public class TablaPuntuaciones extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The same cap is passed to all four sources.
     */
    private static final int MAX_PUNTUACIONES = 10;

    private RecyclerView listaPuntuaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puntuaciones);

        listaPuntuaciones = findViewById(R.id.listaPuntuaciones);
        listaPuntuaciones.setLayoutManager(new LinearLayoutManager(this));

        RadioGroup grupoListas = findViewById(R.id.grupoListas);
        grupoListas.setOnCheckedChangeListener(this);
        // The listener is registered first, so this check reaches onCheckedChanged and fills the
        // list when the screen opens.
        grupoListas.check(R.id.rbMejoresLocales);
    }

    @Override
    public void onCheckedChanged(RadioGroup grupo, int id) {
        Vector<PuntuacionItem> puntuaciones;
        if (id == R.id.rbMejoresLocales) {
            puntuaciones = PuntuacionesLocalDB.getInstancia(this).listaPuntuaciones(MAX_PUNTUACIONES);
        } else if (id == R.id.rbMiasLocales) {
            puntuaciones = PuntuacionesLocalDB.getInstancia(this).listaPuntuacionesUsuario(MAX_PUNTUACIONES);
        } else if (id == R.id.rbMejoresWeb) {
            // A new web service object is made for each selection, and the vector it returns goes
            // straight to the adapter.
            puntuaciones = new PuntuacionesServicioWeb(this).listaPuntuaciones(MAX_PUNTUACIONES);
        } else {
            // The remaining option is the user's own scores from the web service.
            puntuaciones = new PuntuacionesServicioWeb(this).listaPuntuacionesUsuario(MAX_PUNTUACIONES);
        }
        // The old adapter is replaced rather than updated.
        listaPuntuaciones.setAdapter(new PuntuacionesAdapter(this, puntuaciones));
    }
}
