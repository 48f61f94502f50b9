package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Snaps (no animation) the vertical offset by [pan.y]. */
suspend fun fullscreenPanOffsetY(
    offsetYAnim: Animatable<Float, AnimationVector1D>,
    pan: Offset,
) {
    // Deltas accumulate: value -4 and pan.y 6 give 2; cancels any running animation.
    offsetYAnim.snapTo(offsetYAnim.value + pan.y)
}
