package com.app.batallapirata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.provider.ApplicationContextProvider;
import com.app.batallapirata.utils.Utils;

import java.util.Vector;

/**
 * La vista donde se pintan los gráficos, algunos de ellos los tablero de juego
 * Mantiene una matriz de 10x10 Gráficos (celdasTablero) para pintar en la vista
 */
public class VistaJuego extends View {
    private SharedPreferences prefs;
    // Vector para almacenar celdas = 10x10
    private Vector<Grafico> celdasTablero = new Vector<Grafico>();
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int idAgua;
    private int idExplosion;
    private int idDisparo;
    public int altoPantalla, anchoPantalla; // las dimensiones de la pantalla
    private Activity padre; // referencia a la actividad padre
    private boolean esTableroPrincipal; // Es el tablero propio
    // o el rival (Juego Principal)
    private boolean esTableroConfiguracion; // Hay que coloar los barcos


    // Constructor
    public VistaJuego(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        soundPool = new SoundPool( 5, AudioManager.STREAM_MUSIC, 0);

        idAgua = soundPool.load(context, R.raw.canyonagua, 0);
        idExplosion = soundPool.load(context, R.raw.canyon, 0);
        idDisparo = soundPool.load(context, R.raw.tambor, 0);

        // Obtener referencia de los atributos
        TypedArray vistaTableroAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VistaTablero, 0, 0);
        // Attribute index 0 is the main-board flag and index 1 is the configuration flag. Their
        // defaults (true, false) apply when the layout does not set them.
        esTableroPrincipal = vistaTableroAttrs.getBoolean(0, true);
        esTableroConfiguracion = vistaTableroAttrs.getBoolean(1, false);
        vistaTableroAttrs.recycle();

