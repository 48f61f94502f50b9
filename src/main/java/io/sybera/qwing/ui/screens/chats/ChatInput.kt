/*
 * Renders a chat composer bar whose text, reply and edit targets, self-destruct seconds and
 * recording state all come from the caller, and reports every user action back through callbacks.
 * Its only local state is input focus and two flags that open the timer sheet and the attachment
 * sheet. The timer sheet turns a slider position into an index into selfDestructOptions and hands
 * the chosen seconds, or null for off, through ChatInput to the caller. While recording, a strip
 * with the elapsed time and stop and cancel buttons replaces the whole input row. Otherwise the
 * trailing button switches between send and video record depending on whether the text is blank.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

// ── Timer Options ───────────────────────────────────────────────


val selfDestructOptions = listOf(
    SelfDestructOption("Off", 0),
    SelfDestructOption("5s", 5),
    SelfDestructOption("30s", 30),
    SelfDestructOption("1m", 60),
    SelfDestructOption("5m", 300),
    SelfDestructOption("1h", 3600),
    SelfDestructOption("24h", 86400),
    SelfDestructOption("7d", 604800),
)

// ── Timer Slider Popup ──────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimerSliderPopup(
    selectedSeconds: Int?,
    onValueChange: (Int?) -> Unit,
    onDismiss: () -> Unit,
) {
    // A null selection is treated as 0 seconds, which matches "Off" at index 0. indexOfFirst
    // returns -1 when the value is not in the list. For example, 60 gives index 3, while 45 gives
    // -1, and the next line clamps that to 0, so the slider starts at "Off".
    val currentIndex = selfDestructOptions.indexOfFirst { it.seconds == (selectedSeconds ?: 0) }
    // The position is remembered only while the sheet stays in composition. ChatInput removes the
    // sheet on dismissal, so each opening starts again from the caller's current value. Dragging
    // changes only this local value, and nothing reaches the caller until Set is pressed.
    var sliderPosition by remember { mutableFloatStateOf(currentIndex.coerceAtLeast(0).toFloat()) }

    // skipPartiallyExpanded makes the sheet open fully. Dismissing it by swipe or outside tap
    // calls onDismiss only, so the slider choice is dropped without being reported.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = QwingColors.bgSecondary,
        dragHandle = { TimerSheetDragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Timer,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = QwingColors.accent,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Disappearing messages",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = QwingColors.textPrimary,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))

            // Current value label
            val idx = sliderPosition.toInt().coerceIn(0, selfDestructOptions.lastIndex)
            // The label follows the live slider position. The float is truncated to an index and
            // clamped to the list bounds, so 2.0 shows "30s". "Off" is drawn muted and every real
            // duration is drawn in the accent colour.
            val selected = selfDestructOptions[idx]
            Text(
                text = selected.label,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = if (selected.seconds == 0) QwingColors.textMuted else QwingColors.accent,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )

            // The slider below spans 0 to lastIndex with size - 2 interior steps. With eight
            // options that gives six steps, so it snaps to exactly eight stops, 0 through 7, one
            // per option. Adding or removing options keeps the stops aligned because both values
            // are derived from the list.
            Spacer(modifier = Modifier.height(8.dp))

            // Slider
            Slider(
                value = sliderPosition,
                onValueChange = { sliderPosition = it },
                valueRange = 0f..selfDestructOptions.lastIndex.toFloat(),
                steps = selfDestructOptions.size - 2,
                colors = SliderDefaults.colors(
                    thumbColor = QwingColors.accent,
                    activeTrackColor = QwingColors.accent,
                    inactiveTrackColor = QwingColors.bgElevated,
                ),
            )

            // Tick labels
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The two end labels are literal strings rather than being read from the list
                // ends. They stay correct only while "Off" is first and "7d" is last in
                // selfDestructOptions.
                Text("Off", fontSize = 10.sp, color = QwingColors.textMuted)
                Text("7d", fontSize = 10.sp, color = QwingColors.textMuted)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Action buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancel only closes the sheet and leaves the caller's timer value unchanged.
                TextButton(onClick = onDismiss) {
                    ChatInputCancelText()
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The index is recomputed from the slider the same way the label does it, so the
                // value applied always matches the label on screen. A 0-second choice is sent as
                // null, so the caller never receives 0 for off. The value is reported before
                // onDismiss removes the sheet.
                Button(
                    onClick = {
                        val finalIdx = sliderPosition.toInt().coerceIn(0, selfDestructOptions.lastIndex)
                        val finalOption = selfDestructOptions[finalIdx]
                        onValueChange(if (finalOption.seconds == 0) null else finalOption.seconds)
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = QwingColors.accent,
                        contentColor = QwingColors.textOnAccent,
                    ),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    ChatInputSetText()
                }
            }
        }
    }
}

// ── ChatInput ───────────────────────────────────────────────────

/**
 * Bottom input bar with text field, voice, and attachment options.
 * Shows send + video record buttons dynamically based on text content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatInput(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    replyingTo: MessageUi? = null,
    onCancelReply: () -> Unit = {},
    editingMessage: MessageUi? = null,
    onCancelEdit: () -> Unit = {},
    selfDestructSecs: Int? = null,
    onSelfDestructChange: (Int?) -> Unit = {},
    isLocked: Boolean = false,
    onVoiceRecord: () -> Unit = {},
    onAttachCamera: () -> Unit = {},
    onAttachGallery: () -> Unit = {},
    onAttachFile: () -> Unit = {},
    onAttachVault: () -> Unit = {},
    onVideoRecord: () -> Unit = {},
    isRecording: Boolean = false,
    recordingMillis: Long = 0L,
    onStopRecording: () -> Unit = {},
    onCancelRecording: () -> Unit = {},
    viewOnceArmed: Boolean = false,
    onViewOnce: () -> Unit = {},
) {
    val haptic = LocalHapticFeedback.current
    var isFocused by remember { mutableStateOf(false) }
    // Focus is tracked through the onFocusChanged modifier on the text field, and it only switches
    // the field's border between the accent and plain border colours.
    val borderColor = if (isFocused) QwingColors.accent else QwingColors.border
    // Both sheet flags are kept with remember, so they survive recomposition but reset to closed
    // if ChatInput leaves composition.
    var showAttachSheet by remember { mutableStateOf(false) }
    var showTimerPopup by remember { mutableStateOf(false) }
    // isNotBlank treats whitespace-only text as empty. For example, "   " gives false, which shows
    // the video button instead of send and makes the keyboard Send action do nothing.
    val hasText = text.isNotBlank()

    // ── Timer slider popup ──────────────────────────────────
    if (showTimerPopup) {
        // The popup is composed outside the Column because a modal bottom sheet draws in its own
        // window. Its onDismiss clears the flag, and that removes the popup along with its
        // remembered slider position.
        TimerSliderPopup(
            selectedSeconds = selfDestructSecs,
            onValueChange = { onSelfDestructChange(it) },
            onDismiss = { showTimerPopup = false },
        )
    }

    // From top to bottom the column holds a divider, the reply preview, the edit preview, the
    // self-destruct strip, and then either the recording strip or the input row.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(QwingColors.bg),
    ) {
        // Thin border line at the top
        HorizontalDivider(
            thickness = 0.5.dp,
            color = QwingColors.border,
        )

        // Reply preview
        AnimatedVisibility(
            visible = replyingTo != null,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) {
            // replyingTo is read again on every recomposition, so while the exit slide runs it is
            // already null and the row is not drawn. The check also provides the smart cast needed
            // to read its properties below.
            if (replyingTo != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(QwingColors.bgSecondary)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(32.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(QwingColors.accent),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        // Your own messages are labelled "You". Otherwise the label is
                        // replyToSender, and it becomes empty when that value is null.
                        Text(
                            text = if (replyingTo.isMe) "You" else (replyingTo.replyToSender ?: ""),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = QwingColors.accent,
                            maxLines = 1,
                        )
                        Text(
                            text = replyingTo.content,
                            fontSize = 13.sp,
                            color = QwingColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // This button only calls onCancelReply. Clearing replyingTo is up to the
                    // caller, and that is what slides the preview away.
                    IconButton(
                        onClick = onCancelReply,
                        modifier = Modifier.size(32.dp),
                    ) {
                        ChatInputCancelReplyIcon()
                    }
                }
            }
        }

        // Edit preview
        AnimatedVisibility(
            visible = editingMessage != null,
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
        ) {
            // This works the same way as the reply preview. The null check gives the smart cast,
            // and the row disappears as soon as the caller clears editingMessage.
            if (editingMessage != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(QwingColors.bgSecondary)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The edit bar and the "Editing" label share one fixed colour literal instead
                    // of a theme colour, so both have to be changed together.
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height(32.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFFFFA726)),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Editing",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFFFA726),
                            maxLines = 1,
                        )
                        Text(
                            text = editingMessage.content,
                            fontSize = 13.sp,
                            color = QwingColors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    IconButton(
                        onClick = onCancelEdit,
                        modifier = Modifier.size(44.dp),
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "Cancel edit",
                            modifier = Modifier.size(16.dp),
                            tint = QwingColors.textMuted,
                        )
                    }
                }
            }
        }

        // Self-destruct indicator
        val selfDestructOption = selfDestructOptions.firstOrNull { it.seconds == selfDestructSecs }
        // Visibility depends only on selfDestructSecs being non-null, but the label comes from a
        // lookup in selfDestructOptions. For example, 60 shows "Self-destruct: 1m", while a value
        // not in the list still shows the strip with an empty label.
        AnimatedVisibility(visible = selfDestructSecs != null) {
            // The strip has a disabled clickable and is drawn at 60% opacity, so tapping it does
            // nothing. The timer can only be changed through the timer button in the input row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(QwingColors.accentBg)
                    .clickable(enabled = false) { }
                    .alpha(0.6f)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Timer,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = QwingColors.accent,
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "Self-destruct: ${selfDestructOption?.label ?: ""}",
                    fontSize = 12.sp,
                    color = QwingColors.accent,
                )
            }
        }

        // During recording the whole input row is replaced, including the timer, voice, attach and
        // view-once buttons and the text field. The typed text stays with the caller and returns
        // once isRecording becomes false.
        if (isRecording) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(QwingColors.error),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Recording",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = QwingColors.error,
                )
                Spacer(modifier = Modifier.width(8.dp))
                // recordingMillis is shown through formatRecordingDuration, which rounds it to
                // whole seconds. The caller has to keep updating it to make the clock tick.
                Text(
                    text = formatRecordingDuration(recordingMillis),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = QwingColors.textPrimary,
                )
                Spacer(modifier = Modifier.weight(1f))
                IconButton(
                    onClick = onCancelRecording,
                    modifier = Modifier.size(44.dp),
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = "Cancel recording",
                        modifier = Modifier.size(20.dp),
                        tint = QwingColors.textMuted,
                    )
                }
                Spacer(modifier = Modifier.width(4.dp))
                // Stop only calls onStopRecording. Whether the recording is then sent depends on
                // the caller's handler, even though the accessibility label says stop and send.
                IconButton(
                    onClick = onStopRecording,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(QwingColors.error),
                ) {
                    Icon(
                        Icons.Filled.Stop,
                        contentDescription = "Stop and send",
                        modifier = Modifier.size(18.dp),
                        tint = Color.White,
                    )
                }
            }
        } else {
            // Items are aligned to the bottom so the small buttons stay next to the last line as
            // the text field grows from 44 dp up to 140 dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Timer button
                IconButton(
                    onClick = { showTimerPopup = true },
                    modifier = Modifier.size(36.dp),
                ) {
                    // The timer icon turns accent-coloured whenever a self-destruct value is set,
                    // even one that is not in selfDestructOptions.
                    Icon(
                        Icons.Filled.Timer,
                        contentDescription = "Self-destruct timer",
                        modifier = Modifier.size(20.dp),
                        tint = if (selfDestructSecs != null) QwingColors.accent else QwingColors.textMuted,
                    )
                }

                // Voice record button
                IconButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onVoiceRecord()
                    },
                    modifier = Modifier.size(36.dp),
                ) {
                    // The voice button plays haptic feedback first and then calls onVoiceRecord.
                    // Switching into the recording strip depends on the caller setting
                    // isRecording.
                    ChatInputVoiceIcon()
                }

                // Attachment button
                IconButton(
                    onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        showAttachSheet = true
                    },
                    modifier = Modifier.size(36.dp),
                ) {
                    // The attach button plays haptic feedback and opens the attachment sheet. No
                    // attach callback runs until an option in the sheet is picked.
                    ChatInputAttachIcon()
                }

                // View-once toggle: the next message sent is shown once to its recipient.
                IconButton(
                    onClick = onViewOnce,
                    modifier = Modifier.size(36.dp),
                ) {
                    // ViewOnceIconContent is called with the armed flag, and the value it returns
                    // is invoked at once as the button's content. Tapping the button only calls
                    // onViewOnce, so the caller owns and flips viewOnceArmed.
                    ViewOnceIconContent(viewOnceArmed)()
                }

                // Text field
                BasicTextField(
                    value = text,
                    onValueChange = { newValue ->
                        onTextChange(if (newValue.length > 10000) newValue.take(10000) else newValue)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp, max = 140.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(QwingColors.bgInput)
                        .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .onFocusChanged { isFocused = it.isFocused },
                    textStyle = TextStyle(
                        color = QwingColors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Normal,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = {
                            if (hasText) onSend()
                        }
                    ),
                    maxLines = 6,
                    cursorBrush = SolidColor(QwingColors.accent),
                    decorationBox = { innerTextField ->
                        if (text.isEmpty()) {
                            // The placeholder checks isEmpty, not isBlank. Whitespace-only text
                            // therefore hides the placeholder even though hasText is false.
                            Text(
                                text = "Message...",
                                color = QwingColors.textMuted,
                                fontSize = 15.sp,
                            )
                        }
                        innerTextField()
                    },
                )

                // The text field above caps input at 10,000 characters. A paste that would give
                // 10,050 characters is cut to its first 10,000 before onTextChange runs, so the
                // caller never holds longer text. The keyboard Send action calls onSend only when
                // hasText is true.
                Spacer(modifier = Modifier.width(4.dp))

                // Send or Video record button
                if (hasText) {
                    // Send button
                    AnimatedVisibility(
                        visible = true,
                        enter = fadeIn() + scaleIn(),
                        exit = fadeOut() + scaleOut(),
                    ) {
                        // The interaction source is created inside the animated content, so a new
                        // one starts whenever the send button reappears. Its pressed state drives
                        // a scale animation from 1 to 0.9 while the finger is down.
                        val buttonSource = remember { MutableInteractionSource() }
                        val isPressed by buttonSource.collectIsPressedAsState()
                        val scale by animateFloatAsState(
                            targetValue = if (isPressed) 0.9f else 1f,
                            label = "sendButtonPress",
                        )
                        // The send button exists only when hasText is true, so unlike the keyboard
                        // action it needs no check of its own. It plays haptic feedback before
                        // calling onSend. Clearing the text afterwards is up to the caller, and
                        // that brings the video button back.
                        IconButton(
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onSend()
                            },
                            modifier = Modifier
                                .size(44.dp)
                                .scale(scale)
                                .clip(CircleShape)
                                .background(QwingColors.accent),
                            interactionSource = buttonSource,
                        ) {
                            ChatInputSendIcon()
                        }
                    }
                } else {
                    // Video record button
                    IconButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onVideoRecord()
                        },
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(QwingColors.bgElevated),
                    ) {
                        // The video button is shown whenever the text is blank. Tapping it plays
                        // haptic feedback and then calls onVideoRecord.
                        Icon(
                            Icons.Filled.Videocam,
                            contentDescription = "Video record",
                            modifier = Modifier.size(20.dp),
                            tint = QwingColors.accent,
                        )
                    }
                }
            }
        }
    }

    // ── Attachment bottom sheet ──────────────────────────────
    if (showAttachSheet) {
        // This sheet is also composed outside the Column so it draws as a modal over the screen.
        // Dismissing it by swipe or outside tap just clears the flag and runs no attach callback.
        ModalBottomSheet(
            onDismissRequest = { showAttachSheet = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = QwingColors.bgSecondary,
            dragHandle = { AttachSheetDragHandle() },
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp),
            ) {
                // Every option follows the same order: haptic feedback, then its attach callback,
                // then closing the sheet. The callback therefore runs while the sheet is still
                // shown.
                AttachOption(Icons.Filled.CameraAlt, "Camera") {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onAttachCamera()
                    showAttachSheet = false
                }
                AttachOption(Icons.Filled.Image, "Gallery") {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onAttachGallery()
                    showAttachSheet = false
                }
                AttachOption(Icons.Filled.Description, "File") {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onAttachFile()
                    showAttachSheet = false
                }
                AttachOption(Icons.Filled.Folder, "Vault") {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onAttachVault()
                    showAttachSheet = false
                }
            }
        }
    }
}

@Composable
private fun AttachOption(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The clickable comes before the padding, so the whole padded full-width row responds to taps,
    // not just the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(QwingColors.accentBg),
            contentAlignment = Alignment.Center,
        ) {
            // The label doubles as the icon's content description, so screen readers announce it
            // as well as showing it in the Text beside the icon.
            Icon(
                icon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = QwingColors.accent,
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
        Text(
            text = label,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            color = QwingColors.textPrimary,
        )
    }
}

private fun formatRecordingDuration(millis: Long): String {
    // Adding 500 before the integer division rounds to the nearest second. For example, 1,499 ms
    // gives 1 second and 1,500 ms gives 2 seconds.
    val seconds = (millis + 500) / 1000
    // Minutes are not wrapped into hours. For example, 3,600,000 ms gives 3,600 seconds, which
    // shows as "60:00".
    val m = seconds / 60
    val s = seconds % 60
    // Seconds are zero-padded to two digits, so 65,400 ms gives 65 seconds, which splits into 1
    // and 5 and formats as "1:05".
    return "%d:%02d".format(m, s)
}
