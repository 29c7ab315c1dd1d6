package com.app.batallapirata.bluetooth;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.batallapirata.Inicio;
import com.app.batallapirata.Posicionamiento;
import com.app.batallapirata.R;
import com.app.batallapirata.notificaciones.UtilidadesGCM;
import com.app.batallapirata.partida.Partida;
import com.app.batallapirata.provider.ApplicationContextProvider;
import com.app.batallapirata.provider.BluetoothProvider;
import com.app.batallapirata.utils.Fonts;
import com.app.batallapirata.utils.Utils;

import java.util.ArrayList;
import java.util.Set;

/**
 * Activity que gestiona el modo de juego por bluetooth
 *
 */
public class BluetoothConnection extends Activity implements View.OnClickListener {

    // Lanza acción de encendido del bluetooth
    private static final int BUSQUEDA_REQUEST_ENABLE_BT = 1;

    // Lanza acción del botón conectar del bluetooth
    private static final int ENLAZADOS_REQUEST_ENABLE_BT = 2;
    private static final String TAG = "BluetoothConnection";

    // Variables para gestion bluetooth
    private BluetoothAdapter bAdapter;
    private ArrayList<BluetoothDevice> arrayDevices;
    private BluetoothDeviceArrayAdapter arrayAdapter;
    private BluetoothDevice ultimoDispositivo;

    // Variable servicio que gestiona el bluetooth
    private BluetoothService servicio;

    // Controles visuales
    private Button btnBuscarDispositivo;
    private Button btnConectarDispositivo;
    private ListView lvDispositivos;
    private TextView txtTitulo;

