/*
 * Draws full-screen decorative backgrounds on a Compose Canvas, choosing one private drawing
 * routine per style value. The pattern routines stroke tinted hexagons or dots on a grid that runs
 * past the canvas edges. The scene routines first fill the whole canvas with a sky gradient or a
 * solid colour. They then layer translucent trees, waves, a sun or aurora bands on top. Variation
 * comes from the seeded sine hash `rng`, so a given size, style and palette redraws identically on
 * every frame.
 */
package io.sybera.qwing.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders a decorative chat background drawn behind the message list.
 *
 * The pattern styles (lattice, dots) are stroked in the theme [tint]; [edge] is the
 * lattice hexagon edge length in dp. The scene styles (forest, ocean, sunset, aurora)
 * paint their own sky at full opacity, and [isDark] selects the day/night palette.
 */
@Composable
fun QwingChatBackground(
    style: QwingChatBackgroundStyle,
    tint: Color,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    edge: Dp = 30.dp,
) {
    // NONE emits no Canvas, so whatever sits behind shows through; every other branch fills the
    // bounds of the incoming modifier.
    when (style) {
        QwingChatBackgroundStyle.NONE -> Unit
        QwingChatBackgroundStyle.LATTICE -> Canvas(modifier.fillMaxSize()) {
            // The edge is converted to pixels inside the Canvas lambda because that DrawScope
            // carries the display density.
            drawLattice(this, tint, edge.toPx())
        }
        QwingChatBackgroundStyle.DOTS -> Canvas(modifier.fillMaxSize()) {
            drawDots(this, tint)
        }
        QwingChatBackgroundStyle.FOREST -> Canvas(modifier.fillMaxSize()) {
            drawForest(this, isDark)
        }
        QwingChatBackgroundStyle.OCEAN -> Canvas(modifier.fillMaxSize()) {
            drawOcean(this, isDark)
        }
        QwingChatBackgroundStyle.SUNSET -> Canvas(modifier.fillMaxSize()) {
            drawSunset(this, isDark)
        }
        QwingChatBackgroundStyle.AURORA -> Canvas(modifier.fillMaxSize()) {
            drawAurora(this, isDark)
        }
    }
}

// MARK: - Lattice (hexagonal grid)

/** Hexagonal grid with odd rows shifted by half a column. */
private fun drawLattice(scope: DrawScope, tint: Color, edgePx: Float) {
    // For pointy-top hexagons of edge e, centres in a row sit e·√3 apart and rows interleave every
    // 1.5e. For example, edge 30px gives columns 51.96px apart and rows 45px apart.
    val horizSpacing = edgePx * sqrt(3f)          // column spacing
    val vertSpacing = edgePx * 2f * 0.75f         // row spacing
    // The extra 2e of height, the extra column and the inclusive 0..rows and 0..cols loops leave a
    // margin, so clipped hexagons cover every edge.
    val rows = ceil((scope.size.height + edgePx * 2f) / vertSpacing).toInt()
    val cols = ceil((scope.size.width + horizSpacing) / horizSpacing).toInt()

    val stroke = Stroke(width = 1f)
    for (row in 0..rows) {
        // Row 0 is centred one edge above the top, so the first row is clipped rather than leaving
        // a gap.
        val cy = row * vertSpacing - edgePx * 2f * 0.5f
        val xOffset = if (row % 2 != 0) horizSpacing * 0.5f else 0f
        for (col in 0..cols) {
            // Shifting by half a column makes even rows start off-screen on the left too; odd rows
            // then land back at x = 0.
            val cx = col * horizSpacing + xOffset - horizSpacing * 0.5f
            scope.drawPath(hexPath(cx, cy, edgePx), color = tint, style = stroke)
        }
    }
}

/**
 * Vertices sit at 30°, 90° … 330° at distance edge from the centre, giving a pointy-top hexagon.
 * Because y grows downward, 90° is the bottom vertex.
 */
private fun hexPath(cx: Float, cy: Float, edge: Float): Path {
    val p = Path()
    for (i in 0 until 6) {
        val angle = Math.toRadians(60.0 * i + 30.0)
        val x = cx + (edge * cos(angle)).toFloat()
        val y = cy + (edge * sin(angle)).toFloat()
        if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
    }
    p.close()
    return p
}

private fun drawDots(scope: DrawScope, tint: Color) {
    // Spacing is in raw pixels, not dp, so the on-screen gap between dots depends on display
    // density.
    val spacing = 36f
    val cols = ceil(scope.size.width / spacing).toInt()
    val rows = ceil(scope.size.height / spacing).toInt()
    // The inclusive ranges also put dots on and past the far edges. For example, width 100 gives
    // cols 3 and x = 0, 36, 72, 108.
    for (row in 0..rows) for (col in 0..cols) {
        scope.drawCircle(tint, radius = 1f, center = Offset(col * spacing, row * spacing))
    }
}

// MARK: - Nature layers (forest / ocean / sunset / aurora)
// Sky gradients run at full opacity; the silhouette/wave overlays are drawn
// with low alpha on top.

