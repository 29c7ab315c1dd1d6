/*
 * Holds the state of one game in a lazily created singleton: two 10x10 boards of cell states, a
 * ship list for each side, and flags for the online rival and for the end of the game.
 * setEstadoCelda is the entry point for attacks. It writes the new cell state and, for
 * CELDA_TOCADO, maps the cell to a tag with getTag and lets the matching Barco record the hit;
 * once that ship is sunk, it is removed from its list. The boards and turnoTableroPrincipal are
 * static, so they outlive setPartidaNull. The next getInstancia reallocates the boards but leaves
 * the turn flag as it was.
 */
package com.app.batallapirata.partida;

import android.util.Log;

import java.util.ArrayList;

public class Partida {

    // Singleton
    private static Partida partida;

    private String idPartida;
    private String idDispositivoEnlazadoPartida;
    private boolean rivalOnlineListo = false;
    private boolean esperandoRespuesta = false;

    // Dimension de la partida
    public static final int DIMENSIONES_TABLERO = 10;

    // Posibles estados de las celdas
    public static final int CELDA_AGUA = 0;
    public static final int CELDA_OCUPADO = 1;
    public static final int CELDA_TOCADO = 2;

    // Estados para construir la partida
    public static final int CELDA_ENSELECCION =  3;
    public static final int CELDA_ENSELECCIONADYACENTE =  4;
    /**
     * inicializaTablero fills fresh boards with CELDA_LIBRE, not CELDA_AGUA.
     */
    public static final int CELDA_LIBRE = -1;

    // Posibles valores de pulsación
    public static final int PULSACION_INVALIDA = -2;


    // Número de barcos de cada tipo a colocar en la partida (Navíos, Corsarios y Piratas)
    public final static int NUM_BARCOS_NAVIO= 4;
    public final static int NUM_BARCOS_CORSARIO = 2;
    public final static int NUM_BARCOS_PIRATA= 1;

    // Estructura que almacena el tablero de la partida del jugador
    private static int[][] tableroPrincipal;
    // Estructura que almacena el tablero de la partida del rival
    private static int[][] tableroRival;

    // Estado de la partida
    public static boolean turnoTableroPrincipal = true;
    private boolean partidaFinalizada;

    // Estructura para almacenar los barcos del jugador
    private ArrayList<Barco> barcosPrincipal;
    // Estructura para almacenar los barcos del rival
    private ArrayList<Barco> barcosRival;

    private Partida() {
        this.inicializa();
    }

    public static Partida getInstancia(){
        if (partida == null) {
            partida = new Partida();
        }
        return partida;
    }

    /**
     * Drops the instance so the next getInstancia builds a new one; the static boards keep their
     * contents until that new instance runs inicializa.
     */
    public void setPartidaNull(){
        if (partida != null) {
            partida = null;
        }
    }

    /**
     * Replaces both boards and both ship lists with new empty ones and clears the rival, end and
     * waiting flags. The Puntuaciones total and turnoTableroPrincipal are left untouched.
     */
    public void inicializa(){

        tableroPrincipal = new int[DIMENSIONES_TABLERO][DIMENSIONES_TABLERO];
        tableroRival = new int[DIMENSIONES_TABLERO][DIMENSIONES_TABLERO];
        barcosPrincipal = new ArrayList<>();
        barcosRival = new ArrayList<>();

        inicializaTablero(tableroPrincipal);
        Log.d("Juego", "tablero principal inicializado");
        inicializaTablero(tableroRival);
        Log.d("Juego", "tablero rival inicializado");

        idDispositivoEnlazadoPartida= "";
        rivalOnlineListo = false;
        partidaFinalizada = false;
        esperandoRespuesta = false;

    }

