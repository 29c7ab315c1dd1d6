/*
 * Tracks one ship as the list of cell tags it still has unhit, and awards points through the
 * shared Puntuaciones instance. atacaPosicion removes a hit cell from that list and marks the ship
 * sunk once the list is empty. It then calls setPuntuaciones, which adds points only for ships not
 * on the main board. Those points come from getPuntuacionAtaqueBarco, which uses the size fixed at
 * construction, so they do not change as cells are removed.
 */
package com.app.batallapirata.partida;

import android.util.Log;

import java.util.ArrayList;

public class Barco {

    private int estado;
    private static int BARCO_OK = 1;
    private static int BARCO_HUNDIDO = 0;

    private int tamanyoBarco;
    /**
     * This is the caller's list itself, not a copy; atacaPosicion shrinks it, so the caller sees
     * hit cells disappear.
     */
    private ArrayList<String> posicionBarco;
    private boolean tableroPrincipal;

    private Puntuaciones puntuacion;

    public Barco(ArrayList<String> posiciones, boolean esTableroPrincipal){
        super();

        this.estado = BARCO_OK;                 // Inicializo el estado del barco a OK (completamente de una pieza)
        this.tamanyoBarco = posiciones.size();  // Obtengo el tamaño del barco en nº de celdas
        this.posicionBarco = posiciones;        // Obtengo las posiciones que ocupa el barco en la partida
        this.tableroPrincipal = esTableroPrincipal; // Si es el tablero del jugador, el ataque enemigo no incrementa puntuaciones

        puntuacion = Puntuaciones.getInstancia();

    }

    public boolean contienePosicion(String posicion){
        return this.posicionBarco.contains(posicion);
    }

    /**
     * Returns true only for the hit that removes the last cell. A tag not in the list, including
     * one already hit, changes nothing and earns no points.
     */
    public boolean atacaPosicion(String posicion){
        Log.d("Barco", "posiciones barco: "+ posicionBarco + "posicion atacada " + posicion);
        if (this.posicionBarco.contains(posicion)) {
            //atacat
            Log.d("Barco","    pertenece al barco");
            posicionBarco.remove(posicion);
            // comprobar si hundido
            if (posicionBarco.isEmpty()){
                Log.d("Barco","    barco Hundido");
                // hundido
                setEstado(BARCO_HUNDIDO);
                // A sinking hit scores only the sinking bonus, not cell points plus the bonus. For
                // a size-2 rival ship, the first hit adds 50 and the second adds 200, 250 in all.
                setPuntuaciones(true);
                return true;
            }
            setPuntuaciones(false);
        }
        return false;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getTamanyoBarco() {
        return tamanyoBarco;
    }

    public void setTamanyoBarco(int tamanyoBarco) {
        this.tamanyoBarco = tamanyoBarco;
    }

    public void setPuntuaciones(boolean barcoHundido) {
        // Si he atacado yo, incrementa mi puntuacion, sumar puntos
        // Si han atacado mi barco, no sumo puntos
        if (tableroPrincipal) {
            Log.d("Puntuaciones", "Han atacado mi barco, no incremento puntuaciones");
        } else
        {
            Log.d("Puntuaciones", "Barco rival alcanzado, incremento puntuaciones");
            puntuacion.setPuntos(getPuntuacionAtaqueBarco(barcoHundido));
        }
    }

    public int getPuntuacionAtaqueBarco( boolean esHundido) {
        Log.d("Puntuaciones", "Barco rival alcanzado, incremento puntuaciones");
        int puntos = 0;
        // Sizes outside 1 to 3 fall through the switch and score 0.
        switch (tamanyoBarco){
            case 1:
                puntos = Puntuaciones.PTO_CELDA_BARCO_1;
                if (esHundido) puntos = Puntuaciones.PTO_BARCO_1_HUNDIDO;
                break;
            case 2:
                puntos = Puntuaciones.PTO_CELDA_BARCO_2;
                if (esHundido) puntos = Puntuaciones.PTO_BARCO_2_HUNDIDO;
                break;
            case 3:
                puntos = Puntuaciones.PTO_CELDA_BARCO_3;
                if (esHundido) puntos = Puntuaciones.PTO_BARCO_3_HUNDIDO;
                break;
        }
        return puntos;
    }

    @Override
    public String toString() {
        return "Barco{" +
                "estado=" + estado +
                ", tamanyoBarco=" + tamanyoBarco +
                ", posicionBarco=" + posicionBarco +
                '}';
    }
}
