/*
 * Cleanup returned from a DisposableEffect that lifts the window's FLAG_SECURE when the effect
 * leaves composition.
 */
package io.sybera.qwing.ui.screens.chats

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ScreenshotBlockRelease(
    private val localScreenshotBlocking: Boolean,
    private val activity: Activity?,
) : DisposableEffectResult {

    override fun dispose() {
        // The flag is cleared only when localScreenshotBlocking is false; a null activity or
        // window skips the clear.
        if (!localScreenshotBlocking) {
            activity?.window?.let {
                it
                    .clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}
