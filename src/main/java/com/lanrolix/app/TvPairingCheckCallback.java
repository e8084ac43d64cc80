/*
 * Bridges FirebaseAccess's string callback to Activation's boolean callback, keeping the paired-TV
 * preference keys in step with the server record.
 */
package com.lanrolix.app;

import android.content.Context;

import org.json.JSONObject;

/** Stores the paired-TV state from a pairedTvs response locally and reports whether the pairing is active. */
class TvPairingCheckCallback implements FirebaseAccess.StringCallback {

    final Activation.BoolCallback cb;
    final Context ctx;

    TvPairingCheckCallback(Activation.BoolCallback cb, Context ctx) {
        this.cb = cb;
        this.ctx = ctx;
    }

    @Override
    public void onResult(String body) {
        // A null body reports the local check without writing. A literal "null", meaning no
        // record, reports false and leaves the stored values in place.
        if (body == null) { cb.onResult(Activation.isTvPairedActiveLocal(ctx)); return; }
        if (body.trim().equals("null")) { cb.onResult(false); return; }
        try {
            JSONObject o = new JSONObject(body);
            long exp = o.optLong("expiryMs", 0L);
            boolean premium = o.optBoolean("premium", false);
            String owner = o.optString("ownerDeviceId", "");
            // These key names must match Activation's private constants, because isTvPairedPremium
            // and getTvPairedRemainingMs read them.
            ctx.getSharedPreferences("lanrolix_prefs", 0).edit()
                .putString("tv_paired_owner", owner)
                .putLong("tv_paired_expiry_ms", exp)
                .putBoolean("tv_paired_premium", premium).apply();
        } catch (Throwable ignored) {}
        // Parse failures are ignored, and the result still comes from the local check, which
        // returns true.
        cb.onResult(Activation.isTvPairedActiveLocal(ctx));
    }
}