/** Deterministic pseudo-random in [0,1) from an integer seed. */
private fun rng(n: Int): Float {
    // Scaling a sine by a large factor and keeping its fractional part spreads nearby seeds apart.
    // The result always lies in [0,1).
    val v = sin(n * 12.9898 + 78.233) * 43758.5453
    return (v - floor(v)).toFloat()
}

/** A conifer: triangular foliage tiers sitting on a small trunk. */
private fun firPath(cx: Float, baseY: Float, width: Float, height: Float): Path {
    val path = Path()
    // Keeps the trunk at least 2px wide even for very narrow trees.
    val trunkW = max(width * 0.08f, 2f)
    val trunkLift = height * 0.10f
    // The trunk spans from 0.10·height above the base to 0.02·height below it.
    path.addRect(Rect(cx - trunkW / 2f, baseY - trunkLift, cx + trunkW / 2f, baseY - trunkLift + height * 0.12f))

    // Each triple is (bottom, apex, width) as fractions of the tree's height and width. The three
    // tiers overlap and narrow toward the top.
    val tiers = listOf(Triple(0.10f, 0.52f, 1.0f), Triple(0.34f, 0.78f, 0.74f), Triple(0.58f, 1.0f, 0.50f))
    for ((startF, endF, widthF) in tiers) {
        val y0 = baseY - startF * height
        val apexY = baseY - endF * height
        val tw = width * widthF
        path.moveTo(cx, apexY)
        path.lineTo(cx - tw / 2f, y0)
        path.lineTo(cx + tw / 2f, y0)
        path.close()
    }
    return path
}

private fun drawForest(scope: DrawScope, isDark: Boolean) {
    val w = scope.size.width; val h = scope.size.height
    val skyTop = if (isDark) Color(0.03f, 0.11f, 0.10f) else Color(0.86f, 0.93f, 0.88f)
    val skyBottom = if (isDark) Color(0.05f, 0.16f, 0.13f) else Color(0.74f, 0.88f, 0.80f)
    scope.drawRect(
        Brush.linearGradient(listOf(skyTop, skyBottom), Offset(0f, 0f), Offset(0f, h)),
        topLeft = Offset.Zero, size = Size(w, h)
    )

    data class Layer(
        val baseY: Float, val height: Float, val spacing: Float,
        val color: Color, val alphaDark: Float, val alphaLight: Float
    )
    // Lower layers are taller, more widely spaced, darker and more opaque, so they read as nearer.
    val layers = listOf(
        Layer(0.60f, 0.16f, 50f, Color(0.12f, 0.34f, 0.25f), 0.45f, 0.20f),
        Layer(0.74f, 0.22f, 64f, Color(0.08f, 0.26f, 0.19f), 0.65f, 0.28f),
        Layer(0.88f, 0.30f, 84f, Color(0.04f, 0.17f, 0.13f), 0.82f, 0.40f)
    )
    layers.forEachIndexed { li, layer ->
        val alpha = if (isDark) layer.alphaDark else layer.alphaLight
        // Trees start one spacing left of the canvas and continue one spacing past the right edge,
        // so jitter leaves no gaps at the sides.
        var x = -layer.spacing
        var i = 0
        while (x < w + layer.spacing) {
            // Seeds mix the layer and tree index, so each tree keeps its height, offset and width
            // across frames. Heights vary from 0.78 to 1.28 of the layer height.
            val th = layer.height * h * (0.78f + rng(li * 131 + i * 17) * 0.5f)
            val jx = x + layer.spacing * (0.2f + rng(li * 71 + i * 23) * 0.6f)
            val width = layer.spacing * (0.7f + rng(li * 53 + i * 11) * 0.5f)
            // Foliage spans 0.10 to 1.0 of the tree height above baseY. Lowering baseY by half the
            // height therefore puts the layer line at the tree's middle.
            val baseY = h * layer.baseY + th * 0.5f
            scope.drawPath(firPath(jx, baseY, width, th), layer.color.copy(alpha = alpha))
            x += layer.spacing; i++
        }
    }
}

private fun drawOcean(scope: DrawScope, isDark: Boolean) {
    val w = scope.size.width; val h = scope.size.height
    val skyTop = if (isDark) Color(0.02f, 0.10f, 0.16f) else Color(0.80f, 0.92f, 0.96f)
    val skyBottom = if (isDark) Color(0.03f, 0.16f, 0.24f) else Color(0.62f, 0.84f, 0.92f)
    scope.drawRect(
        Brush.linearGradient(listOf(skyTop, skyBottom), Offset(0f, 0f), Offset(0f, h)),
        topLeft = Offset.Zero, size = Size(w, h)
    )

    val bands = 7
    for (i in 0 until bands) {
        // t runs from 0 to 1 across the bands. With 7 bands, baselines go from 0.30h to 0.96h and
        // amplitude from 6 to 16px.
        val t = i.toFloat() / (bands - 1)
        val baseY = h * (0.30f + t * 0.66f)
        val amp = 6.0 + t * 10.0
        // Gives between 1.2 and 2.8 wave periods across the width.
        val wavelength = w / (1.2 + rng(i * 41) * 1.6)
        val phase = rng(i * 17) * Math.PI * 2.0

        val wave = Path()
        wave.moveTo(0f, baseY)
        var x = 0f
        // The crest is sampled every 6px. The last sample can fall short of w, and the lineTo(w,
        // h) below bridges that gap.
        while (x <= w) {
            val y = baseY + (amp * sin((x / wavelength) * Math.PI * 2.0 + phase)).toFloat()
            wave.lineTo(x, y)
            x += 6f
        }
        // Closing down to the bottom fills each band with water beneath it. Overlapping
        // translucent bands then deepen the colour toward the bottom.
        wave.lineTo(w, h); wave.lineTo(0f, h); wave.close()

        // Alpha rises with t, so lower bands are slightly stronger. Dark mode starts at 0.10 and
        // light mode at 0.06.
        scope.drawPath(
            wave,
            Color(0.10f, 0.45f, 0.62f).copy(alpha = (if (isDark) 0.10f else 0.06f) + t * 0.05f)
        )
    }
}

