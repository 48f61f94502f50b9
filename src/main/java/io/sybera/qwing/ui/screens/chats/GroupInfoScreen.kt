package io.sybera.qwing.ui.screens.chats

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.ui.window.Dialog
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.components.EmptyState
import io.sybera.qwing.ui.components.LoadingButton
import io.sybera.qwing.ui.components.QwingTopBar
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingDimens

// ─────────────────────────────────────────────────────────────────────────────
// GroupInfoScreen — group details, members list, and management.
//
// Shows:
//   1. Group header (avatar, name, member count, rename action)
//   2. Actions (add members, invite by link, revoke invite links)
//   3. Pending join requests and members list
//   4. Leave group action
// ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupInfoScreen(
  onBack: () -> Unit,
  onLeft: () -> Unit,
  viewModel: GroupInfoViewModel = hiltViewModel(),
) {
  val context = LocalContext.current
  val state by viewModel.state.collectAsState()
  val snackbar by viewModel.snackbar.collectAsState()
  val didLeave by viewModel.didLeave.collectAsState()
  val showAddSheet by viewModel.showAddSheet.collectAsState()
  val inviteLink by viewModel.inviteLink.collectAsState()
  val isGeneratingLink by viewModel.isGeneratingLink.collectAsState()

  // These flags live in remember, not rememberSaveable, so an open dialog is closed again after a
  // configuration change.
  var showRename by remember { mutableStateOf(false) }
  var showAvatarPicker by remember { mutableStateOf(false) }
  var showLeaveConfirm by remember { mutableStateOf(false) }
  var showRevokeConfirm by remember { mutableStateOf(false) }
  var pendingRemove by remember { mutableStateOf<GroupMemberUi?>(null) }

  // Keyed on the message, so the toast fires each time a new message arrives. clearSnackbar resets
  // it to null, which lets the same text fire again later. Without the reset, a repeated identical
  // message would leave the key unchanged and show nothing.
  LaunchedEffect(snackbar) {
    snackbar?.let {
      Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
      viewModel.clearSnackbar()
    }
  }

  // Navigate away after leaving or once the group is gone.
  LaunchedEffect(didLeave, state.groupGone) {
    // Navigation runs in an effect, not during composition, so onLeft is not called on every
    // recomposition. It runs once whenever either key changes while one of them is true.
    if (didLeave || state.groupGone) onLeft()
  }

  if (showRename) {
    RenameGroupDialog(
      name = state.groupName,
      onConfirm = { newName ->
        viewModel.rename(newName)
        showRename = false
      },
      onDismiss = { showRename = false },
    )
  }

  if (showAvatarPicker) {
    GroupAvatarPickerDialog(
      initialEmoji = state.avatarEmoji,
      initialColorHex = state.avatarColor,
      onDismiss = { showAvatarPicker = false },
      onConfirm = { emoji, color, bytes ->
        viewModel.setGroupAvatar(emoji, color, bytes)
        showAvatarPicker = false
      },
    )
  }

  if (showLeaveConfirm) {
    AlertDialog(
      onDismissRequest = { showLeaveConfirm = false },
      confirmButton = {
        TextButton(
          onClick = {
            showLeaveConfirm = false
            viewModel.leave()
          },
        ) { Text("Leave", color = QwingColors.error) }
      },
      dismissButton = {
        TextButton(onClick = { showLeaveConfirm = false }) { Text("Cancel") }
      },
      title = { Text("Leave group?") },
      text = {
        Text(
          "You'll stop receiving messages from \"${state.groupName}\" and it'll be " +
            "removed from your chats. This can't be undone.",
          color = QwingColors.textSecondary,
        )
      },
      containerColor = QwingColors.bgSurface,
    )
  }

  // The dialog captures the member tapped, so confirming removes that member even if the list
  // changes meanwhile.
  pendingRemove?.let { member ->
    AlertDialog(
      onDismissRequest = { pendingRemove = null },
      confirmButton = {
        TextButton(
          onClick = {
            viewModel.removeMember(member.contactId)
            pendingRemove = null
          },
        ) { Text("Remove", color = QwingColors.error) }
      },
      dismissButton = {
        TextButton(onClick = { pendingRemove = null }) { Text("Cancel") }
      },
      title = { Text("Remove member?") },
      text = {
        Text(
          "Remove ${member.name} from \"${state.groupName}\"? They'll stop " +
            "receiving the group's messages.",
          color = QwingColors.textSecondary,
        )
      },
      containerColor = QwingColors.bgSurface,
    )
  }

  // Visibility is driven by the view model's inviteLink. The dialog closes only once
  // dismissInviteLink clears it.
  inviteLink?.let { link ->
    GroupInviteLinkDialog(
      link = link,
      groupName = state.groupName,
      onDismiss = { viewModel.dismissInviteLink() },
    )
  }

  if (showRevokeConfirm) {
    AlertDialog(
      onDismissRequest = { showRevokeConfirm = false },
      confirmButton = {
        TextButton(
          onClick = {
            showRevokeConfirm = false
            viewModel.revokeInviteLinks()
          },
        ) { Text("Revoke", color = QwingColors.error) }
      },
      dismissButton = {
        TextButton(onClick = { showRevokeConfirm = false }) { Text("Cancel") }
      },
      title = { Text("Revoke all invite links?") },
      text = {
        Text(
          "Any invite link you've already shared for \"${state.groupName}\" " +
            "will stop working. You can always create a fresh one.",
          color = QwingColors.textSecondary,
        )
      },
      containerColor = QwingColors.bgSurface,
    )
  }

  if (showAddSheet) {
    // skipPartiallyExpanded opens the sheet fully at once, and the content caps itself at 85%
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
      onDismissRequest = { viewModel.dismissAddSheet() },
      sheetState = sheetState,
      containerColor = QwingColors.bg,
    ) {
      AddMembersSheet(model = viewModel)
    }
  }

  Column(Modifier.fillMaxSize().background(QwingColors.bg)) {
    QwingTopBar(title = "Group info", onBack = onBack)

    if (state.loading) {
      Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = QwingColors.accent)
      }
      // Column is an inline function, so this return exits GroupInfoScreen itself. While loading,
      // only the top bar and spinner are drawn. Any dialog flagged above still shows, because
      // those were composed before this point.
      return
    }

    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(bottom = 32.dp),
    ) {
      // ── Header ─────────────────────────────────────────────────────────
      item {
        Column(
          modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          Avatar(
            name = state.groupName,
            size = 80.dp,
            avatarEmoji = state.avatarEmoji,
            avatarColor = state.avatarColor?.let { parseHexColor(it) },
          )
          Spacer(Modifier.height(14.dp))
          Text(
            text = state.groupName,
            color = QwingColors.textPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
          )
          Spacer(Modifier.height(4.dp))
          Text(
            text = "${state.members.size} member${if (state.members.size == 1) "" else "s"}",
            color = QwingColors.textMuted,
            fontSize = 13.sp,
          )
          Spacer(Modifier.height(12.dp))
          Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            OutlinedButton(
              onClick = { showRename = true },
              shape = RoundedCornerShape(10.dp),
            ) {
              Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(14.dp))
              Spacer(Modifier.width(6.dp))
              Text("Rename", fontSize = 13.sp)
            }
            // Rename is offered to everyone. The avatar editor is offered only to the creator.
            if (state.isCreator) {
              OutlinedButton(
                onClick = { showAvatarPicker = true },
                shape = RoundedCornerShape(10.dp),
              ) {
                Icon(
                  Icons.Outlined.Palette,
                  contentDescription = null,
                  modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text("Avatar", fontSize = 13.sp)
              }
            }
          }
        }
      }

      // ── Actions ────────────────────────────────────────────────────────
      item {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable { viewModel.openAddSheet() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(Icons.Outlined.PersonAdd, contentDescription = null, modifier = Modifier.size(20.dp), tint = QwingColors.textPrimary)
          Spacer(Modifier.width(12.dp))
          Text("Add members", color = QwingColors.textPrimary, fontSize = 15.sp)
        }
      }

      item { GroupInfoScreenItem(viewModel, rememberUpdatedState(isGeneratingLink))(this) }

      item {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable { showRevokeConfirm = true }
            .padding(horizontal = 16.dp, vertical = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(Icons.Outlined.Block, contentDescription = null, modifier = Modifier.size(20.dp), tint = QwingColors.error)
          Spacer(Modifier.width(12.dp))
          Text("Revoke invite links", color = QwingColors.error, fontSize = 15.sp)
        }
      }

      // ── Access control (creator only) ──────────────────────────────────
      if (state.isCreator) {
        item {
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            Icon(Icons.Outlined.Gavel, contentDescription = null, modifier = Modifier.size(20.dp), tint = QwingColors.textPrimary)
            Spacer(Modifier.width(12.dp))
            Text("Review join requests", color = QwingColors.textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Switch(
              checked = state.joinApproval,
              onCheckedChange = { viewModel.setJoinApproval(it) },
              colors = SwitchDefaults.colors(
                checkedThumbColor = QwingColors.textOnAccent,
                checkedTrackColor = QwingColors.accent,
              ),
            )
          }
        }
      }

      // ── Join requests ──────────────────────────────────────────────────
      if (state.pendingJoins.isNotEmpty()) {
        item {
          Text(
            text = "Join requests",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = QwingColors.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
          )
        }
        // LazyColumn keys must be unique across the whole list, including the contactId keys of
        // the member rows below. A repeated key throws at runtime.
        items(state.pendingJoins, key = { it.joinerId }) { request ->
          JoinRequestRow(
            request = request,
            onApprove = { viewModel.approveJoin(request.joinerId) },
            onReject = { viewModel.rejectJoin(request.joinerId) },
          )
        }
      }

      // ── Members ────────────────────────────────────────────────────────
      item {
        Text(
          text = "Members",
          modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
          color = QwingColors.textMuted,
          fontSize = 12.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
      // A remove button appears only when the viewer is the creator and the target is not an
      // admin. Admin rows never get one.
      items(state.members, key = { it.contactId }) { member ->
        MemberRow(
          member = member,
          canRemove = state.isCreator && !member.isAdmin,
          onRemove = { pendingRemove = member },
        )
      }

      // ── Leave ──────────────────────────────────────────────────────────
      item {
        Row(
          modifier = Modifier
            .fillMaxWidth()
            .clickable { showLeaveConfirm = true }
            .padding(horizontal = 16.dp, vertical = 12.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(Icons.AutoMirrored.Outlined.ExitToApp, contentDescription = null, modifier = Modifier.size(20.dp), tint = QwingColors.error)
          Spacer(Modifier.width(12.dp))
          Text("Leave group", color = QwingColors.error, fontSize = 15.sp)
        }
      }
    }
  }
}

