/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.walking.async;

import android.os.AsyncTask;

import org.json.JSONObject;

/** A background step of the tree walk; it reports to its delegate when done. */
public abstract class b extends AsyncTask {

    /** Holds the last published state. */
    public interface Delegate {
        JSONObject a();
        void a(JSONObject state);
    }

    protected final Delegate b;
    public b(Delegate delegate) { this.b = delegate; }

    /** The step is over; the state it published stays with the delegate. */
    protected void a(String data) {}
}
