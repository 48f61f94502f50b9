/*
 * Gives every index a null content type; items[i] is still read, so an out-of-range index throws.
 */
package io.sybera.qwing.ui.screens.chats

internal class ChatItemType(
    private val items: List<MessageUi>,
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? =
        items[i].let { null }
}
