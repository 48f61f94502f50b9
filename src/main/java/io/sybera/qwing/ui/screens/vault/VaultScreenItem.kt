/*
 * Renders the vault file at an index in items as a VaultFileCard, with remembered download and
 * delete handlers.
 */
package io.sybera.qwing.ui.screens.vault

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.sybera.qwing.domain.model.VaultFile

internal class VaultScreenItem(
    private val items: List<VaultFile>,
    private val viewModel: VaultViewModel,
    private val deleteConfirmTarget: MutableState<VaultFile?>
) {

    @Composable
    fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        val file = items[i]
        val onDownload = remember(viewModel, file) { VaultScreenDownloadAction(viewModel, file) }
        // Keyed only on file; deleteConfirmTarget is not a key, so if a new state object is passed
        // in, the old handler is kept.
        val onDelete = remember(file) { VaultScreenDeleteAction(file, deleteConfirmTarget) }
        VaultFileCard(file, onDownload, onDelete)
    }
}
