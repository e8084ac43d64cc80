/*
 * Builds a processor whose own JSON is made by utils.c.a from four zeros and tagged with e.a().
 * Its children are the distinct root views of the sessions in the internal.d registry, sorted by
 * h.d(). That list is rebuilt on every traversal, and each root is passed to the traversal handler
 * together with the wrapped delegate.
 */
package com.iab.omid.library.startio.processor;

import android.view.View;

import com.iab.omid.library.startio.utils.e;
import com.iab.omid.library.startio.utils.h;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;

import org.json.JSONObject;

public class c implements a {

    private final a a;

    public c(a delegate) {
        this.a = delegate;
    }

    @Override
    public JSONObject a(View rootView) {
        JSONObject jsonObject = com.iab.omid.library.startio.utils.c.a(0, 0, 0,0);
        com.iab.omid.library.startio.utils.c.a(jsonObject, e.a());
        return jsonObject;
    }

    /**
     * Returns an empty list when the registry is absent. It skips sessions with a null view, views
     * for which h.g is false, and null roots.
     */
    ArrayList<View> a() {
        ArrayList<View> rootlessViews = new ArrayList<>();

        com.iab.omid.library.startio.internal.d registry = com.iab.omid.library.startio.internal.d.c();

        if (registry == null) {
            return rootlessViews;
        }

        Collection<com.iab.omid.library.startio.adsession.a> sessions = registry.a();

        // Identity semantics collapse sessions that share a root by reference. The capacity is 3 +
        // 2n, so 4 sessions give 11.
        IdentityHashMap<View, View> exclude = new IdentityHashMap<>(3 + (sessions.size() << 1));
        for (com.iab.omid.library.startio.adsession.a session : sessions) {
            View rootView = session.e();

            if (rootView == null) {
                continue;
            }

            if (!h.g(rootView)) {
                continue;
            }

            View v = rootView.getRootView();

            if (v == null) {
                continue;
            }

            if (exclude.containsKey(v)) {
                continue;
            }

            exclude.put(v, v);

            float z = h.d(v);

            // Insertion sort from the tail: it stops at the first earlier view whose h.d() is <=
            // z, so equal values keep arrival order. With values [1, 3, 5] and z = 3, it skips 5
            // and stops at 3, giving index 2 and [1, 3, 3, 5].
            int index = rootlessViews.size();

            // find the insertion point that keeps the list ordered by h.d()
            while (index > 0) {
                View view2 = rootlessViews.get(index - 1);
                if (h.d(view2) <= z) {
                    break;
                }
                index--;
            }

            rootlessViews.add(index, v);
        }

        return rootlessViews;
    }

    @Override
    public void a(View rootView, JSONObject jsonOut, a.TraversalHandler traversalHandler, boolean isStartPhase, boolean isHiddenByCover) {
        // rootView and isStartPhase are not used; each collected root is visited with delegate a.
        for (View v : a()) {
            traversalHandler.a(v, a, jsonOut, isHiddenByCover);
        }
    }

}
