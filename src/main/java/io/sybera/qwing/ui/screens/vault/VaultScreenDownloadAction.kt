/*
 * Click handler that passes only its file's id to viewModel.downloadFile on each call.
 */
package io.sybera.qwing.ui.screens.vault

import io.sybera.qwing.domain.model.VaultFile

internal class VaultScreenDownloadAction(
    private val viewModel: VaultViewModel,
    private val file: VaultFile
) : () -> Unit {

    override fun invoke() {
        viewModel.downloadFile(file.id)
    }
}
