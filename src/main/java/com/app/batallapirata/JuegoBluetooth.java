package com.app.batallapirata;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.batallapirata.bluetooth.BluetoothDeviceArrayAdapter;
import com.app.batallapirata.bluetooth.BluetoothService;
import com.app.batallapirata.custombutton.CustomButton;
import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.partida.Puntuaciones;
import com.app.batallapirata.provider.BluetoothProvider;
import com.app.batallapirata.puntuaciones.PuntuacionesLocalDB;
import com.app.batallapirata.puntuaciones.PuntuacionesServicioWeb;
import com.app.batallapirata.utils.Fonts;
import com.app.batallapirata.utils.Utils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Clase principal para gestionar y controlar todo lo concerniente al juego,
 * enviando y recibiendo mensajes el servicio Bluetooth para comunicar los
 * participantes en la partida.
 */
public class JuegoBluetooth extends AppCompatActivity  implements View.OnClickListener{
	
	private Partida partida;
	private VistaJuego vistaJuegoPrincipal;
	private VistaJuego vistaJuegoRival;
	private TextView txtNombreUsuario;
	private TextView txtNombreRival;
	private CustomButton txtPuntuaciones;
	private Puntuaciones puntuaciones;

	private SharedPreferences prefs;
	private LinearLayout layoutTableroPrincipal;
	private LinearLayout layoutTableroRival;

	private static final String TAG = "JuegoBluetooth";
	private MediaPlayer mp;

	private static final int ENLAZADOS_REQUEST_ENABLE_BT = 2;
	private static final int BUSQUEDA_REQUEST_ENABLE_BT = 1;
	private Button btnBluetooth;
	private Button btnBuscarDispositivo;
	private Button btnConectarDispositivo;
	private Button btnSalir;
	private BluetoothAdapter bAdapter;
	private BluetoothService servicio;
	private BluetoothDevice ultimoDispositivo;

	private ListView lvDispositivos;
	private ArrayList<BluetoothDevice> arrayDevices;
	private BluetoothDeviceArrayAdapter arrayAdapter;

	private TextView tvMensaje;
	private TextView txtTitulo;
	private TextView tvConexion;
	private EditText txtMensaje;
	private Button btnEnviar;
	
	private boolean soyPrimerTurno = false;
	
	/**
	 * Receptor de eventos bluetooth
	 */
	private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int estado = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (estado) {
				case BluetoothAdapter.STATE_OFF:
					((Button) findViewById(R.id.btnBluetooth)).setText(R.string.ActivarBluetooth);
					break;
				case BluetoothAdapter.STATE_ON:
					((Button) findViewById(R.id.btnBluetooth)).setText(R.string.DesactivarBluetooth);
					// Se hace visible el dispositivo por un periodo de
					// 120 segundos.
					Intent aDiscoverableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
					aDiscoverableIntent.putExtra(
							BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
					startActivity(aDiscoverableIntent);
					break;
				default:
					break;
				}
			} else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// The list is created lazily because ACTION_FOUND may arrive before any search has
				// built it. Every broadcast appends, so the same device can appear more than once.
				if (arrayDevices == null)
					arrayDevices = new ArrayList<BluetoothDevice>();
				BluetoothDevice dispositivo = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				arrayDevices.add(dispositivo);

				String sNuevoDispositivo = dispositivo.getName() + " [" + dispositivo.getAddress() + "]";
				Toast.makeText(getBaseContext(),
						getString(R.string.DetectadoDispositivo) + ": " + sNuevoDispositivo, Toast.LENGTH_SHORT)
						.show();

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// The device list is only shown once discovery ends, built from everything
				// collected by ACTION_FOUND. The game screen has no device list, so then there is
				// nothing to fill.
				ArrayAdapter<BluetoothDevice> arrayAdapter = new BluetoothDeviceArrayAdapter(
						getBaseContext(),
						android.R.layout.simple_list_item_2, arrayDevices);
				if (lvDispositivos != null)
					lvDispositivos.setAdapter(arrayAdapter);
				Toast.makeText(getBaseContext(), "Fin de la busqueda", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Método llamado cuando se crea la actividad.
	 * 
	 * @param savedInstanceState Bundle con el estado de la actividad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_juego);

		//Obtenemos el adaptador Bluetooth.
		bAdapter = BluetoothProvider.getBtAdapter();
		Log.d(TAG, "onCreate:: bAdapter=" + bAdapter);

		ultimoDispositivo = BluetoothProvider.getBtDevice();
		Log.d(TAG, "onCreate:: ultimoDispositivo=" + ultimoDispositivo);

		// Inicializamos el handler del servicio.
		servicio = BluetoothProvider.getBtService();
		Log.d(TAG, "onCreate:: servicio=" + servicio);
		// The handler is attached before anything else, so that every message the shared service
		// produces from now on is routed to this activity.
		servicio.setHandler(handler);

		configurarControles();
		configurarAdaptadorBluetooth();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Activamos música del juego.
		mp = Utils.playMusic(mp, R.raw.juego); 

		// initPartida runs before the board is coloured because it records who holds the first
		// turn. nuevaPartida restores that value for the next game.
		initPartida();
		
