/* Stand-in for the Firebase SDK (not available here): the default app registry. */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized");
        return instance;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        // A repeat call returns the existing app and drops the new options, while Firebase throws
        // because the default app already exists.
        if (instance == null) instance = new FirebaseApp(options);
        return instance;
    }

    public FirebaseOptions getOptions() { return options; }
}
