/*
 * Content-type function that returns null for every item.
 */
package io.sybera.qwing.ui.screens.vault

internal object VaultScreenNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
