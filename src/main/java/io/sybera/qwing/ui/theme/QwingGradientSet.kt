/*
 * Holds the five gradient brushes the theme provides, each defaulting to the dark QwingGradients
 * brush, so QwingGradientSet() is the dark set.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.runtime.Immutable

@Immutable
data class QwingGradientSet(
    val avatar: androidx.compose.ui.graphics.Brush = QwingGradients.avatar,
    val bubbleMine: androidx.compose.ui.graphics.Brush = QwingGradients.bubbleMine,
    val bubbleTheirs: androidx.compose.ui.graphics.Brush = QwingGradients.bubbleTheirs,
    val background: androidx.compose.ui.graphics.Brush = QwingGradients.background,
    val call: androidx.compose.ui.graphics.Brush = QwingGradients.call,
)
