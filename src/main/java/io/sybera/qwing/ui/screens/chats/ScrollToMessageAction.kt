/*
 * Finds a message's position in the current list, animates the list there in the given coroutine
 * scope and marks the id as highlighted.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls to the given message and highlights it, or tells the user it is gone.
internal class ScrollToMessageAction(
    val scrollScope: CoroutineScope,
    val context: Context,
    val messages: State<List<MessageUi>>,
    val listState: LazyListState,
    val highlightedMessageId: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(targetId: String) {
        // indexOfFirst gives -1 when no message has this id, which selects the toast branch.
        val index = messages.value.indexOfFirst { it.id == targetId }
        if (index >= 0) {
            // The scroll runs asynchronously, so the highlight is set at once rather than after
            // the animation ends.
            scrollScope.launch {
                listState.animateScrollToItem(index)
            }
            highlightedMessageId.value = targetId
        } else {
            Toast.makeText(context, "Original message not found", Toast.LENGTH_SHORT).show()
        }
    }
}
