/*
 * Moves the vertical offset by the pan's y delta at once, with no animation, stopping any
 * animation already running.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/** Pan-offset-y helper (second pan source, same logic). */
suspend fun fullscreenPanOffsetYSecond(
    offsetYAnim: Animatable<Float, AnimationVector1D>,
    pan: Offset,
) {
    // Adding to the current value keeps the deltas adding up: an offset of 10f with pan.y of -4f
    // becomes 6f.
    offsetYAnim.snapTo(offsetYAnim.value + pan.y)
}
