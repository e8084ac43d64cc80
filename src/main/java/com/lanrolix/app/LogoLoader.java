/*
 * Loads logo and cover images from http(s) URLs into ImageViews. It tries an in-memory LRU map
 * first, then a per-URL file in the app cache directory, then a network download with retries. The
 * public entry points run on the calling thread, set the view's tag to a cache key, and hand disk
 * and network work to a four-thread pool. Results return to the main looper through MAIN and are
 * painted only if the view's tag still equals that key, so a reused view does not show an image
 * from an earlier request. CACHE is shared by pool and main threads and is always accessed under
 * its own lock.
 */
package com.lanrolix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * LogoLoader — carga y cachea logos de canales/películas SIN librerías externas
 * (solo java.net + BitmapFactory), con caché a RAM y a DISCO y reintentos
 * (3 intentos con espera progresiva). Cuando la imagen falla o aún no llega se
 * muestra el overlay de letra.
 *
 * Flujo de cada logo:
 *   1) URL vacía/null → directo al overlay de letra.
 *   2) RAM (Map LRU) → al instante.
 *   3) DISCO (cacheDir/logoCache/<sha1>.png) → si existe, se decodifica y se
 *      cachea en RAM.
 *   4) Si no hay en disco → descarga HttpURLConnection en hilo secundario con
 *      hasta 3 intentos (esperas de 1s y 2s). Éxito → guarda a disco + RAM y muestra.
 *   5) Si fallan los 3 intentos → vuelve al overlay de letra.
 * Límites: 250 entradas en RAM y 4MB por descarga.
 */
public final class LogoLoader {

    /**
     * Only static members exist, and the private constructor prevents instances.
     */
    private LogoLoader() {}

