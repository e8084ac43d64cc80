/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.adsession;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.UUID;

/** An ad session: its id, the ad view it measures and where its state goes. */
public class a {

    private final String id = UUID.randomUUID().toString();
    private final WeakReference<View> adView;
    private final com.iab.omid.library.startio.publisher.a publisher = new com.iab.omid.library.startio.publisher.a();

    public a(View adView) {
        this.adView = new WeakReference<View>(adView);
    }

    public String c() { return id; }

    public com.iab.omid.library.startio.publisher.a d() { return publisher; }

    public View e() { return adView.get(); }
}
