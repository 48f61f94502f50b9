/*
 * Turns a per-pair content-type function into an index-based one by reading items[index] first.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.Contact

private class ForwardContactContentType(
    private val contentType: (Pair<Contact, String>) -> Any?,
    private val items: List<Pair<Contact, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
