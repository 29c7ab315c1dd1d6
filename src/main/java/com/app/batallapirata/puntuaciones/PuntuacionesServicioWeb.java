/*
 * Runs the score operations against a remote HTTP service. Each public method starts an AsyncTask
 * that makes one GET request, then blocks the calling thread for up to 4 seconds waiting for its
 * result. Any timeout, cancellation or other exception gives an empty list, or is dropped silently
 * when saving, so callers never see an error. The list tasks read the body line by line in the
 * form "puntos#nombre", and the save task expects the first line to be "OK". On failure each task
 * calls cancel(true), which makes get() throw CancellationException.
 */
package com.app.batallapirata.puntuaciones;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.batallapirata.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Operaciones con las puntuaciones accediendo a un servicio web remoto.
 * 
 * El servicio se apoya en un servidor PHP que debe estar disponible. 
 * 
 *
 */
public class PuntuacionesServicioWeb implements PuntuacionesInterface {
	
	private final String HOST = "scores.example/juego/puntuaciones/";
	
	private Context contexto;
	private HttpURLConnection conexion;
	
	public PuntuacionesServicioWeb(Context contexto) {
		this.contexto = contexto;
	}
	

	@Override
	public Vector<PuntuacionItem> listaPuntuaciones(int max) {
		Vector<PuntuacionItem> puntuaciones;
		try {
			TareaLista tarea = new TareaLista();
			tarea.execute(max);
			// When the 4 seconds run out, the TimeoutException does not stop the task; it keeps
			// running in the background while an empty list is returned here.
			puntuaciones = tarea.get(4, TimeUnit.SECONDS);
			Log.i("PuntuacionesServWeb", "puntuaciones recuperadas del servicio web: " + puntuaciones);
			return puntuaciones; 
		} catch (TimeoutException e) {
			// ignorar, no hay mas puntuaciones al no haber respuesta del servidor
		} catch (CancellationException e) {
			// Reached when doInBackground cancelled itself after a non-200 response or an
			// exception.
			Log.w("PuntuacionesServicioWeb", "Error al conectar con servidor:: " + e);
		} catch (Exception e) {
			// ignorar
		}
		// The fallback for every failure path, so the caller always gets a list, possibly empty.
		puntuaciones = new Vector<PuntuacionItem>();
		return puntuaciones; 
	}
	

	@Override
	public Vector<PuntuacionItem> listaPuntuacionesUsuario(int max) {
		Vector<PuntuacionItem> puntuaciones;
		try {
			TareaListaUsuario tarea = new TareaListaUsuario();
			tarea.execute(max);
			// Same wait-and-fallback pattern as listaPuntuaciones, with every failure ignored.
			puntuaciones = tarea.get(4, TimeUnit.SECONDS);
			Log.i("PuntuacionesServWeb", "puntuaciones recuperadas del servicio web: " + puntuaciones);
			return puntuaciones; 
		} catch (TimeoutException e) {
			// ignorar, no hay mas puntuaciones al no haber respuesta del servidor
		} catch (CancellationException e) {
			// ignorar
		} catch (Exception e) {
			// ignorar
		}
		puntuaciones = new Vector<PuntuacionItem>();
		return puntuaciones; 
	}

	
	@Override
	public void guardarPuntuacion(int puntos, String nombre) {
		try {
			TareaGuardar tarea = new TareaGuardar();
			tarea.execute(String.valueOf(puntos), nombre);
			// The result is discarded. The wait only holds the caller until the save ends or 4
			// seconds pass, and a save that times out may still reach the server later.
			tarea.get(4, TimeUnit.SECONDS);
		}
		catch (TimeoutException e) {
			// ignorar error de timeOut
		} catch (CancellationException e) {
			// ignorar
		} catch (Exception e) {
			// ignorar
		}
	}
	
	
	private class TareaLista extends AsyncTask<Integer, Void, Vector<PuntuacionItem>> {

