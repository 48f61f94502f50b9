package io.sybera.qwing.ui.screens.chats

/** Maps a list index to the key of the item at that index. */
@Suppress("FunctionName")
internal class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any { override fun invoke(index: Int): Any = key(items[index]) }
