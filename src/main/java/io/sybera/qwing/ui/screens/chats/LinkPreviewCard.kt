/*
 * Renders a link preview as a tappable card with an optional cropped thumbnail on the left and a
 * column of domain, title and description, each shown only when present. Tapping anywhere on the
 * card sends the preview's URL to the system in a view intent. The background depends on whether
 * the message is the user's own, while the text colors come from the theme in both cases.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.util.LinkPreview

/**
 * The caller's modifier comes before the card's own clip, background, click and padding, so any
 * size or padding the caller sets lies outside the rounded card.
 */
@Composable
fun LinkPreviewCard(
    preview: LinkPreview,
    isOwnMessage: Boolean,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The own message's card gets a translucent white tint, so it is not drawn as a solid panel.
    val background = if (isOwnMessage) {
        Color.White.copy(alpha = 0.12f)
    } else {
        QwingColors.bgElevated
    }
    val titleColor = QwingColors.textPrimary
    val descColor = QwingColors.textSecondary
    val domainColor = QwingColors.textMuted

    // The click lambda is remembered per context and preview, so recompositions reuse it and a new
    // preview rebuilds it with the new URL.
    val openUrl = remember(context, preview) {
        {
            // The intent names no target, so the system picks a handler for the URL's scheme.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(preview.url))
            context.startActivity(intent)
        }
    }

    // Clip comes before background so the fill is rounded, and clickable comes before padding so
    // the padded edge is tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .clickable(onClick = openUrl)
            .padding(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The spacer is added only with the image, so without one the text starts right at the
        // card's 8dp padding.
        if (preview.imageUrl != null) {
            AsyncImage(
                model = preview.imageUrl,
                contentDescription = "Link thumbnail",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(6.dp)),
            )
            Spacer(Modifier.width(8.dp))
        }
        // Weight gives the column the width left after the 60dp image and 8dp spacer, and the text
        // ellipsizes at that width.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // A blank domain is hidden, but title and description are hidden only when null, so an
            // empty title still takes a line and its 2dp top gap.
            if (preview.domain.isNotBlank()) {
                Text(
                    text = preview.domain,
                    style = TextStyle(
                        color = domainColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (preview.title != null) {
                Text(
                    text = preview.title,
                    modifier = Modifier.padding(top = 2.dp),
                    style = TextStyle(
                        color = titleColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 16.sp,
                    ),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (preview.description != null) {
                Text(
                    text = preview.description,
                    modifier = Modifier.padding(top = 2.dp),
                    style = TextStyle(
                        color = descColor,
                        fontSize = 12.sp,
                        lineHeight = 15.sp,
                    ),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
