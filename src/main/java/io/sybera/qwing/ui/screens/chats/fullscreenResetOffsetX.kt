package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snaps (instantly, no animation) the horizontal offset to 0. */
suspend fun fullscreenResetOffsetX(offsetXAnim: Animatable<Float, AnimationVector1D>) {
    // Cancels any running offset animation, such as a toggle's animated reset.
    offsetXAnim.snapTo(0f)
}
