/*
 * Springs the horizontal offset back to zero with the given spring, suspending until the animation
 * ends or is cancelled.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec

private suspend fun resetFullscreenOffsetX(
    offsetXAnim: Animatable<Float, AnimationVector1D>,
    zoomSpring: SpringSpec<Float>
) {
    offsetXAnim.animateTo(0f, zoomSpring)
}
