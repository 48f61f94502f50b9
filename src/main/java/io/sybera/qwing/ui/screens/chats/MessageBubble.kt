/*
 * Renders one chat message as a Compose bubble, choosing the layout from the MessageUi fields.
 * Call events go to a centred pill; every other message goes to a gradient bubble on the sender's
 * side. Inside that bubble, sections stack in a fixed order: sender label, forwarded line, reply
 * quote, one media block or the view-once seal, voice player, file card, text, link preview, then
 * a meta row, with reactions under the bubble. User actions leave only through the nullable
 * callbacks given to MessageBubble, so a null callback leaves its tap with haptics and no effect.
 * Voice playback keeps its own MediaPlayer in remembered state and gets the audio URI from the
 * caller through a callback.
 */
package io.sybera.qwing.ui.screens.chats

import android.media.MediaPlayer
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.outlined.PushPin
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
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import io.sybera.qwing.domain.model.MessageStatus
import io.sybera.qwing.domain.model.MessageType
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme
import io.sybera.qwing.util.LinkPreview
import io.sybera.qwing.util.LinkPreviewExtractor
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Width of the avatar and of the blank spacer that replaces it when showSender is false, so both
 * paths take the same horizontal room.
 */
private val AVATAR_SIZE = 28.dp
/**
 * Added after the avatar slot for every incoming message, drawn or not, so all incoming bubbles
 * start at one left edge.
 */
private val AVATAR_GUTTER_GAP = 6.dp

// Palette for sender names in group chats.
private val GROUP_SENDER_COLORS = listOf(
    Color(0xFF2AABEE),
    Color(0xFF30D158),
    Color(0xFFFF9F0A),
    Color(0xFFFF6B6B),
    Color(0xFF6C5CE7),
    Color(0xFFFF4D8D),
    Color(0xFF2ECC71),
    Color(0xFFFFD60A),
)

