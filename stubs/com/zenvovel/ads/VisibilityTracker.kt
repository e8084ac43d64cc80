// Stand-in for the Zenvovel ad SDK (not available here): reports an impression once the view
// has been shown for the handler's minimum time.
package com.zenvovel.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.zenvovel.ads.visibility.models.ImpressionHandler

class VisibilityTracker(private val context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var check: Runnable? = null

    fun start(view: View, impression: ImpressionHandler) {
        stop()
        val r = object : Runnable {
            override fun run() {
                if (impression.isImpressionDelivered) return
                if (view.isShown) {
                    impression.onImpression(view)
                    impression.setImpressionDelivered()
                } else {
                    handler.postDelayed(this, impression.impressionMinTimeViewed.toLong())
                }
            }
        }
        check = r
        handler.postDelayed(r, impression.impressionMinTimeViewed.toLong())
    }

    fun stop() {
        check?.let { handler.removeCallbacks(it) }
        check = null
    }
}
