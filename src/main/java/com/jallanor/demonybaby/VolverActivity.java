/*
 * Finishes before anything else, then uses isTaskRoot() to decide whether the app's launch intent
 * must be started so the user returns into the app.
 */
package com.jallanor.demonybaby;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Se cierra enseguida y, si era la raíz de su tarea, abre la actividad de inicio de la app. */
public class VolverActivity extends Activity {
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean raiz = true;
        // If the check throws, the activity is treated as the root, so the app still reopens.
        try { raiz = isTaskRoot(); } catch (Throwable t) {}
        finish();
        if (raiz) {
            // No queda ninguna actividad debajo: se lanza la de inicio de la app.
            try {
                Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // getLaunchIntentForPackage returns null when the app has no launcher entry, and
                // then nothing is started.
                if (i != null) startActivity(i);
            } catch (Throwable t) {}
        }
    }
}
