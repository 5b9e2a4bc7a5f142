/*
 * Full-screen video player that builds its layout in code: a VideoView with a loading spinner and
 * a text notice over it. onCreate reads the "url" and optional "nombre" extras, sets listeners and
 * starts loading. When the player is ready, the overlays are hidden and playback starts. A
 * playback error, a bad URL or a live stream ending all lead to fallo(), which shows a failure
 * message. A finished film instead closes the activity.
 */
package com.jallanor.demonybaby;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

/** Ventana de "Demon TV": reproduce la URL recibida en el extra "url".
 *  Se cierra al pasar a segundo plano (onPause) y, en película, al terminar.
 *  Si la URL no puede reproducirse, muestra un aviso del fallo. */
public class TvActivity extends Activity {

    private VideoView video;
    private ProgressBar carga;
    private TextView aviso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final String url = getIntent().getStringExtra("url");
        String np = getIntent().getStringExtra("nombre");
        // The title defaults to "DEMON TV" when no name extra is given.
        final String nom = (np == null) ? "DEMON TV" : np;

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(0xFF000000);

        video = new VideoView(this);
        FrameLayout.LayoutParams lv = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        raiz.addView(video, lv);

        carga = new ProgressBar(this);
        FrameLayout.LayoutParams lc = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        raiz.addView(carga, lc);

        aviso = new TextView(this);
        aviso.setTextColor(0xFFFFFFFF);
        aviso.setTextSize(16);
        aviso.setGravity(Gravity.CENTER);
        aviso.setPadding(40, 24, 40, 24);
        aviso.setBackgroundColor(0x99000000);
        aviso.setText("📺 " + nom + "\nCargando…  (toca Atrás para salir)");
        FrameLayout.LayoutParams la = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        raiz.addView(aviso, la);

        setContentView(raiz);
        // Set after setContentView so the flags apply to the attached root. Sticky immersive mode
        // hides the status and navigation bars again after the user swipes them in.
        raiz.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Only http and https URLs reach the player. Anything else shows the failure notice at
        // once, and no listeners are set.
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
            fallo(nom);
            return;
        }

        // Solo con .mp4 (película) se pone barra de progreso (MediaController);
        // lo demás se trata como directo.
        final boolean peli = url.contains(".mp4");
        // Because contains() checks the whole URL, ".mp4" anywhere, even in a query string, makes
        // it a film.
        if (peli) {
            MediaController mc = new MediaController(this);
            mc.setAnchorView(video);
            video.setMediaController(mc);
        }

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                // The overlays are hidden only once the source is ready, so the loading notice
                // stays visible while buffering.
                carga.setVisibility(View.GONE);
                aviso.setVisibility(View.GONE);
                video.start();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and the completion listener is not called afterward.
                fallo(nom); return true; // error manejado: se muestra el aviso de fallo
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                // Película terminada → se cierra; si un directo se corta, se avisa del fallo
                if (peli) finish(); else fallo(nom);
            }
        });

        try {
            // Parsing or setting the URI can throw, and the catch shows the same notice as a
            // playback error.
            video.setVideoURI(Uri.parse(url));
            video.requestFocus();
        } catch (Throwable t) { fallo(nom); }
    }

    /**
     * Can run before any listener is set, as it does from the URL check, since it only touches the
     * views built above.
     */
    private void fallo(String nom) {
        carga.setVisibility(View.GONE);
        aviso.setVisibility(View.VISIBLE);
        aviso.setText("📺 " + nom + "\nNo se pudo reproducir ahora.\nToca Atrás y prueba otro.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopPlayback is guarded so that an exception from the player cannot stop finish() from
        // running.
        try { video.stopPlayback(); } catch (Throwable t) {}
        finish(); // no se queda en segundo plano
    }
}
