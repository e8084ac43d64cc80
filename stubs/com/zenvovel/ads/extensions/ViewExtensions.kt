// Stand-in for the Zenvovel ad SDK (not available here).
package com.zenvovel.ads.extensions

import android.view.View
import android.view.ViewGroup

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}
