package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.components.QwingTopBar
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors

/**
 * A contact's profile: avatar, name and username; buttons to message, search the chat, call, or
 * pay their wallet; the shared media counts (each opens that tab); the safety number with a
 * verify action; and mute, block, report and delete.
 */
@Composable
fun ContactProfileScreen(
    onNavigateBack: () -> Unit,
    onNavigateToCall: (String, Boolean) -> Unit,
    onNavigateToChat: (contactId: String, openSearch: Boolean) -> Unit,
    onNavigateToWallet: (String) -> Unit,
    onNavigateToSharedMedia: (String, Int) -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
) {
    val id = viewModel.contactId
    val name by viewModel.contactName.collectAsState()
    val emoji by viewModel.contactAvatarEmoji.collectAsState()
    val color by viewModel.contactAvatarColor.collectAsState()
    val url by viewModel.contactAvatarUrl.collectAsState()
    val online by viewModel.isOnline.collectAsState()
    val counts by viewModel.mediaCounts.collectAsState()
    val muted by viewModel.isMuted.collectAsState()
    val blocked by viewModel.isBlocked.collectAsState()
    var contact by remember { mutableStateOf<Contact?>(null) }
    // Bumped once marking verified has been written, to read the contact again.
    var reloads by remember { mutableIntStateOf(0) }
    LaunchedEffect(reloads) { contact = viewModel.loadContact() }
    LaunchedEffect(Unit) { viewModel.loadSharedMedia() }

    Column(Modifier.fillMaxSize().background(QwingColors.bg).statusBarsPadding().verticalScroll(rememberScrollState())) {
        QwingTopBar(title = "Contact", onBack = onNavigateBack)
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Avatar(name, 96.dp, online, emoji, color?.let { parseHexColor(it) }, url)
            Spacer(Modifier.height(12.dp))
            Text(name, color = QwingColors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            contact?.username?.let { Text("@$it", color = QwingColors.textMuted, fontSize = 14.sp) }
            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onClick = { onNavigateToChat(id, false) }) { Icon(Icons.Filled.Chat, "Message", tint = QwingColors.accent) }
                IconButton(onClick = { onNavigateToChat(id, true) }) { Icon(Icons.Filled.Search, "Search in chat", tint = QwingColors.accent) }
                IconButton(onClick = { onNavigateToCall(id, false) }) { Icon(Icons.Filled.Call, "Voice call", tint = QwingColors.accent) }
                IconButton(onClick = { onNavigateToCall(id, true) }) { Icon(Icons.Filled.Videocam, "Video call", tint = QwingColors.accent) }
                val wallet = contact?.walletAddress
                if (viewModel.walletEnabled && wallet != null) {
                    IconButton(onClick = { onNavigateToWallet(wallet) }) { Icon(Icons.Filled.AccountBalanceWallet, "Send crypto", tint = QwingColors.accent) }
                }
            }
        }
        Section("Shared media")
        ProfileRow("Photos and videos (${counts.images})") { onNavigateToSharedMedia(id, 0) }
        ProfileRow("Files (${counts.files})") { onNavigateToSharedMedia(id, 1) }
        ProfileRow("Links (${counts.links})") { onNavigateToSharedMedia(id, 2) }

        Section("Safety number")
        val number = contact?.let { viewModel.safetyNumber(it.publicKey) }
        Text(number ?: "—", color = QwingColors.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 15.sp,
            modifier = Modifier.padding(horizontal = 16.dp))
        if (contact?.isVerified == true) {
            Text("Verified", color = QwingColors.success, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        } else if (number != null) {
            ProfileRow("Mark as verified") { viewModel.markVerified().invokeOnCompletion { reloads++ } }
        }

        Section("Privacy")
        ProfileRow(if (muted) "Unmute" else "Mute") { viewModel.toggleMute() }
        ProfileRow(if (blocked) "Unblock" else "Block", QwingColors.error) { viewModel.toggleBlock() }
        ProfileRow("Report", QwingColors.error) { viewModel.reportUser("Reported from profile") }
        ProfileRow("Delete chat", QwingColors.error) { viewModel.deleteConversation() }
        ProfileRow("Delete contact", QwingColors.error) { viewModel.deleteContact(); onNavigateBack() }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun Section(title: String) {
    Text(title, color = QwingColors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(start = 16.dp, top = 20.dp, bottom = 4.dp))
}

@Composable
private fun ProfileRow(label: String, color: Color = QwingColors.textPrimary, onClick: () -> Unit) {
    Text(label, color = color, fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp))
}
