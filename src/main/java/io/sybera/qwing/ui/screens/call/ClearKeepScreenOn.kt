/*
 * On dispose, clears the keep-screen-on flag from the activity's window, and does nothing when the
 * activity or its window is null.
 */
package io.sybera.qwing.ui.screens.call

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClearKeepScreenOn(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
