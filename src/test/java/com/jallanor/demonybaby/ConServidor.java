/*
 * Base of the tests that need the game's server: each test gets the stand-in (stubs/) serving a
 * fresh folder, with the app's network hooks pointed at it, and the helpers that make its data.
 */
package com.jallanor.demonybaby;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import falso.ServidorFalso;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {

    static final String HTML = "<html><body><h1>Demon y Baby</h1><audio src=\"s/lluvia.ogg\"></audio></body></html>";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    File carpeta;
    ServidorFalso servidor;

    @Before public void sirve() throws IOException {
        carpeta = tmp.newFolder("servidor");
        servidor = new ServidorFalso(carpeta);
        servidor.conecta();
        Sonido.olvidaFallos();
    }

    @After public void para() { servidor.para(); }

    void pon(String ruta, byte[] b) throws IOException {
        File f = new File(carpeta, ruta);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    /** Pone el juego comprimido en j/NOMBRE y devuelve el aviso que lo describe: {ver,sha,archivo,tam}. */
    String[] ponJuego(String nombre, String html) throws IOException {
        byte[] b = html.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) { gz.write(b); }
        pon("j/" + nombre, out.toByteArray());
        return new String[]{ "1", Juego.sha256(b), nombre, "" + out.size() };
    }

    /** Un aviso con la forma del real y una firma que no lo es (no hay clave privada). */
    static String sinFirma(String[] man) {
        return "GAMEPRO_SRV:" + String.join(":", man) + ":" + "A".repeat(342);
    }

    static byte[] ogg() {
        byte[] b = new byte[200];
        System.arraycopy("OggS".getBytes(StandardCharsets.US_ASCII), 0, b, 0, 4);
        b[28] = 1;
        System.arraycopy("vorbis".getBytes(StandardCharsets.US_ASCII), 0, b, 29, 6);
        return b;
    }

    static byte[] mp3() {
        byte[] b = new byte[200];
        b[0] = (byte) 0xFF; b[1] = (byte) 0xFB;
        return b;
    }

    /** Abre el juego y espera a que su hilo acabe con el aviso del servidor: sin aviso.txt, en H404. */
    static Juego abre() throws InterruptedException {
        Juego j = Robolectric.setupActivity(Juego.class);
        for (int i = 0; i < 200 && !texto(j).startsWith("No se pudo"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return j;
    }

    static ViewGroup raiz(android.app.Activity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView web(Juego j) { return (WebView) raiz(j).getChildAt(0); }

    static String texto(Juego j) { return ((TextView) raiz(j).getChildAt(1)).getText().toString(); }
}
