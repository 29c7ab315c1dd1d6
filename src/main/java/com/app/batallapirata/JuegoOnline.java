package com.app.batallapirata;

import android.app.Activity;

import com.app.batallapirata.partida.Partida;

/**
 * Modo de juego online: no hay rival online ni servidor, así que ningún disparo sale de aquí.
 */
public class JuegoOnline extends Activity {

    public int getEstadoCelda(boolean esTableroPrincipal, int fila, int columna) {
        return Partida.getInstancia().getEstadoCelda(esTableroPrincipal, fila, columna);
    }

    public int celdaPulsada(boolean esTableroPrincipal, int fila, int columna) {
        return Partida.PULSACION_INVALIDA;
    }
}
