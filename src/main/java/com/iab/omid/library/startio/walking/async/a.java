package com.iab.omid.library.startio.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public abstract class a extends b {

    protected final HashSet c_2;
    protected final long e;
    protected final JSONObject d_2;

    public a(b.InterfaceC0002b delegate, HashSet sessionIds, JSONObject jsonObject, long timestamp) {
        super(delegate);
        this.c_2 = new HashSet(sessionIds);
        this.d_2 = jsonObject;
        this.e = timestamp;
    }
}
