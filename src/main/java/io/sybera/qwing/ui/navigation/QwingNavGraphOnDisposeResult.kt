package io.sybera.qwing.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

/**
 * `DisposableEffectResult` que invoca o listener no dispose.
 */
internal class QwingNavGraphOnDisposeResult(
    private val listener: () -> Unit,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        listener()
    }
}
