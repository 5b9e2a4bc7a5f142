/*
 * Drives TvActivity and VolverActivity under Robolectric and checks which branch each took by its
 * views and by whether it finished or started another activity. The cases are a URL that can't be
 * played, a live stream's end, error and pause, and VolverActivity with and without being the root
 * of its task.
 */
package com.jallanor.demonybaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import android.widget.VideoView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActividadesTest {

    /**
     * The whole notice text is compared, so any change to TvActivity's wording must be made here
     * too.
     */
    static final String FALLO = "📺 DEMON TV\nNo se pudo reproducir ahora.\nToca Atrás y prueba otro.";

    static ActivityController<TvActivity> tv(String url) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TvActivity.class);
        // setup() takes the activity through create, start and resume, so the notice and the
        // video's listeners exist before the test reads them.
        return Robolectric.buildActivity(TvActivity.class, i.putExtra("url", url)).setup();
    }

    static VideoView video(TvActivity a) { return (VideoView) ConServidor.raiz(a).getChildAt(0); }

    static String aviso(TvActivity a) { return ((TextView) ConServidor.raiz(a).getChildAt(2)).getText().toString(); }

    @Test public void tvRamas() {
        // An ftp URL is refused: the notice shows at once and the VideoView never gets a URI.
        TvActivity a = tv("ftp://tv.example/peli.mp4").get();
        assertEquals(FALLO, aviso(a));
        assertNull(shadowOf(video(a)).getVideoURIString());

        // Live: no controls, and an end or an error shows the notice instead of closing.
        a = tv("https://tv.example/directo").get();
        // Reads VideoView's private field by reflection; null means no controller was attached for
        // a live stream.
        assertNull(ReflectionHelpers.getField(video(a), "mMediaController"));
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        assertEquals(FALLO, aviso(a));
        assertFalse(a.isFinishing());
        // A fresh activity, so the notice checked next can only come from the error listener.
        a = tv("https://tv.example/directo").get();
        assertTrue(shadowOf(video(a)).getOnErrorListener().onError(null, 1, 0));
        assertEquals(FALLO, aviso(a));
    }

    @Test public void tvSeCierraEnPausa() {
        ActivityController<TvActivity> c = tv("https://tv.example/directo");
        // Nothing plays under Robolectric, so the prepared callback is fired by hand before the
        // pause.
        shadowOf(video(c.get())).getOnPreparedListener().onPrepared(null);
        c.pause();
        assertEquals(ShadowVideoView.STOP, shadowOf(video(c.get())).getCurrentVideoState());
        assertTrue(c.get().isFinishing());
    }

    /** Started from outside the app as the root of its task, it closes and opens Juego. */
    @Test public void volverAbreElJuego() {
        Intent i = new Intent().setClassName("com.jallanor.demonybaby", VolverActivity.class.getName());
        // Only create() runs, so both the finish and the start of Juego happen in onCreate.
        VolverActivity a = Robolectric.buildActivity(VolverActivity.class, i).create().get();
        assertTrue(a.isFinishing());
        assertEquals(Juego.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void volverSinSerRaizSoloCierra() {
        ActivityController<VolverActivity> c = Robolectric.buildActivity(VolverActivity.class);
        // The other test relies on Robolectric reporting the activity as task root by default;
        // this one turns that off.
        shadowOf(c.get()).setIsTaskRoot(false);
        assertTrue(c.create().get().isFinishing());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
