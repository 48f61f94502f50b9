/*
 * Ignores the given pair and returns null as the key for every item.
 */
package io.sybera.qwing.ui.screens.chats

import io.sybera.qwing.domain.model.Contact

private class ForwardContactDefaultKey : (Pair<Contact, String>) -> Any? {
    override fun invoke(item: Pair<Contact, String>): Any? = null
}
