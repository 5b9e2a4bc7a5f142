package com.jallanor.demonybaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class ServidorTest extends ConServidor {

    /** A notice anywhere in the text is checked against the key, and an unsigned one is refused. */
    @Test public void avisoCompruebaLaFirma() throws Exception {
        String aviso = "# novedades\n" + sinFirma(ponJuego("juego.html.gz", HTML)) + "\nfin\n";
        pon("aviso.txt", aviso.getBytes(StandardCharsets.UTF_8));
        assertNull(Servidor.aviso());
        assertEquals("firma", Servidor.diag);
    }

    @Test public void avisoRechaza() throws Exception {
        // No notice on the server: fetchBytes' own code stays.
        assertNull(Servidor.aviso());
        assertEquals("H404", Servidor.diag);
        pon("aviso.txt", "GAMEPRO_SRV:1:sin-forma\n".getBytes(StandardCharsets.UTF_8));
        assertNull(Servidor.aviso());
        assertEquals("sin-aviso", Servidor.diag);
        // 101 Base64 characters can't be decoded.
        assertNull(Servidor.parse("GAMEPRO_SRV:1:" + Juego.sha256(new byte[0]) + ":a.gz:9:" + "A".repeat(101)));
        assertEquals("man-IllegalArgumentException", Servidor.diag);
    }

    /** The download's checks beside the size (JuegoTest): the hash, a file the server lacks. */
    @Test public void downloadRechaza() throws Exception {
        String[] man = ponJuego("juego.html.gz", HTML);
        assertNull(Servidor.download(new String[]{ "1", Juego.sha256(new byte[0]), man[2], man[3] }));
        assertEquals("sha", Servidor.diag);
        assertNull(Servidor.download(new String[]{ "1", man[1], "otro.html.gz", man[3] }));
        assertEquals("H404", Servidor.diag);
    }

    /** A 200 body comes back whole, up to its cap. */
    @Test public void fetchBytesDevuelveElCuerpo() throws Exception {
        pon("j/datos.gz", ogg());
        assertArrayEquals(ogg(), Servidor.fetchBytes(servidor.base + "/j/datos.gz?t=1", ogg().length));
    }

    @Test public void fetchBytesRechaza() throws Exception {
        pon("j/datos.gz", ogg());
        assertNull(Servidor.fetchBytes(servidor.base + "/j/datos.gz", ogg().length - 1));
        assertEquals("largo", Servidor.diag);
        assertNull(Servidor.fetchBytes(servidor.base + "/j/nada.gz", 1000));
        assertEquals("H404", Servidor.diag);
        servidor.para();
        assertNull(Servidor.fetchBytes(servidor.base + "/j/datos.gz", 1000));
        assertEquals("E-ConnectException", Servidor.diag);
    }

    @Test public void sha256EnHexMinuscula() {
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            Juego.sha256("abc".getBytes(StandardCharsets.US_ASCII)));
    }
}
