package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Snaps (no animation) the scale [Animatable] to [newScale]. */
suspend fun fullscreenScaleSnap(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    newScale: Float,
) {
    // snapTo cancels any running scale animation, such as a toggle; no clamping.
    scaleAnim.snapTo(newScale)
}
