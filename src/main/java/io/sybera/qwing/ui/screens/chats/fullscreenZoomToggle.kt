package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Toggles between 2.5× zoom and 1.0×.
 *
 * When zooming in, only [scaleAnim] is animated. When zooming out,
 * the offsets are reset in parallel with the scale using child launches.
 *
 * @param scope         The [CoroutineScope] used to launch parallel offset resets.
 * @param isZoomed      Whether the image is currently zoomed in.
 * @param scaleAnim     The [Animatable] holding the current scale value.
 * @param zoomSpring    The spring spec for scale animations.
 * @param offsetXAnim   The [Animatable] holding the current horizontal offset.
 * @param offsetYAnim   The [Animatable] holding the current vertical offset.
 */
suspend fun fullscreenZoomToggle(
    scope: CoroutineScope,
    isZoomed: Boolean,
    scaleAnim: Animatable<Float, AnimationVector1D>,
    zoomSpring: SpringSpec<Float>,
    offsetXAnim: Animatable<Float, AnimationVector1D>,
    offsetYAnim: Animatable<Float, AnimationVector1D>,
) {
    // Direction comes from [isZoomed] alone, not from the current scale.
    if (!isZoomed) {
        scaleAnim.animateTo(2.5f, zoomSpring)
    } else {
        // Launched first because animateTo suspends until settled; launches placed after it would
        // start only once scale reaches 1.
        scope.launch { offsetXAnim.animateTo(0f, zoomSpring) }
        scope.launch { offsetYAnim.animateTo(0f, zoomSpring) }
        // Returns when the scale settles; offset jobs run in [scope] and are not awaited.
        scaleAnim.animateTo(1f, zoomSpring)
    }
}
