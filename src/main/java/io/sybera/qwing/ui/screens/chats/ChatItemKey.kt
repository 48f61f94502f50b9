/*
 * Turns a key function of index and message into an index-only key lookup over items.
 */
package io.sybera.qwing.ui.screens.chats

internal class ChatItemKey(
    private val key: (Int, MessageUi) -> Any,
    private val items: List<MessageUi>,
) : (Int) -> Any {

    override fun invoke(i: Int): Any =
        key.invoke(i, items[i])
}
