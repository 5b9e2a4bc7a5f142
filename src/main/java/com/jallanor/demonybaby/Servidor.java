/*
 * Fetches a signed update notice from one fixed server and, from the fields it carries, downloads
 * a gzip file, checks it and returns its contents as UTF-8 text. Callers run aviso() first and
 * pass its four-element result to download(), which uses the file name, expected size and SHA-256.
 * All network reads go through the replaceable fetcher, which by default calls fetchBytes. Each
 * step reports failure by returning null and writing a short code to the shared volatile diag.
 */
package com.jallanor.demonybaby;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Signature;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public final class Servidor {

    private Servidor() {}

    public static final String BASE = "http://203.0.113.10";
    private static final int MAX_GZ = 40_000_000;
    private static final int MAX_HTML = 60_000_000;

    public static boolean activo() {
        return true;
    }

    /**
     * Hook for network reads: the second argument is a byte cap, and null means failure. Replacing
     * the static fetcher redirects every request this class makes.
     */
    public interface Fetcher { byte[] get(String url, int cap); }
    public static Fetcher fetcher = new Fetcher() {
        @Override public byte[] get(String url, int cap) { return fetchBytes(url, cap); }
    };

    /**
     * The groups are version, a 64-character lowercase hex SHA-256, file name, compressed size and
     * a URL-safe Base64 signature. The size field has at most nine digits, so parseInt cannot
     * overflow.
     */
    private static final java.util.regex.Pattern MAN = java.util.regex.Pattern.compile(
        "GAMEPRO_SRV:(\\d{1,9}):([0-9a-f]{64}):([A-Za-z0-9._-]{1,120}):(\\d{1,9}):([A-Za-z0-9_-]{100,800})");

    /**
     * find() accepts the notice anywhere inside the text, so surrounding lines are ignored and
     * only the first match is used.
     */
    public static String[] parse(String texto) {  // → {ver,sha,archivo,tam} o null
        if (texto == null) return null;
        try {
            java.util.regex.Matcher m = MAN.matcher(texto);
            if (!m.find()) { diag = "sin-aviso"; return null; }
            // The signed message is rebuilt from the captured fields rather than taken from the
            // raw text. It is exactly the prefix plus four colon-joined fields, without the
            // signature.
            String cuerpo = "GAMEPRO_SRV:" + m.group(1) + ":" + m.group(2) + ":" + m.group(3) + ":" + m.group(4);
            java.security.PublicKey pk = java.security.KeyFactory.getInstance("RSA")
                .generatePublic(new java.security.spec.X509EncodedKeySpec(
                    Base64.getDecoder().decode("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1aMkZadpxijQWeXUiYz3MOTs4/hVaA2h/fOr9D+y1skOENOk1UZgYGkVjd9YCVkW6/bkzrES9kqozksX+v7syuE4W9R6RCIBmry2kVbRzN/p2/bv+rjW6Oe0noea/SHjjjMUDHpu8gg8AXIrmIVQ8t0d0/aB1O6sYPwojggkJvTPRBWDQjM77utglXYtlwQsVEEI8nTpbc2eqUEOIyFG9mbFEIAMag//JmvO559qfvqGHqWSdjFkQuZFyomBUYUGdnHw0itOEbNylzMmzdgmCDP/2lTcDYm65GVIVg9BlNn7I/j9XWGb2m63UcrrAioA+P72wk3us9BLHFOBsgYRlwIDAQAB")));
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(pk); s.update(cuerpo.getBytes("UTF-8"));
            // The signature is decoded with the URL-safe alphabet, which matches the - and _ that
            // the pattern allows.
            if (!s.verify(Base64.getUrlDecoder().decode(m.group(5)))) { diag = "firma"; return null; }
            int tam = Integer.parseInt(m.group(4));
            // The size limit is checked only after the signature passes. For example, 40,000,001
            // gives "grande".
            if (tam > MAX_GZ) { diag = "grande"; return null; }
            return new String[]{ m.group(1), m.group(2), m.group(3), m.group(4) };
        } catch (Throwable t) { diag = "man-" + t.getClass().getSimpleName(); return null; }
    }

    /** Diagnóstico del último paso fallido (solo una pista en forma de código). */
    public static volatile String diag = "";

    /**
     * Descarga el aviso del servidor y lo valida con {@link #parse(String)}.
     * Atrapa cualquier Throwable y anota el porqué en {@link #diag}; en fallo devuelve null.
     */
    public static String[] aviso() {
        if (!activo()) { diag = "apagado"; return null; }
        try {
            diag = "";
            // The millisecond timestamp keeps each request URL distinct, and the notice is capped
            // at 20,000 bytes.
            byte[] m = fetcher.get(BASE + "/aviso.txt?t=" + System.currentTimeMillis(), 20000);
            // fetchBytes already leaves a specific code such as "H404". The generic code is
            // written only when nothing was recorded.
            if (m == null) { if (diag.length() == 0) diag = "sin-respuesta"; return null; }
            return parse(new String(m, "UTF-8"));
        } catch (Throwable t) {
            diag = "av-" + t.getClass().getSimpleName();
            return null;
        }
    }

    public static String download(String[] man) {  // man={ver,sha,archivo,tam}
        try {
            int tam = Integer.parseInt(man[3]);
            diag = "";
            // A cap of tam+1 lets a body one byte too long be read, so the exact-length check
            // below reports it as "tamano". Since tam is at most 40,000,000, neither tam+1 nor
            // tam*2 can overflow.
            byte[] gz = fetcher.get(BASE + "/j/" + man[2], tam + 1);
            if (gz == null) { if (diag.length() == 0) diag = "sin-archivo"; return null; }
            if (gz.length != tam) { diag = "tamano"; return null; }
            GZIPInputStream gis = new GZIPInputStream(new java.io.ByteArrayInputStream(gz));
            ByteArrayOutputStream out = new ByteArrayOutputStream(tam * 2);
            byte[] buf = new byte[16384]; int n;
            // The limit is tested after each chunk, so the output may pass 60,000,000 bytes by up
            // to one 16 KB chunk before the loop stops.
            while ((n = gis.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > MAX_HTML) { diag = "enorme"; return null; } }
            byte[] html = out.toByteArray();
            // The hash is compared as text with the notice's lowercase hex digest. It matches only
            // if Juego.sha256 yields that same 64-character form.
            if (!Juego.sha256(html).equals(man[1])) { diag = "sha"; return null; }
            return new String(html, "UTF-8");
        } catch (Throwable t) { diag = "baja-" + t.getClass().getSimpleName(); return null; }
    }

    /** GET crudo, etiquetado, sin caché, redirecciones fuera (si vinieran, no se siguen). */
    public static byte[] fetchBytes(String url, int cap) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000); c.setReadTimeout(15000);
            // A 3xx response is therefore not followed and ends below as a failure coded "H" plus
            // the status.
            c.setUseCaches(false); c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Cache-Control", "no-cache");
            // Identity encoding keeps the bytes exactly as stored, so download's size and hash
            // checks see the compressed file itself.
            c.setRequestProperty("Accept-Encoding", "identity");  // GZIP se descomprime aparte a mano
            c.setRequestProperty("User-Agent", "GAMEPRO-Android");
            int code = c.getResponseCode();
            if (code != 200) { diag = "H" + code; return null; }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[16384]; int n;
            // The cap is checked after each chunk, so an over-long body fails with "largo" as soon
            // as it is seen.
            while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); if (out.size() > cap) { diag = "largo"; in.close(); return null; } }
            in.close();
            return out.toByteArray();
        } catch (Throwable tr) { diag = "E-" + tr.getClass().getSimpleName(); return null; }
        finally { if (c != null) c.disconnect(); }
    }
}
