/*
 * Animates the list until the item at idx is in view, suspending until the scroll ends.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItem(listState: LazyListState, idx: Int) {
    listState.animateScrollToItem(idx)
}
