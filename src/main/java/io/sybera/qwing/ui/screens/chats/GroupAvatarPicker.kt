/*
 * Builds a modal avatar editor around remembered state that the controls read and write: the
 * chosen emoji, the colour hex, and the photo bytes with a matching preview bitmap. Tapping an
 * emoji or colour chip drops any photo, while a picked photo drops the emoji but keeps the colour,
 * so a photo and an emoji are never both selected. The photo path runs from the picker result
 * through stream decode, downscale and JPEG encode, then stores both the bytes and the scaled
 * bitmap. Apply passes the current selection to onConfirm and then calls onDismiss, so the caller
 * only persists and never has to close the dialog itself.
 */
package io.sybera.qwing.ui.screens.chats

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import io.sybera.qwing.ui.theme.QwingColors
import java.io.ByteArrayOutputStream

/**
 * GroupAvatarPicker — Dialog that lets the user set a group chat avatar.
 *
 * Three sections (rendered sequentially, top-to-bottom):
 *   1. Emoji grid (24 picks)
 *   2. Solid colour palette (8 chips)
 *   3. Photo picker via PickVisualMedia (downscaled to at most 256px, JPEG)
 *
 * The caller owns persistence — we emit the chosen values via [onConfirm].
 */

private val EMOJIS = listOf(
    "👥", "🎉", "💬", "🚀", "🔥", "⭐️", "❤️", "🎮", "🎵", "⚽️",
    "🍕", "✈️", "🏔️", "🌊", "🐶", "🐱", "🦊", "🌈", "💼", "📚",
    "☕️", "🎨", "🏠", "🔒",
)
/**
 * Chips parse these with android.graphics.Color.parseColor and no fallback, so every entry must
 * stay in a form that call accepts.
 */
private val PALETTE = listOf(
    "#2AABEE", "#34C759", "#5856D6", "#FF9500",
    "#FF2D55", "#30B0C7", "#AF52DE", "#FF3B30",
)

/** Down-scales [src] so its larger dimension is at most [maxDim] px. */
private fun downscale(src: Bitmap, maxDim: Int): Bitmap {
    val larger = maxOf(src.width, src.height)
    // The source bitmap itself is returned, not a copy, so the preview can hold the decoded bitmap
    // directly.
    if (larger <= maxDim) return src
    // Scaling from the larger side keeps the aspect ratio: a 1024×768 bitmap gives a scale of 0.25
    // and a 256×192 result.
    val scale = maxDim.toFloat() / larger
    // toInt truncates, so fractional sizes round down; 1000×333 at scale 0.256 becomes 256×85.
    val w = (src.width * scale).toInt()
    val h = (src.height * scale).toInt()
    return Bitmap.createScaledBitmap(src, w, h, true)
}

/**
 * initialEmoji and initialColorHex are read only when the remembered state is first created, so
 * changing them while the dialog stays shown does not reset the selection.
 */
