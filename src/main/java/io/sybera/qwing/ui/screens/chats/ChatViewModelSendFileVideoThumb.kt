/*
 * Delegates to the video thumbnail extractor, which returns a Base64 string or null.
 */
package io.sybera.qwing.ui.screens.chats

import android.net.Uri

internal fun ChatViewModel.sendFileVideoThumb(uri: Uri): String? =
    extractVideoThumbnailBase64(uri)
