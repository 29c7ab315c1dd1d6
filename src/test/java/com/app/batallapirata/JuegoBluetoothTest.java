/*
 * End-to-end Robolectric tests of a Bluetooth game in which the test plays the rival's phone. It
 * writes and reads the game's text messages (name, shot, state, sinking and end notices, fields
 * separated by #) through the shadow socket's streams. One test connects as the client, gets the
 * first turn and wins. The other waits as the server, receives the connection after a failed try
 * and loses as the rival sinks every ship.
 */
package com.app.batallapirata;

import static com.app.batallapirata.Pantallas.dibuja;
import static com.app.batallapirata.Pantallas.siguiente;
import static com.app.batallapirata.Pantallas.toca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.app.batallapirata.bluetooth.BluetoothConnection;
import com.app.batallapirata.bluetooth.BluetoothService;
import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.preferencias.Preferences;
import com.app.batallapirata.puntuaciones.PuntuacionItem;
import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;
import com.app.batallapirata.utils.Fonts;
import com.app.batallapirata.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** The rival's phone is played by the test through the socket, with the game's own messages. */
@RunWith(RobolectricTestRunner.class)
public class JuegoBluetoothTest {

    private BluetoothAdapter adaptador;
    private BluetoothDevice rival;
    /**
     * Bytes written here arrive at the game's socket input.
     */
    private OutputStream alJuego;
    /**
     * Holds what the game writes to the rival.
     */
    private InputStream delJuego;
    /**
     * The game's own input stream, watched to see when it has consumed a message.
     */
    private InputStream leeElJuego;

    @Before
    public void preparaRival() {
        Pantallas.preparaDispositivo();
        // Automatic placement is on, so Posicionamiento fills the board without taps and Empezar
        // is accepted at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Preferences.KEY_AUTOPOS, true).commit();
        adaptador = BluetoothAdapter.getDefaultAdapter();
        rival = adaptador.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(rival).setName("Barbanegra");
        // The rival is the only bonded device, so the connection list has exactly one row.
        shadowOf(adaptador).setBondedDevices(Collections.singleton(rival));
    }

    /**
     * Polls up to 250 times, 20 ms apart, about five seconds plus the looper work. Each round runs
     * queued main-thread tasks, where the service's threads post their results. It fails if the
     * condition never holds.
     */
    private static void hasta(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("no llegó a tiempo");
    }

    /**
     * Called before the game gets this socket, so the test holds the other end of every stream.
     */
    private void usaSocket(BluetoothSocket socket) {
        alJuego = shadowOf(socket).getInputStreamFeeder();
        delJuego = shadowOf(socket).getOutputStreamSink();
        try { leeElJuego = socket.getInputStream(); } catch (IOException e) { throw new AssertionError(e); }
    }

    /** What the game has sent to the rival, once something arrives. */
    private String recibe() throws Exception {
        // Waits for the first byte, then takes everything available. Two messages written back to
        // back therefore come as one string.
        hasta(() -> { try { return delJuego.available() > 0; } catch (IOException e) { return false; } });
        byte[] datos = new byte[delJuego.available()];
        delJuego.read(datos);
        return new String(datos);
    }

    private void envia(String mensaje) throws IOException {
        alJuego.write(mensaje.getBytes());
        alJuego.flush();
    }

