package com.lanrolix.app;

import android.content.Context;

/** Authentication for database reads, from the string resource database_auth. */
final class FirebaseAuth {

    private FirebaseAuth() {}

    /**
     * Query suffix for an authenticated read: "?auth=TOKEN", or "" when the database is read
     * without a token (database_auth empty). Null when no context is available.
     */
    static String authSuffix() {
        Context c = FirebaseAccess.appContext();
        if (c == null) return null;
        String token = c.getString(R.string.database_auth).trim();
        return token.isEmpty() ? "" : "?auth=" + token;
    }
}
