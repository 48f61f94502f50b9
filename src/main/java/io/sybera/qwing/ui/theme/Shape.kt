/*
 * Material 3 shape scale whose corner radii step up by 4 dp per size, from 8 dp small to 20 dp
 * extraLarge.
 */
package io.sybera.qwing.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val qwingShapes = Shapes(
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)
