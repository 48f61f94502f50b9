/*
 * Renders the inner content of chat bubbles for voice notes and file attachments, plus helpers
 * that format durations, file sizes and self-destruct timers and pick group sender colors. Voice
 * and file content both fetch their payload lazily through a caller-supplied callback that takes a
 * message id and later reports a Uri or null; the Uri is kept in remembered state so later taps
 * reuse it instead of downloading again. Voice playback keeps one MediaPlayer in composition
 * state: a LaunchedEffect polls its position into a progress fraction, VoiceWaveform draws that
 * fraction, and a DisposableEffect releases the player when the composable leaves. Text and accent
 * colors switch on isOutgoing so they stay readable on the outgoing bubble background.
 */
package io.sybera.qwing.ui.screens.chats

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.domain.model.MessageStatus
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTypography
import kotlinx.coroutines.delay

/**
 * Palette indexed by groupSenderColor; adding, removing or reordering entries changes the color
 * shown for existing sender names.
 */
private val GROUP_SENDER_COLORS = listOf(
    Color(0xFF42B72A),
    Color(0xFFF53100),
    Color(0xFFE72F85),
    Color(0xFFBDDE35),
)

/**
 * Shows a play button, a waveform tinted by playback progress, the duration once known, an
 * optional caption, and the timestamp with a delivery mark for the user's own messages.
 */
