/*
 * Keeps favourite channel ids as one string set in a private SharedPreferences file, and each
 * change rewrites the whole set.
 */
package com.lanrolix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Persistencia de favoritos en SharedPreferences como un conjunto de ids.
 */
public final class FavoritesStore {

    private static final String PREFS = "lanrolix_favs";
    private static final String KEY_IDS = "fav_ids";

    private FavoritesStore() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns a mutable copy, or an empty set when nothing is stored or reading fails.
     */
    public static Set<String> getAll(Context c) {
        try {
            Set<String> s = prefs(c).getStringSet(KEY_IDS, null);
            if (s == null) return new HashSet<>();
            return new HashSet<>(s); // copia, no mutar la vista del prefs
        } catch (Throwable t) {
            return new HashSet<>();
        }
    }

    public static boolean isFavorite(Context c, String channelId) {
        // A null context or a null or empty id is never a favourite.
        if (c == null || channelId == null || channelId.isEmpty()) return false;
        return getAll(c).contains(channelId);
    }

    public static void setFavorite(Context c, String channelId, boolean fav) {
        if (c == null || channelId == null || channelId.isEmpty()) return;
        try {
            // The change is made on a copy and stored as a new set, so the set held by the
            // preferences is never edited in place.
            Set<String> all = getAll(c);
            if (fav) all.add(channelId);
            else all.remove(channelId);
            prefs(c).edit().putStringSet(KEY_IDS, all).apply();
        } catch (Throwable ignored) {
        }
    }

    /** @return el nuevo estado tras alternar */
    public static boolean toggle(Context c, String channelId) {
        // Reads the current state, writes its opposite and returns the new state.
        boolean now = !isFavorite(c, channelId);
        setFavorite(c, channelId, now);
        return now;
    }
}
