/*
 * Keeps one shared row-scoped lambda that draws a semi-bold "Cancel" label, for use as content
 * where a RowScope is supplied.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletonsJoinGroupScreenKt {
    internal val cancelLabel: @Composable (RowScope) -> Unit = {
        Text("Cancel", fontWeight = FontWeight.SemiBold)
    }
}
