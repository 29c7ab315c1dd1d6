/*
 * Runs a single-player match against a computer rival on two boards backed by the shared Partida
 * instance. onCreate fetches Partida, places the rival's fixed fleet, binds both VistaJuego views
 * and then shows the score. Player taps go through celdaPulsada, which acts only on the rival
 * board during the player's turn. Rival shots come from disparoAutomatico, which picks random
 * cells on the player's board. A miss by either side flips Partida.turnoTableroPrincipal and swaps
 * the name colours and board backgrounds. Each sunk ship leads to checkFinPartida, which can end
 * the game, store the score locally and on the web service, and offer a new game.
 */
package com.app.batallapirata;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.batallapirata.custombutton.CustomButton;
import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.partida.Puntuaciones;
import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;
import com.app.batallapirata.puntuaciones.PuntuacionesServicioWeb;
import com.app.batallapirata.utils.Fonts;
import com.app.batallapirata.utils.Utils;

import java.util.ArrayList;

public class Juego extends AppCompatActivity
{

    /**
     * Preferences supply the player's name stored under "nombre", used for the label and when
     * saving scores.
     */
    private SharedPreferences prefs;

    /**
     * Background music player. It is replaced by whatever Utils.playMusic returns and is released
     * in onDestroy.
     */
    private MediaPlayer mp;

    /**
     * The layout whose background is fondoseleccion marks whose turn it is; the other layout gets
     * fondonormal.
     */
    private LinearLayout layoutTableroPrincipal;

    private LinearLayout layoutTableroRival;

    private Partida partida;

    private Puntuaciones puntuaciones;

    private VistaJuego vistaJuegoPrincipal;

    private VistaJuego vistaJuegoRival;

    private TextView txtNombreUsuario;

    private TextView txtNombreRival;

