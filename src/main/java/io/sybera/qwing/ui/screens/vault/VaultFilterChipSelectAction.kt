/*
 * Click handler that passes its stored id to onSelect on each call.
 */
package io.sybera.qwing.ui.screens.vault

internal class VaultFilterChipSelectAction(
    private val onSelect: (String) -> Unit,
    private val id: String
) : () -> Unit {

    override fun invoke() {
        onSelect(id)
    }
}
