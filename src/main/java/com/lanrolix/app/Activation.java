/*
 * Keeps access state in the lanrolix_prefs SharedPreferences and uses FirebaseAccess for three
 * flows. A phone creates a six-digit pair code, a TV claims that code and registers itself under
 * pairedTvs, and a premium code sets the local premium flag. Remote calls report through
 * callbacks, and local preferences are written only after the matching remote write succeeds.
 * Activating access or redeeming premium pushes the new expiry and flag to each TV owned by this
 * device, on a background thread. isPhoneActive, remainingMs, isTvPairedActiveLocal and
 * checkTvPairing return fixed values and read no stored state.
 */
package com.lanrolix.app;

import android.content.Context;

/**
 * Activation, pair-code and premium-code handling backed by Firebase.
 *
 * Keys stored in Firebase:
 *   /premiumCodes/<code> = {used}
 *   /pairCodes/<code>    = {expiryMs, used, ownerDeviceId, premium}
 *   /pairedTvs/<tvDeviceId> = {ownerDeviceId, expiryMs, premium}
 */
public final class Activation {

    public static final boolean FREE_ACCESS = true;
    private static final String PREFS_NAME = "lanrolix_prefs";
    private static final String KEY_EXPIRY_MS = "act_expiry_ms";
    private static final String KEY_DEVICE_ID = "act_device_id";
    private static final String KEY_PREMIUM = "act_premium";
    private static final String KEY_PAIR_CODE = "act_pair_code";
    private static final String KEY_PAIR_CODE_EXPIRY = "act_pair_code_expiry";
    private static final String KEY_TV_OWNER = "tv_paired_owner";
    private static final String KEY_TV_EXPIRY_MS = "tv_paired_expiry_ms";
    private static final String KEY_TV_PREMIUM = "tv_paired_premium";

    public static final int CODE_OK = 0;
    public static final int CODE_INVALID = 1;
    public static final int CODE_USED = 2;
    public static final int CODE_EXPIRED = 3;
    public static final int CODE_NETWORK_ERROR = 4;

    private Activation() {}

    public static boolean isPremium(Context ctx) {
        // Mode 0 is MODE_PRIVATE. Any failure reading preferences counts as not premium.
        try { return ctx.getSharedPreferences(PREFS_NAME, 0).getBoolean(KEY_PREMIUM, false); }
        catch (Throwable t) { return false; }
    }

    /**
     * Only ever writes true; no method here clears the flag.
     */
    private static void setPremium(Context ctx) {
        try {
            ctx.getSharedPreferences(PREFS_NAME, 0).edit()
                .putBoolean(KEY_PREMIUM, true).apply();
        } catch (Throwable ignored) {}
    }

    // ---- 12-hour own-device access ----
    public static final long HOURS_12_MS = 12L * 60L * 60L * 1000L;

