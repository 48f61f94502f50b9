package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Animates the list to the position just past the last message.
internal class ChatScreenScrollToEnd(
    val listState: LazyListState,
    val messages: State<List<MessageUi>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // With 10 messages the target is index 10, not 9.
        listState.animateScrollToItem(messages.value.size)
    }
}