// ── Member row ────────────────────────────────────────────────────────────────

@Composable
private fun MemberRow(member: GroupMemberUi, canRemove: Boolean, onRemove: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(
      name = member.name,
      size = QwingDimens.avatarMedium,
      avatarEmoji = member.avatarEmoji,
      avatarColor = member.avatarColor?.let { parseHexColor(it) },
      imageUrl = member.photoUrl,
    )
    Spacer(Modifier.width(12.dp))
    Text(
      text = member.name,
      modifier = Modifier.weight(1f, fill = false),
      style = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    if (member.isAdmin) {
      Spacer(Modifier.width(8.dp))
      Box(
        Modifier
          .clip(RoundedCornerShape(6.dp))
          .background(QwingColors.accentBg)
          .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        Text(
          "Admin",
          style = TextStyle(
            color = QwingColors.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
          ),
        )
      }
    }
    // This spacer absorbs the remaining width so the remove button is pushed to the far end of the
    // row.
    Spacer(Modifier.weight(1f))
    if (canRemove) {
      IconButton(onClick = onRemove) {
        Icon(
          imageVector = Icons.Filled.PersonRemove,
          contentDescription = "Remove ${member.name}",
          modifier = Modifier.size(20.dp),
          tint = QwingColors.error,
        )
      }
    }
  }
}