		@Override
		protected Vector<PuntuacionItem> doInBackground(Integer... param) {
			Vector<PuntuacionItem> result = new Vector<PuntuacionItem>();
			HttpURLConnection conexion = null;
			try {
				// For example, max=10 requests "lista.php?max=10".
				URL urlListaPuntuaciones = new URL("http://" + HOST + "lista.php?max=" + param[0]);
				Log.i("PuntuacionesServWeb", "urlListaPuntuaciones=" + urlListaPuntuaciones);
				conexion = (HttpURLConnection) urlListaPuntuaciones.openConnection();
				if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
					String linea = in.readLine();
					String [] valoresLinea;
					String puntos;
					String nombre;
					PuntuacionItem puntuacionItem;
					// Reading stops at the end of the stream or at the first empty line, so any
					// lines after a blank one are ignored.
					while (linea != null && !linea.equals("")) {
						// puntos#nombre
						valoresLinea = linea.split("#");
						// "1200#Pirata" gives puntos "1200" and nombre "Pirata". With "a#b#c" only
						// "b" is kept as the name. Points stay a String.
						puntos = valoresLinea[0];
						// "puntos#" (a score with an empty name) splits into one value
						nombre = valoresLinea.length > 1 ? valoresLinea[1] : "";
						puntuacionItem = new PuntuacionItem(puntos, nombre);
						result.add(puntuacionItem);
						linea = in.readLine();
					}
					in.close();
					conexion.disconnect();
				}
				else {
					// error en la llamada
					Log.e("PuntuacionesServWeb", conexion.getResponseMessage());
					// cancel(true) marks the task as cancelled, so get() throws
					// CancellationException even though the empty result is still returned.
					this.cancel(true);
					conexion.disconnect();
				}
			} catch (Exception e) {
				// error en el servicio web
				Log.e("PuntuacionesServWeb", e.getMessage(), e);
				this.cancel(true);
				if (conexion != null) conexion.disconnect();
			}
			return result;
		}
		
	}
	
	
	private class TareaGuardar extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... param) {
			HttpURLConnection conexion = null;
			try {
				// The name is URL-encoded in UTF-8 because it may contain spaces or symbols. The
				// points, current time and device id are appended as they are.
				URL urlInsert = new URL("http://" + HOST + "nueva.php" +
						"?puntos=" + param[0] + "&nombre=" + URLEncoder.encode(param[1], "UTF-8") +
						"&fecha=" + System.currentTimeMillis() + "&device=" + Utils.getDeviceId());
				Log.i("PuntuacionesServWeb", "urlInsert=" + urlInsert);
				conexion = (HttpURLConnection) urlInsert.openConnection();
				if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
					String linea = in.readLine();
					in.close();
					// Only the first line is checked, and it must be exactly "OK". An empty body
					// leaves linea null, and the resulting exception goes to the catch below,
					// which cancels the task.
					if (!linea.equals("OK")) {
						// el servicio web devuelve un error
						Log.e("PuntuacionesServWeb", "Error en servicio Web nueva");
						this.cancel(true);					
					}
				}
				else {
					// error en la llamada
					Log.e("PuntuacionesServWeb", conexion.getResponseMessage());
					this.cancel(true);
				}
				// Reached after both the success branch and the error branch, so the connection is
				// released either way.
				conexion.disconnect();
			} catch (Exception e) {
				// error en el servicio web
				Log.e("PuntuacionesServWeb", e.getMessage(), e);
				this.cancel(true);
				if (conexion != null) conexion.disconnect();
			}
			return null;
		}
		
	}
	
	private class TareaListaUsuario extends AsyncTask<Integer, Void, Vector<PuntuacionItem>> {

		@Override
		protected Vector<PuntuacionItem> doInBackground(Integer... param) {
			Vector<PuntuacionItem> result = new Vector<PuntuacionItem>();
			HttpURLConnection conexion = null;
			try {
				// The device id tells the server which user's scores to return, and max caps how
				// many.
				URL urlListaPuntuacionesUsuario = new URL("http://" + HOST + "listausuario.php?" + 
						"device="+Utils.getDeviceId() + "&max=" + param[0]);
				Log.i("PuntuacionesServWeb", "urlListaPuntuacionesUsuario=" + urlListaPuntuacionesUsuario);
				conexion = (HttpURLConnection) urlListaPuntuacionesUsuario.openConnection();
				if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
					String linea = in.readLine();
					String [] valoresLinea;
					String puntos;
					String nombre;
					PuntuacionItem puntuacionItem;
					while (linea != null && !linea.equals("")) {
						// puntos#nombre
						valoresLinea = linea.split("#");
						puntos = valoresLinea[0];
						// "puntos#" (a score with an empty name) splits into one value
						nombre = valoresLinea.length > 1 ? valoresLinea[1] : "";
						// Logs each raw line next to its parsed values, to help check the
						// "puntos#nombre" format.
						Log.i("PuntuacionesServWeb", "linea=" + linea + "- puntos="+puntos+" - nombre="+nombre);
						puntuacionItem = new PuntuacionItem(puntos, nombre);
						result.add(puntuacionItem);
						linea = in.readLine();
					}
					in.close();
					conexion.disconnect();
				}
				else {
					// error en la llamada
					Log.e("PuntuacionesServWeb", conexion.getResponseMessage());
					// As in TareaLista, a non-200 response cancels the task so the caller falls
					// back to an empty list.
					this.cancel(true);
					conexion.disconnect();
				}
			} catch (Exception e) {
				// error en el servicio web
				Log.e("PuntuacionesServWeb", e.getMessage(), e);
				this.cancel(true);
				if (conexion != null) conexion.disconnect();
			}
			return result;
		}
		
	}
	
}
