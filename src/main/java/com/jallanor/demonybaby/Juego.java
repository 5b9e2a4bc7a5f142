/*
 * The app's launcher, with its layout built in code: a WebView for the game and a notice over it.
 * A background thread checks the update notice with Servidor.aviso() and hands it to juega(),
 * which downloads the game and shows its HTML with Servidor.BASE as base URL. Any failure shows
 * the notice with the code in Servidor.diag. The WebView's sound requests are answered from
 * Sonido's disk cache, and the game page opens Demon TV through the JavaScript method tv().
 */
package com.jallanor.demonybaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.MessageDigest;

/** Pantalla del juego: comprueba el aviso, baja el juego y lo muestra en un WebView. */
public class Juego extends Activity {

    private WebView web;
    private TextView aviso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final File sonidos = new File(getCacheDir(), "sonidos");

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF000000);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // Only the methods marked @JavascriptInterface (tv) are visible to the page.
        web.addJavascriptInterface(this, "Android");
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                String u = r.getUrl().toString(), n = Sonido.nombre(r.getMethod(), u);
                if (n == null) return super.shouldInterceptRequest(v, r);
                // Runs off the UI thread, so dame may wait for its download. A null leaves the
                // sound unanswered.
                byte[] s = Sonido.dame(sonidos, r.getMethod(), u);
                return s == null ? null : new WebResourceResponse(Sonido.tipo(n), null, new ByteArrayInputStream(s));
            }
        });
        raiz.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        aviso = new TextView(this);
        aviso.setTextColor(0xFFFFFFFF);
        aviso.setTextSize(16);
        aviso.setGravity(Gravity.CENTER);
        aviso.setPadding(40, 24, 40, 24);
        aviso.setBackgroundColor(0x99000000);
        aviso.setText("Cargando el juego…");
        raiz.addView(aviso, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(raiz);

        new Thread() {
            @Override public void run() {
                String[] man = Servidor.aviso();
                if (man == null) falla(); else juega(man);
            }
        }.start();
    }

    /**
     * The step after the notice check: downloads the game named by man={ver,sha,archivo,tam} and
     * shows it. Runs off the UI thread.
     */
    void juega(String[] man) {
        final String html = Servidor.download(man);
        if (html == null) { falla(); return; }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                web.loadDataWithBaseURL(Servidor.BASE + "/", html, "text/html", "UTF-8", null);
                aviso.setVisibility(View.GONE);
            }
        });
    }

    private void falla() {
        final String d = Servidor.diag;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                aviso.setVisibility(View.VISIBLE);
                aviso.setText("No se pudo cargar el juego.\n(" + d + ")");
            }
        });
    }

    /** Llamado desde la página del juego: abre Demon TV. */
    @JavascriptInterface
    public void tv(String url, String nombre) {
        startActivity(new Intent(this, TvActivity.class).putExtra("url", url).putExtra("nombre", nombre));
    }

    /** SHA-256 en 64 caracteres hexadecimales en minúscula, la forma que trae el aviso. */
    public static String sha256(byte[] b) {
        try {
            StringBuilder s = new StringBuilder(64);
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x & 0xFF));
            return s.toString();
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