		//Pintamos el tablero
		layoutTableroPrincipal = findViewById(R.id.layoutTableroPrincipal);
		layoutTableroRival = findViewById(R.id.layoutTableroRival);
		txtNombreUsuario = findViewById(R.id.txtNombreUsuario);
		txtNombreRival = findViewById(R.id.txtNombreRival);
		txtPuntuaciones= findViewById(R.id.txtPuntuaciones);
		
		txtNombreUsuario.setText(Utils.getNombreJugador());
		
		txtNombreRival.setText(Utils.getNombreRival());
		// Partida.turnoTableroPrincipal is static, so the turn survives between activities. The
		// highlighted name and board follow whoever shoots next.
		if (Partida.turnoTableroPrincipal){
			txtNombreUsuario.setTextColor(getResources().getColor(R.color.dorado));
			txtNombreRival.setTextColor(getResources().getColor(R.color.blanco));
			layoutTableroPrincipal.setBackgroundColor(getResources().getColor(R.color.fondoseleccion));
			layoutTableroRival.setBackgroundColor(getResources().getColor(R.color.fondonormal));
		} else {
			txtNombreUsuario.setTextColor(getResources().getColor(R.color.blanco));
			txtNombreRival.setTextColor(getResources().getColor(R.color.dorado));
			layoutTableroPrincipal.setBackgroundColor(getResources().getColor(R.color.fondonormal));
			layoutTableroRival.setBackgroundColor(getResources().getColor(R.color.fondoseleccion));
		}
		txtNombreUsuario.setTypeface(Fonts.getInstancia(this).getPirateBold());
		txtNombreRival.setTypeface(Fonts.getInstancia(this).getPirateBold());
		txtPuntuaciones.setTypeface(Fonts.getInstancia(this).getPirateBold());
		
		Log.d(TAG, "Pintamos tablero principal");
		vistaJuegoPrincipal = findViewById(R.id.VistaJuegoPrincipal);
		vistaJuegoPrincipal.altoPantalla = display.getHeight();
		vistaJuegoPrincipal.anchoPantalla = display.getWidth();
		vistaJuegoPrincipal.setPadre(this);
		vistaJuegoPrincipal.setComponentesJuego(this);
		
		Log.d(TAG, "Pintamos tablero rival");
		vistaJuegoRival = findViewById(R.id.VistaJuegoRival);
		vistaJuegoRival.altoPantalla = display.getHeight();
		vistaJuegoRival.anchoPantalla = display.getWidth();
		vistaJuegoRival.setPadre(this);
		vistaJuegoRival.setComponentesJuego(this);
		

