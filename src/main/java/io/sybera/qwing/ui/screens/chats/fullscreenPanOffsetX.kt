package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Snaps (no animation) the horizontal offset by [pan.x]. */
suspend fun fullscreenPanOffsetX(
    offsetXAnim: Animatable<Float, AnimationVector1D>,
    pan: Offset,
) {
    // Deltas accumulate: value 10 and pan.x 5 give 15; cancels any running animation.
    offsetXAnim.snapTo(offsetXAnim.value + pan.x)
}
