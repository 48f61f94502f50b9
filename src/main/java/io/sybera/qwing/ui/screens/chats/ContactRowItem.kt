package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * Lazy list item content: draws the contact at the given index as a selectable row whose
 * click toggles its selection.
 */
@Suppress("FunctionName")
internal class ContactRowItem(
    private val items: List<SelectableContact>,
    private val viewModel: CreateGroupViewModel,
    private val selectedIds: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list's item count must come from this same list, or the index can overrun it.
        val contact = items[index]
        val isSel = contact.contactId in selectedIds.value
        // Reuses one handler across recompositions; a new one is made only when viewModel or
        // contact changes.
        val onClick =
            remember(viewModel, contact) { ToggleContactAction(viewModel, contact) }
        ContactSelectRow(contact, isSel, onClick)
    }
}