		// This runs last because actualizaPuntuaciones writes into txtPuntuaciones, which is only
		// looked up above.
		initPuntuaciones();
	}

	/**
	 * Método llamado cuando la actividad vuelve a primer plano.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		
		//Mantener la pantalla encendida mientras se juega
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		txtNombreUsuario.setText(Utils.getNombreJugador());
		txtNombreRival.setText(Utils.getNombreRival());

		mp = Utils.playMusic(mp, R.raw.juego); //Activamos música del juego.
		
		if (servicio != null) {
			// Activamos el servicio si no está conectado
			if (servicio.getEstado() == BluetoothService.ESTADO_NINGUNO) {
				// Metodo para iniciar el servicio
				servicio.iniciarServicio();
			}
		}
	}

	/**
	 * Método llamado cuando la actividad pasa a segundo plano.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		
		//Dejar de mantener la pantalla encendida
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		if(mp!=null && mp.isPlaying()){
			mp.pause();
		}
	}
	
	/**
	 * Cuando se destruye la actividad.
	 */
	@Override
	public void onDestroy() {
		if(mp!=null){
			mp.stop();
			mp.release();
		}
		// Pairs with registerReceiver in registrarEventosBluetooth. The service is closed after
		// music is released, before the activity is torn down.
		unregisterReceiver(bReceiver);
		// Cerrar conexion
		if (servicio != null) {
			servicio.finalizarServicio();
		}
		super.onDestroy();
	}
	
	/**
	 * Controlar el botón atrás.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(Utils.getString(R.string.abandonar));
		dialog.setMessage(Utils.getString(R.string.desearendirse));
		// The dialog cannot be dismissed by touching outside it, so the player must choose between
		// surrendering and going on fighting.
		dialog.setCancelable(false);
		
		dialog.setPositiveButton(Utils.getString(R.string.rendirse), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				Intent intent = new Intent(JuegoBluetooth.this, Inicio.class);
				JuegoBluetooth.this.startActivity(intent);
				JuegoBluetooth.this.finish();
			}
		});
 
		dialog.setNegativeButton(Utils.getString(R.string.luchar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Método para abandonar la actividad y la partida.
	 */
	public void abandonar() {
		Intent intent = new Intent(this, Inicio.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * Metodo llamado cuando se guarda el estado de la actividad.
	 * 
	 * @param guardaEstado Bundle con el esdto de la actividad.
	 */
	@Override
	protected void onSaveInstanceState(Bundle guardaEstado) {
		super.onSaveInstanceState(guardaEstado);
		// Obtiene la posición actual de la musica en milisegundos
		if (mp != null) {
			// The music position is saved in milliseconds under "posicion". onRestoreInstanceState
			// seeks back to it, and getInt yields 0 when the key is absent.
			int pos = mp.getCurrentPosition();
			// Añadir al Bundle como un par name-value
			guardaEstado.putInt("posicion", pos);
		}
	}

	/**
	 * Metodo llamado cuando se restaura el estado de la actividad.
	 * 
	 * @param estadoAnterior Bundle con el estado anterior.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle estadoAnterior) {
		super.onRestoreInstanceState(estadoAnterior);
		if (estadoAnterior != null) {
			if (mp != null) {
				int pos = estadoAnterior.getInt("posicion");
				mp.seekTo(pos);
			}
		}
	}

	/**
	 * Crear menú de opciones.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_juego, menu);
		return true;
	}

	/**
	 * Control de los menús.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado = true;
		Intent i;
		int id = item.getItemId();
		if (id == R.id.ayuda) {
			i = new Intent(this, Ayuda.class);
			startActivity(i);
		}  else if(id == R.id.config){
			i = new Intent(this, Preferencias.class);
			startActivity(i);
		} else {
			resultado = super.onOptionsItemSelected(item);
		}
		return resultado;
	}

	/**
	 * Método (listener del click) para controlar eventos en botones.
	 * 
	 * @param v View que viene del evento pulsado.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBuscarDispositivo:
			Intent activarIntentBusqueda = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(activarIntentBusqueda,
					BUSQUEDA_REQUEST_ENABLE_BT);
			break;
		case R.id.btnConectarDispositivo:
			Intent activarIntentEnlazados = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(activarIntentEnlazados,
					ENLAZADOS_REQUEST_ENABLE_BT);
			break;
		case R.id.btnBluetooth:
			// The service is closed before the adapter is turned off, so that it is not left
			// holding a dead connection.
			if (bAdapter.isEnabled()) {
				if (servicio != null) {
					servicio.finalizarServicio();
				}
				bAdapter.disable();
			} else {
				Intent activarIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(activarIntent, BUSQUEDA_REQUEST_ENABLE_BT);
			}
			break;

		case R.id.btnEnviar:
			if (servicio != null) {
				try {
					servicio.enviar(txtMensaje.getText().toString().getBytes());
					txtMensaje.setText("");
				} catch (Exception e) {
					Log.e(TAG, "onclick btenviar:: Problema en el envio del mensaje. " + e);
				}
			}
			
			break;
		case R.id.btnSalir:
			if (servicio != null) {
				servicio.finalizarServicio();
			}
			abandonar();
			break;
		}
	}

	/**
	 * Método para inicializar la partida.
	 */
	private void initPartida(){
		if(partida==null){
			partida = Partida.getInstancia();
		}
		soyPrimerTurno = Partida.turnoTableroPrincipal;
	}
	
	/**
	 * Método para inicializar las puntuaciones.
	 */
	private void initPuntuaciones(){
		if(puntuaciones==null){
			puntuaciones = Puntuaciones.getInstancia();
		}
		puntuaciones.inicializa();
		actualizaPuntuaciones();
	}
	
	/**
	 * Método para mostrar la puntuaciones en pantalla.
	 */
	private void actualizaPuntuaciones(){
		txtPuntuaciones.setText(""+puntuaciones.getPuntos());
	}
	
	/**
	 * Método para almacenar la puntuación en la base de datos local y el servidor web remoto.
	 */
	private void almacenaPuntuaciones(){
		almacenaPuntuacionLocalDB();
		almacenaPuntuacionServWeb();
	}
	
	/**
	 * Método para almacenar la puntuación en la base de datos local.
	 */
	private void almacenaPuntuacionLocalDB() {
		// Guardar la puntuación en la BD local 
		PuntuacionesLocalDB.getInstancia(this).guardarPuntuacion(puntuaciones.getPuntos(),
				prefs.getString("nombre", getString(R.string.pref_nombre_default)));
	}
	
	/**
	 * Método para almacenar la puntuación en el servidor web remoto.
	 */
	private void almacenaPuntuacionServWeb() {
		// Guardar la puntuación en el servicio web remoto
		PuntuacionesServicioWeb ranking = new PuntuacionesServicioWeb(this);
		ranking.guardarPuntuacion(puntuaciones.getPuntos(),
				prefs.getString("nombre", getString(R.string.pref_nombre_default)));
	}
	
	/**
	 * Método para iniciar la búsqueda de dispositivos cercanos.
	 */
	public void buscardispositivos() {
		arrayDevices.clear();
		// A discovery already in progress is cancelled first, so the new one starts from an empty
		// list.
		if (bAdapter.isDiscovering()) {
			bAdapter.cancelDiscovery();
		}
		if (bAdapter.startDiscovery()) {
			Toast.makeText(this,
					R.string.IniciandoDescubrimiento, Toast.LENGTH_SHORT)
					.show();
		} else {
			Toast.makeText(this,
					R.string.ErrorIniciandoDescubrimiento, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Método para buscar los dispositivos enlazados con el móvil.
	 */
	public void dispositivosEnlazados() {
		Set<BluetoothDevice> dispositivosEnlazados = bAdapter.getBondedDevices();
		arrayDevices = new ArrayList<BluetoothDevice>(dispositivosEnlazados);
		arrayAdapter = new BluetoothDeviceArrayAdapter(getBaseContext(),
				android.R.layout.simple_list_item_1, arrayDevices);
		lvDispositivos.setAdapter(arrayAdapter);
		Toast.makeText(getBaseContext(), R.string.FinBusqueda,
				Toast.LENGTH_SHORT).show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case BUSQUEDA_REQUEST_ENABLE_BT:
			Log.v(TAG, "onActivityResult: BUSQUEDA_REQUEST_ENABLE_BT");
			// Enabling Bluetooth restarts an existing service, or creates one if none exists,
			// before the device list is filled. The search request runs discovery and the
			// paired-devices request lists bonded devices.
			if (resultCode == Activity.RESULT_OK) {
				btnBluetooth.setText(R.string.DesactivarBluetooth);
				if (servicio != null) {
					servicio.finalizarServicio();
					servicio.iniciarServicio();
				} else
					servicio = new BluetoothService(this, handler, bAdapter);
				buscardispositivos();
			}
			break;
		case ENLAZADOS_REQUEST_ENABLE_BT:
			Log.v(TAG, "onActivityResult: ENLAZADOS_REQUEST_ENABLE_BT");
			if (resultCode == Activity.RESULT_OK) {
				btnBluetooth.setText(R.string.DesactivarBluetooth);
				if (servicio != null) {
					servicio.finalizarServicio();
					servicio.iniciarServicio();
				} else {
					servicio = new BluetoothService(this, handler, bAdapter);
				}
				dispositivosEnlazados();
			}
			break;
		}
	}

	/**
	 * Método para configurar el adaptador bluetooth.
	 */
	private void configurarAdaptadorBluetooth() {
		
	}

	/**
	 * Método para registrar los eventos bluetooth.
	 */
	private void registrarEventosBluetooth() {
		IntentFilter filtro = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		filtro.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filtro.addAction(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bReceiver, filtro);
	}

	
	/**
	 * Método para abortar la conexión establecida.
	 */
	private void abortaConexion(){
		if(servicio!=null){
			servicio.finalizarServicio();
			// The field and the provider's service are both closed, since the field may have been
			// replaced in onActivityResult.
			BluetoothProvider.getBtService().finalizarServicio();
		}
	}
	
	/**
	 * Método para registrar los eventos de los controles de la pantalla.
	 */
	private void registrarEventosControles() {
	}

	/**
	 * Método para configurar los controles de la pantalla.
	 */
	private void configurarControles() {
		registrarEventosBluetooth();
	}

	/**
	 * Método para enviar mensajes.
	 * 
	 * @param mensaje El mensaje a enviar.
	 */
	public void enviarMensaje(String mensaje) {
		try{
			// Solo se envía si el servicio está conectado
			if (servicio.getEstado() == BluetoothService.ESTADO_CONECTADO) {
				// Obtenemos los bytes del mensaje y los enviamos con el método de BluetoothService
				if (mensaje.length() > 0) {
					byte[] buffer = mensaje.getBytes();
					servicio.enviar(buffer);
				}
			}
		}catch(Exception e){
			Log.e(TAG, "enviarMensaje:: Problema en el envio del mensaje. " + e);
		}
	}

	
	
	/**
	 * Obtener el estado de la celda para saber si es agua, barco, etc..
	 * @param esTableroPrincipal 	boolean para indicar si consultamos el tablero principal o el del rival.
	 * @param fila 	Entero con la fila de la celda a chequear.
	 * @param columna 	Entero con la columna de la celda a chequear.
	 * @return 	Entero con el valor del estado de la celda del tablero.
	 */
	public int getEstadoCelda(boolean esTableroPrincipal, int fila, int columna){
		Log.d(TAG, "getEstadoCelda:: esTableroPrincipal:"+esTableroPrincipal+": "+fila+" - "+columna);
		int estadoCelda = partida.getEstadoCelda(esTableroPrincipal, fila, columna);
		setEstadoCelda(esTableroPrincipal, fila, columna, estadoCelda);
		return estadoCelda;
	}
	
	/**
	 * Establecer el nuevo estado de la celda para saber si es agua, barco, etc..
	 * @param esTableroPrincipal 	boolean para indicar si consultamos el tablero principal o el del rival.
	 * @param fila 	Entero con la fila de la celda a chequear.
	 * @param columna 	Entero con la columna de la celda a chequear.
	 * @param estado 	Entero con el estado al que hay que cambiar la celda.
	 * @return boolean indicando si el barco ha sido hundido.
	 */
	public boolean setEstadoCelda(boolean esTableroPrincipal, int fila, int columna, int estado){
		Log.d(TAG, "setEstadoCelda:: esTableroPrincipal:"+esTableroPrincipal+": "+fila+" - "+columna);
		boolean barcoHundido = partida.setEstadoCelda(esTableroPrincipal, fila, columna, estado);
		Log.d(TAG, "barco hundido? "+barcoHundido);
		
		// Any sunk ship triggers a check of our own fleet (checkFinPartida(true)), whichever board
		// the cell belongs to.
		if(barcoHundido){
			Utils.showToast(this, getString(R.string.barcohundido));
			Log.d(TAG, "barcos del rival: "+partida.getBarcosRival());
			checkFinPartida(true);
		}
		
		return barcoHundido;
	}
	
	/**
	 * Método para gestionar la celda que se ha pulsado. Se repinta la celda y se envía el mensaje.
	 * @param esTableroPrincipal 	boolean para indicar si la celda a pulsar es del tablero principal o del rival.
	 * @param fila 	Entero con la fila de la celda a pulsar.
	 * @param columna 	 Entero con la columna de la celda a pulsar.
	 * @return int con el estado de la celda.
	 */
	public int celdaPulsada(boolean esTableroPrincipal, int fila, int columna){
		// The return value is always -2. The real state of a rival cell is only known once the
		// "estado" reply arrives.
		int estadoCelda = Partida.PULSACION_INVALIDA;
		
		// Control de conexión perdida
		if(servicio.getEstado()==BluetoothService.ESTADO_ERROR){
			Utils.showToast(getApplicationContext(), "La comunicación con el dispositivo rival se ha interruptido. La partida ha finalizado Capitán");
			servicio.finalizarServicio();
			
			try{
				BluetoothProvider.getBtService().finalizarServicio();
			}catch(Exception e){
				
			}
			partida.setPartidaFinalizada(true);
		}
		
		if(partida.isPartidaFinalizada()){
			Utils.showToast(this, getString(R.string.partidafinalizada));
		} else if (!Partida.turnoTableroPrincipal) {
			Utils.showToast(this, getString(R.string.noturno));
		} else if (esTableroPrincipal) {
			Utils.showToast(this, getString(R.string.tuflota));
		} else {
			
			// The cell is painted red as a pending shot until the rival's reply repaints it with
			// its real state.
			Grafico celda = vistaJuegoRival.getCeldaPorPosicion(fila+1, columna+1);
			vistaJuegoRival.repintaCelda(celda, getResources().getDrawable(R.drawable.celdarojo));
			
			Utils.showToast(this, "Disparo realizado capitán.\nEsperamos que nuestros observadores informen.");
			
			//Enviamos el mensaje de disparo y nos quedamos a la espera de respuesta( TOCADO, HUNDIDO, FIN).
			//La celda no la pintamos hasta no recibir la información del estado de la celda rival.
			enviarMensaje("disparo#f"+fila+"c"+columna);
		}
		
		return estadoCelda;
	}
	
	/**
	 * Chequear si todos los barcos están hundidos y se finaliza la partida.
	 * @param esTableroPrincipal 	boolean para saber si estamos chequeando los barcos hundidos del tablero principal o rival.
	 * @return boolean indicando si se ha finalizado la partida o no.
	 */
	private boolean checkFinPartida(boolean esTableroPrincipal){
		Log.d(TAG, "checkFinPartida:: partida: "+partida.toString());
		boolean finPartida = false;
		ArrayList<?> barcosSupervivientes = partida.getBarcosPrincipal();
		Log.d(TAG, "checkFinPartida::    barcosSupervivientes principal: "+barcosSupervivientes);
		String msg = getString(R.string.derrota);
		
		if(!esTableroPrincipal){
			barcosSupervivientes = partida.getBarcosRival();
			Log.d(TAG, "checkFinPartida::    barcosSupervivientes rival: "+barcosSupervivientes);
			msg = getString(R.string.victoria);
		}
		
		if(barcosSupervivientes.isEmpty()){
			partida.setPartidaFinalizada(true);
			finPartida = true;
			if(!esTableroPrincipal){
				puntuaciones.setPuntos(Puntuaciones.PTO_VICTORIA);
			}
			actualizaPuntuaciones();
			almacenaPuntuaciones();
			Log.d(TAG, "checkFinPartida:: FIN DE LA PARTIDA");
		}
		
		return finPartida;
	}
	
	/**
	 * Gestión de respuestas de mensajes bluetooth. El manejador hace lo que le diga el mensaje.
	 */
	private Handler handler = new Handler() {
		// what codes: 10 is a connection state change, 11 is data read (arg1 holds the byte
		// count), 12 is data written and 14 is an alert whose text is under the "ALERTA" key. An
		// alert also tears the connection down.
		public void handleMessage(Message msg) {
			String sLog = null;
			Log.d(TAG, "handler msg=" + msg.what);
			byte[] buffer;
			switch (msg.what) {
			case BluetoothService.MSG_CAMBIO_ESTADO: // Cambio de estado de la conexión
				switch (msg.arg1) {
				case BluetoothService.ESTADO_NINGUNO:
					Toast.makeText(getApplicationContext(), sLog, Toast.LENGTH_SHORT)
							.show();
					break;
				}
				break;
			
			case BluetoothService.MSG_ESCRIBIR: // Mensaje escrito
				Log.d(TAG, "handler msg MSG_ESCRIBIR");
				buffer = (byte[]) msg.obj;
				String sMensajeEnviado = new String(buffer);
				Log.d(TAG, "handler msg MSG_ESCRIBIR,  mensaje=" + sMensajeEnviado);
				sLog = "Enviando mensaje: " + sMensajeEnviado;
				break;
				
				
			case BluetoothService.MSG_LEER: // Mensaje leído
				Log.d(TAG, "handler msg MSG_LEER");
				buffer = (byte[]) msg.obj;
				// Only the first arg1 bytes of the buffer belong to this read, so the rest is
				// ignored.
				String sMensajeLeido = new String(buffer, 0, msg.arg1);
				Log.d(TAG, "handler msg MSG_LEER,  mensaje=" + sMensajeLeido);

				// One read may hold several messages sent back to back ("estado" then "hundido" or
				// "fin"), so it is split before each header and every message is processed.
				for (String sMensaje : sMensajeLeido.split("(?=(disparo|estado|hundido|fin)#)"))
					procesaMensajeRecibido(sMensaje);
				
				break;
			case BluetoothService.MSG_ALERTA: // Alerta
				sLog = msg.getData().getString("ALERTA");
				Toast.makeText(getApplicationContext(),
						sLog, Toast.LENGTH_SHORT).show();// Muestra en pantalla el mensaje
				abortaConexion();
				break;
			}

		}
	};

	
	
	
//*************************** COMUNICACIÓN DE MENSAJES *************************************
	
	/**
	 * Método para procesar mensajes enviados y recibidos del bluetooth.
	 * @param mensaje 	String con el mensaje a procesar, con protocolo de 2 a 4 partes: CABECERA#MENSAJE[#ESTADO][#PUNTUACION]
	 */
	private void procesaMensajeRecibido(String mensaje){
		Log.d(TAG, "procesaMensajeRecibido:: mensaje: "+mensaje);
		
		// Messages have the form CABECERA#CONTENIDO[#ESTADO][#PUNTUACION], split on '#'. A shot at
		// row 3, column 7 travels as "disparo#f3c7", and its answer as "estado#f3c7#2#<puntos>". A
		// message with no '#' leaves contenido empty, so getDigito returns -1 and both coordinate
		// branches drop it.
		String[] componentesMsg = mensaje.split("#");
		
		String cabecera = componentesMsg[0];
		Log.d(TAG, "procesaMensajeRecibido:: cabecera mensaje: "+cabecera);
		String contenido = componentesMsg.length > 1 ? componentesMsg[1] : "";
		Log.d(TAG, "procesaMensajeRecibido:: contenido mensaje: "+contenido);
		String miMensajeFin = "";
		
		int fila, columna, nuevoEstadoCelda, estadoCelda, puntuacionAtaque, puntosAtaque;
		boolean repinta = false;
		boolean hundido = false;
		
		//DISPARO RIVAL(cabecera#Frc - DISPARO#RECUADRO)
		if(cabecera.equals("disparo")){
			Log.d(TAG, "procesaMensajeRecibido:: consultamos el estado de la celda");
			//Consultamos el estado de la celda
			fila = getDigito(contenido, 1); //el 1 da la posición en el string
			Log.d(TAG, "procesaMensajeRecibido:: fila: "+fila);
			columna = getDigito(contenido, 3); //el 3 da la posición en el string
			Log.d(TAG, "procesaMensajeRecibido:: columna: "+columna);
			// getDigito yields -1 both for a short string and for a non-digit character, so this
			// one check rejects both kinds of malformed shot before any board access.
			if (fila < 0 || columna < 0) {
				Log.d(TAG, "procesaMensajeRecibido:: mensaje con formato incorrecto: "+mensaje);
				return;
			}
			estadoCelda = getEstadoCelda(true, fila, columna);
			Log.d(TAG, "procesaMensajeRecibido:: estado de la celda: "+estadoCelda);
			nuevoEstadoCelda = Partida.PULSACION_INVALIDA;
			// The turn passes to the rival by default. Only a shot that lands in water (-1) gives
			// the turn back below. A hit on one of our ships, or any other state, leaves the rival
			// shooting again.
			Partida.turnoTableroPrincipal = false;
			
			// Cell states: -1 is untouched water and becomes 0, water already shot. 1 is an
			// untouched ship and becomes 2, hit. Any other state leaves nuevoEstadoCelda at -2 and
			// repinta false, and -2 is still sent back. The rival's "estado" branch handles that
			// value in its default case.
			// The points are read before the hit below takes the cell from its ship: those of a
			// hit that only touches it, and those of one that sinks it.
			puntuacionAtaque = partida.getPuntuacionBarcoAtacado(true, false, fila, columna);
			int puntosHundido = partida.getPuntuacionBarcoAtacado(true, true, fila, columna);
			switch (estadoCelda) {
			case Partida.CELDA_LIBRE: // No has pulsado Agua
				nuevoEstadoCelda = Partida.CELDA_AGUA;
				setEstadoCelda(true, fila, columna, Partida.CELDA_AGUA);
				Partida.turnoTableroPrincipal = true;
				txtNombreRival.setTextColor(getResources().getColor(R.color.blanco));
				txtNombreUsuario.setTextColor(getResources().getColor(R.color.dorado));
				layoutTableroPrincipal.setBackgroundColor(getResources().getColor(R.color.fondoseleccion));
				layoutTableroRival.setBackgroundColor(getResources().getColor(R.color.fondonormal));
				repinta = true;
				Log.d(TAG, "celdaPulsada: Celda agua. Turno del jugador rival");
				break;
			case Partida.CELDA_OCUPADO: // No has pulsado barco
				nuevoEstadoCelda = Partida.CELDA_TOCADO;
				Utils.showToast(this, getString(R.string.tocadorival));
				hundido = setEstadoCelda(true, fila, columna, Partida.CELDA_TOCADO);
				repinta = true;
				actualizaPuntuaciones();
				Log.d(TAG, "celdaPulsada: Celda tocada. Turno del jugador principal");
				break;
			}
			if (hundido) puntuacionAtaque = puntosHundido;
			// The reply echoes contenido unchanged, so the shooter reads the same row and column
			// at the same offsets. The fourth field carries the score computed by Partida for this
			// attack.
			enviarMensaje("estado#"+contenido+"#"+nuevoEstadoCelda+"#"+puntuacionAtaque);
			
			// If the sunk ship was our last one, the rival gets "fin" carrying the victory text
			// and this side keeps the defeat text for the final dialog. Otherwise the rival only
			// gets the "hundido" notice.
			if(hundido){
				if(partida.isPartidaFinalizada()){
					Log.d(TAG, "enviamos mensaje de partida finalizada");
					enviarMensaje("fin#"+Utils.getString(R.string.victoria));
					miMensajeFin = getString(R.string.derrota);
				} else {
					Log.d(TAG, "enviamos mensaje de barco hundido");
					enviarMensaje("hundido#"+Utils.getString(R.string.barcohundido));
				}
			}
			
			if(repinta){
				// The views address cells from 1 while the protocol and Partida use 0-based row
				// and column, hence the +1 on both.
				Grafico celda = vistaJuegoPrincipal.getCeldaPorPosicion(fila+1, columna+1);
				vistaJuegoPrincipal.repintaCelda(celda, vistaJuegoPrincipal.getCeldaBitMap(true, nuevoEstadoCelda));
			}
			
		//ESTADO CELDA RIVAL (cabecera#Frc#Estado - ESTADO#RECUADRO#ESTADO - AGUA - TOCADO)
		} else if (cabecera.equals("estado")){
			Log.d(TAG, "procesaMensajeRecibido:: hemos recibido la respuesta del disparo");
			
			fila = getDigito(contenido, 1); //el 1 da la posición en el string
			Log.d(TAG, "procesaMensajeRecibido:: fila: "+fila);
			columna = getDigito(contenido, 3); //el 3 da la posición en el string
			Log.d(TAG, "procesaMensajeRecibido:: columna: "+columna);
			// An "estado" reply needs all four fields. Fields 2 and 3 are parsed as integers, and
			// any non-numeric value drops the message before the board is touched.
			if (fila < 0 || columna < 0 || componentesMsg.length < 4) {
				Log.d(TAG, "procesaMensajeRecibido:: mensaje con formato incorrecto: "+mensaje);
				return;
			}
			try {
				estadoCelda = Integer.parseInt(componentesMsg[2]);
				puntosAtaque = Integer.parseInt(componentesMsg[3]);
			} catch (NumberFormatException e) {
				Log.d(TAG, "procesaMensajeRecibido:: mensaje con formato incorrecto: "+mensaje);
				return;
			}
			Log.d(TAG, "procesaMensajeRecibido:: estadocelda mensaje: "+estadoCelda);
			// -2 (a cell already shot) keeps the state stored for that cell.
			if (estadoCelda != Partida.PULSACION_INVALIDA)
				setEstadoCelda(false, fila, columna, estadoCelda);
			Log.d(TAG, "procesaMensajeRecibido:: puntosAtaque: "+puntosAtaque);
			
			// Only water (0) hands the turn to the rival. A hit (2) leaves
			// Partida.turnoTableroPrincipal as it was, so this player keeps shooting. Other
			// values, including -2 for a cell already shot, show the "yapulsado" notice and
			// repaint the cell with the state it already had.
			switch (estadoCelda) {
			default: // Ya has pulsado esa celda
				Utils.showToast(this, getString(R.string.yapulsado));
				estadoCelda = partida.getEstadoCelda(false, fila, columna);
				repinta = true;
				break;
			case Partida.CELDA_AGUA: // Agua
				Partida.turnoTableroPrincipal = false;
				txtNombreRival.setTextColor(getResources().getColor(R.color.dorado));
				txtNombreUsuario.setTextColor(getResources().getColor(R.color.blanco));
				layoutTableroPrincipal.setBackgroundColor(getResources().getColor(R.color.fondonormal));
				layoutTableroRival.setBackgroundColor(getResources().getColor(R.color.fondoseleccion));
				repinta = true;
				Log.d(TAG, "celdaPulsada: Celda agua. Turno del jugador rival");
				break;
			case Partida.CELDA_TOCADO: // Tocado
				// Every hit reported by the rival adds the points it sent and refreshes the label;
				// the score is stored once, when the game ends.
				puntuaciones.setPuntos(puntosAtaque);
				actualizaPuntuaciones();
				repinta = true;
				Log.d(TAG, "celdaPulsada: Celda tocada. Turno del jugador principal");
				break;
			}
			
			if(repinta){
				Grafico celda = vistaJuegoRival.getCeldaPorPosicion(fila+1, columna+1);
				vistaJuegoRival.repintaCelda(celda, vistaJuegoRival.getCeldaBitMap(false, estadoCelda));
			}
			
		//BARCO HUNDIDO
		}else if (cabecera.equals("hundido")){
			Log.d(TAG, "procesaMensajeRecibido:: recibimos mensaje de barco hundido: "+mensaje);
			Utils.showToast(this, getString(R.string.barcohundido));
			
		//FIN DE LA PARTIDA
		}else if (cabecera.equals("fin")){
			Log.d(TAG, "procesaMensajeRecibido:: recibimos mensaje de partida finalizada: "+mensaje);
			partida.setPartidaFinalizada(true);
			miMensajeFin = getString(R.string.victoria);
			almacenaPuntuaciones();
		}else {
			Log.d(TAG, "procesaMensajeRecibido:: es mensaje desconocido: "+mensaje);
		}
		
		//Si al final de chequear el mensaje recibido, la partida ha finalizado, anunciamos el fin de partida y acciones posteriores.
		if(partida.isPartidaFinalizada()){
			finPartida(miMensajeFin);
		}
	}
	
	/**
	 * Obtener la fila a la que se ha disparado gracias al mensaje recibido.
	 * @param mensaje 	String con el mensaje.
	 * @return 	Entero con la fila a la que se dispara.
	 */
	private int getFilaMensaje(String mensaje){
		
		return -1;
	}
	
	/**
	 * Obtener el dígito que ocupa una posición del texto.
	 * @param texto 	String con el texto.
	 * @param posicion 	Entero con la posición del dígito.
	 * @return 	Entero con el valor del dígito, o -1 si no hay dígito en esa posición.
	 */
	private int getDigito(String texto, int posicion){
		if (texto == null || posicion < 0 || posicion >= texto.length()) {
			return -1;
		}
		// Character.digit returns -1 for any non-digit, which keeps the same -1 convention as the
		// bounds check.
		return Character.digit(texto.charAt(posicion), 10);
	}
	
	/**
	 * Obtener la columna a la que se ha disparado gracias al mensaje recibido.
	 * @param mensaje 	String con el mensaje.
	 * @return 	Entero con la columna a la que se dispara.
	 */
	private int getColumnaMensaje(String mensaje){
		
		return -1;
	}
	
	/**
	 * Obtener el estado de la celda a la que se ha disparado gracias al mensaje recibido.
	 * @param mensaje 	String con el mensaje.
	 * @return 	Entero con el valor del estado de la celda.
	 */
	private int getEstadoMensaje(String mensaje){
		
		return -1;
	}
	
	
	
//*************************** FIN COMUNICACIÓN DE MENSAJES *************************************
	
	
	
//****************************** GESTIÓN DE FINALIZAR PARTIDA ********************************************

	/**
	 * Método para comunicar que la partida ha tocado a su fin.
	 * @param msg String con el mensaje que se mostrará indicando el resultado de la partida: derrota o victoria.
	 */
	private void finPartida(String msg){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(Utils.getString(R.string.partidafinalizada));
		dialog.setMessage(msg+".\n ¿Desea volver a jugar Capitán?");
		// The dialog cannot be dismissed without choosing. "luchar" starts a new placement and
		// "huir" returns to Inicio.
		dialog.setCancelable(false);
		
		dialog.setPositiveButton(getResources().getString(R.string.luchar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				nuevaPartida();
			}
		});
 
		dialog.setNegativeButton(getResources().getString(R.string.huir), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				salir();
			}
		});
		dialog.show();
	}
	
	private void nuevaPartida(){

		// The board is reset and the first turn restored to whoever started this game before going
		// back to ship placement. The linked device and game id go with it as extras.
		partida.inicializa();
		Partida.turnoTableroPrincipal = soyPrimerTurno;

		Intent intent = new Intent(this, Posicionamiento.class);
		intent.putExtra(Utils.KEY_MODO_JUEGO, Utils.MODO_JUEGO_BLUETOOTH);
		intent.putExtra(Utils.KEY_DISPOSITIVO_ENLAZADO, partida.getIdDispositivoEnlazadoPartida());
		intent.putExtra("partida", partida.getIdPartida());
		
		startActivity(intent);
		this.finish();
	}
	
	private void salir(){
		Intent intent = new Intent(this, Inicio.class);
		startActivity(intent);
		this.finish();
	}
	
	
}