// ── Pending join-request row ──────────────────────────────────────────────────

@Composable
private fun JoinRequestRow(request: PendingJoinUi, onApprove: () -> Unit, onReject: () -> Unit) {
  // Join requests carry only a name, so the avatar is built from the name alone.
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(
      name = request.name,
      size = QwingDimens.avatarMedium,
      avatarEmoji = null,
      avatarColor = null,
    )
    Spacer(Modifier.width(12.dp))
    Text(
      text = request.name,
      modifier = Modifier.weight(1f),
      style = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.width(8.dp))
    IconButton(onClick = onReject) {
      Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Reject ${request.name}",
        modifier = Modifier.size(22.dp),
        tint = QwingColors.textSecondary,
      )
    }
    // Approve is a filled circle placed after Reject, making it the visually primary action.
    Box(
      modifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(QwingColors.accent)
        .clickable(onClick = onApprove),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = "Approve ${request.name}",
        modifier = Modifier.size(20.dp),
        tint = QwingColors.textOnAccent,
      )
    }
  }
}

/**
 * All sheet state — query, candidates, selection and progress — lives in the view model, so it is
 * not tied to this composable's lifetime.
 */
@Composable
private fun AddMembersSheet(model: GroupInfoViewModel) {
  val searchQuery by model.addSearchQuery.collectAsState()
  val contacts by model.addableContacts.collectAsState()
  val selectedIds by model.addSelectedIds.collectAsState()
  val isAdding by model.isAdding.collectAsState()

  // The sheet content takes 85% of the available height, which leaves room for the list plus the
  // overlaid button.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .fillMaxHeight(0.85f),
  ) {
    Text(
      text = if (selectedIds.isEmpty()) "Add members" else "${selectedIds.size} selected",
      modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
      style = TextStyle(
        color = QwingColors.textPrimary,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
      ),
    )
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 4.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(QwingColors.bgInput)
        .padding(horizontal = 14.dp, vertical = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = QwingColors.textMuted,
      )
      Spacer(Modifier.width(10.dp))
      BasicTextField(
        value = searchQuery,
        onValueChange = { model.addSearchQuery.value = it },
        singleLine = true,
        textStyle = TextStyle(color = QwingColors.textPrimary, fontSize = 15.sp),
        cursorBrush = SolidColor(QwingColors.accent),
        modifier = Modifier.weight(1f),
        decorationBox = { inner ->
          if (searchQuery.isEmpty()) {
            Text(
              "Search contacts...",
              style = TextStyle(color = QwingColors.textMuted, fontSize = 15.sp),
            )
          }
          inner()
        },
      )
    }
    Box(modifier = Modifier.weight(1f)) {
      // Order matters. An empty list with a blank query means nothing is addable at all. An empty
      // list after a non-blank query means the search matched no one. A whitespace-only query
      // counts as blank.
      when {
        contacts.isEmpty() && searchQuery.isBlank() -> EmptyState(
          icon = Icons.Outlined.Group,
          title = "No one to add",
          subtitle = "Everyone in your contacts is already in this group.",
          modifier = Modifier.fillMaxSize().padding(top = 40.dp),
        )
        contacts.isEmpty() -> EmptyState(
          icon = Icons.Filled.Search,
          title = "Nothing found",
          subtitle = "Try a different search term",
          modifier = Modifier.fillMaxSize().padding(top = 40.dp),
        )
        else -> LazyColumn(
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(bottom = 96.dp),
        ) {
          items(contacts, key = { it.contactId }) { contact ->
            AddableContactRow(contact, selectedIds.contains(contact.contactId)) {
              model.toggleAddSelection(contact.contactId)
            }
          }
        }
      }
      // The button is disabled with no selection. Its label counts the picks: three selected reads
      // "Add 3".
      LoadingButton(
        text = if (selectedIds.isEmpty()) "Add" else "Add ${selectedIds.size}",
        isLoading = isAdding,
        enabled = selectedIds.isNotEmpty(),
        onClick = model::confirmAddMembers,
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
      )
    }
  }
}

