// Stand-in for the Zenvovel ad SDK (not available here): ids of the views a native ad layout binds.
package com.zenvovel.ads.natives

class NativeAdViewBinder(
    val layoutId: Int,
    val headlineTextViewId: Int?,
    val advertiserTextViewId: Int? = null,
    val bodyTextViewId: Int? = null,
    val callToActionButtonId: Int? = null,
    val iconImageViewId: Int? = null,
    val mediaContentViewId: Int? = null,
    val adChoicesContentViewId: Int? = null,
    val optionsContentViewId: Int? = null,
    val priceTextViewId: Int? = null,
    val ratingContentViewId: Int? = null,
    val storeTextViewId: Int? = null
)
