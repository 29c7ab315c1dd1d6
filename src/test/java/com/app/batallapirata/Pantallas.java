package com.app.batallapirata;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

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
}
