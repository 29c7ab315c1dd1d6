/*
 * Accepts one connection at a time and answers one request per connection. atiende reads the
 * request line and skips the headers. It then splits the path from the query and gives responde
 * the last path segment, which picks the page; any other segment gets 404, and a malformed request
 * line gets 400. Scores live in a list that only responde touches, under the object's lock. lista
 * filters that list by device when one is given, sorts it by points descending and keeps at most
 * max entries. main calls run directly, so the accept loop runs on the calling thread.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's PHP score service (PuntuacionesServicioWeb), which can't be had here.
 * It keeps the scores in memory and answers the three pages the app calls:
 * nueva.php (stores a score, answers OK), lista.php and listausuario.php (lines puntos#nombre,
 * best first). The app reaches it through the JVM proxy settings (http.proxyHost/http.proxyPort),
 * so the request line may carry the absolute URL, with raw spaces in the query.
 *
 * Start: java stubs/ServidorPuntuaciones.java PORT
 */
public class ServidorPuntuaciones extends Thread {

    private static class Puntuacion {
        final int puntos;
        final String nombre;
        final String device;

        Puntuacion(int puntos, String nombre, String device) {
            this.puntos = puntos;
            this.nombre = nombre;
            this.device = device;
        }
    }

    private final ServerSocket servidor;
    private final List<Puntuacion> puntuaciones = new ArrayList<>();

    public ServidorPuntuaciones(int puerto) throws IOException {
        servidor = new ServerSocket(puerto);
        setDaemon(true);
    }

    public int getPuerto() {
        return servidor.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        ServidorPuntuaciones servidor = new ServidorPuntuaciones(Integer.parseInt(args[0]));
        System.out.println("Servidor de puntuaciones en el puerto " + servidor.getPuerto());
        servidor.run();
    }

    @Override
    public void run() {
        while (!servidor.isClosed()) {
            try (Socket cliente = servidor.accept()) {
                atiende(cliente);
            } catch (IOException e) {
                System.err.println("ServidorPuntuaciones: " + e);
            }
        }
    }

    private void atiende(Socket cliente) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(cliente.getInputStream(), StandardCharsets.UTF_8));
        String peticion = in.readLine();
        String linea;
        while ((linea = in.readLine()) != null && !linea.isEmpty()) {
            // cabeceras: no se usan
        }
        int estado = 200;
        String cuerpo;
        if (peticion == null || peticion.indexOf(' ') < 0 || peticion.lastIndexOf(" HTTP/") <= peticion.indexOf(' ')) {
            estado = 400;
            cuerpo = "";
        } else {
            // Ruta y consulta hasta el último " HTTP/": la consulta puede llevar espacios
            String url = peticion.substring(peticion.indexOf(' ') + 1, peticion.lastIndexOf(" HTTP/"));
            int inicioConsulta = url.indexOf('?');
            String ruta = inicioConsulta < 0 ? url : url.substring(0, inicioConsulta);
            Map<String, String> parametros = leeParametros(inicioConsulta < 0 ? "" : url.substring(inicioConsulta + 1));
            String pagina = ruta.substring(ruta.lastIndexOf('/') + 1);
            cuerpo = responde(pagina, parametros);
            if (cuerpo == null) {
                estado = 404;
                cuerpo = "";
            }
        }
        byte[] datos = cuerpo.getBytes(StandardCharsets.UTF_8);
        OutputStream out = cliente.getOutputStream();
        out.write(("HTTP/1.1 " + estado + (estado == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Content-Length: " + datos.length + "\r\n"
                + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(datos);
        out.flush();
    }

    private synchronized String responde(String pagina, Map<String, String> parametros) {
        switch (pagina) {
            case "nueva.php":
                puntuaciones.add(new Puntuacion(numero(parametros.get("puntos"), 0),
                        parametros.getOrDefault("nombre", ""), parametros.getOrDefault("device", "")));
                return "OK\n";
            case "lista.php":
                return lista(null, numero(parametros.get("max"), 10));
            case "listausuario.php":
                return lista(parametros.getOrDefault("device", ""), numero(parametros.get("max"), 10));
            default:
                return null;
        }
    }

    private String lista(String device, int max) {
        StringBuilder sb = new StringBuilder();
        puntuaciones.stream()
                .filter(p -> device == null || device.equals(p.device))
                .sorted(Comparator.comparingInt((Puntuacion p) -> p.puntos).reversed())
                .limit(max)
                .forEach(p -> sb.append(p.puntos).append('#').append(p.nombre).append('\n'));
        return sb.toString();
    }

    private static Map<String, String> leeParametros(String consulta) {
        Map<String, String> parametros = new HashMap<>();
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                parametros.put(par.substring(0, igual),
                        URLDecoder.decode(par.substring(igual + 1).replace(" ", "+"), StandardCharsets.UTF_8));
            }
        }
        return parametros;
    }

    /** Leading digits of the value ("10 order by puntos DESC" gives 10), or the default. */
    private static int numero(String valor, int porDefecto) {
        if (valor == null) {
            return porDefecto;
        }
        int fin = 0;
        while (fin < valor.length() && (Character.isDigit(valor.charAt(fin)) || (fin == 0 && valor.charAt(0) == '-'))) {
            fin++;
        }
        try {
            return Integer.parseInt(valor.substring(0, fin));
        } catch (NumberFormatException e) {
            return porDefecto;
        }
    }
}
