package io.sybera.qwing.ui.screens.chats

/** Default per-item mapping for the lazy list: always returns null. */
@Suppress("FunctionName")
internal object NullItemKey : (Any) -> Any? { override fun invoke(item: Any): Any? = null }
