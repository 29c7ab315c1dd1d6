package com.app.batallapirata;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.preferencias.Preferences;
import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Test helper: moves from screen to screen and taps board cells as a player does. */
class Pantallas {

    /** A phone has its device id; and the singletons that outlive a test's application go. */
    static void preparaDispositivo() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        ReflectionHelpers.setStaticField(PuntuacionesLocalDB.class, "puntuacionesLocalDB", null);
    }

    /** Starts, as the system would, the activity that the given one has just started. */
    static <T extends Activity> T siguiente(Activity desde, Class<T> esperada) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(desde).getNextStartedActivity();
        if (intent == null || !esperada.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("esperaba " + esperada.getSimpleName() + " y se abrió " + intent);
        return Robolectric.buildActivity(esperada, intent).setup().get();
    }

    /** Draws the board once, as the screen does, so its cells have their places. */
    static void dibuja(VistaJuego vista) {
        vista.draw(new Canvas(Bitmap.createBitmap(Math.max(vista.getWidth(), 1), Math.max(vista.getHeight(), 1),
                Bitmap.Config.ARGB_8888)));
    }

    /** Taps the cell (0-based) on the board. */
    static void toca(VistaJuego vista, int fila, int columna) {
        Rect celda = vista.getCeldaPorPosicion(fila + 1, columna + 1).getDrawable().getBounds();
        long t = SystemClock.uptimeMillis();
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, celda.centerX(), celda.centerY(), 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, celda.centerX(), celda.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The computer's fleet as Juego.initRival places it. */
    static final int[][] FLOTA_RIVAL = {{1, 2}, {1, 3}, {1, 4}, {5, 4}, {4, 4}, {9, 9}, {9, 8},
            {3, 4}, {2, 2}, {7, 2}, {6, 4}};

    static Posicionamiento posicionamiento(boolean alAzar) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Preferences.KEY_AUTOPOS, alAzar).commit();
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        inicio.findViewById(R.id.btnUnJugador).performClick();
        return siguiente(inicio, Posicionamiento.class);
    }

    /** Shoots at water until the game ends; if the rival still floats then, sinks it. */
    static boolean pierde(Juego juego) {
        Partida partida = Partida.getInstancia();
        VistaJuego rival = juego.findViewById(R.id.VistaJuegoRival);
        for (int f = 0; f < 10 && !partida.isPartidaFinalizada(); f++)
            for (int c = 0; c < 10 && !partida.isPartidaFinalizada(); c++)
                if (partida.getEstadoCelda(false, f, c) == Partida.CELDA_LIBRE) {
                    toca(rival, f, c);
                    assertTrue(Partida.getTurnoTableroPrincipal() || partida.isPartidaFinalizada());
                }
        for (int[] celda : FLOTA_RIVAL)
            if (!partida.isPartidaFinalizada()) toca(rival, celda[0], celda[1]);
        return partida.getBarcosPrincipal().isEmpty();
    }

    /** Places the fleet at random from Inicio and opens the game. */
    static Juego juegoNuevo() {
        return empieza(posicionamiento(true));
    }

    /** Starts the game once the fleet is placed, with both boards drawn. */
    static Juego empieza(Posicionamiento pos) {
        pos.findViewById(R.id.btnEmpezar).performClick();
        Juego juego = siguiente(pos, Juego.class);
        dibuja(juego.findViewById(R.id.VistaJuegoPrincipal));
        dibuja(juego.findViewById(R.id.VistaJuegoRival));
        return juego;
    }
}
