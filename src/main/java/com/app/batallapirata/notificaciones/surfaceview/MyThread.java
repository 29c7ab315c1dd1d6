/*
 * Frame loop for MySurfaceView. While running is set, it locks the canvas, has the view draw,
 * posts the frame and sleeps 30 ms. Clearing the flag from another thread, or an interrupt during
 * the sleep, ends the loop.
 */
package com.app.batallapirata.notificaciones.surfaceview;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Hilo que, mientras está en marcha, pinta cada fotograma de la MySurfaceView.
 */
public class MyThread extends Thread {

    private static final long PAUSA_FOTOGRAMA = 30;

    private final MySurfaceView vista;
    private volatile boolean running = false;

    public MyThread(MySurfaceView vista) {
        this.vista = vista;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        SurfaceHolder holder = vista.getHolder();
        while (running) {
            Canvas canvas = holder.lockCanvas();
            // A null canvas, when the surface is not ready, skips drawing but still pauses.
            if (canvas != null) {
                synchronized (holder) {
                    vista.drawSurfaceView(canvas);
                }
                holder.unlockCanvasAndPost(canvas);
            }
            try {
                sleep(PAUSA_FOTOGRAMA);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }
}
