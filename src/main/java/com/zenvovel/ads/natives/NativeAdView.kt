/*
 * Fills a layout inflated from the binder with a NativeAd's content and reports an impression once
 * that layout has been visible long enough. render first calls recycle, which cancels pending
 * image loads, clears click listeners, stops the visibility tracker, resets the impression flag
 * and puts mainView back as this frame's direct child. It then shows or hides each bound view and
 * starts a VisibilityTracker on mainView. wrapView places mainView inside a temporary wrapper, and
 * the next recycle undoes this.
 */
package com.zenvovel.ads.natives

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.zenvovel.ads.VisibilityTracker
import com.zenvovel.ads.extensions.removeFromParent
import com.zenvovel.ads.visibility.models.ImpressionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class NativeAdView internal constructor(
    context: Context,
    private val binder: NativeAdViewBinder
) : FrameLayout(context), ImpressionHandler {

    /**
     * Set back to false by recycle, so each render can deliver its own impression.
     */
    override var isImpressionDelivered = false
    private var visibilityTracker: VisibilityTracker? = null
    internal var listener: AdImpressionListener? = null

    /**
     * Thresholds the visibility tracker reads through ImpressionHandler; no pixel minimum is set
     * here.
     */
    override val impressionMinPercentageViewed = 50
    override val impressionMinTimeViewed = 1_000
    override val impressionMinVisiblePx = null

    /**
     * Image loads are launched in this scope, and recycle cancels only its children, so the scope
     * stays usable for later renders.
     */
    private val coroutineScope by lazy { MainScope() }
    private val layoutInflater by lazy { LayoutInflater.from(context) }

    /**
     * Inflated with attachToRoot false and then added, so mainView is the layout's own root and
     * stays the permanent content across wraps.
     */
    val mainView: View = layoutInflater.inflate(binder.layoutId, this, false).also {
        addView(it)
    }

    /**
     * ViewGroup which will contain the AdChoices view.
     */
    val adChoicesContentView by lazy {
        // Each bound view is looked up once, on first access; a null id in the binder leaves the
        // property null, and render then skips it.
        binder.adChoicesContentViewId?.let { mainView.findViewById<ViewGroup>(it) }
    }

    /**
     * TextView where the advertiser name must be displayed
     * when available.
     */
    val advertiserTextView by lazy {
        binder.advertiserTextViewId?.let { mainView.findViewById<TextView>(it) }
    }

    /**
     * TextView where the body text must be displayed
     * when it's available.
     */
    val bodyTextView by lazy {
        binder.bodyTextViewId?.let { mainView.findViewById<TextView>(it) }
    }

    /**
     * Button where the call-to-action text must be displayed
     * when it's available.
     */
    val callToActionButton by lazy {
        binder.callToActionButtonId?.let { mainView.findViewById<Button>(it) }
    }

    /**
     * TextView where the headline text must be displayed.
     */
    val headlineTextView by lazy {
        binder.headlineTextViewId?.let { mainView.findViewById<TextView>(it) }
    }

    /**
     * ImageView where the icon must be placed
     * when an image is available.
     */
    val iconImageView by lazy {
        binder.iconImageViewId?.let { mainView.findViewById<ImageView>(it) }
    }

    /**
     * ViewGroup that holds a media view, which may be
     * a view containing a video or an image depending
     * on the ad content.
     */
    val mediaContentView by lazy {
        binder.mediaContentViewId?.let { mainView.findViewById<ViewGroup>(it) }
    }

    /**
     * Media view currently placed in the media content view, if any.
     */
    val mediaView: View?
        get() = mediaContentView?.getChildAt(0)

    /**
     * Image scale type to be used when an image is loaded.
     */
    var imageScaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE

    /**
     * ViewGroup that holds a view with options.
     */
    val optionsContentView by lazy {
        binder.optionsContentViewId?.let { mainView.findViewById<ViewGroup>(it) }
    }

    /**
     * TextView where the price must be displayed
     * when available.
     */
    val priceTextView by lazy {
        binder.priceTextViewId?.let { mainView.findViewById<TextView>(it) }
    }

    /**
     * Holds a RatingBar that is built again on each render, or is hidden when the ad has no
     * rating.
     */
    val ratingContentView by lazy {
        binder.ratingContentViewId?.let { mainView.findViewById<ViewGroup>(it) }
    }

    /**
     * TextView where the store name must be displayed
     * when available.
     */
    val storeTextView by lazy {
        binder.storeTextViewId?.let { mainView.findViewById<TextView>(it) }
    }

    /**
     * Only forwards to the listener; if no listener is set, the impression goes unreported.
     */
    override fun onImpression(view: View) {
        listener?.onAdImpression()
    }

    /**
     * Recycles the NativeAdView: pending image loads are cancelled,
     * click listeners are cleared, visibility tracking is stopped
     * and the main view is unwrapped.
     */
    fun recycle() {
        // cancelChildren rather than cancel, so image loads for the next ad can still launch.
        coroutineScope.coroutineContext.cancelChildren()
        clickableViews.forEach { it.setOnClickListener(null) }
        setOnClickListener(null)
        stopVisibilityTracker()
        isImpressionDelivered = false
        unwrapView()
    }

    /**
     * Render an ad into the view.
     */
    internal fun render(ad: NativeAd) {
        // A reused view must not keep the previous ad's image loads, click listeners or tracker.
        recycle()
        ad.adView = this

        // Every layout must have a headline: requireNotNull throws if the binder has no headline
        // id or the id is not found in mainView.
        requireNotNull(headlineTextView).apply {
            visibility = View.VISIBLE
            text = ad.headline
        }

        // Views whose text is null or blank are hidden rather than left empty.
        advertiserTextView?.update(ad.advertiser)
        bodyTextView?.update(ad.body)
        callToActionButton?.update(ad.callToAction)
        iconImageView?.setImage(ad.icon)
        priceTextView?.update(ad.price)
        storeTextView?.update(ad.store)

        // The lambdas let setView clear the container before the new view is fetched or built.
        adChoicesContentView?.setView { ad.adChoicesView }
        mediaContentView?.setView { buildMediaView(ad) }
        optionsContentView?.setView { ad.optionsView }
        ratingContentView?.setView { buildRatingView(ad.rating) }

        // When the ad does not allow container clicks, the listener stays null after recycle.
        if (ad.isContainerClickable) setOnClickListener { ad.performClick() }

        // The tracker starts only after all content is filled in.
        startVisibilityTracker()
    }

    /**
     * removeAllViews detaches mainView when it is a direct child, and removeFromParent covers the
     * case where it sits inside an earlier wrapper.
     */
    fun wrapView(wrapper: ViewGroup) {
        removeAllViews()
        mainView.removeFromParent()
        wrapper.addView(mainView)
        addView(wrapper, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    private fun buildMediaView(ad: NativeAd): View? {
        // The ad's media content view wins; otherwise the first image is used, and with neither
        // the container is hidden.
        ad.mediaContent?.view?.let { return it }
        return ad.images.firstOrNull()?.let { image ->
            ImageView(context).apply {
                scaleType = imageScaleType
                setImage(image)
            }
        }
    }

    /**
     * Shown on five stars in quarter-star steps; a null rating yields no bar.
     */
    private fun buildRatingView(rating: Double?): RatingBar? = rating?.let {
        RatingBar(context, null, android.R.attr.ratingBarStyleSmall).also { ratingBar ->
            ratingBar.numStars = 5
            ratingBar.stepSize = 0.25f
            ratingBar.rating = it.toFloat()
            // Indicator mode keeps users from changing the displayed rating.
            ratingBar.setIsIndicator(true)
        }
    }

    /**
     * Launched in coroutineScope so that recycle can cancel a load that has not finished.
     */
    private fun loadImageAsync(imageView: ImageView, uri: Uri): Job {
        return coroutineScope.launch {
            ImageLoader(imageView, uri)
        }
    }

    private fun ImageView.setImage(image: NativeAd.Image?) {
        // A null image hides the view.
        if (image == null) return run {
            visibility = View.GONE
        }

        // An already available drawable is used before any URI load is started.
        if (image.drawable != null) {
            setImageDrawable(image.drawable)
        } else {
            // A reused view drops the previous ad's picture while this one loads.
            setImageDrawable(null)
            image.uri?.let { loadImageAsync(this, it) }
        }

        visibility = View.VISIBLE
    }

    /**
     * Clearing first keeps at most one child, which mediaView relies on. removeFromParent detaches
     * ad-supplied views that may still sit in another container.
     */
    private fun ViewGroup.setView(block: () -> View?) {
        removeAllViews()
        block()?.let {
            it.removeFromParent()
            addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            visibility = View.VISIBLE
        } ?: run {
            visibility = View.GONE
        }
    }

    private fun startVisibilityTracker() {
        // Guards against a second tracker; recycle sets this back to null, so each render starts a
        // new tracker.
        if (visibilityTracker != null) return
        visibilityTracker = VisibilityTracker(context).apply {
            start(mainView, this@NativeAdView)
        }
    }

    private fun stopVisibilityTracker() {
        visibilityTracker?.stop()
        visibilityTracker = null
    }

    private fun unwrapView() {
        // Skip if nothing has been wrapped
        if (mainView.parent == this) return

        // At this point of execution, the mainView is attached
        // to a wrapper. It should be detached and replaced in
        // this view. Note that our mainView is the permanent
        // view, while the wrapping view should be temporary.
        removeAllViews()
        mainView.removeFromParent()
        addView(mainView)
    }

    private fun TextView.update(text: String?) {
        if (text.isNullOrBlank()) {
            visibility = View.GONE
        } else {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    /**
     * Built again on each access and holds only the bound views that exist; recycle clears their
     * click listeners.
     */
    val clickableViews: List<View>
        get() = listOfNotNull(
            advertiserTextView,
            bodyTextView,
            callToActionButton,
            headlineTextView,
            iconImageView
        )

    /**
     * Called through the internal listener property when the tracker reports an impression.
     */
    interface AdImpressionListener {
        fun onAdImpression()
    }
}