    /**
     * Expects an array of at least DIMENSIONES_TABLERO by DIMENSIONES_TABLERO; a smaller one
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void inicializaTablero(int[][] tablero) {
        for (int i=0; i<DIMENSIONES_TABLERO; i++){
            for (int j=0; j<DIMENSIONES_TABLERO; j++){
                tablero[i][j] = CELDA_LIBRE;
            }
        }
    }

    public int[][] getTableroPrincipal() {
        return tableroPrincipal;
    }

    public int[][] getTableroRival() {
        return tableroRival;
    }

    public static void setTableroPrincipal(int[][] tableroPrincipal) {
        Partida.tableroPrincipal = tableroPrincipal;
    }

    public static void setTableroRival(int[][] tableroRival) { Partida.tableroRival = tableroRival; }

    public ArrayList<Barco> getBarcosRival() {
        return barcosRival;
    }

    public ArrayList<Barco> getBarcosPrincipal() {
        return barcosPrincipal;
    }

    public static boolean getTurnoTableroPrincipal() {
        return turnoTableroPrincipal;
    }

    public static void setTurnoTableroPrincipal(boolean turnoTableroPrincipal) {
        Partida.turnoTableroPrincipal = turnoTableroPrincipal;
    }

    public boolean isPartidaFinalizada() {
        return partidaFinalizada;
    }

    public void setPartidaFinalizada(boolean partidaFinalizada) {
        this.partidaFinalizada = partidaFinalizada;
    }

    public String getIdDispositivoEnlazadoPartida() {
        return idDispositivoEnlazadoPartida;
    }

    public void setIdDispositivoEnlazadoPartida(String idDispositivoEnlazadoPartida) {
        this.idDispositivoEnlazadoPartida = idDispositivoEnlazadoPartida;
    }

    /**
     * Row and column are not checked, and values outside 0 to 9 throw
     * ArrayIndexOutOfBoundsException.
     */
    public int getEstadoCelda(boolean esTableroPrincipal, int numFila, int numColumna) {
        int tableroActivo;
        if (esTableroPrincipal)
            tableroActivo = tableroPrincipal[numFila][numColumna];
        else
            tableroActivo = this.getTableroRival()[numFila][numColumna];

        return tableroActivo;
    }

    /**
     * Returns true only when the new state is CELDA_TOCADO and that hit sinks a ship on the same
     * board. Any other state, a cell outside every ship, or a cell already hit returns false.
     */
    public boolean setEstadoCelda(boolean esTableroPrincipal, int numFila, int numColumna, int nuevoEstado) {
        if (esTableroPrincipal)
            tableroPrincipal[numFila][numColumna] = nuevoEstado;
        else
            tableroRival[numFila][numColumna] = nuevoEstado;

        if (nuevoEstado == Partida.CELDA_TOCADO) {
            return barcoAtacado(esTableroPrincipal, numFila, numColumna);
        }

        return false;
    }

    public String getIdPartida() {
        return idPartida;
    }

    public void setIdPartida(String idPartida) {
        this.idPartida = idPartida;
    }

    public boolean isRivalOnlineListo() {
        return rivalOnlineListo;
    }

    public void setRivalOnlineListo(boolean rivalOnlineListo) {
        this.rivalOnlineListo = rivalOnlineListo;
    }

    public boolean isEsperandoRespuesta() {
        return esperandoRespuesta;
    }

    public void setEsperandoRespuesta(boolean esperandoRespuesta) {
        this.esperandoRespuesta = esperandoRespuesta;
    }


    // Añade un barco a la partida, si es tablero principal al tablero principal Jugador
    // Sino, al tablero principal del jugador rival
    public void addBarco(boolean esTableroPrincipal, ArrayList<String> posicionBarco){
        // The position list is handed to Barco, which shrinks it as cells are hit.
        Barco barco = new Barco(posicionBarco, esTableroPrincipal);
        if (esTableroPrincipal) {
            barcosPrincipal.add(barco);
            Log.d("Partida", "num barcos principal="+ barcosPrincipal.size());
        }
        else {
            barcosRival.add(barco);
            Log.d("Partida", "num barcos rival="+ barcosRival.size());
        }
    }

    // Elimina el barco con la celda tag proporcionada.
    // Si es tablero principal al tablero principal Jugador. Sino, al tablero principal del jugador rival
    public void removeBarco(boolean esTableroPrincipal, String tag) {
        if (esTableroPrincipal) {
            removeBarcoPrincipal(tag);
            Log.d("Partida", "num barcos principal="+ barcosPrincipal.size());
        } else {
            removeBarcoRival(tag);
            Log.d("Partida", "num barcos rival="+ barcosRival.size());
        }
    }