    private CustomButton txtPuntuaciones;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_juego);

        // The display size is copied into both game views below before they are set up.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        this.mp = Utils.playMusic(this.mp, R.raw.juego);

        // initPartida must run before initRival, because placing the rival fleet writes through
        // this.partida.
        initPartida(); // Partida propia
        initRival(); // Partida del rival

        this.layoutTableroPrincipal = findViewById(R.id.layoutTableroPrincipal);
        this.layoutTableroRival = findViewById(R.id.layoutTableroRival);

        this.txtNombreUsuario = findViewById(R.id.txtNombreUsuario);
        this.txtNombreRival = findViewById(R.id.txtNombreRival);
        this.txtPuntuaciones = findViewById(R.id.txtPuntuaciones);
        this.txtNombreUsuario.setText(this.prefs.getString("nombre",getString(R.string.pref_nombre_default)));
        this.txtNombreUsuario.setTypeface(Fonts.getInstancia(this).getPirateBold());
        this.txtNombreRival.setTypeface(Fonts.getInstancia(this).getPirateBold());
        this.txtPuntuaciones.setTypeface(Fonts.getInstancia(this).getPirateBold());
        // At start it is the player's turn, so the user's name is gold and the principal board is
        // highlighted. celdaPulsada and disparoAutomatico swap these on each miss.
        this.txtNombreRival.setTextColor(getResources().getColor(R.color.blanco));
        this.txtNombreUsuario.setTextColor(getResources().getColor(R.color.dorado));
        this.layoutTableroPrincipal.setBackgroundColor(getResources().getColor(R.color.fondoseleccion));
        this.layoutTableroRival.setBackgroundColor(getResources().getColor(R.color.fondonormal));

        Log.d("Juego", "Pintamos tablero principal");
        this.vistaJuegoPrincipal = findViewById(R.id.VistaJuegoPrincipal);
        this.vistaJuegoPrincipal.altoPantalla = display.getHeight();
        this.vistaJuegoPrincipal.anchoPantalla = display.getWidth();
        this.vistaJuegoPrincipal.setPadre(this);
        this.vistaJuegoPrincipal.setComponentesJuego(this);

        Log.d("Juego", "Pintamos tablero rival");
        this.vistaJuegoRival = findViewById(R.id.VistaJuegoRival);
        this.vistaJuegoRival.altoPantalla = display.getHeight();
        this.vistaJuegoRival.anchoPantalla = display.getWidth();
        this.vistaJuegoRival.setPadre(this);
        this.vistaJuegoRival.setComponentesJuego(this);

        // Scores are set up last because actualizaPuntuaciones writes into txtPuntuaciones, which
        // is found above.
        initPuntuaciones();
    }


    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Each time the screen resumes, the name from Utils.getNombreJugador replaces the one read
        // from preferences in onCreate.
        this.txtNombreUsuario.setText(Utils.getNombreJugador());
        mp = Utils.playMusic(this.mp, R.raw.juego);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if( (this.mp != null) && this.mp.isPlaying() )
            mp.pause();
    }


    @Override
    protected void onDestroy() {
        if(this.mp != null) {
            this.mp.stop();
            this.mp.release();
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {

        // The dialog cannot be cancelled, so the player must choose. Surrendering returns to
        // Inicio; fighting on only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(Utils.getString(R.string.abandonar));
        dialog.setMessage(Utils.getString(R.string.desearendirse));
        dialog.setCancelable(false);

        dialog.setPositiveButton(Utils.getString(R.string.rendirse), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogo1, int id) {
                Intent intent = new Intent(Juego.this, Inicio.class);
                startActivity(intent);
                finish();
            }

        });
        dialog.setNegativeButton(Utils.getString(R.string.luchar), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.cancel();
            }

        });
        dialog.show();

    }

    /**
     * Returns to Inicio without the confirmation dialog used by the back key.
     */
    public void abandonar() {
        Intent intent = new Intent(Juego.this, Inicio.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle guardaEstado) {
        super.onSaveInstanceState(guardaEstado);
        if(mp!=null) {
            // The music position is saved under "posicion" so onRestoreInstanceState can seek back
            // to it after the activity is recreated.
            int pos = mp.getCurrentPosition();
            guardaEstado.putInt("posicion", pos);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle estadoAnterior) {
        super.onRestoreInstanceState(estadoAnterior);
        // The null checks skip the seek when there is no saved state or no player.
        if( (estadoAnterior != null) && (mp != null) ) {
            int pos = estadoAnterior.getInt("posicion");
            mp.seekTo(pos);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_juego, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The result is true for the two items handled here. Any other item goes to the
        // superclass, which decides the result.
        boolean elegido = false;
        //noinspection SimplifiableIfStatement
        if (id == R.id.ayuda) {
            Intent i = new Intent(Juego.this, Ayuda.class);
            startActivity(i);
            elegido = true;
        } else if (id == R.id.config) {
            Intent i = new Intent(Juego.this, Preferencias.class);
            startActivity(i);
            elegido = true;
        } else {
            elegido = super.onOptionsItemSelected(item);
        }
        return elegido;
    }

    /**
     * Inicializamos el tablero del usuario.
     */
    private void initPartida() {
        // The null test keeps an existing reference, so getInstancia is asked only once per
        // activity.
        if(this.partida == null)
            this.partida = Partida.getInstancia();
    }


    private void initPuntuaciones() {
        if(this.puntuaciones == null)
            this.puntuaciones = Puntuaciones.getInstancia();
        // inicializa runs on every call, even when the instance already existed, and the label is
        // refreshed right after.
        this.puntuaciones.inicializa();
        actualizaPuntuaciones();
    }

    /**
     * Crea el tablero del jugador rival.
     */
    private void initRival() {

        // Seven rival ships are laid out at fixed cells: one of three cells, two of two and four
        // of one. For each ship, every cell is marked CELDA_OCUPADO on the rival board (false) and
        // its "f<fila>c<columna>" tag goes into a fresh list passed to addBarco. A new list is
        // therefore made for each ship.
        ArrayList<String> alPosiciones = null;

        // 3 celdas
        alPosiciones = new ArrayList<String>();
        setEstadoCelda(false,1,2,Partida.CELDA_OCUPADO);
        setEstadoCelda(false,1,3,Partida.CELDA_OCUPADO);
        setEstadoCelda(false,1,4,Partida.CELDA_OCUPADO);
        alPosiciones.add("f1c2");
        alPosiciones.add("f1c3");
        alPosiciones.add("f1c4");
        this.partida.addBarco(false, alPosiciones);

        // 2 celdas
        setEstadoCelda(false,5,4,Partida.CELDA_OCUPADO);
        setEstadoCelda(false,4,4,Partida.CELDA_OCUPADO);
        alPosiciones = new ArrayList<String>();
        alPosiciones.add("f5c4");
        alPosiciones.add("f4c4");
        this.partida.addBarco(false, alPosiciones);

        // 2 celdas
        setEstadoCelda(false,9,9,Partida.CELDA_OCUPADO);
        setEstadoCelda(false,9,8,Partida.CELDA_OCUPADO);
        alPosiciones = new ArrayList<String>();
        alPosiciones.add("f9c9");
        alPosiciones.add("f9c8");
        this.partida.addBarco(false, alPosiciones);

        // 1 celda
        setEstadoCelda(false,3,4,Partida.CELDA_OCUPADO);
        alPosiciones = new ArrayList<String>();
        alPosiciones.add("f3c4");
        this.partida.addBarco(false, alPosiciones);

        // 1 celda
        setEstadoCelda(false,2,2,Partida.CELDA_OCUPADO);
        alPosiciones = new ArrayList<String>();
        alPosiciones.add("f2c2");
        this.partida.addBarco(false, alPosiciones);

        // 1 celda
        setEstadoCelda(false,7,2,Partida.CELDA_OCUPADO);
        alPosiciones = new ArrayList<String>();
        alPosiciones.add("f7c2");
        this.partida.addBarco(false, alPosiciones);

        // 1 celda
        setEstadoCelda(false,6,4,Partida.CELDA_OCUPADO);
        alPosiciones = new ArrayList<String>();
        alPosiciones.add("f6c4");
        this.partida.addBarco(false, alPosiciones);
    }



    /**
     * Obtiene el estado de una celda
     *
     * @param esTableroPrincipal
     * @param fila
     * @param columna
     * @return
     */
    public int getEstadoCelda(boolean esTableroPrincipal, int fila, int columna) {
        // Delegates to Partida. True selects the player's own board and false the rival's.
        return this.partida.getEstadoCelda(esTableroPrincipal, fila, columna);
    }



    /**
     * Establece el estado de la celda.
     *
     * @param esTableroPrincipal
     * @param fila
     * @param columna
     * @param estado
     */
    public void setEstadoCelda(boolean esTableroPrincipal, int fila, int columna, int estado) {

        // Partida updates the cell and returns a flag. Only when the flag is true is a toast shown
        // and the end of game checked for the same board.
        boolean barcoHundido = this.partida.setEstadoCelda(esTableroPrincipal,fila,columna,estado);
        Log.d("Juego", "barco hundido? " + barcoHundido);

        // Comprobamos si han hundido uno, dos o tres barcos
        if (barcoHundido) {
            Utils.showToast(this, getString(R.string.barcohundido));
            Log.d("Juego", "barcos del rival: "+this.partida.getBarcosRival());
            checkFinPartida(esTableroPrincipal);
        }

    }



    /**
     * Cuando el usuario pulsa una celda, comprobamos qué estado tiene.
     *
     * @return int
     */
    public int celdaPulsada(boolean esTableroPrincipal, int fila, int columna) {

        // The result stays PULSACION_INVALIDA unless a cell on the rival board actually changes
        // state.
        int pulsado = Partida.PULSACION_INVALIDA;

        // Checks run in order: finished game, rival's turn, then a tap on the player's own fleet.
        // Each of these only shows a toast and returns the invalid value.
        if(this.partida.isPartidaFinalizada())
            Utils.showToast(this, getString(R.string.partidafinalizada));
        else if (!this.partida.turnoTableroPrincipal)
            Utils.showToast(this, getString(R.string.noturno));
        else if(esTableroPrincipal)
            Utils.showToast(this,getString(R.string.tuflota));
        else {
            int estadoCelda = getEstadoCelda(esTableroPrincipal, fila, columna);
            Log.d("Juego", "Estado de la celda " + fila + "-" + columna + ": " + estadoCelda);

            switch(estadoCelda) {
                case Partida.CELDA_OCUPADO:
                    // En la celda hay un barco
                    setEstadoCelda(esTableroPrincipal,fila,columna,Partida.CELDA_TOCADO); // Marcar barco tocado
                    actualizaPuntuaciones();
                    pulsado = Partida.CELDA_TOCADO;
                    Log.d("Juego","celdaPulsada: Celda tocada. Turno del jugador principal");
                    break;
                case Partida.CELDA_LIBRE:
                    // Celda con agua, se marca al jugador
                    setEstadoCelda(esTableroPrincipal,fila,columna,Partida.CELDA_AGUA);
                    pulsado = Partida.CELDA_AGUA;

                    // Cambiamos turno
                    this.txtNombreRival.setTextColor(getResources().getColor(R.color.dorado));
                    this.txtNombreUsuario.setTextColor(getResources().getColor(R.color.blanco));
                    this.layoutTableroPrincipal.setBackgroundColor(getResources().getColor(R.color.fondonormal));
                    this.layoutTableroRival.setBackgroundColor(getResources().getColor(R.color.fondoseleccion));
                    this.partida.turnoTableroPrincipal = false;
                    Log.d("Juego","celdaPulsada: Celda agua. Turno del jugador rival");
                    break;
                // The caller gets PULSACION_INVALIDA here, so it can tell that nothing on the
                // board changed.
                default:
                    // La celda ya ha sido pulsada anteriormente. Se mantiene el estado de la celda.
                    Utils.showToast(this, getString(R.string.yapulsado));
            }
        }

        return pulsado;
    }



    /**
     * Pulsación de las celdas del jugador rival. Sólo se actualiza el estado de las celdas y se muestran
     * mensajes por pantalla.
     */
    public void disparoAutomatico() {

        // Simulamos que se pulsan una celda y la otra
        int i = (int)Math.floor(Math.random() * Partida.DIMENSIONES_TABLERO);
        // Math.random() is in [0, 1), so flooring its product with DIMENSIONES_TABLERO gives an
        // index from 0 to DIMENSIONES_TABLERO - 1. With a size of 10, a random value of 0.999
        // gives 9.
        int j = (int)Math.floor(Math.random() * Partida.DIMENSIONES_TABLERO);

        // Shots always target the player's own board (true).
        int estadoCelda = getEstadoCelda(true,i,j);

        switch(estadoCelda) {
            case Partida.CELDA_OCUPADO:
                // A hit lets the rival shoot again. After the cell is marked and drawn, the method
                // calls itself until a shot misses or Partida reports the game finished.
                Log.d("Juego","disparoAutomatico:: Celda tocada. Turno del jugador rival");

                // En la celda hay un barco
                setEstadoCelda(true, i, j, Partida.CELDA_TOCADO); // Marcar barco tocado
                Utils.showToast(this, getString(R.string.tocadorival));
                // The principal view is told the new state so the hit is drawn on the player's
                // board.
                vistaJuegoPrincipal.pulsadoAutomatico(Partida.CELDA_TOCADO,i,j);

                // Disparo siguiente sólo si no se han acabado los barcos
                if(!partida.isPartidaFinalizada())
                    disparoAutomatico();

                break;
            case Partida.CELDA_LIBRE:
                // Celda con agua, se marca al jugador
                setEstadoCelda(true, i, j, Partida.CELDA_AGUA);
                // A miss is drawn, then turnoTableroPrincipal is set to true and the gold name and
                // highlighted background return to the player.
                vistaJuegoPrincipal.pulsadoAutomatico(Partida.CELDA_AGUA,i,j);

                // Cambiamos turno
                this.partida.turnoTableroPrincipal=true;
                this.txtNombreRival.setTextColor(getResources().getColor(R.color.blanco));
                this.txtNombreUsuario.setTextColor(getResources().getColor(R.color.dorado));
                this.layoutTableroPrincipal.setBackgroundColor(getResources().getColor(R.color.fondoseleccion));
                this.layoutTableroRival.setBackgroundColor(getResources().getColor(R.color.fondonormal));
                Log.d("Juego","disparoAutomatico:: Celda agua. Turno del jugador principal");
                break;
            default:
                // La celda ya ha sido pulsada anteriormente.
                // Se ejecuta de nuevo la función para que se pulse otra celda diferente
                this.disparoAutomatico();
                break;
        }
    }


    /**
     * Comprueba si ambos jugadores han hundido alguna flota.
     *
     * @param esTableroPrincipal
     */
    private void checkFinPartida(boolean esTableroPrincipal) {

        Log.d("Juego", "checkFinPartida:: partida: " + partida.toString());

        // By default the player's own fleet and the defeat message are assumed, which applies when
        // the rival sank a ship on the principal board. A sink on the rival board switches to the
        // rival's fleet and the victory message.
        ArrayList barcosSupervivientes = this.partida.getBarcosPrincipal();
        Log.d("Juego", "checkFinPartida::    barcosSupervivientes principal: " + barcosSupervivientes);
        String msg = getString(R.string.derrota);

        if(!esTableroPrincipal) {
            barcosSupervivientes = this.partida.getBarcosRival();
            Log.d("Juego", "checkFinPartida::    barcosSupervivientes rival: " + barcosSupervivientes);
            msg = getString(R.string.victoria);
        }

        // The game ends only when the chosen fleet's survivor list is empty. For example, when the
        // player sinks the last rival ship, getBarcosRival is empty and the victory dialog
        // follows.
        if(barcosSupervivientes.isEmpty()) {
            this.partida.setPartidaFinalizada(true);

            // Points are set to PTO_VICTORIA only on a win. After a defeat the current points are
            // shown and stored as they are.
            if(!esTableroPrincipal)
                this.puntuaciones.setPuntos(Puntuaciones.PTO_VICTORIA);

            actualizaPuntuaciones();
            // The final score is saved before the dialog is shown, so it is stored whatever the
            // player chooses next.
            almacenaPuntuaciones();

            Log.d("Juego","checkFinPartida:: FIN DE LA PARTIDA");
            finPartida(msg);
        }


    }


    /**
     * Acaba la partida
     *
     */
    private void finPartida(String msg) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(Utils.getString(R.string.partidafinalizada));
        dialog.setMessage(msg +".\n ¿Desea volver a jugar capitán?");
        // The dialog cannot be cancelled, so the player must pick either a new game (luchar) or
        // leaving (huir).
        dialog.setCancelable(false);

        dialog.setPositiveButton(getResources().getString(R.string.luchar), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogo1, int id) {
                nuevaPartida();
            }

        });

        dialog.setNegativeButton(getResources().getString(R.string.huir), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogo1, int id) {
                salir();
            }

        });

        dialog.show();
    }


    /**
     * Nueva partida
     *
     */
    private void nuevaPartida() {
        Intent intent = new Intent(Juego.this, Posicionamiento.class);
        // The extra asks Posicionamiento for single-player mode, so a fleet is placed again before
        // the next match.
        intent.putExtra(Utils.KEY_MODO_JUEGO,Utils.MODO_JUEGO_INDIVIDUAL);
        startActivity(intent);
        finish();
    }


    /**
     * Sale del juego
     *
     */
    private void salir() {
        Intent intent = new Intent(Juego.this, Inicio.class);
        startActivity(intent);
        finish();
    }


    /**
     * Actualiza el panel de puntuaciones.
     */
    private void actualizaPuntuaciones() {
        // Concatenating with the empty string turns the numeric points into text for setText.
        txtPuntuaciones.setText("" + this.puntuaciones.getPuntos());
    }


    /**
     * Almacena la puntuación en los lugares correspondientes: BD local y servicio web.
     */
    private void almacenaPuntuaciones() {
        // The same points and preference name go to both stores, the local database first.
        almacenaPuntuacionLocalDB();
        almacenaPuntuacionServWeb();
    }


    /**
     * Almacena el puntaje en la BD local.
     */
    private void almacenaPuntuacionLocalDB() {
        // The name comes from preferences under "nombre", not from Utils.getNombreJugador as in
        // onResume.
        PuntuacionesLocalDB.getInstancia(Juego.this).guardarPuntuacion(
                this.puntuaciones.getPuntos(),
                this.prefs.getString("nombre",getString(R.string.pref_nombre_default)));
    }


    /**
     * Almacena el puntaje en el servicio web.
     */
    private void almacenaPuntuacionServWeb() {
        // A new web service client is built on each save, with this activity as its context.
        PuntuacionesServicioWeb puntuacionesServWeb = new PuntuacionesServicioWeb(Juego.this);
        puntuacionesServWeb.guardarPuntuacion(
                this.puntuaciones.getPuntos(),
                this.prefs.getString("nombre",getString(R.string.pref_nombre_default)));
    }

    public void customButtonClick(String clickAction) {
        // No se utiliza
    }

}
