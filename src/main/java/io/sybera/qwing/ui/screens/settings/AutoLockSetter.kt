/*
 * Adapts SettingsViewModel.setAutoLock into an (Int) -> Unit function, forwarding seconds
 * unchanged.
 */
package io.sybera.qwing.ui.screens.settings

internal class AutoLockSetter(private val viewModel: SettingsViewModel) : (Int) -> Unit {
    override fun invoke(seconds: Int) = viewModel.setAutoLock(seconds)
}
