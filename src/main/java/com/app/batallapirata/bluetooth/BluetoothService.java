package com.app.batallapirata.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.app.batallapirata.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Esta clase gestiona las conexiones de red y transmisión de datos Bluetooth con
 * otros dispositivos. Cada HiloConexión maneja transmisiones de datos del mismo
 * modo. El servicio es inicializado con iniciarServicio().
 * Las actualizaciones son transmitidas por el Handler mensajes.
 */
public class BluetoothService {

    /* Nombres de los tipos de mensaje */
    public static final int MSG_CAMBIO_ESTADO = 10;
    /**
     * arg1 is the number of bytes read and obj the shared read buffer.
     */
    public static final int MSG_LEER = 11;
    /**
     * obj is the written array; arg1 and arg2 are -1.
     */
    public static final int MSG_ESCRIBIR = 12;
    public static final int MSG_ATENDER_PETICIONES = 13;
    public static final int MSG_ALERTA = 14;

    /* Claves de nombres de recibidos desde el servicio  */
    public static final String NOMBRE_SEGURO = "BluetoothServiceSecure";
    public static final String NOMBRE_INSEGURO = "BluetoothServiceInsecure";
    public static final String SEPARADOR = "#";

    /* Cabeceras de los tipos de mensajes */
    public static final String CABECERA_MSG_NOMBRE = "nombre";
    public static final String CABECERA_MSG_RESPUESTA = "estado";
    public static final String CABECERA_MSG_DISPARO = "disparo";
    public static final String CABECERA_MSG_HUNDIDO = "hundido";
    public static final String CABECERA_MSG_FIN = "fin";

    // Estados
    public static final int ESTADO_NINGUNO = 0;
    /**
     * Usual flow: ATENDIENDO_PETICIONES while listening, REALIZANDO_CONEXION while connecting,
     * CONECTADO once data flows, then NINGUNO or ERROR.
     */
    public static final int ESTADO_CONECTADO = 1;
    public static final int ESTADO_REALIZANDO_CONEXION = 2;
    public static final int ESTADO_ATENDIENDO_PETICIONES = 3;
    public static final int ESTADO_ERROR = 4;

    public static UUID UUID_SEGURO;
    public static UUID UUID_INSEGURO;
    /**
     * Milliseconds passed to accept: 3,600,000 ms is 60 minutes of waiting per call.
     */
    public static final int SOCKET_TIMEOUT = 3600000;

    private final BluetoothAdapter bAdapter;
    private Handler handler;
    private HiloServidor hiloServidor = null;
    private HiloCliente hiloCliente = null;
    private HiloConexion hiloConexion = null;
    private int estado;
    private final Context context;

    private static final String TAG = BluetoothService.class.getName();
    private static final boolean DEBUG_MODE = true;

    /**
     * Constructor
     * @param context
     * @param handler Handler para enviar mensajes de vuelta a la actividad
     */
    public BluetoothService(Context context, Handler handler, BluetoothAdapter adapter) {

        if (DEBUG_MODE)
            Log.d(TAG, "Iniciando metodo");

        this.context = context;
        this.handler = handler;
        this.bAdapter = adapter;
        this.estado = ESTADO_NINGUNO;
        // These static fields are overwritten by every new instance; since generarUUID returns a
        // fixed value, both always end up equal.
        BluetoothService.UUID_SEGURO = generarUUID();
        BluetoothService.UUID_INSEGURO = generarUUID();
    }

    /**
     * Messages obtained after this call go to the new handler.
     */
    public void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    /**
     * Inicia este servicio. Específicamente, comienza un HiloServidor
     * para estar a la escucha de peticiones entrantes.
     */
    public synchronized void iniciarServicio() {
        if (DEBUG_MODE)
            Log.d(TAG, "iniciarServicio(). Iniciando metodo");

        // Cancelamos cualquier hilo que tratara de conectar
        if (this.hiloCliente != null) {
            this.hiloCliente.cancelarConexion();
            this.hiloCliente = null;
        }
        // Cancelamos cualquier hilo que gestione una conexión
        if (this.hiloConexion != null) {
            this.hiloConexion.cancelarConexion();
            this.hiloConexion = null;
        }

        // Iniciamos el hilo para escuchar peticiones. One left from before (maybe ended, or
        // listening under a stale state) is closed and replaced.
        if (hiloServidor != null) {
            hiloServidor.cancelarConexion();
        }
        hiloServidor = new HiloServidor();
        hiloServidor.start();

        if (DEBUG_MODE)
            Log.d(TAG, "iniciarServicio(). Finalizando metodo");
    }