/**
 * Draws one message row. Call events return early to CallEventBubble before any state is
 * remembered. For other messages, the media block follows a fixed precedence. An incoming
 * view-once lock outranks everything; then VOICE type wins, then a "video/" MIME, then an "image/"
 * MIME or any imageUri. Callbacks get different keys: onReplyClick the quoted id, onFileClick the
 * fileId, onImageClick the imageUri itself, onRetryClick the message id and onViewOnceOpen the
 * whole MessageUi. onVoicePlay gets the message id plus a callback that it must invoke with the
 * playable URI or null.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun MessageBubble(
    message: MessageUi,
    modifier: Modifier = Modifier,
    onImageClick: ((String) -> Unit)? = null,
    onFileClick: ((String) -> Unit)? = null,
    onVoicePlay: ((String, (Uri?) -> Unit) -> Unit)? = null,
    onReplyClick: ((String) -> Unit)? = null,
    onRetryClick: ((String) -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
    onViewOnceOpen: ((MessageUi) -> Unit)? = null,
    highlighted: Boolean = false,
    // Shown above the bubble text for incoming group messages.
    senderName: String? = null,
    // Controls whether the sender's avatar is drawn beside the bubble.
    showSender: Boolean = false,
    senderInitials: String? = null,
    senderAvatarUrl: String? = null,
    senderColorHex: String? = null,
    senderAvatarEmoji: String? = null,
) {
    // Call events get their own compact layout.
    if (message.messageType == MessageType.CALL_EVENT) {
        CallEventBubble(message, modifier)
        return
    }
    // Caps the bubble column at 80% of the configured screen width. For example, a 360dp screen
    // gives 288dp, and shorter content wraps narrower than that.
    val maxWidth = LocalConfiguration.current.screenWidthDp.dp * 0.8f
    val haptics = LocalHapticFeedback.current
    val isMe = message.isMe
    val shape = RoundedCornerShape(18.dp)

    // Background, text colour and meta tone all switch on isMe together, so text stays readable on
    // its own gradient; metaTone is also passed into the sub-composables for their secondary
    // lines.
    val bg = if (isMe) QwingTheme.gradients.bubbleMine else QwingTheme.gradients.bubbleTheirs
    val textColor = if (isMe) QwingColors.textOnAccent else QwingColors.textPrimary
    val metaTone = if (isMe) QwingColors.textOnAccent.copy(alpha = 0.55f) else QwingColors.textMuted

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Avatar column for incoming messages: the slot is always reserved
        // so consecutive messages line up; the avatar itself only shows
        // when showSender is set.
        if (!isMe) {
            if (showSender) {
                // The avatar label falls back from initials to the sender name to "?". The colour
                // is parsed only when a hex string is given and is null otherwise.
                Avatar(
                    name = senderInitials ?: senderName ?: "?",
                    size = AVATAR_SIZE,
                    imageUrl = senderAvatarUrl,
                    avatarColor = senderColorHex?.let { parseHexColor(it) },
                    avatarEmoji = senderAvatarEmoji,
                )
            } else {
                // Invisible placeholder keeps neighbouring avatars aligned.
                Spacer(modifier = Modifier.width(AVATAR_SIZE))
            }
            Spacer(modifier = Modifier.width(AVATAR_GUTTER_GAP))
        }
        Column(
            modifier = Modifier.widthIn(max = maxWidth),
            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
        ) {
            // Highlight ring fades in and out over 350ms.
            val highlightAlpha by animateFloatAsState(
                targetValue = if (highlighted) 1f else 0f,
                animationSpec = tween(350),
                label = "reply-highlight",
            )

            // Spring-based pop-in the first time the bubble enters
            // composition: scale grows from 0.85 to 1.0 while alpha fades in.
            val popIn = remember { Animatable(0f) }
            // Keyed on Unit, so the spring runs once each time this bubble enters composition, and
            // recompositions from status or reaction changes don't replay it. A damping ratio of
            // 0.5 is under-damped, so popIn overshoots 1 before settling.
            LaunchedEffect(Unit) {
                popIn.animateTo(
                    targetValue = 1f,
                    animationSpec = spring(
                        dampingRatio = 0.5f,
                        stiffness = 400f,
                    ),
                )
            }
            Box(
                modifier = Modifier
                    // The scale is anchored to the bottom edge, on the
                    // bubble's own side.
                    .graphicsLayer {
                        // Worked values: s=0 gives scale 0.85 and alpha 0, s=0.5 gives 0.925, and
                        // s=1 gives 1.0. While the spring overshoots, s is just above 1, so the
                        // bubble briefly exceeds full size. Reading popIn.value inside the layer
                        // block lets each frame update the layer without recomposing the bubble.
                        val s = popIn.value
                        scaleX = 0.85f + 0.15f * s
                        scaleY = 0.85f + 0.15f * s
                        alpha = s
                        // Outgoing bubbles grow out of their bottom-right corner and incoming ones
                        // out of their bottom-left, next to the avatar.
                        transformOrigin = TransformOrigin(
                            pivotFractionX = if (isMe) 1f else 0f,
                            pivotFractionY = 1f,
                        )
                    }
                    .clip(shape = shape)
                    .background(bg)
                    .then(
                        // Accent ring drawn as a border around the bubble
                        // while it is highlighted.
                        if (highlightAlpha > 0f) {
                            // The border exists only while highlightAlpha is above 0. After the
                            // 350ms fade-out reaches 0, the chain carries no border at all. It
                            // comes after clip and background but before padding, so it traces the
                            // bubble's outer shape and not the inset content.
                            Modifier.border(
                                width = 2.dp,
                                color = QwingColors.accent.copy(alpha = highlightAlpha),
                                shape = shape,
                            )
                        } else Modifier,
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Content is left-aligned inside the bubble even for own messages; only the outer
                // Column pushes own bubbles to the right.
                Column(horizontalAlignment = Alignment.Start) {
                    // Incoming group messages: the sender's name in a
                    // coloured label above the bubble text.
                    if (!isMe && senderName != null) {
                        // Shown only for incoming messages with a non-null senderName, on one
                        // ellipsized line, and tinted by groupSenderColor for that name.
                        Text(
                            text = senderName,
                            style = TextStyle(
                                color = groupSenderColor(senderName),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            ),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(bottom = 3.dp),
                        )
                    }
                    // The "Forwarded from" line is tinted translucent on-accent in own bubbles and
                    // accent in others, to contrast with each background.
                    if (message.forwardedFrom != null) {
                        Text(
                            text = "Forwarded from ${message.forwardedFrom}",
                            style = TextStyle(
                                color = if (isMe) QwingColors.textOnAccent.copy(alpha = 0.65f) else QwingColors.accent,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                fontStyle = FontStyle.Italic,
                            ),
                            modifier = Modifier.padding(bottom = 4.dp),
                        )
                    }

                    // The quote needs both replyToId and replyToText. With an id but no text
                    // nothing is drawn, and replyToSender alone never shows the block.
                    if (message.replyToId != null && message.replyToText != null) {
                        // Tapping the quote block hands the original
                        // message's id to onReplyClick.
                        val replyTapModifier = if (onReplyClick != null) {
                            Modifier.clickable {
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                onReplyClick(message.replyToId)
                            }
                        } else Modifier
                        // Start padding is 0 so the accent bar sits flush against the block's
                        // rounded left edge. The tap modifier comes before padding, so the whole
                        // block, padding included, is clickable.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(
                                    if (isMe) Color.White.copy(alpha = 0.12f)
                                    else QwingColors.bgElevated,
                                )
                                .then(replyTapModifier)
                                .padding(start = 0.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The accent bar is fixed at 34dp high, whether the snippet below it
                            // runs to one or two lines.
                            Box(
                                modifier = Modifier
                                    .width(3.dp)
                                    .height(34.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(QwingColors.accent),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Column(horizontalAlignment = Alignment.Start) {
                                // The quoted author, when known, above the
                                // quoted snippet.
                                if (message.replyToSender != null) {
                                    Text(
                                        text = message.replyToSender,
                                        style = TextStyle(
                                            color = QwingColors.accent,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.Bold,
                                        ),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                Text(
                                    text = message.replyToText,
                                    style = TextStyle(
                                        color = if (isMe) QwingColors.textOnAccent.copy(alpha = 0.6f) else QwingColors.textSecondary,
                                        fontSize = 12.sp,
                                    ),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                    }

                    // Incoming view-once messages replace the whole body
                    // with the sealed marker; opening is reported once.
                    val viewOnceLocked = !isMe && message.viewOnce
                    // Opening is gated twice. The callback fires only while viewOnceOpened is
                    // false, and ViewOnceSealed drops its clickable once viewed. Own view-once
                    // messages are not locked and render their media normally.
                    if (viewOnceLocked) {
                        ViewOnceSealed(message.viewOnceOpened, textColor, metaTone) {
                            if (!message.viewOnceOpened) onViewOnceOpen?.invoke(message)
                        }
                    }

                    // Worked cases: VOICE with a video MIME counts only as voice. A "video/" MIME
                    // with no imageUri matches neither the thumbnail nor the image branch and
                    // falls to the file card when fileName is set. An "image/" MIME with no
                    // imageUri sets isImage and shows the placeholder branch.
                    val isVoice = !viewOnceLocked && message.messageType == MessageType.VOICE
                    val isVideo = !viewOnceLocked && !isVoice &&
                        message.fileMime?.startsWith("video/") == true
                    val isImage = !viewOnceLocked && !isVoice && !isVideo &&
                        (message.fileMime?.startsWith("image/") == true || message.imageUri != null)

                    // A tap on the thumbnail opens the file by fileId, not by imageUri; with a
                    // null fileId it gives haptic feedback only. A long press goes to onLongPress.
                    if (isVideo && message.imageUri != null) {
                        // Video thumbnail with a play button on top.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .combinedClickable(
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        onLongPress?.invoke()
                                    },
                                    onClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        val fileId = message.fileId
                                        if (fileId != null) onFileClick?.invoke(fileId)
                                    },
                                )
                                .padding(bottom = 4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Coil loads the thumbnail from imageUri. A failed load swaps in
                            // BrokenImageCard, and the play badge is still drawn centred on top of
                            // it.
                            SubcomposeAsyncImage(
                                model = message.imageUri,
                                contentDescription = "Video",
                                modifier = Modifier.fillMaxWidth(),
                                error = {
                                    BrokenImageCard(message.fileName, isMe, textColor, metaTone)
                                },
                                contentScale = ContentScale.Crop,
                            )
                            Box(
                                modifier = Modifier
                                    .size(56.dp)
                                    .background(Color.Black.copy(alpha = 0.55f), CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.PlayArrow,
                                    contentDescription = "Play",
                                    modifier = Modifier.size(34.dp),
                                    tint = Color.White,
                                )
                            }
                        }
                    } else if (!viewOnceLocked && message.imageUri != null && !isVoice) {
                        // Catches any remaining non-voice message with an imageUri, including one
                        // with no MIME at all. The image is cropped to the full width and at most
                        // 220dp high, and a tap passes the imageUri string to onImageClick.
                        SubcomposeAsyncImage(
                            model = message.imageUri,
                            contentDescription = "Image",
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 220.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .combinedClickable(
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        onLongPress?.invoke()
                                    },
                                    onClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        onImageClick?.invoke(message.imageUri)
                                    },
                                )
                                .padding(bottom = 4.dp),
                            error = {
                                BrokenImageCard(message.fileName, isMe, textColor, metaTone)
                            },
                            contentScale = ContentScale.Crop,
                        )
                    } else if (isImage) {
                        // The spinner shows while the image is still expected. Once the status is
                        // FAILED or mediaDownloadFailed is set, the broken-image card replaces it,
                        // until those fields change.
                        if (message.status != MessageStatus.FAILED && !message.mediaDownloadFailed) {
                            // Image not available yet: placeholder with a spinner.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(
                                        if (isMe) Color.White.copy(alpha = 0.05f)
                                        else QwingColors.bgElevated.copy(alpha = 0.5f),
                                    )
                                    .padding(bottom = 4.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(32.dp),
                                    color = QwingColors.accent.copy(alpha = 0.6f),
                                    strokeWidth = 2.dp,
                                )
                            }
                        } else {
                            BrokenImageCard(message.fileName, isMe, textColor, metaTone)
                            Spacer(modifier = Modifier.height(4.dp))
                        }
                    }

                    // The voice player renders for any unlocked VOICE message, even one that also
                    // carries an imageUri; resolving its URI is left to onVoicePlay.
                    if (!viewOnceLocked && message.messageType == MessageType.VOICE) {
                        VoiceMessageContent(message, isMe, textColor, metaTone, onVoicePlay)
                        Spacer(modifier = Modifier.height(4.dp))
                    }

                    // Generic file attachment card.
                    if (!viewOnceLocked && message.fileName != null && message.imageUri == null &&
                        !isImage && message.messageType != MessageType.VOICE
                    ) {
                        // The file card needs a fileName, no imageUri and neither image nor voice,
                        // so a video with a thumbnail never shows it as well. A tap gives fileId
                        // to onFileClick, and a null fileId does nothing.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (isMe) Color.White.copy(alpha = 0.1f)
                                    else QwingColors.bgElevated,
                                )
                                .combinedClickable(
                                    onLongClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        onLongPress?.invoke()
                                    },
                                    onClick = {
                                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                        val fileId = message.fileId
                                        if (fileId != null) onFileClick?.invoke(fileId)
                                    },
                                )
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.InsertDriveFile,
                                contentDescription = "File",
                                modifier = Modifier.size(28.dp),
                                tint = QwingColors.accent,
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = message.fileName,
                                    style = TextStyle(
                                        color = textColor,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The size line is drawn only when fileSize is known; its text
                                // comes from formatFileSize.
                                if (message.fileSize != null) {
                                    Text(
                                        text = formatFileSize(message.fileSize),
                                        style = TextStyle(
                                            color = metaTone,
                                            fontSize = 11.sp,
                                        ),
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                    }

                    // Text content renders under any attachment, so it also serves as a caption
                    // for images, files and voice notes.
                    if (!viewOnceLocked && message.content.isNotEmpty()) {
                        Text(
                            text = message.content,
                            style = TextStyle(
                                color = textColor,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 20.sp,
                            ),
                        )
                    }

                    // Link preview for the first URL in our own text messages.
                    if (!viewOnceLocked && message.messageType == MessageType.TEXT && message.content.isNotEmpty()) {
                        // Both the matcher and the first match are remembered per content, so the
                        // URL search runs once per text and not on every recomposition. firstUrl
                        // is the first match of URL_PATTERN, or null when none.
                        val matcher = remember(message.content) {
                            LinkPreviewExtractor.URL_PATTERN.matcher(message.content)
                        }
                        val firstUrl = remember(message.content) {
                            if (matcher.find()) matcher.group() else null
                        }
                        // A URL is searched for in every text message, but a preview is fetched
                        // only for the user's own.
                        if (firstUrl != null && isMe) {
                            // The preview state resets whenever the URL changes. The effect
                            // fetches for that URL and is cancelled if the bubble leaves
                            // composition or the URL changes first, and a null result leaves the
                            // card hidden.
                            var linkPreview by remember(firstUrl) { mutableStateOf<LinkPreview?>(null) }
                            LaunchedEffect(firstUrl) {
                                linkPreview = LinkPreviewExtractor.extractPreview(firstUrl)
                            }
                            if (linkPreview != null) {
                                Spacer(modifier = Modifier.height(6.dp))
                                LinkPreviewCard(linkPreview!!, isMe)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(2.dp))
                    // Meta row: timer, edited mark, pin, view-once,
                    // timestamp and (for own messages) delivery status.
                    Row(
                        modifier = Modifier.align(Alignment.End),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Shows a timer icon plus formatSelfDestruct's text whenever
                        // selfDestructSecs is set, for both sides.
                        if (message.selfDestructSecs != null) {
                            Icon(
                                imageVector = Icons.Filled.Timer,
                                contentDescription = "Self-destruct",
                                modifier = Modifier.size(10.dp),
                                tint = metaTone,
                            )
                            Text(
                                text = formatSelfDestruct(message.selfDestructSecs),
                                style = TextStyle(color = metaTone, fontSize = 10.sp),
                            )
                        }
                        if (message.edited) {
                            Text(
                                text = "edited",
                                style = TextStyle(
                                    color = metaTone,
                                    fontSize = 10.sp,
                                    fontStyle = FontStyle.Italic,
                                ),
                            )
                        }
                        if (message.isPinned) {
                            Icon(
                                imageVector = Icons.Outlined.PushPin,
                                contentDescription = "Pinned",
                                modifier = Modifier.size(11.dp),
                                tint = metaTone,
                            )
                        }
                        // Unlike the seal, this flame marker shows on own view-once messages too.
                        if (message.viewOnce) {
                            Icon(
                                imageVector = Icons.Filled.Whatshot,
                                contentDescription = "View once",
                                modifier = Modifier.size(11.dp),
                                tint = metaTone,
                            )
                        }
                        Text(
                            text = message.timestamp,
                            style = TextStyle(color = metaTone, fontSize = 11.sp),
                        )
                        if (isMe) {
                            // As a `when` expression with no else, it must cover every
                            // MessageStatus value, so a new status fails to compile until it is
                            // mapped here. Mapping: SENDING and QUEUED show a clock, SENT one
                            // check, DELIVERED a double check, READ a green double check, FAILED a
                            // red refresh.
                            val (statusIcon, statusTint) = when (message.status) {
                                MessageStatus.SENDING, MessageStatus.QUEUED -> Icons.Filled.AccessTime to metaTone
                                MessageStatus.SENT -> Icons.Filled.Check to metaTone
                                MessageStatus.DELIVERED -> Icons.Filled.DoneAll to QwingColors.textSecondary
                                MessageStatus.READ -> Icons.Filled.DoneAll to Color(0xFF4CAF50)
                                MessageStatus.FAILED -> Icons.Filled.Refresh to Color(0xFFE53935)
                            }
                            // A failed message shows a larger retry icon.
                            val isFailed = message.status == MessageStatus.FAILED
                            // The retry tap is wired only when the message FAILED and onRetryClick
                            // is given, and it passes message.id. Since it comes after size, the
                            // touch target is the 18dp icon.
                            val retryModifier = if (isFailed && onRetryClick != null) {
                                Modifier.clickable {
                                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onRetryClick(message.id)
                                }
                            } else Modifier
                            // Non-failed statuses use the enum name as the accessibility label,
                            // e.g. "READ".
                            Icon(
                                imageVector = statusIcon,
                                contentDescription = if (isFailed) "Tap to retry" else message.status.name,
                                modifier = Modifier
                                    .size(if (isFailed) 18.dp else 16.dp)
                                    .then(retryModifier),
                                tint = statusTint,
                            )
                        }
                    }
                }
            }

            // Keeps the last non-empty reactions so the exit animation
            // still has content to draw.
            var lastReactions by remember { mutableStateOf(message.reactions) }
            // Updated during composition and only with a non-empty list. When reactions drop to
            // empty, the exit animation still has the previous emojis to fade out.
            if (message.reactions.isNotEmpty()) {
                lastReactions = message.reactions
            }
            // Visibility follows the current reactions list, while the content below draws from
            // lastReactions.
            AnimatedVisibility(
                visible = message.reactions.isNotEmpty(),
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut(),
            ) {
                FlowRow(
                    modifier = Modifier.padding(start = 4.dp, top = 3.dp, end = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each reaction is drawn via its toString, in the list's order, wrapping onto
                    // more lines when the row is full.
                    lastReactions.forEach { reaction ->
                        Text(
                            text = reaction.toString(),
                            style = TextStyle(fontSize = 13.sp),
                        )
                    }
                }
            }
        }
    }
}

// Card shown in place of an image that cannot be loaded.

@Composable
private fun BrokenImageCard(alt: String?, mine: Boolean, textColor: Color, mutedColor: Color) {
    // Own messages get a translucent white background, others the elevated surface colour.
    val bg = if (mine) Color.White.copy(alpha = 0.10f) else QwingColors.bgElevated
    // The name column has weight 1f, so a long file name ellipsizes instead of pushing the card
    // wider than the bubble.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.BrokenImage,
            contentDescription = "Image unavailable",
            tint = QwingColors.accent,
            modifier = Modifier.size(28.dp),
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            // Shows the attachment's file name, or "Image" when it is null.
            Text(
                alt ?: "Image",
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = TextStyle(
                    color = textColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            Text(
                "Image unavailable",
                style = TextStyle(
                    color = mutedColor,
                    fontSize = 11.sp,
                ),
            )
        }
    }
}

// =====================================================================
// Voice Message Content
// =====================================================================

@Composable
private fun VoiceMessageContent(
    ui: MessageUi,
    isOwn: Boolean,
    textColor: Color,
    timeColor: Color,
    onResolveUri: ((String, (Uri?) -> Unit) -> Unit)? = null
) {
    // Playback state is remembered per composition. progress runs 0..1, mediaDuration holds
    // milliseconds from the player, and mediaPlayer stays null until the first successful start.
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
        // The effect restarts whenever isPlaying or mediaPlayer changes. It exits at once when
        // paused or without a player, so polling runs only during playback.
        if (!isPlaying || mediaPlayer == null) return@LaunchedEffect
        while (isActive && isPlaying) {
            val player = mediaPlayer
            if (player != null && player.isPlaying) {
                val position = player.currentPosition
                val duration = player.duration
                // The duration>0 check avoids dividing by zero before the player knows its length.
                // For example, 1500ms of 6000ms gives 0.25. Progress is not reset on pause, so the
                // waveform holds its place.
                if (duration > 0) {
                    playProgress = position.toFloat() / duration.toFloat()
                    mediaDuration = duration
                }
            }
            delay(100)
        }
    }
    
    // Cleanup
    DisposableEffect(Unit) {
        // Releases the native player when this content leaves composition and clears the
        // reference, so audio from a disposed bubble does not keep running.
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
            // With a player already created, the button only toggles pause and start, keeping the
            // position. Without one, the first tap starts URI resolution.
            IconButton(
                onClick = {
                    if (mediaPlayer != null) {
                        // Pause/Resume
                        if (isPlaying) {
                            mediaPlayer?.pause()
                            isPlaying = false
                        } else {
                            mediaPlayer?.start()
                            isPlaying = true
                        }
                    } else {
                        // Start playback
                        isLoading = true
                        // Copied to a local val so the nullable callback can be invoked. The
                        // resolver gets the message id and may answer later. Until it does,
                        // isLoading swaps the button for a spinner, which blocks a second tap.
                        val onResolve = onResolveUri
                        if (onResolve != null) {
                            onResolve(ui.id) { uri ->
                                val player = MediaPlayer()
                                try {
                                    mediaPlayer = player.apply {
                                        // A null URI from the resolver makes checkNotNull throw
                                        // IllegalStateException. The catch below handles it like
                                        // any load failure and shows the toast.
                                        setDataSource(context, checkNotNull(uri))
                                        // On completion the state resets to not playing with
                                        // progress 0. The player is kept, so the next tap calls
                                        // start(), which on a completed MediaPlayer plays from the
                                        // beginning.
                                        setOnCompletionListener {
                                            isPlaying = false
                                            playProgress = 0f
                                        }
                                        // prepare() runs synchronously before start(); duration is
                                        // read once prepared and seeds mediaDuration before the
                                        // first poll.
                                        prepare()
                                        start()
                                        mediaDuration = duration
                                    }
                                    isPlaying = true
                                } catch (e: Exception) {
                                    // The exception is thrown inside apply, before the assignment,
                                    // so mediaPlayer stays null and the next tap tries resolution
                                    // again.
                                    player.release()
                                    e.printStackTrace()
                                    Toast.makeText(context, "Could not play voice message", Toast.LENGTH_SHORT).show()
                                } finally {
                                    // Runs on success and failure alike, so the spinner always
                                    // gives way to the button again.
                                    isLoading = false
                                }
                            }
                        } else {
                            // With no resolver the loading flag is cleared at once, and the tap
                            // plays nothing.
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
            fileId = ui.id,
            color = if (isOwn) textColor.copy(alpha = 0.9f) else QwingColors.accent,
            inactiveColor = if (isOwn) Color.White.copy(alpha = 0.3f) else QwingColors.textMuted.copy(alpha = 0.5f),
            modifier = Modifier
                .weight(1f)
                .height(24.dp)
        )
        
        Spacer(Modifier.width(8.dp))
        
        // Duration
        val durationMs = if (mediaDuration > 0) mediaDuration.toLong() else (ui.fileSize ?: 0L)
        Text(
            formatVoiceDuration(durationMs),
            style = TextStyle(color = timeColor, fontSize = 12.sp)
        )
    }
}

/**
 * Draws the call-event bubble for a message, reading its call type, duration
 * and video flag from the JSON content and formatting the duration for display.
 */
