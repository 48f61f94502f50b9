package io.sybera.qwing.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Dimension tokens for the Q-Wing design.
 */
object QwingDimens {
    // Status bar
    val statusBarPadding: Dp = 60.dp
    // Avatars
    val avatarSmall: Dp = 32.dp
    val avatarMedium: Dp = 44.dp
    val avatarLarge: Dp = 56.dp
    val onlineDotSize: Dp = 12.dp
    /**
     * This border width is fixed and does not scale with onlineDotSize.
     */
    val onlineDotBorder: Dp = 2.dp
    // Bubble
    val bubbleMaxWidth: Dp = 280.dp
    val bubbleMinHeight: Dp = 36.dp
    // Sheet handle
    val sheetHandleWidth: Dp = 40.dp
    /**
     * The handle is ten times wider than it is tall, at 40 by 4 dp.
     */
    val sheetHandleHeight: Dp = 4.dp
    // Icon sizes
    val iconSmall: Dp = 16.dp
    val iconMedium: Dp = 24.dp
    val iconLarge: Dp = 32.dp
    // Separator
    val separatorHeight: Dp = 0.5.dp
}