    public void finalizarServicio() {
        if (DEBUG_MODE)
            Log.d(TAG, "finalizarServicio(). Iniciando metodo");
        // Cancelamos todos los hilos
        if (hiloCliente != null) {
            hiloCliente.cancelarConexion();
        }

        if (hiloConexion != null) {
            hiloConexion.cancelarConexion();
        }

        if (hiloServidor != null) {
            hiloServidor.cancelarConexion();
        }
        hiloCliente = null;
        hiloConexion = null;
        hiloServidor = null;
        setEstado(ESTADO_NINGUNO);
    }

    /**
     * Iniciar el HiloCliente para iniciar una conexión de red con un dispositivo remoto.
     * @param dispositivo El BluetoothDevice para conectar
     */
    public synchronized void solicitarConexion(BluetoothDevice dispositivo) {
        if (DEBUG_MODE)
            Log.d(TAG, "solicitarConexion(). Iniciando metodo");

        // Cancelamos cualquier hilo que tratara de establecer una conexion
        if (this.estado == BluetoothService.ESTADO_REALIZANDO_CONEXION) {
            // The client thread is cancelled here only while a connection attempt is in progress.
            if (this.hiloCliente != null) {
                this.hiloCliente.cancelarConexion();
                this.hiloCliente = null;
            }
        }

        // Cancelamos cualquier hilo para realizar la conexion
        if (this.hiloConexion != null) {
            this.hiloConexion.cancelarConexion();
            this.hiloConexion = null;
        }

        // Realizamos la conexion
        if (DEBUG_MODE)
            Log.d(TAG, "solicitarConexion(). hiloCliente");
        hiloCliente = new HiloCliente(dispositivo);
        hiloCliente.start();
        setEstado(ESTADO_REALIZANDO_CONEXION);
    }

    /**
     * Realiza una conexion de red. Se gestionará la conexion en este hilo.
     * @param socket socket conectado
     * @param dispositivo remoto dispositivo que ha sido conectado
     */
    public synchronized void realizarConexion(BluetoothSocket socket, BluetoothDevice dispositivo) {

        if (DEBUG_MODE)
            Log.d(TAG, "realizarConexion(). Iniciando metodo");


        // The state becomes CONECTADO only when this thread runs.
        hiloConexion = new HiloConexion(socket);
        hiloConexion.start();
    }

    /**
     * Escribe sin sincronizar sobre el HiloConexion
     * @param out Los bytes a escribir.
     * @see HiloConexion#escribir(byte[])
     */
    public int enviar(byte[] out) {
        // Copia de una referencia al objeto HiloConexion
        HiloConexion hiloConexionTemporal;

        if (DEBUG_MODE)
            Log.d(TAG, "enviar(). Iniciando metodo");

        // Sincronizar una copia del HiloConexion
        synchronized (this) {
            if (estado != ESTADO_CONECTADO)
                return -1;
            // Only the reference is read under the lock; the write itself runs unlocked so a slow
            // or blocked write does not hold up state changes.
            hiloConexionTemporal = hiloConexion;
        }
        // Realizar la transmision sin sincronizar
        hiloConexionTemporal.escribir(out);
        // Returns the requested length; a failed write is only logged inside escribir.
        return out.length;
    }

