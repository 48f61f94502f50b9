package io.sybera.qwing.ui.screens.vault

/**
 * Maps index to contentType(items[index]); an out-of-range index throws.
 */
internal class VaultFilterChipContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
