/*
 * Holds shared composables: one back-arrow icon and three 12 dp spacers, each typed as lazy-list
 * item content.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.sybera.qwing.ui.theme.QwingColors

internal object ComposableSingletonsSharedMediaScreenKt {
    /**
     * The AutoMirrored arrow flips in right-to-left layouts. The "Back" description is what
     * accessibility services read aloud.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = QwingColors.textPrimary
        )
    }
    /**
     * The LazyItemScope parameter is unused. The three spacer fields draw the same 12 dp gap but
     * are separate values, so changing one leaves the others unchanged.
     */
    internal val photosEndSpacer: @Composable (LazyItemScope) -> Unit = { it ->
        Spacer(Modifier.height(12.dp))
    }
    internal val filesEndSpacer: @Composable (LazyItemScope) -> Unit = { it ->
        Spacer(Modifier.height(12.dp))
    }
    internal val linksEndSpacer: @Composable (LazyItemScope) -> Unit = { it ->
        Spacer(Modifier.height(12.dp))
    }
}
