// Stand-in for the Zenvovel ad SDK (not available here): what the visibility tracker reports to.
package com.zenvovel.ads.visibility.models

import android.view.View

interface ImpressionHandler {
    var isImpressionDelivered: Boolean
    val impressionMinPercentageViewed: Int
    val impressionMinTimeViewed: Int
    val impressionMinVisiblePx: Int?
    fun onImpression(view: View)
    fun setImpressionDelivered() { isImpressionDelivered = true }
}
