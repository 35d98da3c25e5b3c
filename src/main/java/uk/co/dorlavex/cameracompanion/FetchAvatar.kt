/*
 * Downloads the avatar bytes through the client and decodes them into a Compose image.
 */
package uk.co.dorlavex.cameracompanion

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal class FetchAvatar(
    private val client: CommunityClient
) {
    suspend operator fun invoke(): ImageBitmap? {
        val bytes = client.avatar()
        // Null when no bytes arrive or the bytes cannot be decoded as a bitmap.
        return bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
}
