/*
 * Serves audio files for GET requests whose URL fits one allowed pattern, keeping a copy of each
 * file on disk. dame() turns the URL into a file name and takes a per-name lock. It returns the
 * cached copy if that copy is under 30 days old. Otherwise it downloads through the replaceable
 * bajador, checks that the bytes really are Ogg Vorbis or MP3, and saves and returns them. A
 * failed download is remembered for 20 seconds, during which the stale or missing cached copy is
 * returned without a retry.
 */
package com.jallanor.demonybaby;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Sonido {

    private Sonido() {}

    /**
     * 30 days is 2,592,000,000 ms, which is beyond int range, so the 30L literal keeps the product
     * in long arithmetic.
     */
    static final long FRESCA_MS = 30L * 24 * 3600 * 1000;
    static final long ESPERA_FALLO_MS = 20_000;
    /**
     * Limit on the whole download, checked only between reads. A single blocked read can still run
     * up to T_LEER_MS past it.
     */
    static final long T_TOTAL_MS = 9_000;
    static final int T_CONECTAR_MS = 4_000;
    static final int T_LEER_MS = 5_000;
    /**
     * Smallest accepted file. This also keeps the header checks, which reach byte 34, within
     * bounds.
     */
    static final int MINIMO = 64;
    public static final int TOPE = 800_000;

    private static final java.util.regex.Pattern PERMITIDA =
        java.util.regex.Pattern.compile("http://203\\.0\\.113\\.10/s/([A-Za-z0-9_-]{1,40})\\.(ogg|mp3)");

    public static volatile String diag = "";

    public interface Bajador { byte[] baja(String url, int cap); }
    public static Bajador bajador = new Bajador() {
        @Override public byte[] baja(String url, int cap) { return bajaHttp(url, cap); }
    };

    /**
     * Holds one lock object per file name, so concurrent requests for the same file wait for a
     * single download while other names proceed. Entries are never removed, and each map is
     * guarded by synchronizing on the map itself.
     */
    private static final java.util.Map<String, Object> candados = new java.util.HashMap<String, Object>();
    /**
     * Maps each file name to the time of its last failed download.
     */
    private static final java.util.Map<String, Long> fallos = new java.util.HashMap<String, Long>();

    static void olvidaFallos() {
        synchronized (fallos) { fallos.clear(); }
    }

    public static String nombre(String method, String url) {
        // Only GET is served, and URLs over 90 characters are rejected before the regex runs.
        if (url == null || !"GET".equals(method)) return null;
        if (url.length() > 90) return null;
        java.util.regex.Matcher m = PERMITIDA.matcher(url);
        // matches() requires the whole URL to fit, so query strings and extra path parts are
        // refused. For example, a URL ending in /s/lluvia.ogg gives "lluvia.ogg".
        if (!m.matches()) return null;
        return m.group(1) + "." + m.group(2);
    }

    static String ext(String nombre) {
        if (nombre == null) return null;
        if (nombre.endsWith(".ogg")) return "ogg";
        if (nombre.endsWith(".mp3")) return "mp3";
        return null;
    }

    public static String tipo(String nombre) {
        String e = ext(nombre);
        if ("ogg".equals(e)) return "audio/ogg";
        if ("mp3".equals(e)) return "audio/mpeg";
        return "application/octet-stream";
    }

    public static boolean esOggVorbis(byte[] b) {
        // Checks the "OggS" page marker, then expects the Vorbis identification header at byte 28,
        // which is the 27-byte page header plus a one-entry segment table. That header is packet
        // type 1 followed by "vorbis".
        return b != null && b.length >= MINIMO && b.length <= TOPE
            && b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S'
            && b[28] == 1 && b[29] == 'v' && b[30] == 'o' && b[31] == 'r'
            && b[32] == 'b' && b[33] == 'i' && b[34] == 's';
    }

    public static boolean esMp3(byte[] b) {
        if (b == null || b.length < MINIMO || b.length > TOPE) return false;
        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') return true;
        // Without an ID3 tag, an MPEG frame sync is accepted: all 8 bits of the first byte and the
        // top 3 bits of the second byte set.
        return (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0;
    }

    public static boolean esAudio(String e, byte[] b) {
        if ("ogg".equals(e)) return esOggVorbis(b);
        if ("mp3".equals(e)) return esMp3(b);
        return false;
    }

    public static byte[] dame(File dir, String method, String url) {
        try {
            String nombre = nombre(method, url);
            if (nombre == null) { diag = "no-permitida"; return null; }
            String ext = ext(nombre);

            Object candado;
            synchronized (candados) {
                candado = candados.get(nombre);
                if (candado == null) { candado = new Object(); candados.put(nombre, candado); }
            }
            synchronized (candado) {
                File f = new File(dir, nombre);
                // lee returns null for a missing, wrongly sized or invalid file, so a corrupt
                // cache entry is treated as absent.
                byte[] cacheada = lee(f, ext);
                long ahora = System.currentTimeMillis();
                if (cacheada != null) {
                    long edad = ahora - f.lastModified();
                    // A negative age, meaning a modification time in the future, counts as stale
                    // and forces a new download.
                    if (edad >= 0 && edad < FRESCA_MS) { diag = "cache"; return cacheada; }
                }

                Long fue;
                synchronized (fallos) { fue = fallos.get(nombre); }
                // Within 20 s of a failure, no download is attempted. The result is the cached
                // copy even if it is older than 30 days, or null.
                if (fue != null && ahora - fue >= 0 && ahora - fue < ESPERA_FALLO_MS) {
                    diag = "espera"; return cacheada;
                }

                byte[] bajada = bajador.baja(url, TOPE);
                if (!esAudio(ext, bajada)) {
                    // When bajada is null, diag keeps the reason that the download set.
                    if (bajada != null) diag = "no-audio";
                    synchronized (fallos) { fallos.put(nombre, ahora); }
                    // A failed or invalid download still returns the stale cached copy, if there
                    // is one.
                    return cacheada;
                }

                synchronized (fallos) { fallos.remove(nombre); }
                // guarda swallows its own errors, so the downloaded bytes are returned even when
                // the cache write fails.
                guarda(dir, f, bajada);
                diag = "red";
                return bajada;
            }
        } catch (Throwable t) { diag = "E-" + t.getClass().getSimpleName(); return null; }
    }

    private static byte[] lee(File f, String ext) {
        FileInputStream in = null;
        try {
            if (!f.isFile()) return null;
            long len = f.length();
            if (len < MINIMO || len > TOPE) return null;
            byte[] b = new byte[(int) len];
            in = new FileInputStream(f);
            int leidos = 0;
            // Loops because read may return fewer bytes than asked for. A truncated file ends in a
            // count mismatch and null.
            while (leidos < b.length) {
                int n = in.read(b, leidos, b.length - leidos);
                if (n <= 0) break;
                leidos += n;
            }
            if (leidos != b.length) return null;
            return esAudio(ext, b) ? b : null;
        } catch (Throwable t) { return null;
        } finally { if (in != null) try { in.close(); } catch (Throwable ignore) {} }
    }

    private static void guarda(File dir, File dest, byte[] bytes) {
        // Writes to a temporary file and then renames it, so the real name never holds a
        // half-written file.
        File tmp = new File(dir, dest.getName() + ".tmp");
        FileOutputStream out = null;
        try {
            dir.mkdirs();
            out = new FileOutputStream(tmp);
            out.write(bytes);
            out.close();
            out = null;
            // If the rename fails, for example because the destination exists, the old file is
            // deleted and the rename retried once. A second failure discards the temporary file.
            if (!tmp.renameTo(dest)) {
                dest.delete();
                if (!tmp.renameTo(dest)) tmp.delete();
            }
        } catch (Throwable ignore) {
            try { tmp.delete(); } catch (Throwable ignore2) {}
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignore) {}
        }
    }

    public static byte[] bajaHttp(String url, int cap) {
        HttpURLConnection c = null;
        try {
            long principio = System.currentTimeMillis();
            // The extension is taken from the end of the URL, so only URLs ending in .ogg or .mp3
            // get past this point.
            String ext = ext(url);
            if (ext == null) { diag = "ext"; return null; }

            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(T_CONECTAR_MS); c.setReadTimeout(T_LEER_MS);
            c.setUseCaches(false); c.setInstanceFollowRedirects(false);
            c.setRequestMethod("GET");
            c.setRequestProperty("Accept-Encoding", "identity");
            c.setRequestProperty("User-Agent", "GAMEPRO-Android");

            int code = c.getResponseCode();
            if (code != 200) { diag = "H" + code; return null; }
            String tipoCab = c.getContentType();
            if (tipoCab == null) { diag = "tipo"; return null; }
            String tipo = tipoCab.toLowerCase();
            int pc = tipo.indexOf(';');
            // Parameters after ';' are stripped and case is ignored. For example, "Audio/OGG;
            // codecs=vorbis" becomes "audio/ogg".
            if (pc >= 0) tipo = tipo.substring(0, pc);
            tipo = tipo.trim();
            boolean tipoOk = "ogg".equals(ext)
                ? (tipo.equals("audio/ogg") || tipo.equals("application/ogg"))
                : tipo.equals("audio/mpeg");
            if (!tipoOk) { diag = "tipo"; return null; }

            // The value is -1 when the server sends no length. In that case the buffer starts at
            // 64 KB and the final completeness check is skipped. A known length is at most cap, so
            // the int cast below is exact.
            long esperado = c.getContentLength();
            if (esperado > cap) { diag = "largo"; return null; }

            InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream out =
                new java.io.ByteArrayOutputStream(esperado > 0 ? (int) esperado : 65536);
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > cap) { diag = "largo"; in.close(); return null; }
                if (System.currentTimeMillis() - principio > T_TOTAL_MS) { diag = "lento"; in.close(); return null; }
            }
            in.close();
            // A body shorter or longer than the declared length is rejected as "cortado".
            if (esperado >= 0 && out.size() != esperado) { diag = "cortado"; return null; }
            return out.toByteArray();
        } catch (Throwable t) { diag = "E-" + t.getClass().getSimpleName(); return null;
        } finally { if (c != null) c.disconnect(); }
    }
}
