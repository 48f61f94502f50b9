/*
 * When its effect is disposed, clears FLAG_SECURE from the window, allowing screen capture again;
 * nothing happens when the window is null.
 */
package io.sybera.qwing.ui.screens.lock

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class PinSetWindowDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
