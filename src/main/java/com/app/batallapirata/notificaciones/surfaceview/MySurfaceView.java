/*
 * Animates a bitmap over a background filled with the azul_background_color resource on a
 * SurfaceView. The constructors load the icon and its starting offsets from layout attributes, and
 * init registers surface callbacks. Those callbacks tie a MyThread to the surface's life: one is
 * started in surfaceCreated, and in surfaceDestroyed or stop its running flag is cleared and it is
 * joined. drawSurfaceView paints one frame on a canvas and advances the icon. xPos, yPos, deltaX
 * and deltaY persist between frames, so each drawSurfaceView call moves the icon one step from
 * where the previous call left it.
 */
package com.app.batallapirata.notificaciones.surfaceview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.app.batallapirata.R;
import com.app.batallapirata.provider.ApplicationContextProvider;

public class MySurfaceView extends SurfaceView {

    private MyThread myThread;
    private Bitmap bmpIcon;
    private SurfaceHolder surfaceHolder;
    int iconWidth, iconHeight;
    /**
     * Top-left corner of the icon in view pixels; initAttrs may set both negative, so the icon
     * starts above or to the left of the visible area.
     */
    int xPos = 0;int yPos = 0;
    /**
     * Pixels moved per frame on each axis. The sign is the direction, flipped at the edges in
     * drawSurfaceView; the magnitude stays 5.
     */
    int deltaX = 5;int deltaY = 5;

    public MySurfaceView(Context context) {
        super(context);
        init();
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A failure while reading attributes is only logged, so the view is still built, and init
        // falls back to the default bitmap if none was decoded.
        try {
            initAttrs(attrs);
        } catch (Exception e) {
            Log.e("MySurfaceView", "Algunos de los parametros de configuracion no se introdujeron correctamente");
        }
        init();
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        try {
            initAttrs(attrs);
        } catch (Exception e) {
            Log.e("MySurfaceView", "Algunos de los parametros de configuracion no se introdujeron correctamente");
        }
        init();
    }

    private void initAttrs(AttributeSet attrs) throws Exception {

        // The TypedArray must be recycled once read, which the finally block does even when a read
        // below throws.
        TypedArray customAtt = ApplicationContextProvider.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.MySurfaceView, 0, 0);
        Log.e("MySurfaceView", "customAtt: "+ customAtt);
        try {
            // Attributes are read by index into R.styleable.MySurfaceView: index 2 as a drawable
            // name, and indices 0 and 1 as integers defaulting to 0.
            String drawableName = customAtt.getString(2);
            Log.e("MySurfaceView", "drawableName: "+ drawableName);
            // getIdentifier resolves the name to a drawable id in the app package and gives 0 when
            // no such drawable exists.
            int imgResource = getResources().getIdentifier(drawableName, "drawable", ApplicationContextProvider.getContext().getPackageName());
            Log.e("MySurfaceView", "imgResource: "+ imgResource);
            bmpIcon = BitmapFactory.decodeResource(getResources(), imgResource);
            int incX = customAtt.getInteger(0, 0);
            Log.e("MySurfaceView", "incX: "+ incX);
            int incY = customAtt.getInteger(1, 0);
            Log.e("MySurfaceView", "incY: "+ incY);

            // Places the icon incX widths left of and incY heights above the origin; for a 64x48
            // bitmap with incX 2 and incY 1, xPos is -128 and yPos is -48. If bmpIcon is null
            // here, getWidth throws and the constructor's catch logs it.
            xPos = 0 - bmpIcon.getWidth() * incX;
            yPos = 0 - bmpIcon.getHeight() * incY;
        } finally {
            customAtt.recycle();
        }
    }

    private void init(){

        // A Thread may be started only once, so surfaceCreated starts a new one each time the
        // surface comes back.
        myThread = new MyThread(this);

        surfaceHolder = getHolder();

        // init runs after initAttrs; the default bitmap is used only when the attribute gave none.
        if (bmpIcon == null)
            bmpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.barcopirata);

        // The sizes are read once here, and drawSurfaceView uses them every frame for the edge
        // limits.
        iconWidth = bmpIcon.getWidth();
        iconHeight = bmpIcon.getHeight();

        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (myThread.getState() != Thread.State.NEW)
                    myThread = new MyThread(MySurfaceView.this);
                myThread.setRunning(true);
                myThread.start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                boolean retry = true;
                myThread.setRunning(false);
                // Blocks the surface callback until the thread has finished; an interrupt only
                // repeats the join, so the callback does not return while the thread may still be
                // running.
                while (retry) {
                    try {
                        myThread.join();
                        retry = false;
                    } catch (InterruptedException e) {
                        //Wait untill success.
                    }
                }
            }
        });

    }

    /**
     * Paints on the given canvas and moves the icon one step, so the final drawBitmap uses the
     * position after this frame's move.
     */
    protected void drawSurfaceView(Canvas canvas){

        // Azul
        canvas.drawColor(ApplicationContextProvider.getContext().getResources().getColor(R.color.azul_background_color));

        canvas.drawBitmap(bmpIcon, getWidth()/2, getHeight()/2, null);

        xPos += deltaX;
        if (deltaX > 0) {
            // Muevo hacia la derecha
            if (xPos >= getWidth()) {
                // Reaching the right edge sends the icon just off the left edge and flips deltaX.
                // The next frame takes xPos below 0, which flips it back, so the icon re-enters
                // from the left. With width 500 and iconWidth 64, xPos goes 500, then -64, then
                // -69, then -64 moving right.
                xPos = 0 - iconWidth;

                deltaX = deltaX*-1;
            }
        } else {
            // Muevo hacia la izquierda
            if (xPos <= 0) {
                deltaX = deltaX*-1;
            }
        }

        // The icon bounces vertically between iconHeight/5 (integer division) and getHeight() -
        // 1.2*iconHeight, compared as a double. With height 400 and iconHeight 50, it turns at
        // yPos 340 going down and at 10 going up.
        yPos += deltaY;
        if (deltaY > 0) {
            // Muevo hacia abajo
            if (yPos >= getHeight()-iconHeight*1.2) {

                Log.d("yyyy", "yPos >= getHeight() - iconHeight");
                deltaY = deltaY*-1;
            }
        } else {
            // Muevo hacia arriba
            if (yPos <= iconHeight/5) {

                Log.d("yyyy", "yPos <= 0");
                deltaY = deltaY*-1;
            }
        }
        // Azul
        canvas.drawColor(ApplicationContextProvider.getContext().getResources().getColor(R.color.azul_background_color));
        canvas.drawBitmap(bmpIcon, xPos, yPos, null);
    }

    /**
     * Clears the running flag and joins the current thread, retrying on interrupts as
     * surfaceDestroyed does; it blocks the caller until that thread ends.
     */
    public void stop(){
        boolean retry = true;
        myThread.setRunning(false);
        while (retry) {
            try {
                myThread.join();
                retry = false;
            } catch (InterruptedException e) {
                //Wait untill success.
            }
        }
    }
}
