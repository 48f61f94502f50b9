/*
 * An effect result whose dispose does nothing, for effects that need no cleanup.
 */
package io.sybera.qwing.ui.screens.call

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
