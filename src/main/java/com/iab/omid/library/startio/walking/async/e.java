/*
 * Serializes its JSON payload in doInBackground. On onPostExecute it hands the string and
 * timestamp to d().a of every registry session whose c() is in the copied ID set, then passes the
 * string to the superclass step. Delivery is skipped when the registry is absent, but the
 * superclass step still runs.
 */
package com.iab.omid.library.startio.walking.async;

import java.util.HashSet;

import org.json.JSONObject;

public class e extends a {

    public e(b.Delegate delegate, HashSet sessionIdSet, JSONObject jsonDataObj, long timestamp) {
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
        return d.toString();
    }

    @Override
    protected void a(String data) {
        b(data);

        super.a(data);
    }

    private void b(String data) {
        com.iab.omid.library.startio.internal.d registry = com.iab.omid.library.startio.internal.d.c();

        if (registry == null) {
            return;
        }

        for (com.iab.omid.library.startio.adsession.a session : registry.b()) {
            // Session membership is tested by c(), matched against the IDs copied at construction.
            if (c.contains(session.c())) {
                session.d().a(data, e);
            }
        }
    }

}
