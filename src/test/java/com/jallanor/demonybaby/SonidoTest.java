/*
 * Calls Sonido directly with a fresh cache folder for each test to check the cache age, the wait
 * after a failure and the content checks, reading Sonido.diag to see which path each call took.
 */
package com.jallanor.demonybaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import org.junit.Test;

public class SonidoTest extends ConServidor {

    static final String LLUVIA = Servidor.BASE + "/s/lluvia.ogg";

    /** A copy is kept for 30 days; an older one is fetched again, and kept if that fails. */
    @Test public void cacheDe30Dias() throws Exception {
        File cache = tmp.newFolder("cache");
        pon("s/lluvia.ogg", ogg());
        assertArrayEquals(ogg(), Sonido.dame(cache, "GET", LLUVIA));
        assertEquals("red", Sonido.diag);
        new File(carpeta, "s/lluvia.ogg").delete();
        // The server's copy is gone, so these bytes can only come from the cache.
        assertArrayEquals(ogg(), Sonido.dame(cache, "GET", LLUVIA));
        assertEquals("cache", Sonido.diag);
        // This sets the copy 31 days back, past the 30-day limit. The 31L keeps the product,
        // 2,678,400,000 ms, from overflowing int.
        new File(cache, "lluvia.ogg").setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        assertArrayEquals(ogg(), Sonido.dame(cache, "GET", LLUVIA));
        assertEquals("H404", Sonido.diag);
    }

    /** After a failure no download is tried for 20 seconds. */
    @Test public void esperaTrasUnFallo() throws Exception {
        File cache = tmp.newFolder("cache");
        String u = Servidor.BASE + "/s/trueno.mp3";
        assertNull(Sonido.dame(cache, "GET", u));
        pon("s/trueno.mp3", mp3());
        // The file exists now, but the failure just before is still within the wait.
        assertNull(Sonido.dame(cache, "GET", u));
        assertEquals("espera", Sonido.diag);
        Sonido.olvidaFallos();
        assertArrayEquals(mp3(), Sonido.dame(cache, "GET", u));
    }

    @Test public void rechazaLoQueNoEsAudio() throws Exception {
        File cache = tmp.newFolder("cache");
        pon("s/lluvia.ogg", mp3());
        assertNull(Sonido.dame(cache, "GET", LLUVIA));
        assertEquals("no-audio", Sonido.diag);
        // The same sound with a query string is refused, with no-permitida.
        assertNull(Sonido.dame(cache, "GET", LLUVIA + "?v=2"));
        assertEquals("no-permitida", Sonido.diag);
        // bajaHttp: the server's Content-Type must fit the extension, and the length the cap.
        pon("s/lluvia.txt", ogg());
        // The file is served as text/plain while the URL ends in .ogg, so the type check fails.
        assertNull(Sonido.bajaHttp(servidor.base + "/s/lluvia.txt?.ogg", Sonido.TOPE));
        assertEquals("tipo", Sonido.diag);
        pon("s/viento.ogg", ogg());
        assertNull(Sonido.bajaHttp(servidor.base + "/s/viento.ogg", 100));
        assertEquals("largo", Sonido.diag);
    }
}
