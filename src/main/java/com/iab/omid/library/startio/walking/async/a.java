/*
 * Base for background tasks that carry a private copy of a session-ID set, a JSON payload and a
 * timestamp for subclasses to deliver.
 */
package com.iab.omid.library.startio.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a extends b {

    protected final HashSet c;
    protected final long e;
    protected final JSONObject d;

    public a(b.Delegate delegate, HashSet sessionIds, JSONObject jsonObject, long timestamp) {
        super(delegate);
        this.c = new HashSet(sessionIds);
        this.d = jsonObject;
        this.e = timestamp;
    }
}
