/*
 * Keeps one running point total in a lazily created singleton, together with the point values per
 * hit and per sunk ship for each ship size.
 */
package com.app.batallapirata.partida;

import android.util.Log;

import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;

public class Puntuaciones {

    // Singleton
    private static Puntuaciones puntuaciones;

    private PuntuacionesLocalDB puntuacionesLocalDB;

    private int puntos;

    public static final int PTO_CELDA_BARCO_1 = 100;
    public static final int PTO_CELDA_BARCO_2 = 50;
    public static final int PTO_CELDA_BARCO_3 = 25;
    public static final int PTO_BARCO_1_HUNDIDO = 300;
    public static final int PTO_BARCO_2_HUNDIDO = 200;
    public static final int PTO_BARCO_3_HUNDIDO = 100;
    public static final int PTO_VICTORIA = 550;


    private Puntuaciones(){
        this.inicializa();
    }

    public static Puntuaciones getInstancia(){
        if (puntuaciones == null){
            puntuaciones = new Puntuaciones();
        }
        return puntuaciones;
    }

    /**
     * Resets the total to 0; the constructor calls it, and it can also be called directly to start
     * a new count.
     */
    public  void inicializa(){
        this.puntos = 0;
    }

    public int getPuntos() {
        return puntos;
    }

    /**
     * Adds to the total instead of replacing it: starting from 0, setPuntos(50) followed by
     * setPuntos(200) leaves 250.
     */
    public void setPuntos(int puntos) {
        Log.d("Puntuaciones", "puntos obtenidos: "+puntos);
        this.puntos += puntos;
        Log.d("Puntuaciones", "puntuacion total: "+this.puntos);
    }
}
