/*
 * Sets GoogleMap padding in dp, converted to pixels with the screen density, and does nothing
 * while the map is null.
 */
package uk.co.dorlavex.cameracompanion

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.android.gms.maps.GoogleMap

private fun applyMapPadding(context: Context, bottomInset: Int, google: MutableState<GoogleMap?>) {
    val density = context.resources.displayMetrics.density
    // At density 2.0 the sides become 24 px and the top becomes 192 px.
    google.value?.setPadding(
        (12 * density).toInt(),
        (96 * density).toInt(),
        (12 * density).toInt(),
        (bottomInset * density).toInt()
    )
}
