/*
 * Fetches the latest published version record over HTTPS, parses it into an UpdateInfo and
 * compares it with the installed package to decide whether to open UpdateActivity. Both entry
 * points run fetchLatest on a new worker thread and post the outcome to the caller's main-thread
 * Handler. check always reports a result, while checkForStartup runs at most once per process and
 * stays silent unless a newer version exists. fetchLatest needs an auth suffix; fetchFrom builds
 * the URL, reads a capped body and hands it to parse, which accepts an object, a quoted string or
 * a bare number. Network and parse failures become null rather than exceptions.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Comprueba si hay una versión más nueva de la app en Firebase RTDB.
 * <p>
 * Lee {@code /appInfo/latestVersion.json}. El JSON esperado es:
 * <pre>{@code {
 *   "versionCode": 3,
 *   "versionName": "1.2",
 *   "apkUrl": "https://...",
 *   "changelog": "..."
 * }}</pre>
 * Si {@code versionCode} no es positivo pero sí hay {@code versionName}, se compara
 * por versiones X.Y.Z. Si hay versión nueva, abre el {@link UpdateActivity}.
 */
public final class UpdateCheck {

    /** Ruta de la versión más reciente en la RTDB. */
    private static final String LATEST_VERSION_PATH = "/appInfo/latestVersion.json";

    /** Guardia para que la comprobación al arranque se lance una sola vez por proceso. */
    private static volatile boolean startupChecked = false;

    /**
     * Private constructor: every member is static, so no instance is needed.
     */
    private UpdateCheck() {}

    /**
     * Resultado de {@link #fetchLatest()}: la última versión publicada.
     */
    public static final class UpdateInfo {
        /**
         * -1 means no version code; isNewer uses the code only when it is above zero and otherwise
         * falls back to versionName.
         */
        public long versionCode = -1L;
        public String versionName;
        /**
         * apkUrl and changelog are carried through to UpdateActivity; nothing in this class reads
         * them.
         */
        public String apkUrl;
        public String changelog;
    }

