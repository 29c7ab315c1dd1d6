/*
 * Checks the main menu. The animated ship's thread must follow the surface's creation and
 * destruction, including a second creation after returning from the background. Each button must
 * start the right screen, and back must finish the menu.
 */
package com.app.batallapirata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;

import com.app.batallapirata.bluetooth.BluetoothConnection;
import com.app.batallapirata.notificaciones.surfaceview.MySurfaceView;
import com.app.batallapirata.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call sees only the
     * screen this click started.
     */
    private Intent pulsa(Inicio inicio, int boton) {
        inicio.findViewById(boton).performClick();
        return shadowOf(inicio).getNextStartedActivity();
    }

    @Test
    public void elMenuLlevaACadaPantalla() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        // The surface's life starts and stops the thread that moves the ship.
        MySurfaceView barco = inicio.findViewById(R.id.barcoInicio);
        // The thread is read before any callback runs, so its liveness can be checked after
        // surfaceDestroyed.
        Thread hilo = ReflectionHelpers.getField(barco, "myThread");
        // The fake holder does not fire its callbacks on its own, so the test calls each
        // registered one.
        for (SurfaceHolder.Callback c : shadowOf(barco).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(barco.getHolder());
        assertTrue(hilo.isAlive());
        for (SurfaceHolder.Callback c : shadowOf(barco).getFakeSurfaceHolder().getCallbacks()) c.surfaceDestroyed(barco.getHolder());
        // For isAlive to be false right after the call, surfaceDestroyed must wait for the thread
        // to end, not just ask it to.
        assertFalse(hilo.isAlive());
        // Back from the background the surface is made again, and the ship moves again.
        for (SurfaceHolder.Callback c : shadowOf(barco).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(barco.getHolder());
        // The field is read again because a new thread is expected; a Thread cannot be started
        // twice.
        assertTrue(((Thread) ReflectionHelpers.getField(barco, "myThread")).isAlive());
        // Stops the second thread so it does not outlive the test.
        barco.stop();

        Intent intent = pulsa(inicio, R.id.btnUnJugador);
        assertEquals(Posicionamiento.class.getName(), intent.getComponent().getClassName());
        // Only the single-player button carries the mode extra.
        assertEquals(Utils.MODO_JUEGO_INDIVIDUAL, intent.getIntExtra(Utils.KEY_MODO_JUEGO, 0));
        assertEquals(BluetoothConnection.class.getName(), pulsa(inicio, R.id.btnPartidaBluetooth).getComponent().getClassName());
        assertEquals(TablaPuntuaciones.class.getName(), pulsa(inicio, R.id.btnPuntuaciones).getComponent().getClassName());
        assertEquals(Ayuda.class.getName(), pulsa(inicio, R.id.btnAyuda).getComponent().getClassName());
        assertEquals(Preferencias.class.getName(), pulsa(inicio, R.id.btnPreferencias).getComponent().getClassName());

        inicio.onBackPressed();
        // isFinishing confirms that back closed the menu.
        assertTrue(inicio.isFinishing());
    }
}
