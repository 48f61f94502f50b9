/*
 * Click handler that writes its file into deleteConfirmTarget; it deletes nothing itself.
 */
package io.sybera.qwing.ui.screens.vault

import androidx.compose.runtime.MutableState
import io.sybera.qwing.domain.model.VaultFile

internal class VaultScreenDeleteAction(
    private val file: VaultFile,
    private val deleteConfirmTarget: MutableState<VaultFile?>
) : () -> Unit {

    override fun invoke() {
        deleteConfirmTarget.value = file
    }
}
