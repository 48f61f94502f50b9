package io.sybera.qwing.ui.screens.vault

/**
 * Maps index p1 to contentType(items[p1]); an out-of-range index throws.
 */
internal class VaultScreenContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
