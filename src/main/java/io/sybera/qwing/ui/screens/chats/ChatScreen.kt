package io.sybera.qwing.ui.screens.chats

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import io.sybera.qwing.domain.model.MessageType
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.components.QwingChatBackground
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors
import java.io.File

/** The reactions offered in the message actions sheet. */
private val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * One conversation: the header (name, online or typing, search and call buttons), the pinned banner,
 * the in-chat search bar, the messages over the chat background, and the input bar. A long press on a
 * message opens its actions (react, reply, copy, edit, pin, forward, delete); forwarding, the full-screen
 * image, a view-once reveal, the vault picker and a peer key change each open over the chat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    onNavigateBack: () -> Unit,
    onNavigateToCall: (String, Boolean) -> Unit,
    onNavigateToContactProfile: (String) -> Unit,
    onNavigateToGroupInfo: (String) -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val messagesState = viewModel.messages.collectAsState()
    val messages = messagesState.value
    val contactName = viewModel.contactName.collectAsState()
    val isSearching = viewModel.isSearching.collectAsState()
    val avatarEmoji by viewModel.contactAvatarEmoji.collectAsState()
    val avatarColor by viewModel.contactAvatarColor.collectAsState()
    val avatarUrl by viewModel.contactAvatarUrl.collectAsState()
    val isOnline by viewModel.isOnline.collectAsState()
    val typing by viewModel.contactTyping.collectAsState()
    val inputText by viewModel.inputText.collectAsState()
    val replyingTo by viewModel.replyingTo.collectAsState()
    val editingMessage by viewModel.editingMessage.collectAsState()
    val selfDestructSecs by viewModel.selfDestructSecs.collectAsState()
    val viewOnceArmed by viewModel.viewOnceArmed.collectAsState()
    val isRecording by viewModel.isRecording.collectAsState()
    val recordingDuration by viewModel.recordingDuration.collectAsState()
    val pinned by viewModel.pinnedMessages.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val searchIndex by viewModel.searchIndex.collectAsState()
    val forwardingMessage by viewModel.forwardingMessage.collectAsState()
    val pendingKeyChange by viewModel.pendingKeyChange.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val screenshotBlocking by viewModel.contactScreenshotBlocking.collectAsState()
    val background by viewModel.resolvedChatBackgroundStyle.collectAsState()
    val vaultFiles by viewModel.vaultFiles.collectAsState()

    val firstUnreadId = remember { mutableStateOf<String?>(null) }
    val selectedMessage = remember { mutableStateOf<MessageUi?>(null) }
    val highlightedMessageId = remember { mutableStateOf<String?>(null) }
    val fullscreenImageUri = remember { mutableStateOf<String?>(null) }
    val viewOnceReveal = remember { mutableStateOf<MessageUi?>(null) }
    var searchText by remember { mutableStateOf("") }
    var showVault by remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // New messages scroll into view and count as read while the chat is open.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) ChatScreenScrollToEnd(listState, messagesState)(this)
        viewModel.markAsRead()
    }
    // The current search match is scrolled to and highlighted.
    LaunchedEffect(searchResults, searchIndex) {
        searchResults.getOrNull(searchIndex)?.let { ScrollToMessageAction(scope, context, messagesState, listState, highlightedMessageId)(it.id) }
    }
    LaunchedEffect(errorMessage) {
        errorMessage?.let { snackbar.showSnackbar(it); viewModel.clearError() }
    }
    // A contact who blocks screenshots keeps this screen secure while it shows.
    val activity = context as? Activity
    DisposableEffect(screenshotBlocking) {
        if (screenshotBlocking) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        ScreenshotBlockRelease(viewModel.localScreenshotBlocking, activity)
    }

    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { sendPicked(context, viewModel, it, asFile = true) }
    }
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { sendPicked(context, viewModel, it, asFile = false) }
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startRecording()
    }
    // The system camera writes the photo or video into captureUri; a cancelled capture sends nothing.
    var captureUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    val sendCaptured: (Boolean) -> Unit = { saved -> captureUri?.takeIf { saved }?.let { sendPicked(context, viewModel, it, asFile = false) } }
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture(), sendCaptured)
    val recordVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo(), sendCaptured)

    val itemContent = ChatItemContent(
        messages, haptics, messagesState, isSearching, firstUnreadId, selectedMessage, viewModel, context,
        scope, listState, highlightedMessageId, contactName, fullscreenImageUri, viewOnceReveal,
    )

    Box(Modifier.fillMaxSize().background(QwingColors.bg)) {
        QwingChatBackground(background, QwingColors.accent.copy(alpha = 0.06f), QwingColors.isDark)
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            // ── Header ──
            Row(Modifier.fillMaxWidth().padding(end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = QwingColors.textPrimary) }
                Row(
                    Modifier.weight(1f).clickable {
                        if (viewModel.isGroup) onNavigateToGroupInfo(viewModel.contactId) else onNavigateToContactProfile(viewModel.contactId)
                    },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(contactName.value, 36.dp, isOnline, avatarEmoji, avatarColor?.let { parseHexColor(it) }, avatarUrl)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(contactName.value, color = QwingColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        val status = when { typing -> "typing…"; isOnline -> "online"; else -> null }
                        status?.let { Text(it, color = QwingColors.textMuted, fontSize = 12.sp) }
                    }
                }
                IconButton(onClick = viewModel::openSearch) { Icon(Icons.Filled.Search, "Search", tint = QwingColors.textPrimary) }
                if (!viewModel.isGroup) {
                    IconButton(onClick = { onNavigateToCall(viewModel.contactId, false) }) { Icon(Icons.Filled.Call, "Voice call", tint = QwingColors.textPrimary) }
                    IconButton(onClick = { onNavigateToCall(viewModel.contactId, true) }) { Icon(Icons.Filled.Videocam, "Video call", tint = QwingColors.textPrimary) }
                }
            }
            // ── In-chat search ──
            if (isSearching.value) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextField(
                        value = searchText,
                        onValueChange = { searchText = it; viewModel.setSearchQuery(it) },
                        placeholder = { Text("Search in chat") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Text(if (searchResults.isEmpty()) "0/0" else "${searchIndex + 1}/${searchResults.size}", color = QwingColors.textMuted, fontSize = 12.sp)
                    IconButton(onClick = viewModel::searchPrev) { Icon(Icons.Filled.KeyboardArrowDown, "Newer match") }
                    IconButton(onClick = viewModel::searchNext) { Icon(Icons.Filled.KeyboardArrowUp, "Older match") }
                    IconButton(onClick = { searchText = ""; viewModel.closeSearch() }) { Icon(Icons.Filled.Close, "Close search") }
                }
            }
            // ── Pinned banner: the most recent pin; a tap scrolls to it ──
            pinned.lastOrNull()?.let { pin ->
                Row(
                    Modifier.fillMaxWidth().background(QwingColors.bgSecondary)
                        .clickable { ScrollToMessageAction(scope, context, messagesState, listState, highlightedMessageId)(pin.id) }
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.PushPin, "Pinned message", tint = QwingColors.accent)
                    Spacer(Modifier.width(8.dp))
                    Text(pin.content, color = QwingColors.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // ── Messages, oldest at the top ──
            LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp)) {
                items(
                    count = messages.size,
                    key = ChatItemKey({ _, m -> m.id }, messages),
                    contentType = ChatItemType(messages),
                ) { i -> with(itemContent) { invoke(i) } }
            }
            ChatInput(
                text = inputText,
                onTextChange = { viewModel.inputText.value = it; viewModel.onTyping() },
                onSend = viewModel::send,
                replyingTo = replyingTo,
                onCancelReply = viewModel::cancelReply,
                editingMessage = editingMessage,
                onCancelEdit = viewModel::cancelEdit,
                selfDestructSecs = selfDestructSecs,
                onSelfDestructChange = viewModel::setConversationSelfDestruct,
                onVoiceRecord = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        viewModel.startRecording()
                    } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                },
                onAttachCamera = { captureUri = cameraOutputUri(context, "jpg").also(takePhoto::launch) },
                onAttachGallery = { pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) },
                onAttachFile = { pickFile.launch("*/*") },
                onAttachVault = { viewModel.loadVaultFiles(); showVault = true },
                isRecording = isRecording,
                recordingMillis = recordingDuration,
                onStopRecording = viewModel::stopRecording,
                onCancelRecording = viewModel::cancelRecording,
                viewOnceArmed = viewOnceArmed,
                onViewOnce = viewModel::toggleViewOnce,
                onVideoRecord = { captureUri = cameraOutputUri(context, "mp4").also(recordVideo::launch) },
            )
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }

    // ── Message actions ──
    selectedMessage.value?.let { msg ->
        val dismiss = { selectedMessage.value = null }
        ModalBottomSheet(onDismissRequest = dismiss, containerColor = QwingColors.bgSecondary, dragHandle = ComposableSingletonsMessageActionsKt.dragHandle) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                QUICK_REACTIONS.forEach { emoji ->
                    Text(emoji, fontSize = 26.sp, modifier = Modifier.clickable { viewModel.react(msg.id, emoji); dismiss() }.padding(8.dp))
                }
            }
            MessageAction("Reply") { viewModel.reply(msg.id); dismiss() }
            MessageAction("Copy") { viewModel.copyMessage(msg.id); dismiss() }
            if (msg.isMe && msg.messageType == MessageType.TEXT) MessageAction("Edit") { viewModel.startEdit(msg.id); dismiss() }
            MessageAction(if (msg.isPinned) "Unpin" else "Pin") { viewModel.togglePin(msg.id, msg.isPinned); dismiss() }
            MessageAction("Forward") { viewModel.startForward(msg.id); dismiss() }
            MessageAction("Delete for me") { viewModel.deleteMessage(msg.id, forEveryone = false); dismiss() }
            if (msg.isMe) MessageAction("Delete for everyone") { viewModel.deleteMessage(msg.id, forEveryone = true); dismiss() }
            Spacer(Modifier.padding(bottom = 24.dp))
        }
    }
    if (forwardingMessage != null) {
        ForwardContactDialog(onPick = viewModel::forwardTo, onDismiss = viewModel::cancelForward, model = viewModel)
    }
    fullscreenImageUri.value?.let { uri -> FullscreenImageViewer(uri) { fullscreenImageUri.value = null } }
    // A view-once message shows once; closing it reports it opened, which removes its content.
    viewOnceReveal.value?.let { msg ->
        val close = { viewModel.openViewOnce(msg.id); viewOnceReveal.value = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { TextButton(onClick = close) { Text("Close") } },
            text = {
                Column {
                    msg.imageUri?.let { AsyncImage(it, "View-once media", Modifier.fillMaxWidth()) }
                    if (msg.content.isNotEmpty()) Text(msg.content, color = QwingColors.textPrimary)
                }
            },
        )
    }
    if (showVault) {
        AlertDialog(
            onDismissRequest = { showVault = false },
            title = { Text("Send from vault") },
            text = {
                LazyColumn {
                    items(vaultFiles.size) { i ->
                        val file = vaultFiles[i]
                        Text(file.name, color = QwingColors.textPrimary, modifier = Modifier.fillMaxWidth()
                            .clickable { viewModel.sendVaultFile(file); showVault = false }.padding(vertical = 10.dp))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showVault = false }) { Text("Cancel") } },
        )
    }
    pendingKeyChange?.let { change ->
        AlertDialog(
            onDismissRequest = viewModel::dismissKeyChange,
            title = { Text("Safety number changed") },
            text = { Text("${contactName.value}'s key has changed. Send \"${change.text}\" anyway?") },
            confirmButton = { TextButton(onClick = viewModel::confirmKeyChangeAndResend) { Text("Send") } },
            dismissButton = { TextButton(onClick = viewModel::dismissKeyChange) { Text("Cancel") } },
        )
    }
}

@Composable
private fun MessageAction(label: String, onClick: () -> Unit) {
    Text(label, color = QwingColors.textPrimary, fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp))
}

/** Sends a picked file with its display name, size and type as the content resolver gives them. */
private fun sendPicked(context: Context, viewModel: ChatViewModel, uri: Uri, asFile: Boolean) {
    var name = uri.lastPathSegment ?: "file"
    var size = 0L
    context.contentResolver.query(uri, null, null, null, null)?.use { c ->
        if (c.moveToFirst()) {
            c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = c.getString(it) ?: name }
            c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = c.getLong(it) }
        }
    }
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    viewModel.sendFile(uri, name, size, mime, asFile)
}

/** A new file in the cache for the system camera to write, as a Uri of the app's FileProvider. */
private fun cameraOutputUri(context: Context, extension: String): Uri = FileProvider.getUriForFile(
    context, context.packageName + ".fileprovider", File(context.cacheDir, "capture_${System.currentTimeMillis()}.$extension"))
