/*
 * Holds one drawable tied to a board cell (fila, columna) and draws it centred on (cenX, cenY)
 * into a canvas, then invalidates the owning view. Its size starts as the drawable's intrinsic
 * size and can be changed through the setters. The tag has the form "f<fila>c<columna>", the same
 * format Juego uses for ship positions.
 */
package com.app.batallapirata;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Grafico.java. Clase que representa los elementos gráficos del juego.
 */
class Grafico {

    /** Drawable que contiene la imagen del grafico. */
    private Drawable drawable;

    /** Posición del centro del grafico. */
    private int cenX;
    private int cenY;

    /** Tamaño del grafico. */
    private int ancho;
    private int alto;

    /** Tag para identificar al grafico. */
    private String tag;

    /** Vista donde se repinta el grafico. */
    private View view;
    private int fila, columna;
    private Canvas canvas;

    public Grafico(View view, Drawable drawable, int fila, int columna) {
        this.view = view;
        this.drawable = drawable;
        this.fila = fila;
        this.columna = columna;

        // The tag is built once here, so later calls to setFila or setColumna do not change it.
        // Fila 3 and columna 4 give "f3c4".
        this.tag = "f"+fila+"c"+columna;
        ancho = drawable.getIntrinsicWidth();
        alto =  drawable.getIntrinsicHeight();
    }

    public void dibujaGrafico(Canvas canvas) {

        // Bounds are computed from the centre. With cenX 100, cenY 60, ancho 40 and alto 20, the
        // drawable covers 80,50 to 120,70.
        int x = cenX - (ancho / 2);
        int y = cenY - (alto / 2);
        // The bounds are set again on every draw, so changes made through setCenX, setCenY,
        // setAncho or setAlto take effect at the next call.
        drawable.setBounds(x, y, x + ancho, y + alto);
        canvas.save();
        try {
            drawable.draw(canvas);
        } catch (Exception e) {
        }
        canvas.restore();
        view.invalidate();
        // The last canvas drawn on is kept so getCanvas can return it.
        this.canvas = canvas;
    }

    public void borraGrafico(Rect bounds) {

    }

    protected Drawable getDrawable() {
        return drawable;
    }

    protected void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    protected int getCenX() {
        return cenX;
    }

    protected void setCenX(int cenX) {
        this.cenX = cenX;
    }

    protected int getCenY() {
        return cenY;
    }

    protected void setCenY(int cenY) {
        this.cenY = cenY;
    }

    protected int getAncho() {
        return ancho;
    }

    protected void setAncho(int ancho) {
        this.ancho = ancho;
    }

    protected int getAlto() {
        return alto;
    }

    protected void setAlto(int alto) {
        this.alto = alto;
    }

    protected View getView() {
        return view;
    }

    protected void setView(View view) {
        this.view = view;
    }

    protected int getColumna() {
        return columna;
    }

    protected void setColumna(int columna) {
        this.columna = columna;
    }

    protected int getFila() {
        return fila;
    }

    protected void setFila(int fila) {
        this.fila = fila;
    }

    protected Canvas getCanvas() {
        return canvas;
    }

    protected String getTag() {
        return tag;
    }
}
