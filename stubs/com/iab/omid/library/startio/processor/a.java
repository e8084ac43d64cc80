/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.processor;

import android.view.View;

import org.json.JSONObject;

/** A view-tree processor: its state as JSON, and a walk over the views it covers. */
public interface a {

    JSONObject a(View rootView);

    void a(View rootView, JSONObject jsonOut, TraversalHandler traversalHandler, boolean isStartPhase, boolean isHiddenByCover);

    /** Receives each child view the walk reaches. */
    interface TraversalHandler {
        void a(View view, com.iab.omid.library.startio.processor.a processor, JSONObject jsonOut, boolean isHiddenByCover);
    }
}
