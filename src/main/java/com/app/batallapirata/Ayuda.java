/*
 * Shows help pages in a WebView. When a network is connected it loads the remote ayuda.html under
 * URL; otherwise it loads the copy bundled in the app's assets. The two clients set in onCreate
 * give the feedback: the chrome client moves the ProgressBar while a page loads, and the view
 * client shows one reusable progress dialog from page start to page finish and an alert on load
 * errors. Background music and the keep-screen-on flag follow the resume/pause cycle, and the back
 * key walks the WebView history before returning to Inicio.
 */
package com.app.batallapirata;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.app.batallapirata.notificaciones.UtilidadesGCM;
import com.app.batallapirata.utils.Utils;

public class Ayuda extends AppCompatActivity {

    WebView navegador;
    private ProgressBar barraProgreso;
    private MediaPlayer mp;

    private final String URL = "http://piratas.example/ayuda/";
    ProgressDialog mensajeProgreso; // Controlar el progreso de la carga de la página web.

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);

        // Remote debugging of WebView contents exists only from KitKat on, so the call is guarded
        // by the API level.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);

        this.navegador = this.findViewById(R.id.webayuda);
        this.navegador.getSettings().setJavaScriptEnabled(true);
        this.navegador.getSettings().setBuiltInZoomControls(false);

        barraProgreso = this.findViewById(R.id.barraProgreso);

        // Both clients are attached before loadUrl below, so the first load already reports
        // progress and page events.
        setNavegadorWebChromeClient();
        setNavegadorWebViewClient();

        if(comprobarConectividad())
            navegador.loadUrl(URL + "ayuda.html");
        else
            navegador.loadUrl("file:///android_asset/ayuda/ayuda.html");

    }


    @Override
    protected void onResume() {
        // The shared static flag is true only between onResume and onPause of this screen.
        UtilidadesGCM.actividadAbierta = true;
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // playMusic returns the player to keep. Storing it back in mp lets onPause and onDestroy
        // pause and release that same instance.
        mp = Utils.playMusic(mp, R.raw.posicionamiento);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if( (mp != null) && mp.isPlaying() )
            mp.pause();
        UtilidadesGCM.actividadAbierta = false;
    }

    @Override
    protected void onDestroy() {
        if(mp != null) {
            mp.stop();
            mp.release();
        }
        // The dialog is dismissed here so it does not outlive the activity window if a page is
        // still loading.
        if (mensajeProgreso != null)
            mensajeProgreso.dismiss();
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {

        // Back first steps through the pages visited inside the WebView. Only when no history is
        // left does it open Inicio and close this screen.
        if(navegador.canGoBack())
            navegador.goBack();
        else {
            Intent intent = new Intent(Ayuda.this, Inicio.class);
            startActivity(intent);
            finish();
        }

    }


    /** Comprueba si hay conexión. */
    private boolean comprobarConectividad(){
        ConnectivityManager connection = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connection.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active, so the null test comes
        // first. All three checks must pass for the remote help to be used.
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    /** Configura el navegador para una mejor visualización de las páginas web. */
    private void setNavegadorWebChromeClient() {

        this.navegador.setWebChromeClient(new WebChromeClient(){

            public void onProgressChanged(WebView view, int progress) {

                // Resetting to 0 and then adding progress leaves the bar at exactly the reported
                // percentage, whatever its earlier value was; a call with 45 shows 45.
                barraProgreso.setProgress(0);
                barraProgreso.setVisibility(View.VISIBLE);

                // Actividades y servicios se estarán ejecutando mientras la
                // interfaz de usuario está cargando.
                Ayuda.this.setProgress(progress * 1000);

                barraProgreso.incrementProgressBy(progress);

                // At 100 the page has loaded, so the bar is hidden until the next progress report
                // makes it visible again.
                if(progress == 100)
                    barraProgreso.setVisibility(View.GONE);

            }

        });

    }


    /** Programa el comportamiento del navegador. */
    private void setNavegadorWebViewClient() {


        this.navegador.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }


            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Un solo diálogo de progreso, aunque las redirecciones inicien varias cargas
                if (mensajeProgreso == null)
                    mensajeProgreso = new ProgressDialog(Ayuda.this);
                mensajeProgreso.setMessage(getString(R.string.mensajeProgreso));
                // Cancelable lets the user close the dialog with back while a slow page keeps
                // loading.
                mensajeProgreso.setCancelable(true);
                mensajeProgreso.show();

            }

            public void onPageFinished(WebView view, String url) {
                mensajeProgreso.dismiss();
            }


            public void onReceivedError(WebView view, int errorCode,

                                        String description, String failingUrl) {

                AlertDialog.Builder dialogo = new AlertDialog.Builder(Ayuda.this);

                // The null listener makes Aceptar just close the dialog, and the WebView error
                // text is shown as the message.
                dialogo.setMessage(description).setPositiveButton("Aceptar",null)

                        .setTitle("onReceivedError");

                dialogo.show();

            }


        });


    }


}
