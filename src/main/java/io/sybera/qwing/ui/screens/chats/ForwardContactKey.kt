/*
 * Turns a per-pair key function into an index-based one that returns a non-null key for
 * items[index].
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.Contact

private class ForwardContactKey(
    private val key: (Pair<Contact, String>) -> Any,
    private val items: List<Pair<Contact, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
