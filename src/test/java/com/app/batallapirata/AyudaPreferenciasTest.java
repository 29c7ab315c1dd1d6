/*
 * Robolectric tests for the help screen and the settings. Help loads the remote page while a
 * network is active and the bundled asset page without one. Values set in the Preferences fragment
 * change, in the next new Juego, the player's name, automatic placement, music and sound effects.
 * Pantallas helpers prepare the device, turn started intents into activities, start games and tap
 * board cells.
 */
package com.app.batallapirata;

import static com.app.batallapirata.Pantallas.juegoNuevo;
import static com.app.batallapirata.Pantallas.siguiente;
import static com.app.batallapirata.Pantallas.toca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.TextView;

import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.preferencias.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class AyudaPreferenciasTest {

    @Before
    public void prepara() {
        // Media info is registered for both music resources so ShadowMediaPlayer can prepare and
        // play them when Juego or Posicionamiento starts music.
        Pantallas.preparaDispositivo();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.app.batallapirata/" + R.raw.juego),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.app.batallapirata/" + R.raw.posicionamiento),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Clicks help on the menu and returns the web view of the Ayuda that siguiente yields.
     */
    private WebView ayuda(Inicio inicio) {
        inicio.findViewById(R.id.btnAyuda).performClick();
        return siguiente(inicio, Ayuda.class).findViewById(R.id.webayuda);
    }

    @Test
    public void laAyudaSinConexionEsLaPaginaIncluida() throws Exception {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        WebView remota = ayuda(inicio);
        // Online, the remote page is loaded and the help screen's music is playing.
        assertEquals("http://piratas.example/ayuda/ayuda.html", shadowOf(remota).getLastLoadedUrl());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(remota.getContext(), "mp")).isPlaying());

        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline, so the next Ayuda falls back to the asset page.
        shadowOf(red).setActiveNetworkInfo(null);
        WebView pagina = ayuda(inicio);
        assertEquals("file:///android_asset/ayuda/ayuda.html", shadowOf(pagina).getLastLoadedUrl());
        // The \A delimiter makes the whole asset one token. The page must describe the same
        // seven-ship fleet that is asserted after automatic placement below.
        try (InputStream html = RuntimeEnvironment.getApplication().getAssets().open("ayuda/ayuda.html")) {
            assertTrue(new Scanner(html, "UTF-8").useDelimiter("\\A").next().contains("una flota de 7 barcos"));
        }

        Ayuda ayuda = (Ayuda) pagina.getContext();
        // Back from help must lead to a new Inicio.
        ayuda.onBackPressed();
        siguiente(ayuda, Inicio.class);
    }

    @Test
    public void losAjustesSeAplicanDondeSeLeen() {
        Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
        inicio.findViewById(R.id.btnPreferencias).performClick();
        ActivityController<Preferencias> ajustes =
                Robolectric.buildActivity(Preferencias.class, shadowOf(inicio).getNextStartedActivity()).setup();
        PreferenceFragment fragmento = (PreferenceFragment) ajustes.get().getFragmentManager()
                .findFragmentById(android.R.id.content);
        // Each key the app reads must exist in the fragment. The key is the assertion message, so
        // a failure names the missing one.
        for (String clave : new String[]{Preferences.KEY_NOMBRE_USUARIO, Preferences.KEY_MUSICA,
                Preferences.KEY_EFECTOS, Preferences.KEY_NOMBRE_RIVAL, Preferences.KEY_AUTOPOS})
            assertNotNull(clave, fragmento.findPreference(clave));

        ((EditTextPreference) fragmento.findPreference(Preferences.KEY_NOMBRE_USUARIO)).setText("Anne Bonny");
        ((CheckBoxPreference) fragmento.findPreference(Preferences.KEY_AUTOPOS)).setChecked(true);
        // The settings screen is closed before the game starts, as a user would leave it.
        ajustes.pause().stop().destroy();

        Juego juego = juegoNuevo();
        assertEquals("Anne Bonny", ((TextView) juego.findViewById(R.id.txtNombreUsuario)).getText().toString());
        // With automatic placement on, all seven ships are already on the main board when the game
        // opens.
        assertEquals(7, Partida.getInstancia().getBarcosPrincipal().size());
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(juego, "mp")).isPlaying());
        // A shot on the rival board must play the drum effect while effects are on.
        toca(juego.findViewById(R.id.VistaJuegoRival), 1, 2);
        assertTrue(shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(
                juego.findViewById(R.id.VistaJuegoRival), "soundPool")).wasResourcePlayed(R.raw.tambor));

        // The in-game menu opens help and the settings.
        RoboMenu menu = new RoboMenu(juego);
        // The game's options menu leads to help and to a new settings screen.
        assertTrue(juego.onCreateOptionsMenu(menu));
        juego.onOptionsItemSelected(menu.findItem(R.id.ayuda));
        assertEquals(Ayuda.class.getName(), shadowOf(juego).getNextStartedActivity().getComponent().getClassName());
        juego.onOptionsItemSelected(menu.findItem(R.id.config));
        ajustes = Robolectric.buildActivity(Preferencias.class, shadowOf(juego).getNextStartedActivity()).setup();
        fragmento = (PreferenceFragment) ajustes.get().getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragmento.findPreference(Preferences.KEY_NOMBRE_USUARIO)).setText("  ");
        ((CheckBoxPreference) fragmento.findPreference(Preferences.KEY_MUSICA)).setChecked(false);
        ((CheckBoxPreference) fragmento.findPreference(Preferences.KEY_EFECTOS)).setChecked(false);
        // Only paused this time. The changes are read by the next game anyway.
        ajustes.pause();

        juego = juegoNuevo();
        // A name of only spaces counts as unset, so the default player name is shown.
        assertEquals("Jugador 1", ((TextView) juego.findViewById(R.id.txtNombreUsuario)).getText().toString());
        // With music off, no MediaPlayer is created at all.
        assertNull(ReflectionHelpers.getField(juego, "mp"));
        toca(juego.findViewById(R.id.VistaJuegoRival), 1, 2);
        // With effects off, the same shot plays no drum.
        assertFalse(shadowOf(ReflectionHelpers.<android.media.SoundPool>getField(
                juego.findViewById(R.id.VistaJuegoRival), "soundPool")).wasResourcePlayed(R.raw.tambor));
    }
}
