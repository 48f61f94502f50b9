/*
 * Waits 30 seconds, then empties the clipboard and ignores any exception it throws.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import kotlinx.coroutines.delay

internal suspend fun clearClipboardAfterDelay(clipboard: ClipboardManager) {
    delay(30_000)
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
        } else {
            // Before API 28, an empty text clip overwrites the content instead.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    } catch (e: Exception) {}
}
