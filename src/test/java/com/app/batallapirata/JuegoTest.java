/*
 * Drives the single-player screens through the Pantallas helpers under Robolectric. The tests
 * cover ships placed by hand and at random, a win against the computer's fleet, games played until
 * one is lost, and the back button during a game. Every test shares the Partida singleton, the
 * default preferences and the local score database. Each test therefore builds its own placement
 * or game screen through Pantallas, and limpia first gives the device an id and drops the cached
 * score database instance.
 */
package com.app.batallapirata;

import static com.app.batallapirata.Pantallas.FLOTA_RIVAL;
import static com.app.batallapirata.Pantallas.dibuja;
import static com.app.batallapirata.Pantallas.empieza;
import static com.app.batallapirata.Pantallas.juegoNuevo;
import static com.app.batallapirata.Pantallas.pierde;
import static com.app.batallapirata.Pantallas.posicionamiento;
import static com.app.batallapirata.Pantallas.siguiente;
import static com.app.batallapirata.Pantallas.toca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.preferencias.Preferences;
import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JuegoTest {

    @Before
    public void limpia() {
        Pantallas.preparaDispositivo();
    }

    /**
     * Cell state on the player's own board, with row and column counted from 0; the rival's board
     * is read by passing false instead.
     */
    private int estado(int fila, int columna) {
        return Partida.getInstancia().getEstadoCelda(true, fila, columna);
    }

    @Test
    public void lasReglasDeColocacion() {
        // Passing false stores the preference for placing ships by hand. The board must be drawn
        // once before toca can find a cell's bounds.
        Posicionamiento pos = posicionamiento(false);
        VistaJuego tablero = pos.findViewById(R.id.VistaJuegoPosicionamiento);
        dibuja(tablero);

        // A first tap selects the cell and offers its neighbours as ways to grow the ship. A cell
        // that touches neither, such as (5,5), is refused and stays free.
        toca(tablero, 0, 0);
        assertEquals(Partida.CELDA_ENSELECCION, estado(0, 0));
        assertEquals(Partida.CELDA_ENSELECCIONADYACENTE, estado(0, 1));
        assertEquals(Partida.CELDA_ENSELECCIONADYACENTE, estado(1, 0));
        assertEquals(Partida.PULSACION_INVALIDA, pos.celdaPulsada(true, 5, 5));
        assertEquals(Partida.CELDA_LIBRE, estado(5, 5));

        // The second tap fixes the ship along row 0, so the offer at (1,0) is withdrawn and (0,2)
        // becomes the next cell. The third tap ends a ship of 3 cells, and the prompt moves on to
        // a ship of 2.
        toca(tablero, 0, 1);
        assertEquals(Partida.CELDA_LIBRE, estado(1, 0));
        assertEquals(Partida.CELDA_ENSELECCIONADYACENTE, estado(0, 2));
        toca(tablero, 0, 2);
        for (int c = 0; c < 3; c++) assertEquals(Partida.CELDA_OCUPADO, estado(0, c));
        assertEquals(1, Partida.getInstancia().getBarcosPrincipal().size());
        assertEquals("Coloque un barco de 2 celdas", ((TextView) pos.findViewById(R.id.txtBarcoSiguiente)).getText().toString());

        // With the fleet unfinished, Empezar opens nothing and a toast counts what is left. After
        // this ship that is none of 3 cells, two of 2 and four of 1, so a full fleet is 1×3 + 2×2
        // + 4×1 = 11 cells in 7 ships.
        pos.findViewById(R.id.btnEmpezar).performClick();
        assertNull(shadowOf(pos).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Faltan barcos: 0 de 3, 2 de 2 y 4 de 1"));

        // Tapping any cell of a placed ship removes the whole ship.
        toca(tablero, 0, 1);
        for (int c = 0; c < 3; c++) assertEquals(Partida.CELDA_LIBRE, estado(0, c));
        assertTrue(Partida.getInstancia().getBarcosPrincipal().isEmpty());

        // A selection with no room to grow is undone by tapping it again.
        toca(tablero, 9, 9);
        toca(tablero, 9, 9);
        assertEquals(Partida.CELDA_LIBRE, estado(9, 9));
        assertEquals(Partida.CELDA_LIBRE, estado(8, 9));

        // Back on the placement screen leads to Inicio.
        pos.onBackPressed();
        siguiente(pos, Inicio.class);
    }

    @Test
    public void laColocacionAlAzarDaLaFlotaEntera() {
        Posicionamiento pos = posicionamiento(true);
        // Indexed by ship size, 1 to 3, so slot 0 stays unused.
        int[] porTamanyo = new int[4];
        for (com.app.batallapirata.partida.Barco barco : Partida.getInstancia().getBarcosPrincipal())
            porTamanyo[barco.getTamanyoBarco()]++;
        assertEquals(Partida.NUM_BARCOS_PIRATA, porTamanyo[3]);
        assertEquals(Partida.NUM_BARCOS_CORSARIO, porTamanyo[2]);
        assertEquals(Partida.NUM_BARCOS_NAVIO, porTamanyo[1]);
        int ocupadas = 0;
        for (int f = 0; f < 10; f++)
            for (int c = 0; c < 10; c++)
                if (estado(f, c) == Partida.CELDA_OCUPADO) ocupadas++;
        // The 11 comes from the counts in the toast of lasReglasDeColocacion, so fewer occupied
        // cells would mean random ships overlap.
        assertEquals(11, ocupadas);

        // The turn is handed to the rival first, so the check after starting proves that starting
        // gives the player the first shot.
        Partida.setTurnoTableroPrincipal(false);
        pos.findViewById(R.id.btnEmpezar).performClick();
        siguiente(pos, Juego.class);
        assertTrue(Partida.getTurnoTableroPrincipal());
    }

    @Test
    public void unaVictoriaYOtraPartida() {
        Juego juego = juegoNuevo();
        VistaJuego rival = juego.findViewById(R.id.VistaJuegoRival);
        // Hitting each of the 11 cells of the computer's fleet wins the game. The win shows 2400
        // points, opens the end dialog and stores the score as the best local one.
        for (int[] celda : FLOTA_RIVAL) toca(rival, celda[0], celda[1]);

        assertEquals("2400", ((TextView) juego.findViewById(R.id.txtPuntuaciones)).getText().toString());
        AlertDialog fin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Victoria.\n ¿Desea volver a jugar capitán?", shadowOf(fin).getMessage().toString());
        assertEquals("2400", PuntuacionesLocalDB.getInstancia(juego).listaPuntuaciones(10).get(0).getPuntos());

        // Playing again returns to placement. The stored random-placement preference places all 7
        // ships at once, while the rival's board stays empty until the game starts.
        fin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        siguiente(juego, Posicionamiento.class);
        assertTrue(Partida.getInstancia().getBarcosPrincipal().size() == 7);
        assertTrue(Partida.getInstancia().getBarcosRival().isEmpty());
    }

    @Test
    public void unaDerrotaSeAnunciaYSeGuardaUnaVez() {
        Juego juego = juegoNuevo();
        // The computer shoots at random: about one game in nine it still has ships to find when the
        // player's water runs out, the player wins, and fights again from the end dialog.
        int partidas = 1;
        // pierde returns true only when every one of the player's ships is gone. Otherwise the
        // player won, so the positive button leads through placement into a new game and the count
        // goes up.
        while (!pierde(juego)) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            juego = empieza(siguiente(juego, Posicionamiento.class));
            partidas++;
        }

        // Each game showed one end dialog and stored one score, so both totals equal the number of
        // games; the defeat is neither announced nor saved twice.
        assertEquals(partidas, ShadowDialog.getShownDialogs().size());
        assertEquals("Derrota.\n ¿Desea volver a jugar capitán?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(partidas, PuntuacionesLocalDB.getInstancia(juego).listaPuntuaciones(10).size());

        // Declining another game returns to Inicio.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        siguiente(juego, Inicio.class);
    }

    @Test
    public void atrasPideRendirse() {
        Juego juego = juegoNuevo();
        // Back during a game asks for surrender instead of leaving.
        juego.onBackPressed();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Desea rendirse, capitán?", shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Running the looper lets anything posted by the negative button happen before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(juego.isFinishing());
        juego.onBackPressed();
        // Accepting surrender opens Inicio and finishes the game screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        siguiente(juego, Inicio.class);
        assertTrue(juego.isFinishing());
    }
}
