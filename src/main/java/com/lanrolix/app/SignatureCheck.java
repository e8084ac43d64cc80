/*
 * Checks the certificates the installed package is signed with and reports whether any of them has
 * a subject of the Android debug keystore or the AOSP test keys. isOfficial reads the signatures
 * from PackageManager, decodes each as X.509 and passes its subject to isUnofficialSubject. A
 * package with no signatures, or any error while reading them, counts as official. showBlockScreen
 * replaces an Activity's content with a notice whose only button closes that Activity.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Signature part of SecurityCheck. A package signed with a debug or AOSP test certificate is a
 * rebuilt copy, not the published app. As in SecurityCheck, a signature that can't be read is
 * not held against the app.
 */
final class SignatureCheck {

    private SignatureCheck() {}

    @SuppressWarnings("deprecation")
    static boolean isOfficial(Context context) {
        try {
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // No signature data counts as official, not as unofficial.
            if (pi.signatures == null) return true;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Signature s : pi.signatures) {
                X509Certificate cert = (X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(s.toByteArray()));
                // One matching certificate is enough to return false; getName gives the subject as
                // comma-separated attributes, e.g. "CN=Android Debug,O=Android,C=US".
                if (isUnofficialSubject(cert.getSubjectX500Principal().getName())) return false;
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /** Debug keystores and the AOSP test keys carry these subjects. */
    static boolean isUnofficialSubject(String subject) {
        // A null subject never counts as unofficial.
        if (subject == null) return false;
        return subject.contains("CN=Android Debug")
                || (subject.contains("O=Android") && subject.contains("CN=Android")
                    && subject.contains("android@android.com"));
    }

    /** Replaces the screen with a notice; nothing on it leads into the app. */
    static void showBlockScreen(final Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0A0A0A);
        // 24 dp converted to pixels, e.g. 72 px at density 3.0.
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(activity);
        title.setText("Copia no oficial");
        title.setTextColor(0xFFD4AF37);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        TextView body = new TextView(activity);
        body.setText("Esta copia de la app fue modificada o se ejecuta en un entorno no permitido. "
                + "Instala la versión oficial para continuar.");
        body.setTextColor(Color.WHITE);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, pad / 2, 0, pad);
        TextView close = new TextView(activity);
        close.setText("Cerrar");
        close.setTextColor(0xFF0A0A0A);
        close.setBackgroundResource(R.drawable.btn_gold);
        close.setPadding(pad, pad / 2, pad, pad / 2);
        close.setOnClickListener(new android.view.View.OnClickListener() {
            // Finishes only the Activity that was passed in.
            @Override public void onClick(android.view.View v) { activity.finish(); }
        });
        root.addView(title);
        root.addView(body);
        root.addView(close);
        activity.setContentView(root);
    }
}