    /**
     * Inicio, Bluetooth game, then "Conectar dispositivo" (the bonded devices) or "Buscar dispositivo" (the
     * devices found), with Bluetooth switched on.
     */
    private ActivityController<BluetoothConnection> conexion(int boton) {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        inicio.findViewById(R.id.btnPartidaBluetooth).performClick();
        ActivityController<BluetoothConnection> controlador =
                Robolectric.buildActivity(BluetoothConnection.class, shadowOf(inicio).getNextStartedActivity()).setup();
        BluetoothConnection conexion = controlador.get();
        conexion.findViewById(boton).performClick();
        // With Bluetooth off, the button first asks to enable it. The test switches the shadow
        // adapter on and returns RESULT_OK, pausing and resuming around the result as a covering
        // system dialog would.
        Intent activar = shadowOf(conexion).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, activar.getAction());
        shadowOf(adaptador).setEnabled(true);
        controlador.pause();
        shadowOf(conexion).receiveResult(activar, Activity.RESULT_OK, null);
        controlador.resume();
        // The search button must be discovering. The rival is then reported as found and discovery
        // ends.
        if (boton == R.id.btnBuscarDispositivo) {
            assertTrue(adaptador.isDiscovering());
            conexion.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, rival));
            conexion.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        // The list on screen is laid out, as the next frame does.
        ListView lista = conexion.findViewById(R.id.lvDispositivos);
        // Layout and a 20 ms idle make the ListView create its row, which the first test reads
        // with getChildAt(0).
        lista.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(1, lista.getAdapter().getCount());
        return controlador;
    }

    private BluetoothService servicio(Activity activity) {
        // The connection screen and the game both keep their BluetoothService in a private field
        // named servicio.
        return ReflectionHelpers.getField(activity, "servicio");
    }

    /** Names go both ways, then placement in mode 2 and the game. */
    private JuegoBluetooth intercambiaNombres(BluetoothConnection conexion) throws Exception {
        // Once connected, the game sends its own name first, in name#value form.
        hasta(() -> servicio(conexion).getEstado() == BluetoothService.ESTADO_CONECTADO);
        assertEquals("nombre#Jugador 2", recibe());
        // A message with no separator is ignored; the name comes in the next read.
        envia("hola");
        // Waiting until the game's input is drained makes sure the message without a separator was
        // read on its own before the name is sent.
        hasta(() -> { try { return leeElJuego.available() == 0; } catch (IOException e) { return false; } });
        envia("nombre#Barbanegra");
        // Getting the rival's name finishes the connection screen and starts placement, from which
        // Empezar opens JuegoBluetooth.
        hasta(() -> conexion.isFinishing());
        assertEquals("Barbanegra", Utils.getNombreRival());
        Posicionamiento pos = siguiente(conexion, Posicionamiento.class);
        pos.findViewById(R.id.btnEmpezar).performClick();
        JuegoBluetooth juego = siguiente(pos, JuegoBluetooth.class);
        assertEquals("Barbanegra", ((TextView) juego.findViewById(R.id.txtNombreRival)).getText().toString());
        // Both boards are drawn before the test taps them.
        dibuja(juego.findViewById(R.id.VistaJuegoPrincipal));
        dibuja(juego.findViewById(R.id.VistaJuegoRival));
        return juego;
    }

    /** A cell of our own board in the given state. */
    private static int[] celdaPropia(int estado) {
        // Scans the 10 by 10 own board row by row and returns the first match.
        for (int f = 0; f < 10; f++)
            for (int c = 0; c < 10; c++)
                if (Partida.getInstancia().getEstadoCelda(true, f, c) == estado) return new int[]{f, c};
        throw new AssertionError("ninguna celda en estado " + estado);
    }

    private String puntos(JuegoBluetooth juego) {
        return ((TextView) juego.findViewById(R.id.txtPuntuaciones)).getText().toString();
    }

    @Test
    public void quienConectaTieneElPrimerTurnoYGana() throws Exception {
        BluetoothConnection conexion = conexion(R.id.btnConectarDispositivo).get();
        TextView fila = ((ListView) conexion.findViewById(R.id.lvDispositivos)).getChildAt(0).findViewById(android.R.id.text1);
        // The device row must use the bold italic pirate font.
        assertEquals(Fonts.getPirateBoldItalic(), fila.getTypeface());
        // Robolectric's device hands out one socket; as on a phone, it knows its remote device.
        BluetoothSocket socket = rival.createRfcommSocketToServiceRecord(BluetoothService.UUID_SEGURO);
        ReflectionHelpers.setField(socket, "mDevice", rival);
        // The streams are taken before the click, because the game gets this same socket when it
        // connects.
        usaSocket(socket);
        shadowOf((ListView) conexion.findViewById(R.id.lvDispositivos)).performItemClick(0);
        // Tapping the row and confirming the dialog connects as the client.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JuegoBluetooth juego = intercambiaNombres(conexion);
        // The side that connects has the first turn.
        assertTrue(Partida.getTurnoTableroPrincipal());
        VistaJuego tableroRival = juego.findViewById(R.id.VistaJuegoRival);

        toca(tableroRival, 3, 4);
        // A shot goes out as disparo#f<row>c<col>. The answer is estado#cell#state#points, and
        // these 25 points become the score shown.
        assertEquals("disparo#f3c4", recibe());
        envia("estado#f3c4#2#25");
        hasta(() -> puntos(juego).equals("25"));
        // This answer keeps the turn with the shooter.
        assertTrue(Partida.getTurnoTableroPrincipal());

        // A cell shot before: the rival answers -2 and the cell keeps its state.
        toca(tableroRival, 3, 4);
        assertEquals("disparo#f3c4", recibe());
        envia("estado#f3c4#-2#0");
        hasta(() -> juego.getString(R.string.yapulsado).equals(ShadowToast.getTextOfLatestToast()));
        // The cell keeps the state from the first answer.
        assertEquals(Partida.CELDA_TOCADO, Partida.getInstancia().getEstadoCelda(false, 3, 4));

        // The answer and the sinking notice come back to back, in one read.
        toca(tableroRival, 3, 5);
        assertEquals("disparo#f3c5", recibe());
        // The game must split the state answer (200 points, so 25 + 200 = 225) from the sinking
        // notice and show that notice's text.
        envia("estado#f3c5#2#200hundido#¡Barco hundido!");
        hasta(() -> puntos(juego).equals("225"));
        assertEquals("¡Barco hundido!", ShadowToast.getTextOfLatestToast());

        toca(tableroRival, 0, 0);
        assertEquals("disparo#f0c0", recibe());
        // An answer with state 0 marks the cell as water and passes the turn.
        envia("estado#f0c0#0#0");
        hasta(() -> !Partida.getTurnoTableroPrincipal());
        assertEquals(Partida.CELDA_AGUA, Partida.getInstancia().getEstadoCelda(false, 0, 0));

        // The rival shoots a free cell of our board. The game answers state 0 with no points, and
        // the turn comes back.
        int[] agua = celdaPropia(Partida.CELDA_LIBRE);
        envia("disparo#f" + agua[0] + "c" + agua[1]);
        assertEquals("estado#f" + agua[0] + "c" + agua[1] + "#0#0", recibe());
        assertTrue(Partida.getTurnoTableroPrincipal());

        toca(tableroRival, 7, 7);
        assertEquals("disparo#f7c7", recibe());
        // The end notice arrives in the same read as the answer. 300 more points give 525 (25 +
        // 200 + 300).
        envia("estado#f7c7#2#300fin#Victoria");
        hasta(() -> Partida.getInstancia().isPartidaFinalizada());
        // The end notice's text opens the play-again dialog.
        assertEquals("Victoria.\n ¿Desea volver a jugar Capitán?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The score is stored once, at the end.
        Vector<PuntuacionItem> guardadas = PuntuacionesLocalDB.getInstancia(juego).listaPuntuaciones(10);
        assertEquals(1, guardadas.size());
        assertEquals("525", guardadas.get(0).getPuntos());

        // The game's menu also leads to the settings.
        RoboMenu menu = new RoboMenu(juego);
        assertTrue(juego.onCreateOptionsMenu(menu));
        juego.onOptionsItemSelected(menu.findItem(R.id.config));
        assertEquals(Preferencias.class.getName(), shadowOf(juego).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void quienEsperaRecibeLaConexionYPierde() throws Exception {
        // This side searches, finds the rival and ends up as the waiting side.
        ActivityController<BluetoothConnection> controlador = conexion(R.id.btnBuscarDispositivo);
        BluetoothConnection conexion = controlador.get();
        // First a try at a device out of range fails; no connection is made of it.
        BluetoothSocket fuera = rival.createRfcommSocketToServiceRecord(BluetoothService.UUID_SEGURO);
        ReflectionHelpers.setField(fuera, "mDevice", rival);
        // This socket fails on connect, and the game gets it next, so the first try fails.
        shadowOf(fuera).setConnectException(new IOException("fuera de alcance"));
        fuera.close();
        shadowOf((ListView) conexion.findViewById(R.id.lvDispositivos)).performItemClick(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the client thread to end, then gives the failure time to reach the main
        // thread. After that, no connection thread may exist and the state must be back to none.
        hasta(() -> ReflectionHelpers.getField(servicio(conexion), "hiloCliente") == null);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(servicio(conexion), "hiloConexion"));
        assertEquals(BluetoothService.ESTADO_NINGUNO, servicio(conexion).getEstado());
        // Back on the screen the service listens again, and the rival connects to us.
        controlador.pause().resume();
        Object hiloServidor = ReflectionHelpers.getField(servicio(conexion), "hiloServidor");
        BluetoothServerSocket servidor = ReflectionHelpers.getField(hiloServidor, "serverSocket");
        usaSocket(shadowOf(servidor).deviceConnected(rival));
        JuegoBluetooth juego = intercambiaNombres(conexion);
        // The side that receives the connection does not have the first turn.
        assertFalse(Partida.getTurnoTableroPrincipal());
        // A discovery that ends while the game is on leaves it alone.
        juego.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();

        // Collects every occupied cell of our board for the rival to shoot.
        java.util.List<int[]> barcos = new java.util.ArrayList<>();
        for (int f = 0; f < 10; f++)
            for (int c = 0; c < 10; c++)
                if (Partida.getInstancia().getEstadoCelda(true, f, c) == Partida.CELDA_OCUPADO) barcos.add(new int[]{f, c});
        int hundidos = 0, puntos = 0;
        String respuesta = "";
        for (int[] celda : barcos) {
            envia("disparo#f" + celda[0] + "c" + celda[1]);
            respuesta = recibe();
            // Every shot on an occupied cell must be answered with state 2 for that cell.
            assertTrue(respuesta, respuesta.startsWith("estado#f" + celda[0] + "c" + celda[1] + "#2#"));
            if (respuesta.contains("hundido#")) hundidos++;
            // The points are the leading digits of the fourth field, with any notice after them
            // cut off; for example 200hundido gives 200.
            puntos += Integer.parseInt(respuesta.split("#")[3].replaceAll("\\D.*", ""));
        }
        // Seven ships are placed but only six answers carry a sinking notice. The answer that
        // sinks the last ship ends with the end notice instead, checked below.
        assertEquals(6, hundidos);
        // Each hit carries its points, by the ship's size and whether it sinks it: the whole fleet is 1850.
        assertEquals(1850, puntos);
        // The rival is told Victoria, while this device shows Derrota.
        assertTrue(respuesta, respuesta.endsWith("fin#Victoria"));
        assertEquals("Derrota.\n ¿Desea volver a jugar Capitán?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The loss also stores exactly one local score.
        assertEquals(1, PuntuacionesLocalDB.getInstancia(juego).listaPuntuaciones(10).size());
    }
}
