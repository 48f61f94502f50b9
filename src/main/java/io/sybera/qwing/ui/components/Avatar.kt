/*
 * Draws a circular avatar that shows a remote image when a URL is given, and otherwise an emoji or
 * initials over a colour or the theme gradient. The loading and error slots of the image both call
 * the same private fallback. So the placeholder shows until the image arrives, and stays if
 * loading fails. Text and badge sizes are derived from the requested size, and initials are
 * computed once per name. The optional online dot is drawn last in the Box, so it sits on top of
 * whichever circle is visible.
 */
package io.sybera.qwing.ui.components

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme

/**
 * Circular avatar.
 *
 * - `imageUrl` null, or loading / failed: emoji or initials on the background.
 * - `online`: small dot (`QwingColors.onlineDot`) badge at the bottom end.
 */
@Composable
fun Avatar(
    name: String,
    size: Dp = 48.dp,
    online: Boolean = false,
    avatarEmoji: String? = null,
    avatarColor: Color? = null,
    imageUrl: String? = null,
    modifier: Modifier = Modifier,
) {
    // Keyed on name, so initials are recomputed only when the name changes, not on every
    // recomposition.
    val initials = remember(name) { extractInitials(name) }
    // The emoji is sized larger than initials (size/1.8 versus size/2.5): for 48.dp that is about
    // 26.7.dp versus 19.2.dp, converted to sp with the current density.
    val emojiSize = with(LocalDensity.current) { (size / 1.8f).toSp() }
    val fontSize = with(LocalDensity.current) { (size / 2.5f).toSp() }
    // The dot is 30% of the avatar but never under 8.dp: 48.dp gives 14.4.dp, while 20.dp would
    // give 6.dp and is raised to 8.dp.
    val dotSize = maxOf(size * 0.3f, 8.dp)

    val ctx = LocalContext.current

    Box(modifier = modifier.size(size)) {
        if (imageUrl != null) {
            // Crossfade fades the loaded image in over the placeholder instead of swapping it
            // abruptly.
            val request = ImageRequest.Builder(ctx)
                .data(imageUrl)
                .crossfade(true)
                .build()
            // The gradient background shows through any transparent pixels, and Crop fills the
            // whole circle regardless of the image's aspect ratio.
            SubcomposeAsyncImage(
                model = request,
                contentDescription = "Avatar",
                modifier = Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(QwingTheme.gradients.avatar, CircleShape),
                loading = { fallback(size, avatarColor, avatarEmoji, emojiSize, initials, fontSize) },
                error = {
                    Log.w("Avatar", "load failed: $imageUrl — ${it.result.throwable.message}")
                    fallback(size, avatarColor, avatarEmoji, emojiSize, initials, fontSize)
                },
                contentScale = ContentScale.Crop,
            )
        } else {
            // With no URL there is nothing to load, so only the placeholder is drawn.
            fallback(size, avatarColor, avatarEmoji, emojiSize, initials, fontSize)
        }

        // Online badge: ring border + small dot.
        if (online) {
            // The 2.dp border in the screen background colour rings the dot so it stands apart
            // from the avatar edge. The -1.dp offset nudges it inward from the corner.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = (-1).dp, y = (-1).dp)
                    .size(dotSize)
                    .border(2.dp, QwingColors.bg, CircleShape)
                    .clip(CircleShape)
                    .background(QwingColors.onlineDot, CircleShape),
            )
        }
    }
}

@Composable
private fun fallback(
    size: Dp,
    backgroundColor: Color?,
    emoji: String?,
    emojiSize: TextUnit,
    initials: String,
    fontSize: TextUnit,
) {
    // An explicit backgroundColor takes precedence; otherwise the theme's avatar gradient is used.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .then(
                if (backgroundColor != null) {
                    Modifier.background(backgroundColor, CircleShape)
                } else {
                    Modifier.background(QwingTheme.gradients.avatar, CircleShape)
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // An emoji, when present, is shown instead of initials.
        if (emoji != null) {
            Text(text = emoji, fontSize = emojiSize, color = QwingColors.textPrimary)
        } else {
            Text(
                text = initials,
                color = QwingColors.textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = fontSize,
            )
        }
    }
}

/**
 * Initials from the first two words ("Alice Wonder" → "AW"), or the first two letters of a single word.
 *
 * - Empty / blank: "?".
 */
private fun extractInitials(name: String): String {
    // Splitting on runs of whitespace and dropping empty pieces means "  alice   wonder " yields
    // exactly two words.
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    return when {
        words.isEmpty() -> "?"
        // A single word gives up to two letters ("alice" → "AL", "a" → "A"). With several words
        // only the first two count ("mary ann lee" → "MA").
        words.size == 1 -> if (words[0].length >= 2) {
            "${words[0][0].uppercaseChar()}${words[0][1].uppercaseChar()}"
        } else {
            "${words[0][0].uppercaseChar()}"
        }
        else -> "${words[0].first().uppercaseChar()}${words[1].first().uppercaseChar()}"
    }
}
