package io.sybera.qwing.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.components.EmptyState
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Archived conversations, most recent first, with the chat list's view model. A tap opens the chat;
 * a long press offers to unarchive it or delete it.
 */
@Composable
fun ArchivedChatsScreen(
    viewModel: ChatListViewModel,
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
) {
    val archived by viewModel.archivedConversations.collectAsState()
    Column(Modifier.fillMaxSize().background(QwingColors.bg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { ArchivedChatsBackIcon() }
            Text("Archived chats", color = QwingColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        if (archived.isEmpty()) {
            EmptyState(icon = Icons.Filled.Archive, title = "No archived chats")
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(archived, key = { it.contactId }) { conv ->
                    ConversationRow(conv, onClick = { onOpenChat(conv.contactId) }) { dismiss ->
                        DropdownMenuItem(text = { Text("Unarchive") }, onClick = { dismiss(); viewModel.setArchived(conv.contactId, false) })
                        DropdownMenuItem(text = { Text("Delete") }, onClick = { dismiss(); viewModel.deleteConversation(conv.contactId) })
                    }
                }
            }
        }
    }
}
