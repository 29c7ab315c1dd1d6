/*
 * Main menu screen. It sets the title font and sends all five buttons to one click handler, which
 * opens the matching screen. Only the single-player button adds a game-mode extra to its intent.
 */
package com.app.batallapirata;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.app.batallapirata.bluetooth.BluetoothConnection;
import com.app.batallapirata.utils.Fonts;
import com.app.batallapirata.utils.Utils;

/**
 * Menú principal del juego: el barco en movimiento y el acceso a cada modo y pantalla.
 */
public class Inicio extends AppCompatActivity implements View.OnClickListener {

    /**
     * The same activity handles every button click, so each new button needs its own branch in
     * onClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        ((TextView) findViewById(R.id.txtTituloInicio)).setTypeface(Fonts.getInstancia(this).getPirateBold());
        findViewById(R.id.btnUnJugador).setOnClickListener(this);
        findViewById(R.id.btnPartidaBluetooth).setOnClickListener(this);
        findViewById(R.id.btnPuntuaciones).setOnClickListener(this);
        findViewById(R.id.btnAyuda).setOnClickListener(this);
        findViewById(R.id.btnPreferencias).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        if (id == R.id.btnUnJugador) {
            intent = new Intent(this, Posicionamiento.class);
            // Posicionamiento reads this mode, and when it is absent uses individual mode too. It
            // uses the mode to start Juego rather than JuegoBluetooth once the fleet is placed.
            intent.putExtra(Utils.KEY_MODO_JUEGO, Utils.MODO_JUEGO_INDIVIDUAL);
        } else if (id == R.id.btnPartidaBluetooth) {
            intent = new Intent(this, BluetoothConnection.class);
        } else if (id == R.id.btnPuntuaciones) {
            intent = new Intent(this, TablaPuntuaciones.class);
        } else if (id == R.id.btnAyuda) {
            intent = new Intent(this, Ayuda.class);
        } else {
            intent = new Intent(this, Preferencias.class);
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back just closes the menu. Posicionamiento's back starts a new Inicio rather than
        // returning to this one.
        finish();
    }
}
