/*
 * Static helpers. One wraps a WebView's existing client in b, on API 26 and up, when attestation
 * allows it. The other recognises omid-native URLs and hands them to internal.k.
 */
package com.iab.omid.library.startio.webviewclient;

import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iab.omid.library.startio.attestation.c;
import com.iab.omid.library.startio.internal.h;
import com.iab.omid.library.startio.internal.k;

public abstract class a {

    public static void a(WebView webView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // WebView.getWebViewClient() requires API 26

        // Leaves the client untouched unless attestation.c, built from h.b().a(), reports b() as
        // true.
        if (!c.a(h.b().a()).b()) return;
        
        WebViewClient webViewClient = webView.getWebViewClient();

        webView.setWebViewClient(new b(webViewClient));
    }

    public static boolean a(String url) {
        if (url == null) return false;
        // Cheap prefix test before parsing; the parsed scheme must then match exactly. Any
        // exception from parsing or from k.b makes the result false.
        if (!url.startsWith("omid-native")) return false;

        try {
            Uri uri = Uri.parse(url);
            if (!"omid-native".equals(uri.getScheme())) return false;                    

            k.b(uri);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