private fun drawSunset(scope: DrawScope, isDark: Boolean) {
    val w = scope.size.width; val h = scope.size.height
    val stops = if (isDark) listOf(
        Color(0.16f, 0.06f, 0.18f), Color(0.40f, 0.12f, 0.20f),
        Color(0.60f, 0.24f, 0.16f), Color(0.72f, 0.40f, 0.16f)
    ) else listOf(
        Color(0.98f, 0.86f, 0.78f), Color(0.99f, 0.74f, 0.62f),
        Color(0.99f, 0.60f, 0.55f), Color(0.96f, 0.50f, 0.58f)
    )
    scope.drawRect(
        Brush.linearGradient(stops, Offset(0f, 0f), Offset(0f, h)),
        topLeft = Offset.Zero, size = Size(w, h)
    )

    // The sun radius is 16% of the shorter side, so it scales with both portrait and landscape
    // layouts.
    val sunRadius = min(w, h) * 0.16f
    val sunCenter = Offset(w * 0.5f, h * 0.26f)
    val sunColor = if (isDark) Color(0.98f, 0.66f, 0.30f) else Color(1.0f, 0.84f, 0.40f)
    // The radial gradient fades to fully transparent at the circle's rim, so the sun has no hard
    // edge.
    scope.drawCircle(
        Brush.radialGradient(
            listOf(sunColor.copy(alpha = if (isDark) 0.55f else 0.70f), sunColor.copy(alpha = 0f)),
            center = sunCenter, radius = sunRadius
        ),
        radius = sunRadius, center = sunCenter
    )
    // A thin horizon line at 62% of the height, in the sun colour.
    scope.drawLine(
        sunColor.copy(alpha = if (isDark) 0.25f else 0.40f),
        Offset(0f, h * 0.62f), Offset(w, h * 0.62f), strokeWidth = 1.5f
    )
}

private fun drawAurora(scope: DrawScope, isDark: Boolean) {
    val w = scope.size.width; val h = scope.size.height
    // Uses a solid base rather than a gradient; the bands supply all the colour variation.
    val base = if (isDark) Color(0.02f, 0.04f, 0.10f) else Color(0.90f, 0.93f, 0.98f)
    scope.drawRect(base, topLeft = Offset.Zero, size = Size(w, h))

    val bands = listOf(
        Color(0.20f, 0.85f, 0.55f),
        Color(0.30f, 0.55f, 0.95f),
        Color(0.55f, 0.35f, 0.95f)
    )
    bands.forEachIndexed { bi, color ->
        val baseY = h * (0.22 + bi * 0.18) + h * 0.04 * rng(bi * 91)
        val amp = h * 0.06
        val thickness = h * (0.05 + rng(bi * 13) * 0.03)
        // Gives between 0.8 and 1.4 wave periods across the width.
        val wavelength = w / (0.8 + rng(bi * 7) * 0.6)
        val phase = rng(bi * 29) * Math.PI * 2.0

        // Upper edge left to right, then the lower edge back right to left.
        val band = Path()
        var x = 0f
        var first = true
        while (x <= w) {
            val yUp = (baseY + amp * sin((x / wavelength) * Math.PI * 2.0 + phase)).toFloat()
            if (first) { band.moveTo(x, yUp); first = false } else band.lineTo(x, yUp)
            x += 8f
        }
        // The lower edge repeats the same sine shifted down by thickness, so each band keeps a
        // constant vertical thickness.
        x = w
        while (x >= 0f) {
            val yDown = (baseY + thickness + amp * sin((x / wavelength) * Math.PI * 2.0 + phase)).toFloat()
            band.lineTo(x, yDown)
            x -= 8f
        }
        band.close()

        // The horizontal fade is transparent at both sides and peaks at mid-width.
        val fade = listOf(color.copy(alpha = 0f), color.copy(alpha = if (isDark) 0.40f else 0.22f), color.copy(alpha = 0f))
        scope.drawPath(band, Brush.linearGradient(fade, Offset(0f, baseY.toFloat()), Offset(w, baseY.toFloat())))
    }
}
