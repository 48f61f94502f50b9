package io.sybera.qwing.ui.screens.chats

/** Maps a list index to the content type of the item at that index. */
@Suppress("FunctionName")
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