@Composable
fun GroupAvatarPickerDialog(
    initialEmoji: String?,
    initialColorHex: String?,
    onDismiss: () -> Unit,
    onConfirm: (emoji: String?, colorHex: String?, photoBytes: ByteArray?) -> Unit,
) {
    val context = LocalContext.current

    // Selected state — picking a photo clears the emoji; blank initial
    // values fall back to no emoji and the first palette colour.
    var selectedEmoji by remember { mutableStateOf(initialEmoji?.takeIf { it.isNotBlank() }) }
    var selectedColor by remember { mutableStateOf(initialColorHex?.takeIf { it.isNotBlank() } ?: PALETTE.first()) }
    // The photo bytes and the preview bitmap are set together and cleared together, so the preview
    // always matches what Apply would send.
    var selectedPhoto by remember { mutableStateOf<ByteArray?>(null) }
    var photoPreview by remember { mutableStateOf<Bitmap?>(null) }

    val pickPhoto = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any exception while reading, decoding or encoding is caught and dropped, and a null
        // stream or undecodable image exits early; in every such case the previous selection is
        // left untouched.
        runCatching {
            val original = context.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it)
            } ?: return@runCatching
            val scaled = downscale(original, maxDim = 256)
            val out = ByteArrayOutputStream()
            // Quality 85 trades some detail for a smaller size, and JPEG has no alpha channel, so
            // any transparency in the source is not kept.
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
            selectedPhoto = out.toByteArray()
            // The preview shows the scaled bitmap rather than one decoded from the JPEG bytes, so
            // it does not show the compression loss.
            photoPreview = scaled
            selectedEmoji = null  // photo overrides emoji
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = QwingColors.bgElevated,
        ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("Group avatar", style = MaterialTheme.typography.titleMedium)

            // Avatar preview
            val previewColor = runCatching { Color(android.graphics.Color.parseColor(selectedColor)) }
                .getOrDefault(QwingColors.accent)
            // previewColor falls back to the accent colour when selectedColor is not a string
            // parseColor accepts, which can happen with a caller-supplied initialColorHex.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Surface(
                    shape = CircleShape,
                    color = previewColor,
                    modifier = Modifier.size(72.dp),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // Copying the state into a local allows the null check to smart-cast,
                        // which a delegated var does not allow.
                        val preview = photoPreview
                        if (preview != null) {
                            Image(
                                preview.asImageBitmap(), null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            // With neither a photo nor an emoji selected, the circle shows only
                            // the selected colour.
                            Text(selectedEmoji ?: "", fontSize = 32.sp)
                        }
                    }
                }
            }

            // Emoji grid
            Column {
                Text("Emoji", color = QwingColors.textSecondary,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                // Twenty-four emojis in six columns make four rows of 44dp plus three 6dp gaps,
                // 194dp in all, which fits under the 200dp cap; the cap also gives the lazy grid a
                // bounded height inside the Column.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(6),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.heightIn(max = 200.dp),
                ) {
                    items(EMOJIS) { e ->
                        Surface(
                            shape = CircleShape,
                            color = if (e == selectedEmoji) QwingColors.accent.copy(alpha = 0.25f)
                            else QwingColors.bgElevated,
                            modifier = Modifier
                                .size(44.dp)
                                .clickable {
                                    // Choosing an emoji keeps the colour, which still fills the
                                    // circle behind the emoji.
                                    selectedEmoji = e
                                    selectedPhoto = null
                                    photoPreview = null
                                },
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Text(e, fontSize = 22.sp)
                            }
                        }
                    }
                }
            }

            // Colour palette
            Column {
                Text("Solid colour", color = QwingColors.textSecondary,
                    style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    PALETTE.forEach { hex ->
                        Surface(
                            shape = CircleShape,
                            color = Color(android.graphics.Color.parseColor(hex)),
                            modifier = Modifier
                                .size(32.dp)
                                .clickable {
                                    // A colour tap also drops the photo but keeps the emoji, so
                                    // after it Apply sends null photo bytes.
                                    selectedColor = hex
                                    selectedPhoto = null
                                    photoPreview = null
                                },
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                // The check mark compares strings exactly, so an initial colour in
                                // another letter case, or one outside the palette, marks no chip.
                                if (hex == selectedColor) Icon(
                                    Icons.Default.Check, null, tint = Color.Black,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                }
            }

            // Photo picker button
            TextButton(onClick = {
                pickPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }) { GroupAvatarPickerPhotoLabel(selectedPhoto) }

            // Actions
            Row(
                horizontalArrangement = Arrangement.End,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Cancel, like a dismiss request from the dialog itself, calls onDismiss without
                // onConfirm, so nothing picked is reported.
                TextButton(onClick = onDismiss) { Text("Cancel") }
                // selectedColor is never null, so a colour is reported even when a photo is
                // chosen.
                TextButton(onClick = {
                    onConfirm(selectedEmoji, selectedColor, selectedPhoto)
                    onDismiss()
                }) { Text("Apply") }
            }
        }
        }
    }
}