@Composable
private fun VoiceMessageContent(
    message: MessageUi,
    isOutgoing: Boolean,
    conversationId: String?,
    onDownloadAndDecryptFile: ((String, (Uri?) -> Unit) -> Unit)?,
) {
    val context = LocalContext.current
    val textColor = if (isOutgoing) QwingColors.textOnAccent else QwingColors.textPrimary
    val subColor = textColor.copy(alpha = 0.7f)
    val accentColor = if (isOutgoing) QwingColors.textOnAccent else QwingColors.accent

    // Audio playback state
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var isPlaying by remember { mutableStateOf(false) }
    var audioUri by remember { mutableStateOf<Uri?>(null) }
    var downloading by remember { mutableStateOf(false) }
    // Fraction from 0 to 1 of the current position over the track length, drawn by VoiceWaveform
    // and reset to 0 when playback completes.
    var progress by remember { mutableFloatStateOf(0f) }
    // Length in milliseconds taken from MediaPlayer after prepare; it stays 0 until the first
    // playback, so the duration label is hidden until then.
    var totalDuration by remember { mutableIntStateOf(0) }

    // Release MediaPlayer on disposal
    DisposableEffect(Unit) {
        onDispose {
            // Keyed on Unit, so the release runs once, when the composable leaves the composition,
            // not on each recomposition.
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }

    // Update progress while playing
    LaunchedEffect(isPlaying) {
        // The effect is relaunched whenever isPlaying changes, cancelling the previous loop; while
        // playing it polls every 100 ms, e.g. position 1500 of 6000 ms gives progress 0.25.
        while (isPlaying && mediaPlayer != null) {
            try {
                val player = mediaPlayer ?: break
                val pos = player.currentPosition.toFloat()
                val dur = player.duration.toFloat()
                if (dur > 0) progress = pos / dur
            } catch (_: Exception) { break }
            delay(100)
        }
    }

    // Replace any existing player with a new one playing the given audio
    fun startPlayback(uri: Uri) {
        // Declared outside the try so the catch can release a player that failed during
        // setDataSource or prepare.
        var player: MediaPlayer? = null
        try {
            // The previous player is released before a new one is created, so at most one player
            // is held at a time.
            mediaPlayer?.release()
            player = MediaPlayer()
            player.setDataSource(context, uri)
            // prepare() is synchronous, so duration is valid right after it and start() can follow
            // directly.
            player.prepare()
            player.start()
            totalDuration = player.duration
            mediaPlayer = player
            isPlaying = true
            // On completion the player is kept; the next tap goes through the resume branch of
            // togglePlayback and calls start() on it again.
            player.setOnCompletionListener {
                isPlaying = false
                progress = 0f
            }
        } catch (_: Exception) {
            player?.release()
            mediaPlayer = null
            isPlaying = false
        }
    }

    // Toggle play/pause
    fun togglePlayback() {
        // Three cases: pause a playing player, resume a paused or completed one, or, with no
        // player yet, play the cached Uri or start a download.
        val player = mediaPlayer
        if (isPlaying && player != null) {
            player.pause()
            isPlaying = false
        } else if (player != null && !isPlaying) {
            player.start()
            isPlaying = true
        } else {
            // Need to load and play
            val uri = audioUri
            if (uri != null) {
                startPlayback(uri)
            } else if (!downloading && message.fileId != null && onDownloadAndDecryptFile != null) {
                downloading = true
                onDownloadAndDecryptFile(message.id) { resultUri ->
                    downloading = false
                    if (resultUri != null) {
                        audioUri = resultUri
                        startPlayback(resultUri)
                    }
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .width(200.dp)
            .padding(vertical = 4.dp),
    ) {
        // Play/pause button + waveform + duration row
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Play/pause button
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(
                        color = accentColor,
                        shape = RoundedCornerShape(50),
                    )
                    .clickable(role = androidx.compose.ui.semantics.Role.Button) {
                        // Taps while downloading still reach togglePlayback but do nothing,
                        // because no player or Uri exists yet and the downloading check fails.
                        togglePlayback()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The spinner replaces the play/pause icon for as long as the download callback
                // has not answered.
                if (downloading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = androidx.compose.ui.graphics.Color.White,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        tint = QwingColors.textOnAccent,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }

            Spacer(Modifier.width(8.dp))

            // Visual waveform bars
            VoiceWaveform(
                progress = progress,
                fileId = message.fileId ?: message.id,
                color = accentColor,
                inactiveColor = subColor.copy(alpha = 0.3f),
                modifier = Modifier
                    .weight(1f)
                    .height(32.dp),
            )

            Spacer(Modifier.width(8.dp))

            // Duration
            if (totalDuration > 0) {
                Text(
                    text = formatVoiceDuration(totalDuration.toLong()),
                    fontSize = 12.sp,
                    color = subColor,
                )
            }
        }

        if (message.content.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = message.content,
                fontSize = QwingTypography.fontSizeMessage,
                color = textColor,
            )
        }

        // Timestamp
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            if (message.edited) {
                Text(
                    "edited",
                    fontSize = 9.sp,
                    color = subColor.copy(alpha = 0.5f),
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
            Text(
                text = message.timestamp,
                fontSize = QwingTypography.fontSizeTimestamp,
                color = subColor,
            )
            if (message.isMe) {
                Spacer(Modifier.width(2.dp))
                Text(
                    text = when (message.status) {
                        MessageStatus.READ -> "✓✓"
                        MessageStatus.DELIVERED -> "✓✓"
                        MessageStatus.SENT -> "✓"
                        MessageStatus.SENDING, MessageStatus.QUEUED -> "○"
                        MessageStatus.FAILED -> "✕"
                    },
                    fontSize = QwingTypography.fontSizeTimestamp,
                    color = when (message.status) {
                        MessageStatus.READ -> QwingColors.accent
                        MessageStatus.FAILED -> QwingColors.error
                        else -> subColor
                    },
                )
            }
        }
    }
}

// Durations under 1000 are taken as whole seconds, otherwise as milliseconds
internal fun formatVoiceDuration(millis: Long): String {
    // Examples: 45 is read as seconds, becoming 45000 ms and "0:45"; 125000 is read as
    // milliseconds, giving 125 s and "2:05".
    val ms = if (millis < 1000L) millis * 1000 else millis
    val totalSeconds = ms / 1000
    // Uses the default locale; minutes are not wrapped into hours, so 3725 s gives "62:05".
    return String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60)
}

/**
 * Draws 32 vertical bars whose heights come from the file id, coloring the leading bars by
 * playback progress.
 */
@Composable
internal fun VoiceWaveform(
    progress: Float,
    fileId: String,
    color: Color,
    inactiveColor: Color,
    modifier: Modifier = Modifier,
) {
    // Generate deterministic waveform bars from fileId
    val bars = remember(fileId) {
        // The hash is masked to an unsigned 32-bit value; a zero seed is replaced because a
        // xorshift sequence started at zero stays zero.
        var seed = fileId.hashCode().toLong() and 0xFFFFFFFFL
        if (seed == 0L) seed = 0xCAFEBABEL
        FloatArray(32) {
            // Xorshift steps; each left shift is masked back to 32 bits so the Long state behaves
            // like an unsigned 32-bit generator.
            seed = seed xor (seed shl 13) and 0xFFFFFFFFL
            seed = seed xor (seed shr 17)
            seed = seed xor (seed shl 5) and 0xFFFFFFFFL
            // The low 16 bits map linearly onto 0.2 to 1.0 of the canvas height, so 0 gives 0.2
            // and 65535 gives 1.0, and no bar is shorter than a fifth of it.
            0.2f + (seed and 0xFFFFL) / 65535f * 0.8f
        }
    }

    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val barCount = bars.size
        // Bars are separated by 2 px gaps, 31 gaps for 32 bars; e.g. width 320 gives (320 - 62) /
        // 32 = 8.0625 px per bar.
        val barWidth = (w - (barCount - 1) * 2f) / barCount
        // Progress is clamped first, then truncated; 0.5 colors the first 16 bars and 0.99 colors
        // 31.
        val progressThreshold = (progress.coerceIn(0f, 1f) * barCount).toInt()

        for (i in bars.indices) {
            val barH = h * bars[i]
            val x = i * (barWidth + 2f)
            val barColor = if (i < progressThreshold) color else inactiveColor
            drawRect(
                color = barColor,
                topLeft = Offset(x, (h - barH) / 2f),
                size = Size(barWidth, barH),
            )
        }
    }
}

/**
 * Shows an extension badge, name and size, and a button that downloads and decrypts the file or
 * opens it once a local Uri exists.
 */
@Composable
private fun FileMessageContent(
    content: String,
    isOutgoing: Boolean,
    message: MessageUi,
    conversationId: String? = null,
    onDownloadAndDecryptFile: ((messageId: String, callback: (Uri?) -> Unit) -> Unit)? = null,
) {
    val context = LocalContext.current
    val textColor = if (isOutgoing) QwingColors.textOnAccent else QwingColors.textPrimary
    val subColor = textColor.copy(alpha = 0.7f)
    val accentColor = if (isOutgoing) QwingColors.textOnAccent else QwingColors.accent
    // Missing metadata falls back to the message text for the name, 0 bytes for the size, and an
    // empty MIME type.
    val fname = message.fileName ?: content
    val size = message.fileSize ?: 0L
    val mime = message.fileMime ?: ""

    // Download state
    var downloading by remember { mutableStateOf(false) }
    var localUri by remember { mutableStateOf<Uri?>(null) }

    fun openFile(uri: Uri) {
        try {
            val ext = fname.substringAfterLast('.', "")
            // The MIME type is looked up from the file extension first, then the message's own
            // MIME type, then generic binary.
            val mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: mime.ifEmpty { "application/octet-stream" }
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            // If no activity can view the file or starting one fails, the catch offers a share
            // chooser instead; a failure there is ignored without feedback.
            context.startActivity(intent)
        } catch (_: Exception) {
            // Fallback: try ACTION_SEND
            try {
                val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                    type = mime.ifEmpty { "*/*" }
                    putExtra(android.content.Intent.EXTRA_STREAM, uri)
                    flags = android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                context.startActivity(android.content.Intent.createChooser(shareIntent, "Open with"))
            } catch (_: Exception) { }
        }
    }

    fun downloadFile() {
        // Returns without action while a download is running or when the conversation id or
        // callback is missing, so the button then does nothing.
        if (downloading || conversationId == null || onDownloadAndDecryptFile == null) return
        downloading = true
        onDownloadAndDecryptFile(message.id) { uri ->
            downloading = false
            // A null result keeps the download button visible for a retry; a non-null one is
            // stored for later opens and opened at once.
            localUri = uri
            if (uri != null) {
                openFile(uri)
            }
        }
    }

    // For "report.pdf" this gives "PDF"; a name without a dot gives an empty string and the badge
    // reads "FILE".
    val fileExt = fname.substringAfterLast('.', "").uppercase()
    val fileExtLabel = fileExt.ifEmpty { "FILE" }

    // Recomputed only when the extension changes; comparison is case-insensitive because the
    // stored extension was uppercased.
    val extColor = remember(fileExt) {
        when (fileExt.lowercase()) {
            "pdf" -> androidx.compose.ui.graphics.Color(0xFFE53935)
            "doc", "docx" -> androidx.compose.ui.graphics.Color(0xFF1565C0)
            "zip", "rar", "gz", "tar" -> androidx.compose.ui.graphics.Color(0xFFF57C00)
            else -> androidx.compose.ui.graphics.Color(0xFF616161)
        }
    }

    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(
                    color = extColor,
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                fileExtLabel,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = androidx.compose.ui.graphics.Color.White,
            )
        }

        Column {
            Text(
                fname,
                fontSize = QwingTypography.fontSizeMessage,
                fontWeight = FontWeight.Medium,
                color = textColor,
                maxLines = 1,
            )
            Text(
                formatFileSize(size),
                fontSize = QwingTypography.fontSizeTimestamp,
                color = subColor,
            )
        }

        // Tap to open the file, or download/decrypt if not cached
        if (downloading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = accentColor,
                strokeWidth = 2.dp,
            )
        } else {
            // Copied into a local val so the click lambda holds a non-null Uri.
            val uri = localUri
            if (uri != null) {
                // File cached — tap to open
                IconButton(
                    onClick = { openFile(uri) },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        Icons.Default.OpenInNew, "Open",
                        tint = accentColor,
                        modifier = Modifier.size(18.dp),
                    )
                }
            } else {
                // File not cached — tap to download + decrypt
                IconButton(
                    onClick = { downloadFile() },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        Icons.Default.Download, "Download",
                        tint = accentColor,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
        }
    }
}

