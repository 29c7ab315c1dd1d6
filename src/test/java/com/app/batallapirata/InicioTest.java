package com.app.batallapirata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.batallapirata.bluetooth.BluetoothConnection;
import com.app.batallapirata.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    private Intent pulsa(Inicio inicio, int boton) {
        inicio.findViewById(boton).performClick();
        return shadowOf(inicio).getNextStartedActivity();
    }

    @Test
    public void elMenuLlevaACadaPantalla() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        assertNotNull(inicio.findViewById(R.id.barcoInicio));

        Intent intent = pulsa(inicio, R.id.btnUnJugador);
        assertEquals(Posicionamiento.class.getName(), intent.getComponent().getClassName());
        assertEquals(Utils.MODO_JUEGO_INDIVIDUAL, intent.getIntExtra(Utils.KEY_MODO_JUEGO, 0));
        assertEquals(BluetoothConnection.class.getName(), pulsa(inicio, R.id.btnPartidaBluetooth).getComponent().getClassName());
        assertEquals(TablaPuntuaciones.class.getName(), pulsa(inicio, R.id.btnPuntuaciones).getComponent().getClassName());
        assertEquals(Ayuda.class.getName(), pulsa(inicio, R.id.btnAyuda).getComponent().getClassName());
        assertEquals(Preferencias.class.getName(), pulsa(inicio, R.id.btnPreferencias).getComponent().getClassName());
    }
}
