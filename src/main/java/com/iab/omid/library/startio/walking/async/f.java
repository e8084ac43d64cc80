/*
 * Works like its sibling task, but before serializing it compares the payload with b.a() through
 * utils.c.h. If that returns true, the task yields null and no session is updated. Otherwise it
 * stores the payload with b.a(d) and delivers the string to d().b of the matching sessions.
 */
package com.iab.omid.library.startio.walking.async;

import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class f extends a {

    public f(b.Delegate delegate, HashSet sessionIdSet, JSONObject jsonDataObj, long timestamp) {
        super(delegate, sessionIdSet, jsonDataObj, timestamp);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return a(params);
    }

    @Override
    protected void onPostExecute(Object dataObject) {
        a((String) dataObject);
    }

    protected String a(Object... params) {
        if (com.iab.omid.library.startio.utils.c.h(d, b.a())) {
            return null;
        }

        // Recorded only when utils.c.h returned false, so the next task compares against this
        // payload.
        b.a(d);

        return d.toString();
    }

    @Override
    protected void a(String data) {
        // A null result from a() arrives here; the empty check skips delivery but still runs the
        // superclass step.
        if (!TextUtils.isEmpty(data)) {
            b(data);
        }

        super.a(data);
    }

    private void b(String data) {
        com.iab.omid.library.startio.internal.d registry = com.iab.omid.library.startio.internal.d.c();

        if (registry == null) {
            return;
        }

        for (com.iab.omid.library.startio.adsession.a session : registry.b()) {
            if (c.contains(session.c())) {
                session.d().b(data, e);
            }
        }
    }

}