    private void removeBarcoPrincipal(String tag) {
        // The loop breaks right after the removal, so the for-each iterator never advances over
        // the changed list, which would throw ConcurrentModificationException. Only the first ship
        // holding the tag is removed.
        for(Barco itBarco : barcosPrincipal) {
            if (itBarco.contienePosicion(tag)){
                barcosPrincipal.remove(itBarco);
                break;
            }
        }
    }

    private void removeBarcoRival(String tag) {
        // Does the same single removal as removeBarcoPrincipal, on the rival list.
        for(Barco itBarco : barcosRival) {
            if (itBarco.contienePosicion(tag)){
                barcosRival.remove(itBarco);
                break;
            }
        }
    }

    /**
     * Tags have the form "f<fila>c<columna>". The main board uses 1-based tags, so row 0,
     * column 3 gives "f1c4". The rival board uses the indices as given, "f0c3".
     */
    public static String getTag(boolean esTableroPrincipal, int fila, int columna) {
        if (esTableroPrincipal) {
            return "f"+(fila+1)+"c"+(columna+1);
        }
        return "f"+fila+"c"+columna;
    }

    private boolean barcoAtacado(boolean esTableroPrincipal, int fila, int columna) {
        // Ship positions must have been added in the tag form that getTag gives for this board, or
        // no ship matches. On the main board, row 2, column 5 is looked up as f3c6.
        String tag = getTag(esTableroPrincipal, fila, columna);
        return esTableroPrincipal? barcoPrincipalAtacado(tag): barcoRivalAtacado(tag);
    }

    private boolean barcoPrincipalAtacado(String tag) {
        Log.d("Partida","barco atacado: "+tag);
        // A hit that does not sink the ship lets the loop go on, and the method ends up returning
        // false. Only a sinking hit removes the ship, and returning at once keeps the loop from
        // iterating after that removal.
        for(Barco itBarco : barcosPrincipal) {
            if (itBarco.contienePosicion(tag)){
                if(itBarco.atacaPosicion(tag)){
                    Log.d("Partida", itBarco.toString());
                    barcosPrincipal.remove(itBarco);
                    return true;
                }
            }
        }
        Log.w("Partida","barco atacado no encontrado: "+tag);
        return false;
    }

    private boolean barcoRivalAtacado(String tag) {
        for(Barco itBarco : barcosRival) {
            if (itBarco.contienePosicion(tag)){
                if(itBarco.atacaPosicion(tag)){
                    barcosRival.remove(itBarco);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Appends each ship's toString in list order; sunk ships do not appear because they were
        // removed from the lists.
        String salida = "Partida{ barcosPrincipal=";
        for(Barco itBarco : barcosPrincipal) {
            salida = salida + itBarco.toString();
        }
        salida = salida + ",  barcosRival=";
        for(Barco itBarco : barcosRival) {
            salida = salida + itBarco.toString();
        }
        salida = salida + ", partidaFinalizada=" + partidaFinalizada +
                '}' ;
        return salida;
    }

    /**
     * Returns the first ship holding the tag, or null when none does.
     */
    private Barco getBarcoByTag(ArrayList<Barco> listaBarcos, String tagBarco){
        for (Barco itBarco: listaBarcos){
            if (itBarco.contienePosicion(tagBarco)) return itBarco;
        }
        return null;
    }

    /**
     * Looks the cell up by getTag, as barcoAtacado does. The result is 0 when no listed ship
     * holds that cell, which includes ships already sunk and removed.
     */
    public int getPuntuacionBarcoAtacado(boolean esTableroPrincipal, boolean hundido, int fila, int columna) {
        String tag = getTag(esTableroPrincipal, fila, columna);

        Barco barco = esTableroPrincipal? getBarcoByTag(barcosPrincipal, tag) : getBarcoByTag(barcosRival, tag);

        if (barco == null) return 0;

        return barco.getPuntuacionAtaqueBarco(hundido);
    }
}
