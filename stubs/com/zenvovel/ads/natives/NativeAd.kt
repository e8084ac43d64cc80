// Stand-in for the Zenvovel ad SDK (not available here): the content of one native ad.
package com.zenvovel.ads.natives

import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View

class NativeAd(val headline: String) {
    class Image(val drawable: Drawable?, val uri: Uri?)
    class MediaContent(val view: View?)

    var adView: NativeAdView? = null
    var advertiser: String? = null
    var body: String? = null
    var callToAction: String? = null
    var icon: Image? = null
    var price: String? = null
    var store: String? = null
    var rating: Double? = null
    var adChoicesView: View? = null
    var optionsView: View? = null
    var mediaContent: MediaContent? = null
    var images: List<Image> = emptyList()
    var isContainerClickable = true
    var clicks = 0

    fun performClick() { clicks++ }
}