    /**
     * Set when the handler reports state 2 (connecting) and cleared on state 0 (no connection);
     * continuaJuego uses it to give the first turn to this device.
     */
    private boolean inicioConexion = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_connection);

        // Inicializamos el servicio que se encarga de la conexión bluetooth
        if (servicio != null) {
            servicio.finalizarServicio();
            servicio.iniciarServicio();
        }
        configurarControles();  // Configuramos los controles visuales
        configurarAdaptadorBluetooth(); //Configuramos el adaptador bluetooth

        //Asignar el eventListener a los botones
        this.btnBuscarDispositivo.setOnClickListener(this);
        this.btnConectarDispositivo.setOnClickListener(this);

    }

    /**
     * Al volver a la actividad, se iniciará el servicio si está parado
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        // Al volver a la actividad, se iniciará el servicio para intercambiar datos con el otro dispositivo
        if (servicio != null) {
            // Si el servicio ya está iniciado, no será necesario iniciarlo (0: sin conexión).
            if (this.servicio.getEstado() == BluetoothService.ESTADO_NINGUNO) {
                // Iniciamos el servicio de escucha Bluetooth
                servicio.iniciarServicio();
            }
        }
        // Marks this screen as visible for UtilidadesGCM; onPause clears it.
        UtilidadesGCM.actividadAbierta = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        UtilidadesGCM.actividadAbierta = false;
    }

    /**
     * Al destruir la activity se deja de escuchar los eventos bluetooth
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with registerReceiver in registrarEventosBluetooth so bReceiver does not outlive
        // the activity.
        unregisterReceiver(bReceiver);
    }


    @Override
    public void onBackPressed() {

        // The service is stopped before leaving so it does not keep listening after this screen is
        // finished.
        if (servicio != null) {
            servicio.finalizarServicio();
        }
        Intent intent = new Intent(this, Inicio.class);
        startActivity(intent);
        finish();
    }


    public int getEstadoCelda(boolean esTableroPrincipal, int fila, int columna) {

        return 0;
    }

    public int celdaPulsada(boolean esTableroPrincipal, int fila, int columna) {
          return 0;
    }


    // ************************ FUNCIONES RELACIONADAS CON LOS CONTROLES VISUALES DE LA ACTIVITY *************************


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBuscarDispositivo:
                // Activamos el adaptador del Bluetooth
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, BUSQUEDA_REQUEST_ENABLE_BT);
                break;
            case R.id.btnConectarDispositivo:
                enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, ENLAZADOS_REQUEST_ENABLE_BT);
                break;
            case R.id.btnBluetooth:
                // Para apagar o encender el Bluetooth
                if (bAdapter.isEnabled()) {
                    // Primero, el servicio de Bluetooth.
                    if (servicio != null) {
                        servicio.finalizarServicio();
                    }
                    // Después, el Bluetooth.
                    bAdapter.disable();
                } else {
                    // Implementar listener para que podamos volver a poner en marcha los controles cuando se encienda el adaptador.
                    enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, BUSQUEDA_REQUEST_ENABLE_BT);
                }
                break;

        }
    }

    /**
     * Método para volver a la pantalla de inicio
     */
    public void abandonar() {

        Intent intent = new Intent(this, Inicio.class);
        startActivity(intent);
        finish();
    }

    /**
     * Busqueda de dispositivos bluetooth
     */
    public void buscardispositivos() {

        // ACTION_FOUND appends to this list, so it is emptied first to avoid mixing in results
        // from an earlier scan.
        arrayDevices.clear();   // Limpiamos el array de los dispositivos mostrados

        // Indicamos que queremos realizar un descubrimiento de dispositivos
        if (bAdapter.isDiscovering()) {
            bAdapter.cancelDiscovery();
        }
        if (bAdapter.startDiscovery()) {
            Toast.makeText(this, R.string.IniciandoDescubrimiento, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.ErrorIniciandoDescubrimiento, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Se muestran los dispositivos ya enlazados con este dispositivo
     */
    public void dispositivosEnlazados() {

        // Para mostrar los dispositivos emparejados anteriormente, los cuales obtenemos del adaptador Bluetooth.
        Set<BluetoothDevice> dispositivosEnlazados = bAdapter.getBondedDevices();
        // Replaces the list with a new one; later ACTION_FOUND events append to this new list. No
        // bonded devices gives an empty list.
        arrayDevices = new ArrayList<BluetoothDevice>(dispositivosEnlazados);

        // The list shown gets its own copy: a later search or ACTION_FOUND changes arrayDevices, not
        // the list on screen.
        arrayAdapter = new BluetoothDeviceArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_1, new ArrayList<BluetoothDevice>(arrayDevices));
        lvDispositivos.setAdapter(arrayAdapter);

        Toast.makeText(getBaseContext(), R.string.FinBusqueda, Toast.LENGTH_SHORT).show();

    }


    /**
     * Al solicitar la activación del adaptador con el Intent anterior, obtenemos un
     * resultado que indicará si se ha podido encender o no el adaptador.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Al regresar de la búsqueda de dispositivos.
            case BUSQUEDA_REQUEST_ENABLE_BT:
                Log.v(TAG, "onActivityResult: BUSQUEDA_REQUEST_ENABLE_BT");
                // Si se ha activado correctamente, se buscan los dispositivos discoverables.
                if (resultCode == Activity.RESULT_OK) {
                    // Mientras se busca, incializamos el servicio Bluetooth y nos preparamos para recibir conexiones.
                    if (this.servicio != null) {
                        servicio.finalizarServicio();
                        servicio.iniciarServicio();
                    } else {
                        this.servicio = new BluetoothService(this, this.handler, this.bAdapter);
                    }
                    buscardispositivos();
                }
                break;
            // Al regresar de la selección de un dispositivo ya enlazado.
            case ENLAZADOS_REQUEST_ENABLE_BT:
                Log.v(TAG, "onActivityResult: ENLAZADOS_REQUEST_ENABLE_BT");
                if (resultCode == Activity.RESULT_OK) {

                    // Mientras se establece conexión, incializamos el servicio Bluetooth y nos preparamos para recibir conexiones.
                    if (this.servicio != null) {
                        servicio.finalizarServicio();
                        servicio.iniciarServicio();
                    } else {
                        this.servicio = new BluetoothService(this, this.handler, this.bAdapter);
                    }
                    dispositivosEnlazados();
                }
                break;
        }
    }


    /**
     * Se obtiene del dispositivo el Bluetooth Adapter mediante BluetoothAdapter.getDefaultAdapter().
     * Esta api permite realizar la conexión de otros dispositivos. Posteriormente podemos solicitar
     * su activación para descubrir otros dispositivos Bluetooth próximos o mostrar los dispositivos
     * ya conectados al nuestro. Si en este obtenemos un valor nulo es que el equipo no soporta
     * conexiones Bluetooth.
     */
    private void configurarAdaptadorBluetooth() {
        // Null on hardware without Bluetooth; the buttons are enabled only when the adapter exists
        // and is already on.
        this.bAdapter = BluetoothAdapter.getDefaultAdapter();

        // Si se puede utilizar Bluetooth, se activan los controles correspondientes.
        if (this.bAdapter != null && this.bAdapter.isEnabled()) {
            this.btnBuscarDispositivo.setEnabled(true);
            this.btnConectarDispositivo.setEnabled(true);
        }

    }

    /**
     * Registrar eventos de Bluetooth (ACTION_STATE_CHANGED)
     * Filtramos los eventos que se quieren escuchar del bluetooth
     */
    private void registrarEventosBluetooth() {
        // These three actions are the only ones bReceiver handles.
        IntentFilter filtro = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filtro.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filtro.addAction(BluetoothDevice.ACTION_FOUND);
        registerReceiver(bReceiver, filtro);
    }

    /**
     * Método para asignar los eventos tipo clase dentro de los controles
     */
    private void registrarEventosControles() {

        //Asignar el eventListener a los botones
        this.btnBuscarDispositivo.setOnClickListener(this);
        this.btnConectarDispositivo.setOnClickListener(this);

        // Needs lvDispositivos, so referenciarControles must run before this.
        configurarListaDispositivos();
    }

    /**
     * Configuración de controles visuales de esta activity
     */
    private void configurarControles() {
        arrayDevices = new ArrayList<BluetoothDevice>();
        // Must run before registrarEventosControles, which attaches listeners to the fields set
        // here.
        referenciarControles();
        registrarEventosControles();

        // Configuración de los distintos eventos para poder controlar su estado desde la Interfaz de usuario.
        configurarAdaptadorBluetooth();
        registrarEventosBluetooth();
    }

    /**
     * Método para asignar las referencias de los controles visuales
     */
    private void referenciarControles() {
        this.btnBuscarDispositivo = findViewById(R.id.btnBuscarDispositivo);
        this.btnConectarDispositivo = findViewById(R.id.btnConectarDispositivo);
        this.lvDispositivos = findViewById(R.id.lvDispositivos);
        this.txtTitulo = findViewById(R.id.txtTitulo);

        this.txtTitulo.setTypeface(Fonts.getInstancia(this).getPirateBold());
        this.btnBuscarDispositivo.setTypeface(Fonts.getInstancia(this).getPirateItalic());
        this.btnConectarDispositivo.setTypeface(Fonts.getInstancia(this).getPirateItalic());

    }

    /**
     * Asignación del evento onItemClickListener dentro del array de los dispositivos bluetooth mostrados
     * Cuando se hace un click sobre un dispositivo se mostrará un mensaje de diálogo de aviso para hacer la
     * conexión con el otro dispositivo bluetooth
     */
    private void configurarListaDispositivos() {
        lvDispositivos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapter, View view, int position, long arg) {
                // Reads from whichever adapter the list currently has, either bonded devices or
                // scan results.
                final BluetoothDevice dispositivo = (BluetoothDevice) lvDispositivos.getAdapter().getItem(position);
                AlertDialog dialog = crearDialogoConexion(getString(R.string.Conectar), getString(R.string.MsgConfirmarConexion) + " " + dispositivo.getName() + "?", dispositivo.getAddress());
                dialog.show();
            }
        });
    }

    /**
     * Método para crear un mensaje de diálogo
     * @param titulo Título
     * @param mensaje Mensaje
     * @param direccion Dirección del dispositivo. Este dato será utilizado para conectar con el dispositivo.
     * @return El diálogo que se creará para mostrar el mensaje al usuario.
     */
    private AlertDialog crearDialogoConexion(String titulo, String mensaje, final String direccion) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(titulo);
        alertDialogBuilder.setMessage(mensaje);
        DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The address reaches the listener through the final parameter it captures.
                conectarDispositivo(direccion);
            }
        };
        DialogInterface.OnClickListener listenerCancelar = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        alertDialogBuilder.setPositiveButton(R.string.Conectar, listenerOk);
        alertDialogBuilder.setNegativeButton(R.string.Cancelar, listenerCancelar);

        return alertDialogBuilder.create();
    }

    /**
     * Iniciará el proceso de conexión con el dispositivo seleccionado por un usuario
     * @param direccion Dirección del dispositivo cuya conexión se realizará
     */
    public void conectarDispositivo(String direccion) {
        // Toast para debug
        Toast.makeText(this, "Conectando a " + direccion, Toast.LENGTH_LONG).show();

        // Without a service (Bluetooth not yet enabled through a button) only the toast is shown
        // and no connection is attempted.
        if (servicio != null) {
            BluetoothDevice dispositivoRemoto = bAdapter.getRemoteDevice(direccion);
            servicio.solicitarConexion(dispositivoRemoto);
            // Kept for the handler's "connecting" text and for BluetoothProvider when the game
            // starts.
            ultimoDispositivo = dispositivoRemoto;
            Log.d(TAG, "BluetoothConnection.conectarDispositivo(). ultimoDispositivo=" + ultimoDispositivo);
        }
    }


    /**
     * Envío de un mensaje a través del método this.servicio.enviar(buffer).
     * Manejo de los posibles errores.
     *
     * @param mensaje Mensaje a enviar
     */
    public void enviarMensaje(String mensaje) {
        try {
            // 1: conectado
            if (this.servicio.getEstado() != BluetoothService.ESTADO_CONECTADO) {
                Toast.makeText(this, R.string.MsgErrorConexion, Toast.LENGTH_SHORT).show();
            } else {
                if (mensaje.length() > 0) {
                    // Encoded with the platform default charset; the handler decodes received
                    // bytes with the same default.
                    byte[] buffer = mensaje.getBytes();
                    this.servicio.enviar(buffer);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "enviarMensaje:: Problema en el envio del mensaje. " + e);
        }
    }


    /**
     * Receptor de eventos Bluetooth.
     * Es el que está escuchando los eventos Bluetooth que hemos configurados en la funcion registrarEventosBluetooth()
     */
    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Si se produce un cambio respecto al estado del dispositivo bluetooth local
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is used when the extra is missing; only STATE_ON is acted on.
                int estado = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (estado) {
                    // Si se ha encendido el adaptador
                    case BluetoothAdapter.STATE_ON:
                        // Lanzamos un intent para indicar que queremos hacer visible nuestro dispositivo a otros
                        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                        // Asks for 120 seconds of visibility to other devices.
                        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
                        startActivity(discoverableIntent);
                        break;
                }
                // Si encuentra un dispositivo al que conectarse
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (arrayDevices == null) {
                    arrayDevices = new ArrayList<BluetoothDevice>();
                }
                //Obtenemos los datos del dispositivo
                BluetoothDevice dispositivo = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                arrayDevices.add(dispositivo);
                String descripcionDispositivo = dispositivo.getName() + " [" + dispositivo.getAddress() + "]";
                Toast.makeText(getBaseContext(), getString(R.string.DetectadoDispositivo) + ": " + descripcionDispositivo, Toast.LENGTH_SHORT).show();

                // Cuando finaliza el proceso de búsqueda de dispositivos
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The list is rebuilt only when discovery ends; devices found earlier appear only
                // as toasts until then.
                BluetoothDeviceArrayAdapter nuevoAdapter = new BluetoothDeviceArrayAdapter(getBaseContext(), android.R.layout.simple_list_item_2, new ArrayList<BluetoothDevice>(arrayDevices));
                lvDispositivos.setAdapter(nuevoAdapter);
                Toast.makeText(getBaseContext(), "Fin de la búsqueda", Toast.LENGTH_SHORT).show();

            }
        }
    };


    /**
     * Guarda los datos de la conexión bluetooth y lanza la pantalla de posicionamiento
     * en el modo de juego contra un rival por bluetooth.
     */
    private void continuaJuego() {


        // Hands the live adapter, peer and service to BluetoothProvider so Posicionamiento keeps
        // using the same connection after this activity finishes.
        BluetoothProvider.setBtAdapter(this.bAdapter);
        BluetoothProvider.setBtDevice(this.ultimoDispositivo);
        BluetoothProvider.setBtService(this.servicio);

        // Antes de iniciar el juego, se verifica si hemos iniciado la conexión (para ver quién juega primero)
        if (this.inicioConexion) {
            Partida.getInstancia().turnoTableroPrincipal = true;
        } else {
            Partida.getInstancia().turnoTableroPrincipal = false;
        }


        Intent intent = new Intent(ApplicationContextProvider.getContext(), Posicionamiento.class);
        // 2 selects the bluetooth game mode.
        intent.putExtra(Utils.KEY_MODO_JUEGO, Utils.MODO_JUEGO_BLUETOOTH); // Se indica el modo de juego
        startActivity(intent);
        finish();
    }

    /**
     * Método para asignar las acciones a realizar según los diferentes mensajes y estados del handler
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] buffer;
            String mensaje;
            // Message codes: 10 state change (new state in arg1), 11 data received (bytes in obj,
            // length in arg1), 12 data sent, 14 alert (text under "ALERTA" in the Bundle).
            switch (msg.what) {
                case BluetoothService.MSG_CAMBIO_ESTADO: // Cambio de estado de la conexión
                    switch (msg.arg1) {
                        // On connection each side sends its name; receiving the rival's name in
                        // procesaMensaje is what starts the game.
                        case BluetoothService.ESTADO_CONECTADO: // Conectado
                            String s = getString(R.string.ConexionActual) + " " + servicio.getNombreDispositivo();
                            enviarNombreJugador();
                            break;
                        case BluetoothService.ESTADO_REALIZANDO_CONEXION: // Conectando
                            s = getString(R.string.ConectandoA) + " " + ultimoDispositivo.getName() + " [" + ultimoDispositivo.getAddress() + "]";
                            // Indicamos que este dispositivo inicia el proceso de conexión al otro (por lo tanto será el jugador1)
                            inicioConexion = true;
                            break;
                        case BluetoothService.ESTADO_NINGUNO: // Sin conexión
                            s = getString(R.string.SinConexion);
                            // A failed attempt is no longer ours: a rival connecting now starts second
                            inicioConexion = false;
                            break;
                    }
                    break;
                case BluetoothService.MSG_ESCRIBIR: // Mensaje enviado
                    buffer = (byte[]) msg.obj;
                    //Constuye un string a partir del array de bytes.
                    mensaje = new String(buffer);
                    String s = "Enviando mensaje: " + mensaje;
                    break;
                case BluetoothService.MSG_LEER: // Mensaje recibido
                    buffer = (byte[]) msg.obj;
                    //Constuye un string a partir del array de bytes.
                    String dato = new String(buffer, 0, msg.arg1);
                    procesaMensaje(dato);
                    break;
                case BluetoothService.MSG_ALERTA: // Alerta
                    mensaje = msg.getData().getString("ALERTA");
                    Utils.showToast(getApplicationContext(), mensaje);
                    // Any alert from the service ends the connection.
                    abortaConexion();
                    break;
            }
        }
    };


    /**
     * Cada mensaje intercambiado, lleva una CABECERA. Con ella se sabe qué datos trae.
     * La cabecera y el contenido van separados por '#', por ejemplo: nombre#Jugador
     *
     * @param mensaje Mensaje recibido
     */
    private void procesaMensaje(String mensaje) {

        Log.d("JuegoBluetooth", "procesaMensajeRecibido:: mensaje: " + mensaje);

        // Messages are "cabecera#contenido"; "nombre#Jugador" gives ["nombre", "Jugador"]. A
        // message with nothing after '#' leaves contenido empty.
        String[] componentesMsg = mensaje.split("#");

        String cabecera = componentesMsg[0];
        Log.d("JuegoBluetooth", "procesaMensajeRecibido:: cabecera mensaje: " + cabecera);

        String contenido = componentesMsg.length > 1 ? componentesMsg[1] : "";
        Log.d("JuegoBluetooth", "procesaMensajeRecibido:: contenido mensaje: " + contenido);

        // Only the "nombre" header is handled; any other header is ignored.
        if (cabecera.equalsIgnoreCase("nombre")) {
            Utils.setNombreRival(contenido);

            // Recibido el nombre del rival, ya podemos continuar con la partida
            continuaJuego();
        }
    }

    private void enviarNombreJugador() {

        String nombreJugador = Utils.getNombreJugador();
        // A local name equal to the default player-one name is sent as the default player-two
        // name, so the rival does not show the same default as its own player.
        if (nombreJugador.equalsIgnoreCase(Utils.getString(R.string.default_jugador1))) {
            nombreJugador = Utils.getString(R.string.default_jugador2);  // Si se usa el nombre por defecto del jugador 1, se envía el del jugador 2.
        }
        Log.d("JuegoBluetooth", "enviarNombreJugador:: envio mi nombre al rival: " + nombreJugador);
        enviarMensaje("nombre#" + nombreJugador);
    }

    /**
     * En el caso de que haya habido un error en la conexión, se detiene el servicio Bluetooth.
     */
    private void abortaConexion() {
         // Dejamos detenido el servicio Bluetooth
        if (servicio != null) {
            servicio.finalizarServicio();
        }
    }
}
