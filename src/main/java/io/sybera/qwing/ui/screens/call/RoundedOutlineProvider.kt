/*
 * Gives a view an outline that is a rounded rectangle over its full bounds.
 */
package io.sybera.qwing.ui.screens.call

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class RoundedOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // Converts 16 dp to pixels, so at density 2.0 the radius is 32 px.
        val cornerRadiusPx = 16f * view.resources.displayMetrics.density
        outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
    }
}