    /**
     * Lanza la comprobación en segundo plano. Muestra un Toast de "buscando
     * actualización" de inmediato y el resultado al terminar: si hay versión más
     * nueva abre el {@link UpdateActivity}; si no hay update o falla la lectura,
     * Toast "no update". Siempre avisa del resultado (a diferencia de la
     * comprobación al arranque, que es silenciosa).
     */
    public static void check(final Activity activity, final Handler main) {
        // Without an Activity there is nothing to show, and without a Handler the result cannot
        // reach the main thread, so the call does nothing.
        if (activity == null || main == null) return;
        try {
            // A failing Toast is swallowed so the check still runs.
            Toast.makeText(activity, activity.getString(R.string.profile_checking_update),
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {}
        // The network read can block up to the connect and read timeouts, so it runs on a plain
        // worker thread, not the caller's.
        new Thread(new Runnable() {
            @Override public void run() {
                final UpdateInfo info = fetchLatest();
                // showResult touches the Activity and shows Toasts, so it is posted to the main
                // Handler; info may be null here, which showResult reports as no update.
                main.post(new Runnable() {
                    @Override public void run() {
                        showResult(activity, info);
                    }
                });
            }
        }).start();
    }

    /**
     * Comprobación en segundo plano al arranque (una vez por proceso). Si HAY una
     * versión más nueva, lanza el {@link UpdateActivity}. Si no la hay o falla la
     * lectura no muestra nada.
     */
    public static void checkForStartup(final Activity activity, final Handler main) {
        if (activity == null || main == null) return;
        // Test-and-set under the class lock, so two concurrent callers start only one thread; the
        // flag is set before fetching, so later calls are skipped even if this fetch returns
        // nothing.
        synchronized (UpdateCheck.class) {
            if (startupChecked) return;
            startupChecked = true;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    UpdateInfo info = fetchLatest();
                    // No record, or not newer: return without posting anything, which keeps the
                    // startup path silent.
                    if (info == null || !isNewer(info, activity)) return;
                    final UpdateInfo target = info;
                    main.post(new Runnable() {
                        @Override public void run() {
                            try {
                                // The Activity may have finished while the fetch ran, so the
                                // update screen is opened only from one still alive.
                                if (!activity.isFinishing()) UpdateActivity.open(activity, target);
                            } catch (Throwable ignored) {}
                        }
                    });
                } catch (Throwable ignored) {}
            }
        }).start();
    }

    /**
     * GET a {@code /appInfo/latestVersion.json} contra la RTDB.
     * Si la versión no se puede leer (null, vacío o no es el JSON esperado)
     * devuelve {@code null}.
     */
    public static UpdateInfo fetchLatest() {
        // The suffix is appended to the request URL; null means no authentication is available, so
        // no request is made.
        String authSuffix = FirebaseAuth.authSuffix();
        if (authSuffix == null) {
            // Sin auth no podemos consultar las rutas autenticadas → no hay update.
            return null;
        }
        return fetchFrom(LATEST_VERSION_PATH, authSuffix);
    }

    /**
     * GET a {@code path} + {@code authSuffix} contra la RTDB.
     * Si la versión no se puede leer (null, vacío o no es el JSON esperado)
     * devuelve {@code null}.
     */
    static UpdateInfo fetchFrom(String path, String authSuffix) {
        if (path == null || path.isEmpty() || authSuffix == null) return null;
        // authSuffix goes straight after the path, with no separator added here.
        String urlStr = FirebaseAccess.baseUrl() + path + authSuffix;
        HttpURLConnection c = null;
        InputStream is = null;
        try {
            URL url = new URL(urlStr);
            c = (HttpURLConnection) url.openConnection();
            // 8000 ms for connecting and for each read keeps a stalled connection from holding the
            // worker thread indefinitely.
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("GET");
            c.connect();
            // Any status other than 200, such as 404 or 401, is treated as no record.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            is = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            int total = 0;
            // The read runs before the size test, so once total reaches 8192 the chunk just read
            // is discarded; the kept body is at most 8191 + 1024 = 9215 bytes.
            while ((n = is.read(buf)) != -1 && total < 8192) {
                out.write(buf, 0, n);
                total += n;
            }
            String body = out.toString("UTF-8").trim();
            return parse(body);
        } catch (Throwable ignored) {
            return null;
        } finally {
            // Closing the stream and then disconnecting runs on every exit from the try, including
            // the early return on a non-200 status.
            if (is != null) try { is.close(); } catch (Throwable ignored) {}
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Parsea un body JSON en {@link UpdateInfo}.
     */
    static UpdateInfo parse(String body) {
        if (body == null) return null;
        body = body.trim();
        // Firebase devuelve "null" (sin comillas) cuando no hay dato en la ruta.
        if (body.isEmpty() || body.equals("null")) return null;
        try {
            // Object form: missing keys leave versionCode at -1 and the text fields at null.
            if (body.startsWith("{")) {
                JSONObject o = new JSONObject(body);
                UpdateInfo info = new UpdateInfo();
                info.versionCode = o.optLong("versionCode", -1L);
                info.versionName = optText(o, "versionName");
                info.apkUrl = optText(o, "apkUrl");
                info.changelog = optText(o, "changelog");
                // The record needs a positive code or a non-empty name; for example an object
                // holding only apkUrl returns null because isNewer would have nothing to compare.
                if (info.versionCode <= 0L && info.versionName == null) return null;
                return info;
            }
            if (body.length() >= 2 && body.startsWith("\"") && body.endsWith("\"")) {
                // Versión escrita directamente como string JSON entre comillas.
                String version = body.substring(1, body.length() - 1).trim();
                // Empty or blank quotes give null instead of an empty versionName.
                if (version.isEmpty()) return null;
                UpdateInfo info = new UpdateInfo();
                info.versionName = version;
                return info;
            }
            // Código de versión numérico guardado directamente en la ruta.
            long code = Long.parseLong(body);
            // Anything that is not a number, such as an array or true, makes parseLong throw and
            // the catch returns null; a zero or negative code is kept here, but isNewer then
            // reports not newer.
            UpdateInfo info = new UpdateInfo();
            info.versionCode = code;
            return info;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Lee un campo String del JSON. Devuelve {@code null} si la clave no existe,
     * es vacía o no se puede leer.
     */
    private static String optText(JSONObject o, String key) {
        try {
            // With a null fallback a missing key returns null; a JSON number comes back as its
            // text, so 1.2 becomes "1.2".
            String raw = o.optString(key, null);
            if (raw == null) return null;
            String trimmed = raw.trim();
            // Whitespace-only values count as absent, so parse's code-or-name check treats them
            // like a missing field.
            return trimmed.isEmpty() ? null : trimmed;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Decide si {@code info} es una versión más nueva.
     * <p>
     * Se prefiere {@code versionCode}: si {@code info.versionCode} es positivo se
     * compara contra el {@code versionCode} instalado. Si no, se compara el
     * {@code versionName} publicado contra el {@code versionName} instalado con
     * {@link #compareVersions(String,String)}.
     */
    static boolean isNewer(UpdateInfo info, Activity activity) {
        // Fallbacks if the package lookup fails: code -1 makes any positive published code compare
        // as not newer, and "1.2" against "?" compares "1" with "?" lexically, giving a negative
        // result.
        String currentName = "?";
        long currentCode = -1L;
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            currentName = pi.versionName != null ? pi.versionName : "?";
            // The installed int versionCode is widened to long for comparison with the published
            // code.
            currentCode = pi.versionCode;
        } catch (Throwable ignored) {}
        return isNewer(info, currentCode, currentName);
    }

    /** Núcleo de {@link #isNewer(UpdateInfo,Activity)} con valores ya resueltos. */
    static boolean isNewer(UpdateInfo info, long currentCode, String currentName) {
        if (info == null) return false;
        // A positive published code decides alone, even when versionName is also set; a negative
        // currentCode gives false. Example: published 3 vs installed 2 is newer, 3 vs 3 is not.
        if (info.versionCode > 0L) {
            return currentCode >= 0L && info.versionCode > currentCode;
        }
        // Reached only when the published code is 0 or less; for example "1.10" vs "1.9" compares
        // 10 with 9 and is newer.
        return info.versionName != null && currentName != null
                && compareVersions(info.versionName, currentName) > 0;
    }

    /**
     * Muestra el resultado de la consulta: el {@link UpdateActivity} si hay una
     * versión más nueva y, si no (sin update o fallo de consulta), un Toast de
     * "no update".
     */
    private static void showResult(Activity activity, UpdateInfo info) {
        try {
            // Checked on the main thread after the fetch, since the user may have left the screen
            // in the meantime.
            if (activity == null || activity.isFinishing()) return;
            // A failed fetch (null) and an up-to-date install both fall through to the same
            // no-update Toast.
            if (info != null && isNewer(info, activity)) {
                UpdateActivity.open(activity, info);
            } else {
                Toast.makeText(activity, activity.getString(R.string.profile_no_update),
                        Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Compara dos versiones tipo "X.Y.Z" (variantes con más o menos
     * partes). Devuelve >0 si {@code a > b}, 0 si son iguales y <0 si {@code a < b}.
     * <p>
     * Cada parte numérica se parsea; si alguna no es entero cae a comparación léxica.
     */
    static int compareVersions(String a, String b) {
        try {
            // split takes a regex, so the dot is escaped; "1.2.3" gives three parts.
            String[] ap = a.split("\\.");
            String[] bp = b.split("\\.");
            // Missing parts count as "0", so "1.2" equals "1.2.0" and "1.2.1" is greater than
            // "1.2".
            int n = Math.max(ap.length, bp.length);
            for (int i = 0; i < n; i++) {
                String as = i < ap.length ? ap[i] : "0";
                String bs = i < bp.length ? bp[i] : "0";
                int ai, bi;
                try {
                    ai = Integer.parseInt(as);
                    bi = Integer.parseInt(bs);
                } catch (NumberFormatException nfe) {
                    // Partes no numéricas: comparación léxica para no lanzar.
                    int cmp = as.compareTo(bs);
                    // Only the first differing part matters; for example "1.2b" vs "1.2a" returns
                    // compareTo's positive value at the second part.
                    if (cmp != 0) return cmp;
                    continue;
                }
                // Numeric parts give -1 or 1, while the lexical branch returns compareTo's raw
                // difference; callers only test the sign.
                if (ai != bi) return ai < bi ? -1 : 1;
            }
            return 0;
        } catch (Throwable ignored) {
            // A null argument or any other error counts as equal, which isNewer reads as not
            // newer.
            return 0;
        }
    }
}