    /**
     * Genera el UUID del servicio. Se calcula un UUID a partir de diferentes
     * identificadores del telefono (serie del SIM, numero Imei, id del
     * dispositivo Android), pero se descarta y se devuelve siempre un UUID fijo,
     * de modo que ambos dispositivos usen el mismo.
     * @return UUID fijo del servicio
     */
    private UUID generarUUID() {
        this.context.getApplicationContext().getContentResolver();

        // Obtenemos el Imei
        TelephonyManager tManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = String.valueOf(tManager.getDeviceId());
        // Obtenemos el número de serie del SIM
        String numSimSerialNumber = String.valueOf(tManager.getSimSerialNumber());
        // Obtenemos el id del dispositivo Android
        String androidId = Utils.getDeviceId();

        UUID tempUuid = new UUID(androidId.hashCode(), ((long) imei.hashCode() << 32)
                | numSimSerialNumber.hashCode());

        // Server and client both use UUID_SEGURO, so this value has to match on both devices;
        // returning a fixed UUID is what lets each side find the other's service record.
        return new UUID(1000, 23);
    }

    /**
     * Establece el estado de la conexion actual
     * @param estado  An integer definiendo el estado actual
     */
    private synchronized void setEstado(int estado) {
        // Every state change reaches the current handler as MSG_CAMBIO_ESTADO with the state in
        // arg1; arg2 is always -1.
        this.estado = estado;

        // Enviamos el nuevo estado a la actividad
        handler.obtainMessage(MSG_CAMBIO_ESTADO, estado, -1).sendToTarget();
    }

    /** Método pata obtener el estado actual de la conexión */
    public synchronized int getEstado() {
        return estado;
    }

    public String getNombreDispositivo() {
        String nombre = "";

        // Returns an empty string unless connected with a HiloConexion present.
        if (this.estado == BluetoothService.ESTADO_CONECTADO) {
            if (this.hiloConexion != null)
                nombre = this.hiloConexion.getName();
        }

        return nombre;
    }

    /**
     * HiloServidor escucha las peticiones entrantes. Se inicia
     * con iniciarServicio(). Gestiona el socket abierto en la conexión para
     * comunicarse con los otros dispositivos.
     */
    private class HiloServidor extends Thread {
        private final BluetoothServerSocket serverSocket;

        public HiloServidor() {

            BluetoothServerSocket tmp = null;
            if (DEBUG_MODE)
                Log.d(TAG, "HiloServidor(): Creamos un socket para escuchar las peticiones de conexion");
            try {
                tmp = bAdapter.listenUsingRfcommWithServiceRecord(NOMBRE_SEGURO, BluetoothService.UUID_SEGURO);
            } catch (IOException e) {
                Log.e(TAG, "HiloServidor(): Error al abrir el socket servidor", e);
            }
            if (DEBUG_MODE)
                Log.d(TAG, "HiloServidor(): socket creado para escuchar las peticiones de conexion");

            this.serverSocket = tmp;
        }