    /**
     * Creates a random UUID on first use and persists it. The same ID is the ownerDeviceId of pair
     * codes and this device's key under pairedTvs. Returns "unknown" if preferences fail.
     */
    public static String getDeviceId(Context ctx) {
        try {
            android.content.SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, 0);
            String id = p.getString(KEY_DEVICE_ID, null);
            if (id == null || id.isEmpty()) {
                id = java.util.UUID.randomUUID().toString();
                p.edit().putString(KEY_DEVICE_ID, id).apply();
            }
            return id;
        } catch (Throwable t) { return "unknown"; }
    }

    public static boolean isPhoneActive(Context ctx) {
        return true;
    }

    public static long getExpiryMs(Context ctx) {
        // Returns 0 when no expiry has been stored.
        try { return ctx.getSharedPreferences(PREFS_NAME, 0).getLong(KEY_EXPIRY_MS, 0L); }
        catch (Throwable t) { return 0L; }
    }

    public static long remainingMs(Context ctx) {
        return Long.MAX_VALUE;
    }

    public static void activate12h(Context ctx) {
        // Sets the expiry to twelve hours from now rather than extending any remaining time: at t
        // = 1,000 ms the stored expiry is 43,201,000.
        long expiry = System.currentTimeMillis() + HOURS_12_MS;
        try {
            ctx.getSharedPreferences(PREFS_NAME, 0).edit().putLong(KEY_EXPIRY_MS, expiry).apply();
        } catch (Throwable ignored) {}
        // Runs even if the local write failed, and sends the current premium flag along.
        propagateToPairedTvs(ctx, expiry, isPremium(ctx));
    }

    // ---- Pair-code ----

    public static String getPairCode(Context ctx) {
        try {
            android.content.SharedPreferences p = ctx.getSharedPreferences(PREFS_NAME, 0);
            String code = p.getString(KEY_PAIR_CODE, null);
            long exp = p.getLong(KEY_PAIR_CODE_EXPIRY, 0L);
            // A code is returned only while now < stored expiry. An equal timestamp already counts
            // as expired, and a missing expiry of 0 expires any code.
            if (code == null || code.isEmpty()) return null;
            if (System.currentTimeMillis() >= exp) return null;
            return code;
        } catch (Throwable t) { return null; }
    }

    public interface PairCodeCallback { void onResult(String code); }

    public static void ensurePairCode(final Context ctx, final PairCodeCallback cb) {
        String existing = getPairCode(ctx);
        if (existing != null) { cb.onResult(existing); return; }
        generatePairCode(ctx, cb);
    }

    /** Always creates a new pair code and marks the previous one used. */
    public static void generatePairCode(final Context ctx, final PairCodeCallback cb) {
        // A still-valid code is remembered so it can be marked used once the new code is saved. An
        // expired code gives null and is left as is.
        final String oldCode = getPairCode(ctx);
        attemptGenerate(ctx, oldCode, cb, 5);
    }

    private static void attemptGenerate(final Context ctx, final String oldCode,
                                        final PairCodeCallback cb, final int triesLeft) {
        // After five collisions it gives up with null.
        if (triesLeft <= 0) { cb.onResult(null); return; }
        // nextInt(900000) yields 0..899999, so adding 100000 gives 100000..999999: always six
        // digits with no leading zero.
        final String code = String.format("%06d", new java.security.SecureRandom().nextInt(900_000) + 100_000);
        FirebaseAccess.getAsync("pairCodes/" + code, new FirebaseAccess.StringCallback() {
            public void onResult(String body) {
                // Only a body other than null or the literal "null" means the path exists. A null
                // body counts as free here, so the code is written anyway.
                boolean collision = body != null && !body.trim().equals("null");
                if (collision) { attemptGenerate(ctx, oldCode, cb, triesLeft - 1); return; }
                savePairCode(ctx, oldCode, code, cb);
            }
        });
    }

    private static void savePairCode(final Context ctx, final String oldCode,
                                     final String code, final PairCodeCallback cb) {
        // The code inherits the phone's expiry while that is still in the future. Otherwise it
        // gets twelve hours from now, so a phone expiring in 3 h gives a code valid for 3 h.
        long phoneExp = getExpiryMs(ctx);
        long expiry = phoneExp > System.currentTimeMillis() ? phoneExp
                    : System.currentTimeMillis() + HOURS_12_MS;
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("expiryMs", expiry);
            o.put("used", false);
            o.put("ownerDeviceId", getDeviceId(ctx));
            // Premium is snapshotted at creation; claimPairCode copies this value to the TV.
            o.put("premium", isPremium(ctx));
            final String json = o.toString();
            final long expiryFinal = expiry;
            FirebaseAccess.putAsync("pairCodes/" + code, json, new FirebaseAccess.BoolCallback() {
                public void onResult(boolean ok) {
                    // A failed write changes nothing locally, and the previous code stays current.
                    if (!ok) { cb.onResult(null); return; }
                    // Mark previous code used
                    if (oldCode != null && !oldCode.equals(code)) {
                        // The result of marking the old code is not checked.
                        FirebaseAccess.putAsync("pairCodes/" + oldCode + "/used", "true", null);
                    }
                    // Saved locally only after the remote write succeeds, so ensurePairCode will
                    // not reuse a code whose remote write failed.
                    try {
                        ctx.getSharedPreferences(PREFS_NAME, 0).edit()
                            .putString(KEY_PAIR_CODE, code)
                            .putLong(KEY_PAIR_CODE_EXPIRY, expiryFinal).apply();
                    } catch (Throwable ignored) {}
                    cb.onResult(code);
                }
            });
        } catch (Throwable t) { cb.onResult(null); }
    }

    // ---- Premium code redemption ----

    public interface CodeCallback { void onResult(int status); }
    public interface BoolCallback { void onResult(boolean ok); }

    public static void validatePremiumCode(final Context ctx, String code, final CodeCallback cb) {
        // Blank input fails without a network call; surrounding whitespace is trimmed before the
        // lookup.
        if (code == null || code.trim().isEmpty()) { cb.onResult(CODE_INVALID); return; }
        final String clean = code.trim();
        FirebaseAccess.getAsync("premiumCodes/" + clean, new FirebaseAccess.StringCallback() {
            public void onResult(String body) {
                // A null body means a network error, and the literal "null" means no such code.
                if (body == null) { cb.onResult(CODE_NETWORK_ERROR); return; }
                if (body.trim().equals("null")) { cb.onResult(CODE_INVALID); return; }
                boolean used = true;
                // A missing field or an unparsable body counts as used, so only an explicit
                // used:false goes on.
                try { used = new org.json.JSONObject(body).optBoolean("used", true); }
                catch (Throwable t) { used = true; }
                if (used) { cb.onResult(CODE_USED); return; }
                // Mark used
                FirebaseAccess.putAsync("premiumCodes/" + clean + "/used", "true", new FirebaseAccess.BoolCallback() {
                    public void onResult(boolean ok) {
                        if (!ok) { cb.onResult(CODE_NETWORK_ERROR); return; }
                        // The local flag is set only after the used mark is stored.
                        setPremium(ctx);
                        // Bump tv-paired premium too
                        propagateToPairedTvs(ctx, getExpiryMs(ctx), true);
                        cb.onResult(CODE_OK);
                    }
                });
            }
        });
    }

    // ---- TV pairing check ----

    /** Returns the locally stored premium flag of the paired TV. */
    public static boolean isTvPairedPremium(Context ctx) {
        try { return ctx.getSharedPreferences(PREFS_NAME, 0).getBoolean(KEY_TV_PREMIUM, false); }
        catch (Throwable t) { return false; }
    }
    /**
     * Clamps to 0 once past, and also when no pairing was stored.
     */
    public static long getTvPairedRemainingMs(Context ctx) {
        try {
            long e = ctx.getSharedPreferences(PREFS_NAME, 0).getLong(KEY_TV_EXPIRY_MS, 0L);
            long remaining = e - System.currentTimeMillis();
            return remaining > 0 ? remaining : 0;
        } catch (Throwable t) { return 0L; }
    }

    /**
     * Both return true whatever is stored; TvPairingCheckCallback reports the first as its result.
     */
    public static boolean isTvPairedActiveLocal(Context ctx) { return true; }
    public static void checkTvPairing(Context ctx, BoolCallback cb) { cb.onResult(true); }

    public static void claimPairCode(final Context ctx, String code, final CodeCallback cb) {
        // Only the trimmed length is checked locally; a six-character non-numeric code is looked
        // up in Firebase like any other.
        if (code == null || code.trim().length() != 6) { cb.onResult(CODE_INVALID); return; }
        final String clean = code.trim();
        FirebaseAccess.getAsync("pairCodes/" + clean, new FirebaseAccess.StringCallback() {
            public void onResult(String body) {
                if (body == null) { cb.onResult(CODE_NETWORK_ERROR); return; }
                if (body.trim().equals("null")) { cb.onResult(CODE_INVALID); return; }
                // These defaults survive a parse failure, so an unreadable record is reported as
                // CODE_USED.
                String owner = null; long exp = 0; boolean used = true; boolean premium = false;
                try {
                    org.json.JSONObject o = new org.json.JSONObject(body);
                    owner = o.optString("ownerDeviceId", null);
                    exp = o.optLong("expiryMs", 0);
                    used = o.optBoolean("used", true);
                    premium = o.optBoolean("premium", false);
                } catch (Throwable ignored) {}
                // Single-use: if used=true, reject subsequent TVs
                if (used) { cb.onResult(CODE_USED); return; }
                // A missing owner or a missing expiry of 0 is treated as expired.
                if (owner == null || owner.isEmpty() || System.currentTimeMillis() >= exp) {
                    cb.onResult(CODE_EXPIRED); return;
                }
                // Marks the code used before writing pairedTvs, so a TV that reads the code
                // afterwards gets CODE_USED.
                markCodeUsedAndPair(ctx, clean, owner, exp, premium, cb);
            }
        });
    }

    private static void markCodeUsedAndPair(final Context ctx, final String clean, final String owner,
                                            final long exp, final boolean premium, final CodeCallback cb) {
        FirebaseAccess.putAsync("pairCodes/" + clean + "/used", "true", new FirebaseAccess.BoolCallback() {
            public void onResult(boolean ok) {
                if (!ok) { cb.onResult(CODE_NETWORK_ERROR); return; }
                try {
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("ownerDeviceId", owner); o.put("expiryMs", exp); o.put("premium", premium);
                    // The TV registers under its own device ID with the phone's owner ID, expiry
                    // and premium flag; propagateToPairedTvs later finds it by ownerDeviceId.
                    FirebaseAccess.putAsync("pairedTvs/" + getDeviceId(ctx), o.toString(),
                        new FirebaseAccess.BoolCallback() {
                            public void onResult(boolean ok2) {
                                if (ok2) {
                                    // Local pairing state is written only after both remote writes
                                    // succeed.
                                    try { ctx.getSharedPreferences(PREFS_NAME, 0).edit()
                                        .putString(KEY_TV_OWNER, owner)
                                        .putLong(KEY_TV_EXPIRY_MS, exp)
                                        .putBoolean(KEY_TV_PREMIUM, premium).apply(); }
                                    catch (Throwable ignored) {}
                                    cb.onResult(CODE_OK);
                                } else cb.onResult(CODE_NETWORK_ERROR);
                            }
                        });
                } catch (Throwable t) { cb.onResult(CODE_NETWORK_ERROR); }
            }
        });
    }

    private static void propagateToPairedTvs(Context ctx, long newExpiry, boolean premium) {
        // FirebaseAccess.request returns its response directly, so the whole loop runs on a new
        // thread, not on the caller's.
        new Thread(new Runnable() { public void run() {
            try {
                // Fetches the entire pairedTvs tree and filters it on the client by ownerDeviceId.
                String resp = FirebaseAccess.request("GET", "pairedTvs", null);
                if (resp == null || resp.trim().equals("null")) return;
                org.json.JSONObject all = new org.json.JSONObject(resp);
                String myId = getDeviceId(ctx);
                java.util.Iterator<String> it = all.keys();
                while (it.hasNext()) {
                    String tvId = it.next();
                    try {
                        org.json.JSONObject tv = all.optJSONObject(tvId);
                        if (tv == null) continue;
                        // Errors for one TV are skipped, and the results of both PUTs are not
                        // checked.
                        if (myId.equals(tv.optString("ownerDeviceId", ""))) {
                            // Values are sent as raw JSON literals: a number and true or false.
                            FirebaseAccess.request("PUT", "pairedTvs/" + tvId + "/expiryMs", String.valueOf(newExpiry));
                            FirebaseAccess.request("PUT", "pairedTvs/" + tvId + "/premium", premium ? "true" : "false");
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable ignored) {}
        }}).start();
    }
}