@Composable
private fun CallEventBubble(ui: MessageUi, modifier: Modifier = Modifier) {
    // Malformed JSON yields null and falls to the generic "Call" case. With org.json's opt
    // getters, a missing type gives "" (also generic), a missing duration 0 and a missing isVideo
    // false.
    val json = try { JSONObject(ui.content) } catch (_: Exception) { null }
    val type = json?.optString("type") ?: "unknown"
    val duration = json?.optLong("duration") ?: 0L
    val isVideo = json?.optBoolean("isVideo") ?: false

    // Worked example: {"type":"missed","isVideo":true} gives the CallMissed icon in the error
    // colour with "Missed video call". Declined calls ignore isVideo in their label, while
    // received and made calls read "Video call" or "Voice call".
    val (icon, color, label) = when (type) {
        "missed" -> Triple(Icons.Filled.CallMissed, QwingColors.error, "Missed ${if (isVideo) "video " else ""}call")
        "received" -> Triple(Icons.Filled.CallReceived, QwingColors.accent, "${if (isVideo) "Video call" else "Voice call"}")
        "made" -> Triple(Icons.Filled.CallMade, QwingColors.accent, "${if (isVideo) "Video call" else "Voice call"}")
        "declined" -> Triple(Icons.Filled.CallMissed, QwingColors.error, "Declined call")
        else -> Triple(Icons.Filled.Phone, QwingColors.accent, "Call")
    }

    // Duration text appears only for a positive duration, so missed calls with 0 show none.
    val durationText = if (duration > 0) formatCallDuration(duration) else null

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(QwingColors.bgElevated)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(16.dp),
                tint = color,
            )
            // Video calls get a camera icon after the direction icon, in the same tint.
            if (isVideo) {
                Icon(
                    Icons.Filled.Videocam,
                    contentDescription = "Video",
                    modifier = Modifier.size(14.dp),
                    tint = color,
                )
            }
            // The label turns red only for missed and declined calls; all other types use the
            // secondary text colour.
            Text(
                text = label,
                style = TextStyle(
                    color = if (type == "missed" || type == "declined")
                        QwingColors.error else QwingColors.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            if (durationText != null) {
                Text(
                    text = durationText,
                    style = TextStyle(
                        color = QwingColors.textMuted,
                        fontSize = 12.sp,
                    ),
                )
            }
            Text(
                text = ui.timestamp,
                style = TextStyle(
                    color = QwingColors.textMuted,
                    fontSize = 11.sp,
                ),
            )
        }
    }
}

