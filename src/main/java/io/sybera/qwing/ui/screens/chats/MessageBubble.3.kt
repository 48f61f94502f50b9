package io.sybera.qwing.ui.screens.chats

import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// =====================================================================
// Voice Message Content
// =====================================================================

@Composable
private fun VoiceMessageContent(
    ui: MessageUi,
    isOwn: Boolean,
    textColor: Color,
    timeColor: Color,
    onResolveUri: ((String, (Uri) -> Unit) -> Unit)? = null
) {
    val context = LocalContext.current
    var isPlaying by remember { mutableStateOf(false) }
    var playProgress by remember { mutableFloatStateOf(0f) }
    var mediaDuration by remember { mutableStateOf(0) }
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    
    // Content URI for local playback
    var localUri by remember { mutableStateOf<Uri?>(null) }
    
    // Parse the stored URI when it changes
    LaunchedEffect(ui.imageUri) {
        if (ui.imageUri != null) {
            localUri = Uri.parse(ui.imageUri)
        }
    }
    
    // Progress update
    LaunchedEffect(isPlaying, mediaPlayer) {
        // The effect restarts whenever isPlaying or mediaPlayer changes, which cancels the
        // previous polling loop, so only one loop runs at a time.
        if (!isPlaying || mediaPlayer == null) return@LaunchedEffect
        while (isActive && isPlaying) {
            val player = mediaPlayer
            // This only samples while the player reports it is playing, so progress holds its last
            // value whenever playback stops without this state changing.
            if (player != null && player.isPlaying) {
                val position = player.currentPosition
                val duration = player.duration
                // The guard skips a zero or negative duration, which would divide by zero or give
                // a negative progress. For example, position 1500 ms of 6000 ms gives progress
                // 0.25.
                if (duration > 0) {
                    playProgress = position.toFloat() / duration.toFloat()
                    mediaDuration = duration
                }
            }
            // Polling every 100 ms keeps the waveform updating smoothly without a callback from
            // the player.
            delay(100)
        }
    }
    
    // Cleanup
    DisposableEffect(Unit) {
        // The Unit key runs this once, so the player is released only when the bubble leaves
        // composition.
        onDispose {
            mediaPlayer?.release()
            mediaPlayer = null
        }
    }
    
    Row(
        modifier = Modifier.width(200.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Play/Pause button
        if (isLoading) {
            // This box matches the 36 dp button so the row keeps its layout while loading.
            Box(
                modifier = Modifier.size(36.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = if (isOwn) textColor else QwingColors.accent,
                    strokeWidth = 2.dp
                )
            }
        } else {
            IconButton(
                onClick = {
                    if (mediaPlayer != null) {
                        // Pause/Resume
                        if (isPlaying) {
                            // Pausing keeps the prepared player, so start() resumes from the same
                            // position.
                            mediaPlayer?.pause()
                            isPlaying = false
                        } else {
                            mediaPlayer?.start()
                            isPlaying = true
                        }
                    } else {
                        // Start playback
                        isLoading = true
                        // Copying to a local val allows a smart cast of the nullable callback.
                        val onResolve = onResolveUri
                        if (onResolve != null) {
                            onResolve(ui.id) { uri ->
                                try {
                                    // prepare() runs synchronously. If any step throws,
                                    // mediaPlayer stays null, so the next tap goes back through
                                    // the resolver, and finally clears the spinner either way.
                                    mediaPlayer = MediaPlayer().apply {
                                        setDataSource(context, uri)
                                        prepare()
                                        start()
                                        // Setting the duration from the prepared player shows the
                                        // real length before the first progress poll.
                                        mediaDuration = duration
                                    }
                                    isPlaying = true
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                } finally {
                                    isLoading = false
                                }
                            }
                        } else {
                            // Without a resolver nothing can play, so the spinner is cleared
                            // straight away.
                            isLoading = false
                        }
                    }
                },
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(if (isOwn) Color.White.copy(alpha = 0.2f) else QwingColors.bgElevated)
            ) {
                Icon(
                    if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    if (isPlaying) "Pause" else "Play",
                    Modifier.size(20.dp),
                    tint = if (isOwn) textColor else QwingColors.accent
                )
            }
        }
        
        Spacer(Modifier.width(8.dp))
        
        // Waveform showing playback progress
        VoiceWaveform(
            progress = playProgress,
            messageId = ui.id,
            activeColor = if (isOwn) textColor.copy(alpha = 0.9f) else QwingColors.accent,
            inactiveColor = if (isOwn) Color.White.copy(alpha = 0.3f) else QwingColors.textMuted.copy(alpha = 0.5f),
            modifier = Modifier
                .weight(1f)
                .height(24.dp)
        )
        
        Spacer(Modifier.width(8.dp))
        
        // Duration
        val durationMs = if (mediaDuration > 0) mediaDuration.toLong() else (ui.fileSize ?: 0L)
        // Before playback supplies a duration, this shows ui.fileSize, or 0 when it is null.
        Text(
            formatVoiceDuration(durationMs),
            style = TextStyle(color = timeColor, fontSize = 12.sp)
        )
    }
}
