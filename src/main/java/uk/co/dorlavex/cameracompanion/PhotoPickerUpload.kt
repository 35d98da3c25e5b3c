/*
 * Uploads a picked photo as the community avatar, then publishes the new account, a decoded
 * preview and a status message through Compose state.
 */
package uk.co.dorlavex.cameracompanion

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class PhotoPickerUpload(
    private val context: Context,
    private val uri: Uri,
    private val client: CommunityClient,
    private val account: MutableState<CommunityAccount?>,
    private val avatar: MutableState<ImageBitmap?>,
    private val message: MutableState<String?>
) {
    suspend operator fun invoke() {
        // Falls back to JPEG when the resolver reports no type.
        val contentType = context.contentResolver.getType(uri) ?: "image/jpeg"
        val bytes = withContext(Dispatchers.IO) {
            readAvatarBytes(context, uri)
        } ?: throw CommunityException("Could not open that photo")

        // Set only after the upload returns; a throw leaves account, avatar and message unchanged.
        account.value = withContext(Dispatchers.IO) {
            uploadCommunityAvatar(client, bytes, contentType)
        }
        // Preview decodes the same bytes that were sent; undecodable data leaves avatar null.
        avatar.value = BitmapFactory
            .decodeByteArray(bytes, 0, bytes.size)
            ?.asImageBitmap()
        message.value = "Profile photo updated"
    }
}