// Formats a duration in seconds as "Xm Ys", or "Ys" when under a minute.
private fun formatCallDuration(seconds: Long): String {
    // Worked values: 125 gives mins 2 and secs 5, so "2m 5s"; 59 gives "59s"; 3600 gives "60m 0s",
    // since there is no hours unit.
    val mins = seconds / 60
    val secs = seconds % 60
    return if (mins > 0) "${mins}m ${secs}s" else "${secs}s"
}

// Sealed view-once message: clickable until it has been viewed.
@Composable
private fun ViewOnceSealed(viewed: Boolean, textColor: Color, subColor: Color, onClick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    // The clickable is attached only while not viewed; a tap plays haptic feedback and then calls
    // onClick.
    Row(
        modifier = Modifier.then(if (!viewed) Modifier.clickable { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onClick() } else Modifier).padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The icon switches from flame to eye once viewed and has no content description, since
        // the texts beside it carry the meaning.
        Icon(
            if (viewed) Icons.Filled.Visibility else Icons.Filled.Whatshot, null,
            Modifier.size(22.dp),
            tint = if (viewed) subColor else QwingColors.accent
        )
        Column {
            // Title and subtitle switch together, from "View once" and "Tap to view" to "Viewed"
            // and "No longer available".
            Text(if (viewed) "Viewed" else "View once", style = TextStyle(color = textColor, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
            Text(if (viewed) "No longer available" else "Tap to view", style = TextStyle(color = subColor, fontSize = 11.sp))
        }
    }
}
