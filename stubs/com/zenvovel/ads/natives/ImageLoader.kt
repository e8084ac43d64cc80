// Stand-in for the Zenvovel ad SDK (not available here): loads an ad image from a URI.
package com.zenvovel.ads.natives

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

internal suspend fun ImageLoader(imageView: ImageView, uri: Uri) {
    val bitmap = withContext(Dispatchers.IO) {
        runCatching { URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
    if (bitmap != null) imageView.setImageBitmap(bitmap)
}
