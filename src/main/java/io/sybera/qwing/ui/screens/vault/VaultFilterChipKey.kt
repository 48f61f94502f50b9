package io.sybera.qwing.ui.screens.vault

/**
 * Maps index p1 to key(items[p1]); an out-of-range index throws.
 */
internal class VaultFilterChipKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
