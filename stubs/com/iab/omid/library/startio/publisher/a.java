/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.publisher;

/** Receives the measured state of an ad session. */
public class a {

    private String last;
    private long lastTimestamp;

    /** A full state. */
    public void a(String state, long timestamp) {
        last = state;
        lastTimestamp = timestamp;
    }

    /** A changed state. */
    public void b(String state, long timestamp) {
        if (timestamp >= lastTimestamp) a(state, timestamp);
    }
}