        @Override
        public void run() {
            if (DEBUG_MODE)
                Log.d(TAG, "HiloServidor.run(). Iniciando metodo");

            setName("HiloServidor");
            // Sin socket servidor (no se pudo abrir) no hay peticiones que atender
            if (serverSocket == null)
                return;
            BluetoothSocket socket;
            setEstado(ESTADO_ATENDIENDO_PETICIONES);

            // Escuchamos el puerto desde el serverSocket
            while (estado != ESTADO_CONECTADO) {
                // The loop ends once the state reaches CONECTADO or when accept throws, which
                // covers the one hour timeout and a close from cancelarConexion.
                try {
                    if (DEBUG_MODE)
                        Log.d(TAG, "HiloServidor.run(). abriendo el socket");

                    socket = serverSocket.accept(SOCKET_TIMEOUT);
                } catch (IOException e) {
                    Log.e(TAG, "HiloServidor.run(): Error al aceptar conexiones entrantes", e);
                    break;
                }

                // Si se ha aceptado una conexion
                if (socket != null) {
                    synchronized (BluetoothService.this) {
                        // Checked under the service lock so the state cannot change between the
                        // check and the start of HiloConexion.
                        switch (estado) {
                            case ESTADO_REALIZANDO_CONEXION:
                            case ESTADO_ATENDIENDO_PETICIONES:
                                if (DEBUG_MODE)
                                    Log.d(TAG, "HiloServidor.run(). creando hiloconexion");
                                // Estado normal. Iniciamos el hilo que gestionará la conexión
                                hiloConexion = new HiloConexion(socket);
                                if (DEBUG_MODE)
                                    Log.d(TAG, "HiloServidor.run(). creado hiloconexion");
                                hiloConexion.start();
                                break;
                            case ESTADO_NINGUNO:
                            case ESTADO_ERROR:
                            // A socket accepted while idle, after an error or already connected is
                            // closed, so only one connection stays active.
                            case ESTADO_CONECTADO:
                                // No preparado o ya se ha realizado la conexion
                                // Cerramos el nuevo socket
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "HiloServidor.run(): socket.close(). Error al cerrar el socket.", e);
                                }
                                break;
                        }
                    }
                }
            }
        }

        /** Cancelar el Servidor Socket y detiene el HiloServidor. */
        public void cancelarConexion() {
            try {
                // Closing the server socket makes a blocked accept throw, which breaks the loop in
                // run and ends the thread.
                if (serverSocket != null)
                    serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "HiloServidor.cancelarConexion(): Error al cerrar el socket", e);
            }
        }
    }

    /**
     * HiloCliente. En ejecución mientras una conexión que se está ejecutando con
     * un servidor remoto.
     * En caso de fallo en la conexion, la aplicación es notificada.
     */
    private class HiloCliente extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice dispositivo;

        public HiloCliente(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            this.dispositivo = device;

            // Obtenemos un socket para el dispositivo con el que se quiere conectar.
            if (DEBUG_MODE)
                Log.d(TAG, "HiloCliente: Obtenemos un socket para el dispositivo con el que se quiere conectar");
            try {
                tmp = device.createRfcommSocketToServiceRecord(BluetoothService.UUID_SEGURO);
            } catch (IOException e) {
                Log.e(TAG, "HiloCliente.HiloCliente(): Error al abrir el socket", e);
            }
            if (DEBUG_MODE)
                Log.d(TAG, "HiloCliente: Obtenido socket para el dispositivo con el que se quiere conectar");

            this.socket = tmp;
        }

        @Override
        public void run() {
            setName("HiloCliente");

            // Paramos la busqueda de dispositivos. Esta conexión ralentiza el proceso.
            if (bAdapter.isDiscovering()) {
                bAdapter.cancelDiscovery();
            }

            try {
                // Esta llamada bloqueante sólo retornará los datos de realizar
                // la conexión o lanzará una excepcón
                this.socket.connect();
                // A successful connect keeps the state at REALIZANDO_CONEXION; CONECTADO comes
                // later from HiloConexion.run.
                setEstado(ESTADO_REALIZANDO_CONEXION);
            } catch (IOException e) {
                Log.e(TAG, "HiloCliente.run(): socket.connect(): Error realizando la conexion", e);

                // Cerramos el socket
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "HiloCliente.run(): Error cerrando el socket", e2);
                }
                setEstado(ESTADO_NINGUNO);
            }

            // Finalizado el hilo cliente, ya no tiene interes
            synchronized (BluetoothService.this) {
                // Cleared under the service lock so the service no longer treats this thread as a
                // pending attempt.
                hiloCliente = null;

                // Realizamos la conexion, only when connect succeeded; a failed one ends here.
                if (!this.socket.isConnected())
                    return;
                Log.d(TAG, "HiloCliente.run(): Realizamos la conexion new HiloConexion(socket)");
                hiloConexion = new HiloConexion(this.socket);
                Log.d(TAG, "HiloCliente.run(): Realizada la conexion new HiloConexion(socket)");
                hiloConexion.start();
            }
        }

        /** Cancelar el conexion y cerrar el socket. */
        public void cancelarConexion() {
            if (DEBUG_MODE)
                Log.d(TAG, "cancelarConexion(). Iniciando metodo");

            try {
                this.socket.close();
            } catch (IOException e) {
                Log.e(TAG, "HiloCliente.cancelarConexion(): Error al cerrar el socket", e);
            }

            // This resets the state to NINGUNO even if close fails.
            setEstado(ESTADO_NINGUNO);
        }
    }

    /**
     * Este hilo se ejecuta durante la conexión después de establecerse la misma.
     * Es responsable de la transmisión de datos.
     */
    private class HiloConexion extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;

        public HiloConexion(BluetoothSocket socket) {
            Log.d(TAG, "HiloConexion: socket.isConnected()?" + socket.isConnected());
            // Sockets can arrive here unconnected, so connect is tried once more; a failure is
            // only logged.
            if (!socket.isConnected()) {
                try {
                    socket.connect();
                } catch (Exception e) {
                    Log.e(TAG, "HiloConexion(): Error al reconectar el socket", e);
                }
            }
            this.socket = socket;
            // This thread name, in the form "device name [address]", is what getNombreDispositivo
            // returns.
            setName(socket.getRemoteDevice().getName() + " [" + socket.getRemoteDevice().getAddress() + "]");
            InputStream tmpInputStream = null;
            OutputStream tmpOutputStream = null;

            // Obtenemos el flujo de entrada y salida
            try {
                tmpInputStream = socket.getInputStream();
                Log.d(TAG, "HiloConexion: tmpInputStream: " + tmpInputStream);
                tmpOutputStream = socket.getOutputStream();
                Log.d(TAG, "HiloConexion: tmpOutputStream: " + tmpOutputStream);
            } catch (IOException e) {
                Log.e(TAG, "HiloConexion(): Error al obtener flujos de E/S", e);
            }
            inputStream = tmpInputStream;
            Log.d(TAG, "HiloConexion: inputStream: " + inputStream);
            outputStream = tmpOutputStream;
            Log.d(TAG, "HiloConexion: outputStream: " + outputStream);
        }

        @Override
        public void run() {
            if (DEBUG_MODE)
                Log.d(TAG, "HiloConexion.run(). Iniciando metodo");

            // One buffer is reused for every read and sent as-is in MSG_LEER; arg1 carries the
            // count of valid bytes, and the next read overwrites the same array.
            byte[] buffer = new byte[1024];
            int bytes;
            // CONECTADO is set only here, once the streams exist and the read loop starts; enviar
            // returns -1 until then.
            setEstado(ESTADO_CONECTADO);

            // Escuchamos el InputStream durante la conexión
            boolean isError = false;
            while (!isError) {
                try {
                    // Leer desde el InputStream
                    bytes = inputStream.read(buffer);
                    if (DEBUG_MODE)
                        Log.d(TAG, "HiloConexion.escribir(): MSG_LEER bytes: " + bytes);

                    // Transmitir bytes a la actividad UI
                    handler.obtainMessage(MSG_LEER, bytes, -1, buffer).sendToTarget();
                    // Reads are spaced at least 500 ms apart; with at most 1024 bytes per read
                    // that caps intake near 2048 bytes per second.
                    this.sleep(500);
                } catch (IOException e) {
                    Log.e(TAG, "HiloConexion.run(): Error:: inputStream:" + inputStream,e);
                    Log.e(TAG, "HiloConexion.run(): Error al realizar la lectura", e);
                    // Any read failure, including the one caused by closing the socket, ends the
                    // loop and reports ESTADO_ERROR.
                    setEstado(ESTADO_ERROR);
                    isError = true;
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                    setEstado(ESTADO_ERROR);
                    isError = true;
                }
            }
        }

        /**
         * Escribir en el OutputStream conectado
         * @param buffer Lo bytes a escribir
         */
        public void escribir(byte[] buffer) {
            if (DEBUG_MODE)
                Log.d(TAG, "HiloConexion.escribir(): buffer: " + buffer);
            try {
                // MSG_ESCRIBIR is posted only after write returns; obj is the array that was
                // written.
                outputStream.write(buffer);

                if (DEBUG_MODE)
                    Log.d(TAG, "HiloConexion.escribir(): MSG_ESCRIBIR: " + buffer);

                // Transmitir el buffer a la actividad UI
                handler.obtainMessage(MSG_ESCRIBIR, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "HiloConexion.escribir(): Error al realizar la escritura", e);
            }
        }

        /** Cancelar la conexión y cerrar el socket. */
        public void cancelarConexion() {
            if (DEBUG_MODE)
                Log.d(TAG, "HiloConexion.cancelarConexion(). Iniciando metodo");
            try {
                socket.close();
                // The state goes back to NINGUNO only when the socket closes without error.
                setEstado(ESTADO_NINGUNO);
            } catch (IOException e) {
                Log.e(TAG, "HiloConexion.cerrarConexion(): Error al cerrar la conexion", e);
            }
        }
    }
}