@Composable
private fun AddableContactRow(contact: SelectableContact, selected: Boolean, onClick: () -> Unit) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable(onClick = onClick)
      .background(if (selected) QwingColors.accentBg else Color.Transparent)
      .padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Avatar(
      name = contact.name,
      size = QwingDimens.avatarMedium,
      avatarEmoji = contact.avatarEmoji,
      avatarColor = contact.avatarColor?.let { parseHexColor(it) },
    )
    Spacer(Modifier.width(12.dp))
    Text(
      text = contact.name,
      modifier = Modifier.weight(1f),
      style = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.width(8.dp))
    Box(
      modifier = Modifier
        .size(24.dp)
        .clip(CircleShape)
        .then(
          if (selected) Modifier.background(QwingColors.accent)
          else Modifier.border(1.5.dp, QwingColors.border, CircleShape),
        ),
      contentAlignment = Alignment.Center,
    ) {
      if (selected) {
        Icon(
          imageVector = Icons.Filled.Check,
          contentDescription = "Selected",
          modifier = Modifier.size(16.dp),
          tint = QwingColors.textOnAccent,
        )
      }
    }
  }
}

// ── Rename dialog ─────────────────────────────────────────────────────────────

@Composable
private fun RenameGroupDialog(
  name: String,
  onConfirm: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // No key is passed to remember, so the text is seeded from name when the dialog enters
  // composition. It is dropped when the dialog closes, so every opening starts from the current
  // group name.
  var text by remember { mutableStateOf(name) }
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(
        onClick = { onConfirm(text) },
        enabled = text.trim().isNotEmpty(),
      ) {
        Text(
          "Rename",
          color = if (text.trim().isNotEmpty()) QwingColors.accent else QwingColors.textMuted,
        )
      }
    },
    dismissButton = {
      TextButton(onClick = onDismiss) { Text("Cancel") }
    },
    title = { Text("Rename group") },
    text = {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(12.dp))
          .background(QwingColors.bgInput)
          .padding(horizontal = 14.dp, vertical = 12.dp),
      ) {
        BasicTextField(
          value = text,
          onValueChange = { text = it.take(64) },
          singleLine = true,
          textStyle = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp),
          cursorBrush = SolidColor(QwingColors.accent),
          modifier = Modifier.fillMaxWidth(),
          decorationBox = { inner ->
            if (text.isEmpty()) {
              Text(
                "Group name",
                style = TextStyle(color = QwingColors.textMuted, fontSize = 16.sp),
              )
            }
            inner()
          },
        )
      }
    },
    containerColor = QwingColors.bgSurface,
  )
}

