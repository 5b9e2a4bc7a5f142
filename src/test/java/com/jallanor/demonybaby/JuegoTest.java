/*
 * Checks Juego's own paths against the test server that ConServidor starts for each test. These
 * are the start up to the signature check, juega's download and its size check, the WebView's
 * sound requests answered from the cache, and the page's tv() bridge opening TvActivity. Under
 * Robolectric the test runs on the main thread, so runOnUiThread runs its work at once and the
 * views can be read right after a call.
 */
package com.jallanor.demonybaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class JuegoTest extends ConServidor {

    /** The real start against the stub ends at the signature check, shown with its code. */
    @Test public void arranqueSinFirmaMuestraElFallo() throws Exception {
        // The game and an unsigned notice in the real form are both served, so only the signature
        // can refuse it.
        pon("aviso.txt", sinFirma(ponJuego("juego.html.gz", HTML)).getBytes(StandardCharsets.UTF_8));
        assertEquals("No se pudo cargar el juego.\n(firma)", texto(abre()));
    }

    /** Behind the check, the game is downloaded and shown with Servidor.BASE as base URL. */
    @Test public void juegaMuestraElJuego() throws Exception {
        String[] man = ponJuego("juego.html.gz", HTML);
        Juego j = abre();
        // With no aviso.txt the start stops at H404, which leaves juega free to be called straight
        // from the test.
        assertEquals("No se pudo cargar el juego.\n(H404)", texto(j));
        j.juega(man);
        ShadowWebView.LoadDataWithBaseURL d = shadowOf(web(j)).getLastLoadDataWithBaseURL();
        assertEquals(Servidor.BASE + "/", d.baseUrl);
        assertEquals(HTML, d.data);
        assertEquals("text/html", d.mimeType);
        assertEquals(View.GONE, raiz(j).getChildAt(1).getVisibility());

        // One byte less than the real gzip length makes the download fail with tamano, and the
        // notice shows again over the game.
        j.juega(new String[]{ "2", man[1], man[2], "" + (Integer.parseInt(man[3]) - 1) });
        assertEquals("No se pudo cargar el juego.\n(tamano)", texto(j));
        assertEquals(View.VISIBLE, raiz(j).getChildAt(1).getVisibility());
    }

    /** The WebView's sound requests are answered by Sonido, saved in the app's cache. */
    @Test public void sonidosDelJuego() throws Exception {
        pon("s/lluvia.ogg", ogg());
        Juego j = abre();
        WebViewClient c = shadowOf(web(j)).getWebViewClient();
        // The URL uses the real BASE; the hook set by conecta sends it to the test server.
        WebResourceResponse r = c.shouldInterceptRequest(web(j), pide("GET", Servidor.BASE + "/s/lluvia.ogg"));
        assertEquals("audio/ogg", r.getMimeType());
        assertArrayEquals(ogg(), r.getData().readAllBytes());
        // The copy is named after the URL's last segment, inside getCacheDir()/sonidos.
        assertTrue(new File(j.getCacheDir(), "sonidos/lluvia.ogg").isFile());
        // Other requests go on as usual, and so does a sound that can't be had.
        assertNull(c.shouldInterceptRequest(web(j), pide("POST", Servidor.BASE + "/s/lluvia.ogg")));
        assertNull(c.shouldInterceptRequest(web(j), pide("GET", Servidor.BASE + "/s/trueno.mp3")));
    }

    /** The page opens Demon TV; a film plays and closes at its end. */
    @Test public void laPaginaAbreDemonTv() throws Exception {
        Juego j = abre();
        ((Juego) shadowOf(web(j)).getJavascriptInterface("Android")).tv("http://tv.example/peli.mp4", "Cine");
        // Pops the intent that tv() started, so it can be built into a real TvActivity with its
        // url and nombre extras.
        Intent i = shadowOf(j).getNextStartedActivity();
        assertEquals(TvActivity.class.getName(), i.getComponent().getClassName());
        TvActivity tv = Robolectric.buildActivity(TvActivity.class, i).setup().get();
        ShadowVideoView v = shadowOf((android.widget.VideoView) raiz(tv).getChildAt(0));
        assertEquals("http://tv.example/peli.mp4", v.getVideoURIString());
        // An .mp4 film gets a media controller, unlike the live stream in ActividadesTest.
        assertNotNull(ReflectionHelpers.getField(raiz(tv).getChildAt(0), "mMediaController"));
        v.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
        // For a film the end closes the activity, where a live stream shows the notice instead.
        v.getOnCompletionListener().onCompletion(null);
        assertTrue(tv.isFinishing());
    }

    /**
     * Juego's client reads only getUrl and getMethod; the other answers are fixed.
     */
    static WebResourceRequest pide(final String metodo, final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return metodo; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
