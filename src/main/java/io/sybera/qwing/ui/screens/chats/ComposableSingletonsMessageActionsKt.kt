/*
 * Provides one shared composable that draws a short rounded bar, 36 by 4 dp, in the muted text
 * colour, with 10 dp of empty space above and below it.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingColors

internal object ComposableSingletonsMessageActionsKt {
    /**
     * Padding is applied before clip and background, so the 10 dp stays transparent. The 2 dp
     * corner radius is half the 4 dp height, which rounds the bar's ends fully.
     */
    internal val dragHandle: @Composable () -> Unit = {
        Spacer(
            Modifier
                .padding(horizontal = 0.dp, vertical = 10.dp)
                .width(36.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(QwingColors.textMuted)
        )
    }
}
