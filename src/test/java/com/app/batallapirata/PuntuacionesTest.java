/*
 * Plays two games and checks that their scores reach both the local database and the web score
 * service. It also checks that every list on the scores screen matches, that the size limit holds,
 * and that the screen copes when the web is unreachable. Requests go to an in-process
 * ServidorPuntuaciones. The JVM proxy properties set before each test route the app's HTTP calls
 * to its port, and they are removed after each test.
 */
package com.app.batallapirata;

import static com.app.batallapirata.Pantallas.FLOTA_RIVAL;
import static com.app.batallapirata.Pantallas.juegoNuevo;
import static com.app.batallapirata.Pantallas.pierde;
import static com.app.batallapirata.Pantallas.siguiente;
import static com.app.batallapirata.Pantallas.toca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.batallapirata.puntuaciones.PuntuacionItem;
import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;
import com.app.batallapirata.puntuaciones.PuntuacionesServicioWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import stubs.ServidorPuntuaciones;

@RunWith(RobolectricTestRunner.class)
public class PuntuacionesTest {

    /**
     * Static, so the server and the scores it keeps in memory last for the whole JVM, and it is
     * started only once.
     */
    private static ServidorPuntuaciones servidor;

    @Before
    public void arrancaServicio() throws Exception {
        Pantallas.preparaDispositivo();
        if (servidor == null) {
            // Port 0 lets the system pick a free port, which getPuerto then reports for the proxy
            // setting.
            servidor = new ServidorPuntuaciones(0);
            servidor.start();
        }
        // The code's host name stays; the JVM's proxy leads it to the stand-in.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getPuerto()));
    }

    @After
    public void quitaProxy() {
        // Clearing the properties sends later requests to the host named in the app's code. The
        // test also calls this method itself to make the web lists fail.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Joins points and name as "puntos#nombre", the same shape as enPantalla's rows, so a stored
     * list and a shown list compare directly.
     */
    private static List<String> puntos(Vector<PuntuacionItem> lista) {
        List<String> puntos = new ArrayList<>();
        for (PuntuacionItem item : lista) puntos.add(item.getPuntos() + "#" + item.getName());
        return puntos;
    }

    /**
     * Checking a radio button switches the list the adapter shows. Laying out 2000 pixels high
     * gives every row a view holder, since findViewHolderForAdapterPosition finds only rows that
     * are laid out.
     */
    private static List<String> enPantalla(TablaPuntuaciones tabla, int lista) {
        ((RadioGroup) tabla.findViewById(R.id.grupoListas)).check(lista);
        RecyclerView vista = tabla.findViewById(R.id.listaPuntuaciones);
        vista.measure(0, 0);
        vista.layout(0, 0, 320, 2000);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < vista.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder fila = vista.findViewHolderForAdapterPosition(i);
            filas.add(((TextView) fila.itemView.findViewById(R.id.puntuacion)).getText() + "#"
                    + ((TextView) fila.itemView.findViewById(R.id.nombre)).getText());
        }
        return filas;
    }

    @Test
    public void dosPartidasSeGuardanYSeListan() {
        Juego juego = juegoNuevo();
        // The first game is played to its end, whichever side wins. The second is won outright,
        // and its 2400 points rank first.
        pierde(juego);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        siguiente(juego, Inicio.class);

        juego = juegoNuevo();
        for (int[] celda : FLOTA_RIVAL) toca(juego.findViewById(R.id.VistaJuegoRival), celda[0], celda[1]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Inicio inicio = siguiente(juego, Inicio.class);

        List<String> locales = puntos(PuntuacionesLocalDB.getInstancia(juego).listaPuntuaciones(10));
        assertEquals(2, locales.size());
        assertEquals("2400#Jugador 1", locales.get(0));
        // The web service must return the same two scores in the same order, since each finished
        // game was also sent to it.
        assertEquals(locales, puntos(new PuntuacionesServicioWeb(juego).listaPuntuaciones(10)));

        inicio.findViewById(R.id.btnPuntuaciones).performClick();
        TablaPuntuaciones tabla = siguiente(inicio, TablaPuntuaciones.class);
        // All four lists agree because this device's two scores are the only ones stored so far.
        assertEquals(locales, enPantalla(tabla, R.id.rbMejoresLocales));
        assertEquals(locales, enPantalla(tabla, R.id.rbMiasLocales));
        assertEquals(locales, enPantalla(tabla, R.id.rbMejoresWeb));
        assertEquals(locales, enPantalla(tabla, R.id.rbMiasWeb));

        // Each list keeps to the number asked for.
        PuntuacionesServicioWeb web = new PuntuacionesServicioWeb(juego);
        // A limit of 1 keeps only the best score, 2400.
        assertEquals(locales.subList(0, 1), puntos(PuntuacionesLocalDB.getInstancia(juego).listaPuntuacionesUsuario(1)));
        assertEquals(locales.subList(0, 1), puntos(web.listaPuntuaciones(1)));
        assertEquals(locales.subList(0, 1), puntos(web.listaPuntuacionesUsuario(1)));
        // A score with no name, as another phone may send, is listed with the rest.
        web.guardarPuntuacion(5, "");
        // The nameless score comes back as "5#", with nothing after the separator.
        assertTrue(puntos(web.listaPuntuaciones(10)).contains("5#"));

        quitaProxy();
        // With no proxy, the web request fails and its list shows no rows, while the local list is
        // still shown.
        assertEquals(0, enPantalla(tabla, R.id.rbMejoresWeb).size());
        assertEquals(locales, enPantalla(tabla, R.id.rbMejoresLocales));
    }
}
