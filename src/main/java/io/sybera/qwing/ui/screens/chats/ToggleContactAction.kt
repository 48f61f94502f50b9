package io.sybera.qwing.ui.screens.chats

/** Click handler that toggles the selection of one contact in the view model. */
@Suppress("FunctionName")
internal class ToggleContactAction(
    private val viewModel: CreateGroupViewModel,
    private val contact: SelectableContact,
) : () -> Unit {
    /**
     * Selection is keyed by contactId, so contacts sharing an id toggle together.
     */
    override fun invoke() = viewModel.toggle(contact.contactId)
}
