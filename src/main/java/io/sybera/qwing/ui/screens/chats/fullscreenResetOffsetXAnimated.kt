package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

/** Animated reset of the horizontal offset to 0 using the shared [zoomSpring]. */
suspend fun fullscreenResetOffsetXAnimated(
    offsetXAnim: Animatable<Float, AnimationVector1D>,
    zoomSpring: SpringSpec<Float>,
) {
    // Suspends until settled; a later snapTo on offsetXAnim cancels it with a
    // CancellationException.
    offsetXAnim.animateTo(0f, animationSpec = zoomSpring)
}