/**
 * Thresholds use 1024; KB truncates by integer division, so 1536 gives "1 KB", while 1572864 gives
 * "1.5 MB" with a default-locale decimal separator.
 */
internal fun formatFileSize(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        bytes < 1024L * 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
        else -> String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
    }
}

@Composable
private fun GroupSenderLabel(senderName: String, onGotoProfile: () -> Unit) {
    // A blank name shows "Unknown", but the color is still computed from the original string.
    Text(
        text = senderName.ifBlank { "Unknown" },
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = groupSenderColor(senderName),
        maxLines = 1,
        modifier = Modifier
            .clickable(onClick = onGotoProfile)
            .padding(horizontal = 12.dp)
            .padding(bottom = 2.dp),
    )
}

internal fun groupSenderColor(name: String): Color {
    // Clearing the sign bit keeps the hash non-negative, so the modulo always yields a valid index
    // into the palette.
    val hash = (name.hashCode() and 0x7FFFFFFF)
    return GROUP_SENDER_COLORS[hash % GROUP_SENDER_COLORS.size]
}

/**
 * Each unit truncates: 90 gives "1m", 7200 gives "2h" and 90000 gives "1d".
 */
internal fun formatSelfDestruct(seconds: Int): String {
    return when {
        seconds < 60 -> "${seconds}s"
        seconds < 3600 -> "${seconds / 60}m"
        seconds < 86400 -> "${seconds / 3600}h"
        else -> "${seconds / 86400}d"
    }
}