        setX(anchoPantalla/2);
        setY(altoPantalla/2);
    }

    // Llamado cuando el user mete el dedo en la pantalla.
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // No se atienden pulsaciones en la fase de configuración inicial
        if (esTableroConfiguracion) return true;

        // Obtener coordenadas X,Y
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Nada que hacer si todavía no están creados los gráficos
        if (celdasTablero == null || celdasTablero.isEmpty())
            return true;

        // Both actions return true. A view that ignores ACTION_DOWN does not receive the following
        // ACTION_UP, and only UP fires a shot.
        final int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                try {
                    // Obtener celda
                    Grafico celda = getCeldaPorCoordenadas(x, y);
                    // Un toque fuera de las celdas no dispara
                    if (celda == null) break;
                    // Lanzar acción
                    int nuevoEstadoCelda = celdaPulsada(celda);
                    // Soy el Juego principal(no el multijuador) y la última celda que ha tocado fue agua (0)
                    // se debe lanzar un disparo automatico
                    if(nuevoEstadoCelda == Partida.CELDA_AGUA && padre instanceof Juego){
                        Juego juego = (Juego)padre;
                        // lanzar disparo automatico
                        juego.disparoAutomatico();
                    }
                } catch (Exception e) {
                }
                break;

        }


        return true;
    }

    /**
     * Recalcula las coordenadas X e Y del centro de cada celda del tablero
     * según su fila, su columna y su tamaño.
     *
     * @param ancho
     * @param alto
     * @param ancho_anter
     * @param alto_anter
     */
    @Override
    protected void onSizeChanged(int ancho, int alto, int ancho_anter, int alto_anter) {
        super.onSizeChanged(ancho, alto, ancho_anter, alto_anter);
        // Asignar nuevos tamanos y posiciones a los
        // componentes según el tamano asignado en pantalla.
        int cenX, cenY;
        // incrementoX is declared outside the loop, so a cell in row 0 or 1 keeps the value left
        // by the previous cell. incrementoY is reset to 10 for every cell.
        int incrementoX = 0;
        for (Grafico celda : celdasTablero) {
            int incrementoY = 10;

            // Calcular centro de las celdas de las filas 1 de la 0 a la 9
            if(celda.getFila() > 1) {
                // Integer division runs first. For alto 40 and fila 3: 40/10*3-5 = 7, so cenX =
                // 40*3+40+7 = 167.
                incrementoX=celda.getAlto()/10*celda.getFila()-5;
            }
            // Calcular centro de los de las columnas 1 de 0 a 9
            if(celda.getColumna() > 1) {
                // For ancho 40 and columna 3: (40/10*3-5)+10 = 17, so cenY = 40*3+4+17 = 141.
                incrementoY=(celda.getAncho()/10*celda.getColumna()-5)+10;
            }

            cenX=(celda.getAlto()*celda.getFila())+celda.getAlto()+incrementoX;
            cenY=(celda.getAncho()*celda.getColumna())+(celda.getAncho()/10)+incrementoY;

            celda.setCenX(cenX);
            celda.setCenY(cenY);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(esTableroConfiguracion){
            // The configuration board takes the sizes of the measure specs and skips the square
            // sizing below.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            return;
        }
        // Las dimensiones del drawable en px
        final Drawable d = ApplicationContextProvider.getContext().getResources().getDrawable(R.drawable.celdazul);
        // Desired side is ten cell heights plus vertical padding. For example, 48 px cells with
        // 8+8 padding give 496.
        int altoDeseado = d.getIntrinsicHeight()*Partida.DIMENSIONES_TABLERO+getPaddingBottom()+getPaddingTop();
        int anchoDeseado = altoDeseado;

        final int alto = obtenDimension(heightMeasureSpec, altoDeseado);
        final int ancho = obtenDimension(widthMeasureSpec, anchoDeseado);

        // The larger axis wins, so the board stays square even when it overflows the smaller one.
        final int tam = Math.max(ancho, alto);
        setMeasuredDimension(tam, tam);
    }

    /**
     * Ayudante para calcular la dimensión que tendrá el tablero en sí.
     *
     * @param measureSpec
     * @param deseado
     * @return
     */
    private int obtenDimension(int measureSpec, int deseado){
        // EXACTLY takes the parent's size, AT_MOST caps the desired size (desired 496, limit 400
        // gives 400), and UNSPECIFIED takes the desired size.
        final int especificacion = MeasureSpec.getSize(measureSpec);
        final int modo = MeasureSpec.getMode(measureSpec);

        int resultado = 0;

        switch(modo){
            case MeasureSpec.EXACTLY:{
                resultado = especificacion;
                break;
            }
            case MeasureSpec.AT_MOST:{
                resultado = Math.min(especificacion, deseado);
                break;
            }
            case MeasureSpec.UNSPECIFIED:{
                resultado = deseado;
                break;
            }

        }
        return resultado;
    }

    /**
     * Método que pinta todo en la Surface Puede ser llamado
     * explícitamente por sí misma o en la interacción con el usuario.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dibujar los gráficos de la matriz de 10x10
        for (Grafico celda : celdasTablero) {
            celda.dibujaGrafico(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // La vista deja la pantalla con su actividad: se liberan los sonidos cargados
        soundPool.release();
    }

    public void setPadre(Activity padre) {
        this.padre = padre;
    }

    protected synchronized void actualizaFisica() {
    }

    /**
     * Método para inicializar los componentes del juego: crea los 10x10
     * gráficos del tablero según el estado de cada celda en el padre.
     */
    public void setComponentesJuego(Context context) {

        // Inicializar vector
        celdasTablero = new Vector<Grafico>();
        int cenX, cenY;
        // Instanciar gráficos
        for (int y = 1; y <= Partida.DIMENSIONES_TABLERO; y++) {
            int x = 1;
            int incrementoX = 0, incrementoY = 0;
            while (x <= Partida.DIMENSIONES_TABLERO) {
                int estadoCelda = getEstadoCelda(esTableroPrincipal, y, x);
                Drawable celda = getCeldaBitMap(esTableroPrincipal, estadoCelda);
                Grafico grafico = new Grafico(this, celda, y, x);

                // With incrementoX 0 and a cell height of 40, row 3 gives cenX = 40*3 + 40 = 160.
                cenX=(grafico.getAlto()*y)+grafico.getAlto()+incrementoX;
                cenY=(grafico.getAncho()*x)+(grafico.getAncho()/10)+incrementoY;

                grafico.setCenX(cenX);
                grafico.setCenY(cenY);

                celdasTablero.add(grafico);
                x++;

                if(y==1){
                    if(x==1){
                        // calcular el incremento
                        incrementoX=grafico.getAlto()/10;
                        incrementoY=grafico.getAncho()/10;
                    }
                }
            }
        }

    }

    public Grafico getCeldaPorCoordenadas(int x, int y) {

        for (Grafico grafico : celdasTablero) {
            // The first cell whose drawable bounds contain the point wins. Bounds come from the
            // drawable, not from cenX/cenY.
            if (grafico.getDrawable().getBounds().contains(x, y))
                return grafico;
        }
        return null;
    }

    public Grafico getCeldaPorTag(String tag) {
        // tag must not be null, because equals is called on it.
        for (Grafico grafico : celdasTablero) {
            if (tag.equals(grafico.getTag()))
                return grafico;
        }
        return null;
    }

    /**
     * fila and columna are 1-based here, as stored in each Grafico.
     */
    public Grafico getCeldaPorPosicion(int fila, int columna) {
        for (Grafico grafico : celdasTablero) {
            if (grafico.getFila() == fila && grafico.getColumna() == columna)
                return grafico;
        }
        return null;
    }

    public void restoreComponentesJuego() {
        int cenX,cenY;
        for (Grafico celda : celdasTablero) {
            // For alto 40 and fila 3: 40*3 + 3*10 = 150. Each row adds one cell plus a 10 px gap.
            cenX=(celda.getAlto()*celda.getFila())+(celda.getFila()*10);
            cenY=(celda.getAncho()*celda.getColumna())+(celda.getColumna()*10);

            celda.setCenX(cenX);
            celda.setCenY(cenY);
        }
    }

    /**
     * Ayudante para obtener el estado de una celda del padre. Tabalero como
     * parámetro para distinguir entre las celdasTablero de la matriz del rival
     * o la propia.
     *
     * @param esTableroPrincipal
     * @param fila
     * @param col
     * @return
     */
    private int getEstadoCelda(boolean esTableroPrincipal, int fila, int col) {
        // compruebad el tipo de padre
        if (padre instanceof Posicionamiento) {
            Posicionamiento posicionamiento = (Posicionamiento) this.padre;
            // Devolver estado
            return posicionamiento.getEstadoCelda(esTableroPrincipal, fila - 1,
                    col - 1);
        }
        if (padre instanceof Juego) {
            Juego juego = (Juego) this.padre;
            // Devolver estado
            return juego.getEstadoCelda(esTableroPrincipal, fila - 1, col - 1);
        }
        if (padre instanceof JuegoBluetooth) {
            JuegoBluetooth juegoBluetooth = (JuegoBluetooth) this.padre;
            // Devolver estado
            return juegoBluetooth.getEstadoCelda(esTableroPrincipal, fila - 1,
                    col - 1);
        }
        if( padre instanceof  JuegoOnline){
            JuegoOnline juegoOnline = (JuegoOnline) this.padre;
            return juegoOnline.getEstadoCelda( esTableroPrincipal, fila - 1, col - 1 );
        }
        // -1 is returned for any other parent type. getCeldaBitMap maps it to the default, initial
        // drawable.
        return Partida.CELDA_LIBRE;
    }

    /**
     * Método para pintar el gráfico según el estado.
     * @param celda
     */
    private int celdaPulsada(Grafico celda) {
        int nuevoEstadoCelda = Partida.CELDA_LIBRE;

        // The shot sound plays on every press, before the parent decides the new state.
        if(Utils.playSoundFX()){
            soundPool.play(idDisparo, 1, 1, 1, 0, 1);
        }

        if(padre instanceof Posicionamiento){
            Posicionamiento posicionamiento = (Posicionamiento) this.padre;
            nuevoEstadoCelda = posicionamiento.celdaPulsada(esTableroPrincipal, celda.getFila() - 1, celda.getColumna()-1);
        } else if(padre instanceof Juego){
            Juego juego = (Juego) this.padre;
            nuevoEstadoCelda = juego.celdaPulsada(esTableroPrincipal, celda.getFila() - 1, celda.getColumna()-1);
        } else if(padre instanceof JuegoBluetooth){
            JuegoBluetooth juegoBluetooth = (JuegoBluetooth) this.padre;
            nuevoEstadoCelda = juegoBluetooth.celdaPulsada(esTableroPrincipal,celda.getFila()-1,celda.getColumna()-1);
        } else if(padre instanceof JuegoOnline) {
            JuegoOnline juegoOnline = (JuegoOnline) this.padre;
            nuevoEstadoCelda = juegoOnline.celdaPulsada( esTableroPrincipal, celda.getFila() - 1, celda.getColumna() - 1 );
        }

        // -2 means the parent rejected the press. The cell keeps its current drawable, but the
        // shot sound has already played.
        if (Partida.PULSACION_INVALIDA != nuevoEstadoCelda) {
            // obtener drawabler
            Drawable nuevoDrawableCelda = getCeldaBitMap(esTableroPrincipal,nuevoEstadoCelda);
            // Repintar celda
            repintaCelda(celda, nuevoDrawableCelda);
        }
        return nuevoEstadoCelda;
    }


    /**
     * Cuando se produzca un disparo automático en el modo juego
     * @param estadoCeldaPulsada
     * @param fila
     * @param columna
     */
    protected void pulsadoAutomatico(int estadoCeldaPulsada, int fila, int columna){
        if (Partida.PULSACION_INVALIDA != estadoCeldaPulsada) {
            // Extraer celda
            final Grafico celda = celdasTablero.get(fila * Partida.DIMENSIONES_TABLERO + columna);
            // Repintar celda
            repintaCelda(celda, getCeldaBitMap(esTableroPrincipal,estadoCeldaPulsada	));
        }
    }


    /**
     * Ayudante para obtener el recurso gráfico
     *
     * @return
     */
    protected Drawable getCeldaBitMap(boolean esTableroPrincipal, int estado) {
        if(esTableroPrincipal)
            return getCeldaTableroPrincipalBitMap(estado);
        return getCeldaTableroRivalBitMap(estado);
    }

    private Drawable getCeldaTableroPrincipalBitMap(int estadoCelda) {
        Drawable retorno;
        switch (estadoCelda) {
            case Partida.CELDA_AGUA: {
                retorno = getResources().getDrawable(R.drawable.celdaazulagua);
                break;
            }
            case Partida.CELDA_OCUPADO: {
                retorno = getResources().getDrawable(R.drawable.celdaazulseleccion);
                break;
            }
            // State 2 is a hit. Choosing this drawable also vibrates for 1500 ms, so every call
            // that maps a hit (including repintaTablero) vibrates.
            case Partida.CELDA_TOCADO: {
                // vibrar el móvil para enviar feedback al jugador
                vibrator.vibrate(1500);

                retorno = getResources().getDrawable(R.drawable.celdaazultocado);
                break;
            }
            case Partida.CELDA_ENSELECCION: {
                retorno = getResources().getDrawable(R.drawable.celdarojo);
                break;
            }
            case Partida.CELDA_ENSELECCIONADYACENTE: {
                retorno = getResources().getDrawable(R.drawable.celdarojosombra);
                break;
            }
            default:

                retorno = getResources().getDrawable(R.drawable.celdazul);
        }

        return retorno;
    }

    private Drawable getCeldaTableroRivalBitMap(int estadoCelda) {
        Drawable retorno;
        switch (estadoCelda) {
            // Choosing the rival-board drawable plays the water or explosion sound as a side
            // effect. The sounds play only when Utils.playSoundFX() allows them.
            case Partida.CELDA_AGUA: {
                if(Utils.playSoundFX()){
                    soundPool.play(idAgua, 1, 1, 1, 0, 1);
                }
                retorno = getResources().getDrawable(R.drawable.celdaverdeagua);
                break;
            }
            case Partida.CELDA_OCUPADO: {
                retorno = getResources().getDrawable(R.drawable.celdaverde);
                break;
            }
            case Partida.CELDA_TOCADO: {
                if(Utils.playSoundFX()) {
                    soundPool.play(idExplosion, 1, 1, 1, 0, 1);
                }
                // vibrar el móvil para enviar feedback al jugador
                vibrator.vibrate(1500);

                retorno = getResources().getDrawable(R.drawable.celdaverdetocado);
                break;
            }
            default:
                retorno = getResources().getDrawable(R.drawable.celdaverde);
        }

        return retorno;
    }

    /**
     * Ayudate para repintar todos los gráficos en función de la matriz de celdas del tablero
     */
    protected void repintaTablero() {

        for (Grafico celda : celdasTablero) {

            // getEstadoCelda takes the 1-based row and column stored in each cell.
            Drawable celdaDrawable = getCeldaBitMap(esTableroPrincipal, getEstadoCelda(esTableroPrincipal, celda.getFila(),
                    celda.getColumna()));
            // Repintar celda
            repintaCelda(celda, celdaDrawable);
        }
    }
    /**
     * Ayudate para repintar un determinad gráfico de la matriz
     * @param celda
     * @param nuevoDrawable
     */
    protected void repintaCelda(Grafico celda, Drawable nuevoDrawable) {
        celda.setDrawable(nuevoDrawable);
        celda.dibujaGrafico(celda.getCanvas());
        // hay que limpiar el canvas de este grafico
        celda.borraGrafico(celda.getDrawable().getBounds());
    }

    /**
     * Ayudante para hacer una reinicialización de la matriz de gráficos al estado inicial
     */
    protected void resetCeldas(){
        // establecer todos los gráficos al valor inicial
        for (Grafico celda : celdasTablero) {
            // -1 matches no case, so every cell returns to the default empty drawable on either
            // board.
            repintaCelda(celda, getCeldaBitMap(esTableroPrincipal,Partida.CELDA_LIBRE));
        }
    }

}
