package com.app.batallapirata;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.app.batallapirata.partida.Barco;
import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.preferencias.Preferences;
import com.app.batallapirata.utils.Fonts;
import com.app.batallapirata.utils.Utils;

import java.util.ArrayList;
import java.util.Random;

/**
 * Pantalla donde el jugador coloca su flota antes de la partida, pulsando las celdas
 * o al azar si así lo indica la configuración.
 */
public class Posicionamiento extends AppCompatActivity implements View.OnClickListener {

    // Flota a colocar: tamaños de barco y cuántos de cada uno, como la del rival en Juego
    private static final int[] TAMANYOS = {3, 2, 1};
    private static final int[] NUM_BARCOS = {Partida.NUM_BARCOS_PIRATA, Partida.NUM_BARCOS_CORSARIO, Partida.NUM_BARCOS_NAVIO};

    private Partida partida;
    private int modoJuego;
    private MediaPlayer mp;
    private VistaJuego vistaJuego;
    private TextView txtBarcoSiguiente;

    // Celdas (fila, columna) del barco que se está eligiendo y de los barcos ya colocados
    private ArrayList<int[]> seleccion = new ArrayList<int[]>();
    private ArrayList<ArrayList<int[]>> barcos = new ArrayList<ArrayList<int[]>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posicionamiento);

        modoJuego = getIntent().getIntExtra(Utils.KEY_MODO_JUEGO, Utils.MODO_JUEGO_INDIVIDUAL);
        partida = Partida.getInstancia();
        partida.inicializa();

        txtBarcoSiguiente = findViewById(R.id.txtBarcoSiguiente);
        txtBarcoSiguiente.setTypeface(Fonts.getInstancia(this).getPirateBold());
        findViewById(R.id.btnEmpezar).setOnClickListener(this);

        vistaJuego = findViewById(R.id.VistaJuegoPosicionamiento);
        vistaJuego.setPadre(this);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Preferences.KEY_AUTOPOS, false))
            posicionaAlAzar();
        vistaJuego.setComponentesJuego(this);
        actualizaTexto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mp = Utils.playMusic(mp, R.raw.posicionamiento);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ((mp != null) && mp.isPlaying())
            mp.pause();
    }

    @Override
    protected void onDestroy() {
        if (mp != null) {
            mp.stop();
            mp.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Inicio.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        if (tamanyoSiguiente() != 0) {
            Utils.showToast(this, getString(R.string.faltan_barcos, faltan(0), faltan(1), faltan(2)));
            return;
        }
        Intent intent;
        if (modoJuego == Utils.MODO_JUEGO_BLUETOOTH) {
            intent = new Intent(this, JuegoBluetooth.class);
        } else {
            Partida.setTurnoTableroPrincipal(true);
            intent = new Intent(this, Juego.class);
        }
        startActivity(intent);
        finish();
    }

    public int getEstadoCelda(boolean esTableroPrincipal, int fila, int columna) {
        return partida.getEstadoCelda(esTableroPrincipal, fila, columna);
    }

    /**
     * Pulsación sobre una celda del tablero propio: empieza, alarga o deshace el barco en
     * selección, o retira un barco ya colocado.
     *
     * @return el nuevo estado de la celda, o Partida.PULSACION_INVALIDA
     */
    public int celdaPulsada(boolean esTableroPrincipal, int fila, int columna) {
        int estado = partida.getEstadoCelda(true, fila, columna);
        if (estado == Partida.CELDA_OCUPADO) {
            quitaBarco(fila, columna);
        } else if (estado == Partida.CELDA_ENSELECCION) {
            seleccion.clear();
        } else if (tamanyoSiguiente() == 0
                || (!seleccion.isEmpty() && estado != Partida.CELDA_ENSELECCIONADYACENTE)) {
            return Partida.PULSACION_INVALIDA;
        } else {
            seleccion.add(new int[]{fila, columna});
        }
        marcaSeleccion();
        vistaJuego.repintaTablero();
        actualizaTexto();
        return partida.getEstadoCelda(true, fila, columna);
    }

    /**
     * Coloca al azar los barcos que faltan, pulsando sus celdas con las mismas reglas.
     */
    private void posicionaAlAzar() {
        Random azar = new Random();
        int tamanyo;
        while ((tamanyo = tamanyoSiguiente()) != 0) {
            int fila = azar.nextInt(Partida.DIMENSIONES_TABLERO);
            int columna = azar.nextInt(Partida.DIMENSIONES_TABLERO);
            boolean horizontal = azar.nextBoolean();
            int df = horizontal ? 0 : 1;
            int dc = horizontal ? 1 : 0;
            boolean libre = fila + df * (tamanyo - 1) < Partida.DIMENSIONES_TABLERO
                    && columna + dc * (tamanyo - 1) < Partida.DIMENSIONES_TABLERO;
            for (int k = 0; libre && k < tamanyo; k++)
                libre = getEstadoCelda(true, fila + df * k, columna + dc * k) == Partida.CELDA_LIBRE;
            for (int k = 0; libre && k < tamanyo; k++)
                celdaPulsada(true, fila + df * k, columna + dc * k);
        }
    }

    /**
     * Vuelve a marcar en la partida el barco en selección y las celdas que pueden alargarlo;
     * si ya tiene el tamaño del barco siguiente, lo añade a la partida.
     */
    private void marcaSeleccion() {
        for (int f = 0; f < Partida.DIMENSIONES_TABLERO; f++)
            for (int c = 0; c < Partida.DIMENSIONES_TABLERO; c++)
                if (getEstadoCelda(true, f, c) > Partida.CELDA_TOCADO)
                    partida.setEstadoCelda(true, f, c, Partida.CELDA_LIBRE);

        if (!seleccion.isEmpty() && seleccion.size() == tamanyoSiguiente()) {
            ArrayList<String> tags = new ArrayList<String>();
            for (int[] celda : seleccion) {
                partida.setEstadoCelda(true, celda[0], celda[1], Partida.CELDA_OCUPADO);
                tags.add(Partida.getTag(true, celda[0], celda[1]));
            }
            partida.addBarco(true, tags);
            barcos.add(seleccion);
            seleccion = new ArrayList<int[]>();
            return;
        }

        for (int[] celda : seleccion)
            partida.setEstadoCelda(true, celda[0], celda[1], Partida.CELDA_ENSELECCION);
        // Con dos o más celdas el barco sólo puede crecer en su propia dirección
        boolean horizontal = seleccion.size() > 1 && seleccion.get(0)[0] == seleccion.get(1)[0];
        boolean vertical = seleccion.size() > 1 && !horizontal;
        int[][] direcciones = {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
        for (int[] celda : seleccion) {
            for (int[] d : direcciones) {
                int f = celda[0] + d[0];
                int c = celda[1] + d[1];
                if ((horizontal && d[0] != 0) || (vertical && d[1] != 0)
                        || f < 0 || c < 0 || f >= Partida.DIMENSIONES_TABLERO || c >= Partida.DIMENSIONES_TABLERO)
                    continue;
                if (getEstadoCelda(true, f, c) == Partida.CELDA_LIBRE)
                    partida.setEstadoCelda(true, f, c, Partida.CELDA_ENSELECCIONADYACENTE);
            }
        }
    }

    private void quitaBarco(int fila, int columna) {
        for (ArrayList<int[]> barco : barcos) {
            for (int[] celda : barco) {
                if (celda[0] == fila && celda[1] == columna) {
                    partida.removeBarco(true, Partida.getTag(true, fila, columna));
                    for (int[] libre : barco)
                        partida.setEstadoCelda(true, libre[0], libre[1], Partida.CELDA_LIBRE);
                    barcos.remove(barco);
                    return;
                }
            }
        }
    }

    /**
     * @param tipo índice en TAMANYOS
     * @return cuántos barcos de ese tamaño faltan por colocar
     */
    private int faltan(int tipo) {
        int colocados = 0;
        for (Barco barco : partida.getBarcosPrincipal())
            if (barco.getTamanyoBarco() == TAMANYOS[tipo])
                colocados++;
        return NUM_BARCOS[tipo] - colocados;
    }

    /**
     * @return el tamaño del siguiente barco a colocar, o 0 con la flota completa
     */
    private int tamanyoSiguiente() {
        for (int tipo = 0; tipo < TAMANYOS.length; tipo++)
            if (faltan(tipo) > 0)
                return TAMANYOS[tipo];
        return 0;
    }

    private void actualizaTexto() {
        int tamanyo = tamanyoSiguiente();
        txtBarcoSiguiente.setText(tamanyo == 0 ? getString(R.string.flota_completa)
                : getString(R.string.siguiente_barco, tamanyo));
    }
}
