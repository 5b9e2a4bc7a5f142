/*
 * STAND-IN for the game's server, which is not rebuilt here: a plain HTTP server on 127.0.0.1 and
 * a free port that serves the files of one folder at /aviso.txt, /j/NAME and /s/NAME, query
 * strings ignored. A missing file gets 404; Content-Type follows the extension. conecta() points
 * the app's own network hooks, Servidor.fetcher and Sonido.bajador, at it: they swap
 * Servidor.BASE for this server's address and call the real fetchBytes and bajaHttp.
 */
package falso;

import com.jallanor.demonybaby.Servidor;
import com.jallanor.demonybaby.Sonido;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class ServidorFalso {

    private final HttpServer http;
    /** Dirección que ocupa el lugar de Servidor.BASE, por ejemplo http://127.0.0.1:40123. */
    public final String base;

    public ServidorFalso(final File carpeta) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange x) throws IOException {
                String p = x.getRequestURI().getPath();
                File f = p.matches("/aviso\\.txt|/[js]/[^/]+") ? new File(carpeta, p.substring(1)) : null;
                if (f == null || !f.isFile()) { x.sendResponseHeaders(404, -1); x.close(); return; }
                byte[] b = Files.readAllBytes(f.toPath());
                x.getResponseHeaders().set("Content-Type", tipo(p));
                // The length given here is sent as Content-Length; -1 means an empty body.
                x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
                x.getResponseBody().write(b);
                x.close();
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    static String tipo(String p) {
        if (p.endsWith(".ogg")) return "audio/ogg";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".gz")) return "application/gzip";
        if (p.endsWith(".txt")) return "text/plain";
        return "application/octet-stream";
    }

    /** Apunta los ganchos de red de la app a este servidor. */
    public void conecta() {
        Servidor.fetcher = new Servidor.Fetcher() {
            @Override public byte[] get(String u, int cap) { return Servidor.fetchBytes(u.replace(Servidor.BASE, base), cap); }
        };
        Sonido.bajador = new Sonido.Bajador() {
            @Override public byte[] baja(String u, int cap) { return Sonido.bajaHttp(u.replace(Servidor.BASE, base), cap); }
        };
    }

    public void para() { http.stop(0); }
}
