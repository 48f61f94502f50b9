package io.sybera.qwing.ui.screens.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Decoration box for the contact search field: shows a muted hint while the query is empty,
 * then draws the inner text field.
 */
@Suppress("FunctionName")
internal class SearchPlaceholderSlot(
    private val searchQuery: State<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Reading the state here subscribes this slot, so the hint shows and hides as the query
        // changes.
        if (searchQuery.value.isEmpty()) {
            Text(
                "Search contacts...",
                style = TextStyle(
                    color = QwingColors.textMuted,
                    fontSize = 15.sp,
                ),
            )
        }
        // The inner field is drawn on every pass, whether or not the hint shows.
        inner()
    }
}
