package io.sybera.qwing.ui.screens.contacts

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.sp

import io.sybera.qwing.ui.theme.QwingColors

/**
 * Paints the "@username or public key" hint over the search field while
 * it's empty. Gated by `text.length == 0` so the hint disappears the
 * moment the user starts typing.
 */
internal class SearchPlaceholderSlot(
    private val searchInput: State<String>
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The check reads the same State the field edits, so this recomposes on each keystroke.
        if (searchInput.value.isEmpty()) {
            Text(
                "@username or public key",
                color = QwingColors.textMuted,
                fontSize = 16.sp,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // The field always draws, after the hint, so input works whether or not the hint shows.
        inner()
    }
}
