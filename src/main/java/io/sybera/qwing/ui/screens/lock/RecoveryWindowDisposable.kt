/*
 * Disposing this effect clears FLAG_SECURE from the recovery window so screen capture is allowed
 * again; a null window is ignored.
 */
package io.sybera.qwing.ui.screens.lock

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class RecoveryWindowDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
