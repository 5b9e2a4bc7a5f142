/*
 * The README's start: runs Juego under Robolectric against the stand-in server (stubs/) and prints
 * what the screen shows. Not a test of its own (surefire runs it only when named: -Dtest=Arranque).
 */
package com.jallanor.demonybaby;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class Arranque extends ConServidor {

    @Test public void arranca() throws Exception {
        String[] man = ponJuego("juego.html.gz", HTML);
        pon("aviso.txt", sinFirma(man).getBytes(StandardCharsets.UTF_8));
        System.out.println("Servidor del juego (stubs/): " + servidor.base);
        Juego j = abre();
        System.out.println("Pantalla tras el aviso sin firmar: " + texto(j).replace('\n', ' '));
        System.out.println("Tras la comprobación, con el aviso {" + String.join(", ", man) + "}:");
        j.juega(man);
        System.out.println("  aviso visible: " + (raiz(j).getChildAt(1).isShown() ? "sí" : "no"));
        ShadowWebView.LoadDataWithBaseURL d = shadowOf(web(j)).getLastLoadDataWithBaseURL();
        System.out.println("  WebView (" + d.baseUrl + "): " + d.data);
    }
}
