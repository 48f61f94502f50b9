/*
 * When the effect is disposed, removes FLAG_SECURE from the window so screenshots are allowed
 * again; a null window is skipped.
 */
package io.sybera.qwing.ui.screens.lock

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class LockScreenWindowDisposable(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}
