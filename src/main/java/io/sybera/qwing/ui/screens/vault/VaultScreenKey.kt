package io.sybera.qwing.ui.screens.vault

/**
 * Maps index to key(items[index]); an out-of-range index throws.
 */
internal class VaultScreenKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