    /**
     * This map is access-ordered because the third argument is true: each get moves the entry to
     * the end, so the head is the least recently used entry. After each put, removeEldestEntry
     * drops that head once the size passes 250, so the map holds at most 250 bitmaps. The map is
     * not thread-safe by itself, which is why every get and put is wrapped in a synchronized
     * block.
     */
    private static final Map<String, Bitmap> CACHE = new LinkedHashMap<String, Bitmap>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(java.util.Map.Entry<String, Bitmap> eldest) {
            return size() > 250;
        }
    };

    /**
     * Posts result painting back to the main thread, the only thread that touches views here.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most four disk lookups or downloads run at once, and further loads wait in the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    private static final int READ_TIMEOUT_MS = 15000;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * This is 4,194,304 bytes. A body of exactly that size is accepted, and one byte more makes
     * downloadOnce return null.
     */
    private static final int MAX_LOGO_BYTES = 4 * 1024 * 1024;

    // Caché a disco persistente.
    private static final String DISK_DIR = "logoCache";
    // Los archivos con más de 30 días se limpian una vez por proceso.
    private static final long DISK_MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * The flag is set before the cleanup work starts, so a cleanup that throws is not attempted
     * again in this process.
     */
    private static boolean diskCleanupDone = false;

    // Reintentos.
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_GAP_1_MS = 1000L;
    private static final long RETRY_GAP_2_MS = 2000L;

    /**
     * Carga logo con caché a RAM+disco y falla segura.
     * @param image ImageView a rellenar.
     * @param letterFallback TextView con la inicial (overlay); se oculta cuando
     *                       la imagen carga y vuelve a verse si no.
     * @param url URL http(s) del logo; null/vacío muestra el overlay directo.
     */
    public static void loadInto(final ImageView image, final TextView letterFallback, String url) {
        // A null view is ignored, and the letter overlay is not touched either.
        if (image == null) return;
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(false);
        // The tag is set before any return so the view belongs to this request, and callbacks from
        // an earlier request for the same view stop matching.
        image.setTag(url);

        // For a blank or null URL the tag keeps that raw value, which no pending trimmed key
        // equals, so older results are dropped; then the image hides and the letter shows.
        if (url == null || url.trim().isEmpty()) {
            image.setVisibility(View.GONE);
            showLetter(letterFallback);
            return;
        }
        // The trimmed URL is both the RAM key and the tag, so a URL with surrounding spaces shares
        // an entry with its trimmed form.
        final String key = url.trim();
        // La tag debe coincidir con la clave para que el resultado se pinte.
        image.setTag(key);

        // 1) RAM: respuesta instantánea.
        Bitmap cached;
        // A hit is served on the calling thread with no pool work.
        synchronized (CACHE) { cached = CACHE.get(key); }
        if (cached != null) {
            if (key.equals(image.getTag())) {
                image.setImageBitmap(cached);
                image.setVisibility(View.VISIBLE);
                hideLetter(letterFallback);
            }
            return;
        }
        // A recycled view drops the previous logo and shows the letter while this one loads.
        image.setImageDrawable(null);
        showLetter(letterFallback);

        // RAM no tiene: hace falta Context (para el directorio de caché a disco).
        // Si no se puede obtener, se descarga sin disco y se muestra el overlay si falla.
        Context ctx;
        // If getContext or getApplicationContext throws, loading falls back to the network-only
        // path with no disk caching.
        try {
            ctx = image.getContext();
            if (ctx != null) ctx = ctx.getApplicationContext();
        } catch (Throwable t) {
            loadIntoNoContext(image, letterFallback, key);
            return;
        }
        if (ctx == null) {
            loadIntoNoContext(image, letterFallback, key);
            return;
        }
        final Context appCtx = ctx;

        final String fKey = key;
        // The disk lookup and the download both block, so they run on POOL, and only the posted
        // runnables touch the views.
        POOL.execute(new Runnable() {
            @Override public void run() {
                // 3) Disco o 4) descarga con reintentos (en background).
                final Bitmap bmp = loadBitmap(fKey, appCtx);
                if (bmp != null) {
                    // The RAM insert happens whether or not the view still wants this image, so
                    // another view with the same URL later gets a hit.
                    synchronized (CACHE) { CACHE.put(fKey, bmp); }
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            try {
                                // The view may have been rebound to another URL while this load
                                // ran; on a mismatch the bitmap is not painted.
                                if (fKey.equals(image.getTag())) {
                                    image.setImageBitmap(bmp);
                                    image.setVisibility(View.VISIBLE);
                                    hideLetter(letterFallback);
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                } else {
                    // 5) Todo falló: overlay de letra.
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            try {
                                // The image is hidden and the letter shown only if the view is
                                // still waiting for this key.
                                if (fKey.equals(image.getTag())) {
                                    image.setVisibility(View.GONE);
                                    showLetter(letterFallback);
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                }
            }
        });
    }

    /**
     * Works like the background part of loadInto but without disk: it downloads with retries and
     * decodes at full size. The RAM insert runs on the main thread and only when the tag still
     * matches, so a result for a view that has moved on is neither shown nor cached.
     */
    private static void loadIntoNoContext(final ImageView image, final TextView letterFallback, final String key) {
        POOL.execute(new Runnable() {
            @Override public void run() {
                final Bitmap bmp = downloadBitmap(key);
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        try {
                            if (key.equals(image.getTag())) {
                                if (bmp != null) {
                                    synchronized (CACHE) { CACHE.put(key, bmp); }
                                    image.setImageBitmap(bmp);
                                    image.setVisibility(View.VISIBLE);
                                    hideLetter(letterFallback);
                                } else {
                                    image.setVisibility(View.GONE);
                                    showLetter(letterFallback);
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }

    /** Versión sin límite de tamaño de decodificación. */
    private static Bitmap loadBitmap(String url, Context ctx) {
        // A maxPx of 0 means a full-size decode, and loadInto always uses this overload.
        return loadBitmap(url, ctx, 0);
    }

    /**
     * Trae el bitmap de UN logo y LO CACHEA A DISCO. Busca primero el archivo
     * local y, si no existe, descarga con reintentos y lo persiste.
     * maxPx (0 = sin límite) acota el lado mayor al DECODIFICAR para no inflar
     * RAM si la fuente devuelve imágenes enormes.
     */
    private static Bitmap loadBitmap(String url, Context ctx, int maxPx) {
        // Limpieza de disco viejo, una vez por proceso (este método ya corre en el POOL).
        try { cleanupDiskOnce(ctx); } catch (Throwable ignored) {}

        // 3) DISCO primero.
        try {
            // The file name depends only on the URL, so covers with different maxPx share one disk
            // file while their RAM keys differ. The stored bytes are the full download, and maxPx
            // is applied on each decode.
            File f = diskFile(ctx, url);
            // A zero-length file is treated as missing.
            if (f != null && f.exists() && f.length() > 0) {
                Bitmap disk = decodeFile(f, maxPx);
                if (disk != null) {
                    return disk;
                }
                // Archivo corrupto/ilegible: borrarlo para regenerarlo con una
                // descarga buena.
                f.delete();
            }
        } catch (Throwable ignored) {}

        // 4) Descarga con hasta 3 intentos.
        byte[] bytes = downloadBytes(url);
        // An empty body counts as a failure, the same as null.
        if (bytes == null || bytes.length == 0) return null;
        // The bytes are decoded before being written, so only data BitmapFactory can read reaches
        // disk.
        Bitmap bmp = decodeSampled(bytes, maxPx);
        if (bmp == null) return null;

        // Persistir a disco (best-effort: escribe a .tmp y renombra).
        try {
            File f = diskFile(ctx, url);
            if (f != null) {
                // Writing to a sibling .tmp file and renaming it keeps a half-written file from
                // appearing under the final name, where the disk lookup would find it.
                File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(tmp);
                    fos.write(bytes);
                    fos.flush();
                    tmp.renameTo(f);
                } catch (Throwable ignored) {
                    try { tmp.delete(); } catch (Throwable ignored2) {}
                } finally {
                    if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        // A failed disk write still returns the decoded bitmap; only persistence is lost.
        return bmp;
    }

    /** Descarga hasta MAX_ATTEMPTS veces con espera progresiva. Devuelve los bytes
     *  del logo o null si los 3 intentos fallan. BLOQUEANTE: no llamar en UI. */
    private static byte[] downloadBytes(String url) {
        // If every attempt fails: attempt 1 fails and sleeps 1000 ms, attempt 2 fails and sleeps
        // 2000 ms, and attempt 3 fails and returns null with no final sleep. Three failures
        // therefore cost 3 s of waiting plus each attempt's own connect and read timeouts.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            byte[] b = downloadOnce(url);
            // A 200 response with an empty body counts as a failed attempt and is retried.
            if (b != null && b.length > 0) return b;
            if (attempt < MAX_ATTEMPTS) {
                sleepQuietly(attempt == 1 ? RETRY_GAP_1_MS : RETRY_GAP_2_MS);
            }
        }
        return null;
    }

    /** UN intento de descarga. null si no 200 / >MAX_LOGO_BYTES / error. */
    private static byte[] downloadOnce(String url) {
        HttpURLConnection c = null; InputStream in = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setRequestMethod("GET");
            c.setRequestProperty("User-Agent", "LanroLix");
            c.connect();
            // Any status other than 200, including other 2xx codes, fails this attempt.
            if (c.getResponseCode() != 200) return null;
            in = c.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] tmp = new byte[8192]; int n, total = 0;
            // The running total is checked before the write, so the buffer never grows past
            // MAX_LOGO_BYTES. A 4,194,305-byte body returns null once the total passes the limit.
            while ((n = in.read(tmp)) != -1) {
                total += n;
                if (total > MAX_LOGO_BYTES) return null;
                buf.write(tmp, 0, n);
            }
            return buf.toByteArray();
        } catch (Throwable t) {
            return null;
        } finally {
            // The stream is closed and the connection disconnected on every path, including the
            // early returns above.
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    private static Bitmap downloadBitmap(String urlStr) {
        return downloadBitmap(urlStr, 0);
    }

    /**
     * This network-only variant neither reads from nor writes to disk.
     */
    private static Bitmap downloadBitmap(String urlStr, int maxPx) {
        byte[] bytes = downloadBytes(urlStr);
        if (bytes == null || bytes.length == 0) return null;
        return decodeSampled(bytes, maxPx);
    }

    /** Decodifica bytes: sin límite o con inSampleSize para acotar el lado
     *  mayor según maxPx. */
    private static Bitmap decodeSampled(byte[] bytes, int maxPx) {
        try {
            // With no limit, a single full decode is done.
            if (maxPx <= 0) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels; the
            // second pass decodes using the sample size computed from them.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPx);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Throwable t) {
            // Decode errors, including out-of-memory errors, become null.
            return null;
        }
    }

    /** Mayor potencia de 2 con la que el lado mayor sigue siendo al menos maxPx. */
    private static int sampleSize(int w, int h, int maxPx) {
        // Example with a 2000x1000 image and maxPx 300: 2000/2 = 1000 ≥ 300 gives 2, 2000/4 = 500
        // ≥ 300 gives 4, and 2000/8 = 250 < 300 stops. The sample is 4 and the decoded longest
        // side is 500.
        int sample = 1;
        // If the header could not be read, the bounds are not positive and the result is 1, a
        // full-size decode; the same holds when there is no limit.
        if (w <= 0 || h <= 0 || maxPx <= 0) return sample;
        int longest = Math.max(w, h);
        while (longest / (sample * 2) >= maxPx) sample *= 2;
        return sample;
    }

    /**
     * Mirrors decodeSampled for a file: either a full-size decode from a stream closed in finally,
     * or a bounds pass followed by a sampled decode by path.
     */
    private static Bitmap decodeFile(File f, int maxPx) {
        try {
            if (maxPx <= 0) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    return BitmapFactory.decodeStream(fis);
                } finally {
                    if (fis != null) try { fis.close(); } catch (Throwable ignored) {}
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, maxPx);
            return BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Creates logoCache under the cache directory on demand. It returns null when there is no
     * cache directory or on any error, and callers then skip disk caching.
     */
    private static File diskFile(Context ctx, String url) {
        try {
            java.io.File base = ctx.getCacheDir();
            if (base == null) return null;
            java.io.File dir = new java.io.File(base, DISK_DIR);
            if (!dir.exists()) dir.mkdirs();
            // The .png suffix is fixed, and the file holds whatever bytes the server sent.
            return new java.io.File(dir, sha1Hex(url) + ".png");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Produces the hex SHA-1 of the URL's UTF-8 bytes: 20 digest bytes become 40 lowercase hex
     * characters.
     */
    private static String sha1Hex(String s) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                int v = b & 0xff;
                // Bytes below 16 are padded so each byte gives two characters; 0x0a becomes "0a",
                // not "a".
                if (v < 0x10) sb.append('0');
                sb.append(Integer.toHexString(v));
            }
            return sb.toString();
        } catch (Throwable t) {
            // Fallback: hashCode (suficiente para nombrar archivo).
            return String.valueOf(s.hashCode());
        }
    }

    /** Borra del disco los logos con más de DISK_MAX_AGE_MS. Una vez por proceso,
     *  best-effort (errores ignorados). */
    private static void cleanupDiskOnce(Context ctx) {
        if (diskCleanupDone) return;
        diskCleanupDone = true;
        try {
            java.io.File base = ctx.getCacheDir();
            if (base == null) return;
            java.io.File dir = new java.io.File(base, DISK_DIR);
            if (!dir.exists()) return;
            java.io.File[] files = dir.listFiles();
            if (files == null) return;
            long now = System.currentTimeMillis();
            for (java.io.File f : files) {
                try {
                    // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so
                    // DISK_MAX_AGE_MS must be built from long literals. Age is measured from the
                    // last-modified time, and any file in the folder qualifies, leftover .tmp
                    // files included.
                    if (f.isFile() && (now - f.lastModified()) > DISK_MAX_AGE_MS) {
                        f.delete();
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    private static void sleepQuietly(long ms) {
        // An interrupt only ends the wait early, and the next attempt still runs.
        try { Thread.sleep(ms); } catch (Throwable ignored) {}
    }

    /**
     * A null overlay is allowed, and errors from the view are swallowed.
     */
    private static void hideLetter(TextView letterFallback) {
        if (letterFallback != null) {
            try { letterFallback.setVisibility(View.GONE); } catch (Throwable ignored) {}
        }
    }

    private static void showLetter(TextView letterFallback) {
        if (letterFallback != null) {
            try { letterFallback.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
        }
    }

    /**
     * Los carteles (posters/portadas) se renderizan CORTADOS a llenar el marco
     * (CENTER_CROP).
     */
    public static void loadCoverInto(final ImageView image, String url) {
        // A maxPx of 0 gives a full-size decode with no sampling.
        loadCoverInto(image, url, 0);
    }

    /**
     * Igual que loadCoverInto pero acota el lado mayor al DECODIFICAR según
     * maxPx (0 = sin límite). Misma tag anti-rebote.
     */
    public static void loadCoverInto(final ImageView image, String url, int maxPx) {
        if (image == null) return;
        // Unlike loadInto, there is no letter overlay here and visibility never changes.
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setAdjustViewBounds(false);
        // For a blank URL the tag is reset so pending loads are dropped, but the current bitmap
        // stays in place.
        if (url == null || url.trim().isEmpty()) {
            image.setTag(url);
            return;
        }
        // Clave de caché distinta según maxPx: una versión acotada no debe pisar
        // a la completa ni viceversa. Sufijo "@maxPx" solo cuando se acota.
        final String key = url.trim() + (maxPx > 0 ? ("@" + maxPx) : "");
        image.setTag(key);

        Bitmap cached;
        synchronized (CACHE) { cached = CACHE.get(key); }
        if (cached != null) {
            if (key.equals(image.getTag())) image.setImageBitmap(cached);
            return;
        }
        // A recycled view drops the previous cover while this one loads.
        image.setImageDrawable(null);

        Context ctx;
        try {
            ctx = image.getContext();
            if (ctx != null) ctx = ctx.getApplicationContext();
        } catch (Throwable t) { return; }
        final Context appCtx = ctx;

        final String fetchUrl = url.trim();
        POOL.execute(new Runnable() {
            @Override public void run() {
                // Sin contexto se salta la caché a disco y se baja directo por HTTP;
                // con contexto, caché a disco normal.
                final Bitmap bmp = (appCtx == null)
                        ? downloadBitmap(fetchUrl, maxPx)
                        : loadBitmap(fetchUrl, appCtx, maxPx);
                // On failure the view stays empty and nothing is cached.
                if (bmp == null) return;
                // The bitmap is cached under the key that may carry the "@maxPx" suffix, such as
                // url@300, while the disk lookup used fetchUrl without it.
                synchronized (CACHE) { CACHE.put(key, bmp); }
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        try {
                            if (key.equals(image.getTag())) image.setImageBitmap(bmp);
                        } catch (Throwable ignored) {}
                    }
                });
            }
        });
    }
}
