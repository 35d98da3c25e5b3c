/*
 * Reads a content URI fully, closing the stream, or gives null when the resolver opens no stream.
 */
package uk.co.dorlavex.cameracompanion

import android.content.Context
import android.net.Uri
import java.io.InputStream

internal fun readAvatarBytes(context: Context, uri: Uri): ByteArray? = context.contentResolver.openInputStream(uri)?.use(InputStream::readBytes)