// ── Group invite-link dialog ──────────────────────────────────────────────────
//
// Shows the invite link as a QR code, with a button to share the link itself.
//
@Composable
private fun GroupInviteLinkDialog(link: String, groupName: String, onDismiss: () -> Unit) {
  val ctx = LocalContext.current
  // Keyed on link, so the 512×512 bitmap is encoded once per link rather than on every
  // recomposition.
  val qrBitmap = remember(link) { generateInviteQrBitmap(link, size = 512) }

  Dialog(onDismissRequest = onDismiss) {
    Column(
      modifier = Modifier
        .clip(RoundedCornerShape(24.dp))
        .background(QwingColors.bgSurface)
        .padding(28.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Text(
        "Invite to \"$groupName\"",
        color = QwingColors.textPrimary,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
      )
      Spacer(Modifier.height(6.dp))
      Text(
        "Anyone with this link can ask to join. Links expire in 7 days.",
        textAlign = TextAlign.Center,
        style = TextStyle(color = QwingColors.textMuted, fontSize = 13.sp),
      )
      Spacer(Modifier.height(20.dp))

      // Encoding can fail and return null. The dialog then skips the QR image but still offers
      // Share and Done.
      if (qrBitmap != null) {
        // The white background and padding give the code a light margin with dark-on-light
        // contrast whatever the theme colours are.
        androidx.compose.foundation.Image(
          bitmap = qrBitmap.asImageBitmap(),
          contentDescription = "Group invite QR code",
          modifier = Modifier
            .size(240.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(androidx.compose.ui.graphics.Color.White)
            .padding(12.dp),
        )
        Spacer(Modifier.height(20.dp))
      }

      Button(
        onClick = {
          val text = "Join \"$groupName\" on Qwing\n\n$link"
          val sendIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_TEXT, text)
            putExtra(android.content.Intent.EXTRA_SUBJECT, "Join \"$groupName\" on Qwing")
          }
          try {
            // createChooser wraps the intent so the user picks a target. If no activity can handle
            // it, startActivity throws, and the catch shows a toast instead. onDismiss runs in
            // both cases.
            ctx.startActivity(android.content.Intent.createChooser(sendIntent, "Share invite via"))
          } catch (_: Exception) {
            Toast.makeText(ctx, "No app available to share. Show the QR instead.", Toast.LENGTH_SHORT).show()
          }
          onDismiss()
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = QwingColors.accent,
          contentColor = QwingColors.textOnAccent,
        ),
      ) {
        Icon(Icons.Filled.IosShare, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text("Share link")
      }
      Spacer(Modifier.height(8.dp))
      OutlinedButton(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = QwingColors.textSecondary),
      ) {
        Text("Done")
      }
    }
  }
}

/** Renders [content] as a QR Bitmap, or null if encoding fails (e.g. too long). */
private fun generateInviteQrBitmap(content: String, size: Int): android.graphics.Bitmap? = try {
  // zxing scales the QR modules to fill a size × size matrix, quiet zone included.
  val bitMatrix = com.google.zxing.qrcode.QRCodeWriter()
    .encode(content, com.google.zxing.BarcodeFormat.QR_CODE, size, size)
  // Pixels are stored row-major, at index y * size + x. For size 512 that is 262,144 ints, about 1
  // MiB as ARGB_8888.
  val pixels = IntArray(size * size)
  for (y in 0 until size) {
    for (x in 0 until size) {
      // These hex literals exceed Int range and are Longs, so toInt() is needed. 0xFF000000
      // becomes opaque black for set modules, and 0xFFFFFFFF becomes -1, opaque white.
      pixels[y * size + x] = if (bitMatrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
  }
  android.graphics.Bitmap.createBitmap(pixels, size, size, android.graphics.Bitmap.Config.ARGB_8888)
} catch (e: Exception) {
  // Any encoding error is logged and turned into null, so callers handle a missing bitmap rather
  // than an exception.
  android.util.Log.e("GroupInviteQR", "Failed to generate QR bitmap: ${e.message}", e)
  null
}
