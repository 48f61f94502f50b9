/*
 * Builds the new-group form: a tappable avatar, a name field, a join-approval switch, a searchable
 * multi-select contact list and a create button. All screen data comes from CreateGroupViewModel
 * flows collected at the top. User input goes back to the view model through its setters, or by
 * assigning to the groupName and searchQuery flows directly. An error message is shown once as a
 * toast and then cleared, and a non-null created group id is handed to onGroupCreated.
 * ContactSelectRow draws one contact row with its selection circle.
 */
package io.sybera.qwing.ui.screens.chats

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.components.EmptyState
import io.sybera.qwing.ui.components.LoadingButton
import io.sybera.qwing.ui.components.QwingTopBar
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingDimens

/**
 * Holds no form data of its own apart from whether the picker dialog is open. Navigation is left
 * to the caller through onBack and onGroupCreated, and the view model comes from hiltViewModel
 * unless one is passed in.
 */
@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onGroupCreated: (groupId: String) -> Unit,
    viewModel: CreateGroupViewModel = hiltViewModel(),
) {
    // Each collectAsState recomposes the screen whenever its flow emits, so every field, count and
    // button state below follows the view model.
    val groupName    by viewModel.groupName.collectAsState()
    val query        by viewModel.searchQuery.collectAsState()
    val contacts     by viewModel.contacts.collectAsState()
    val selectedIds  by viewModel.selectedIds.collectAsState()
    val isCreating   by viewModel.isCreating.collectAsState()
    val canCreate    by viewModel.canCreate.collectAsState()
    val error        by viewModel.errorMessage.collectAsState()
    val createdId    by viewModel.createdGroupId.collectAsState()
    val requireApproval by viewModel.joinApproval.collectAsState()
    val avatar       by viewModel.pickedAvatar.collectAsState()
    val ctx = LocalContext.current

    // This flag lives in remember, not rememberSaveable, so an open dialog closes again after a
    // configuration change.
    var showPicker by remember { mutableStateOf(false) }
    if (showPicker) {
        // The dialog is seeded with the current emoji and color only, not the photo. On confirm it
        // passes emoji, color and photo bytes to setPickedAvatar in one call and then closes.
        GroupAvatarPickerDialog(
            initialEmoji = avatar?.emoji,
            initialColorHex = avatar?.color,
            onDismiss = { showPicker = false },
            onConfirm = { emoji, color, photoBytes ->
                viewModel.setPickedAvatar(emoji, color, photoBytes)
                showPicker = false
            }
        )
    }

    // Keyed on the message, so the effect reruns each time the error value changes. A null value
    // does nothing, and a non-null one shows a short toast before clearError is called.
    LaunchedEffect(error) {
        error?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); viewModel.clearError() }
    }
    // Fires when createdId changes and calls onGroupCreated only for a non-null id. The same id
    // emitted twice in a row does not fire again.
    LaunchedEffect(createdId) {
        createdId?.let { onGroupCreated(it) }
    }

    Column(modifier = Modifier.fillMaxSize().background(QwingColors.bg)) {

        QwingTopBar(title = "New group", onBack = onBack)

        // ── Avatar picker + group name ──────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The outer box makes the avatar and its edit badge a single tap target. BottomEnd
            // puts the badge over the lower-right edge of the circle.
            Box(
                modifier = Modifier.clickable { showPicker = true },
                contentAlignment = Alignment.BottomEnd,
            ) {
                // The picked hex color becomes the circle background, and with no picked color the
                // accentBg theme color is used.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .size(QwingDimens.avatarLarge)
                        .clip(CircleShape)
                        .background(avatar?.color?.let { parseHexColor(it) } ?: QwingColors.accentBg),
                ) {
                    // A photo takes priority over an emoji, and an emoji over the default group
                    // icon.
                    val photo = avatar?.photo
                    if (photo != null) {
                        // The decode is cached per ByteArray instance, because remember compares
                        // arrays by identity. A new array with the same bytes decodes again. If
                        // decodeByteArray returns null, the circle stays empty; it does not fall
                        // back to the emoji.
                        val bmp = remember(photo) { BitmapFactory.decodeByteArray(photo, 0, photo.size) }
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize().clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    } else {
                        val em = avatar?.emoji
                        // A blank emoji string counts as no emoji, so a lone space still shows the
                        // group icon.
                        if (!em.isNullOrBlank()) {
                            Text(em, fontSize = 24.sp)
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.Group,
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = QwingColors.accent,
                            )
                        }
                    }
                }
                // Edit badge: a 20dp accent circle with an 11dp white pencil, drawn on top because
                // it is the later child of the outer box.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.size(20.dp).clip(CircleShape).background(QwingColors.accent),
                ) {
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = "Group avatar",
                        modifier = Modifier.size(11.dp),
                        tint = Color.White,
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            // Input is cut to 64 characters with take(64), so pasting 100 characters stores only
            // the first 64. The value is written straight into the view model's groupName flow.
            BasicTextField(
                value = groupName,
                onValueChange = { viewModel.groupName.value = it.take(64) },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = QwingColors.textPrimary, fontSize = 17.sp),
                singleLine = true,
                cursorBrush = SolidColor(QwingColors.accent),
                decorationBox = { inner ->
                    if (groupName.isEmpty()) {
                        // The placeholder shows only while the name is empty. It is drawn before
                        // inner(), so the cursor and typed text sit above it.
                        Text(
                            "Group name",
                            style = TextStyle(color = QwingColors.textMuted, fontSize = 17.sp),
                        )
                    }
                    inner()
                },
            )
        }

        HorizontalDivider(color = QwingColors.border, thickness = 0.5.dp)

        // ── Require-approval toggle ──────────────────────────────────
        // When on, each person joining via an invite link has to be approved;
        // when off, anyone with the invite link joins immediately.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { viewModel.setJoinApproval(!requireApproval) }
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping anywhere on the row flips the collected requireApproval value through
            // setJoinApproval, the same call the switch makes.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Require approval to join",
                    style = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium),
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The subtitle follows the current switch state and explains what the invite link
                // does in each mode.
                Text(
                    if (requireApproval)
                        "You'll approve each person who joins via an invite link."
                    else
                        "Anyone with an invite link joins instantly.",
                    style = TextStyle(color = QwingColors.textSecondary, fontSize = 13.sp),
                )
            }
            Spacer(Modifier.width(12.dp))
            // The switch passes its new checked value directly, while the row click passes the
            // negated current value. Both end at setJoinApproval.
            Switch(
                checked = requireApproval,
                onCheckedChange = { viewModel.setJoinApproval(it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = QwingColors.textOnAccent,
                    checkedTrackColor = QwingColors.accent,
                    uncheckedThumbColor = QwingColors.textMuted,
                    uncheckedTrackColor = QwingColors.bgInput,
                    uncheckedBorderColor = QwingColors.border,
                ),
            )
        }

        HorizontalDivider(color = QwingColors.border, thickness = 0.5.dp)

        // ── Members selection ────────────────────────────────────────
        Text(
            text = if (selectedIds.isEmpty()) "Add members" else "${selectedIds.size} selected",
            style = TextStyle(
                color = QwingColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            ),
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp),
        )

        // ── Search field ─────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(QwingColors.bgInput)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(20.dp), tint = QwingColors.textMuted)
            Spacer(Modifier.width(10.dp))
            // The query goes straight into searchQuery. The screen does no filtering itself and
            // lists whatever the contacts flow holds.
            BasicTextField(
                value = query,
                onValueChange = { viewModel.searchQuery.value = it },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = QwingColors.textPrimary, fontSize = 15.sp),
                singleLine = true,
                cursorBrush = SolidColor(QwingColors.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // Same placeholder pattern as the name field, but inside a CenterStart box
                        // so the hint and text line up vertically.
                        if (query.isEmpty()) {
                            Text("Search contacts…", style = TextStyle(color = QwingColors.textMuted, fontSize = 15.sp))
                        }
                        inner()
                    }
                },
            )
        }

        // ── Contacts list ────────────────────────────────────────────
        Box(modifier = Modifier.weight(1f)) {
            // Branch order matters. An empty list with a blank query, including one of only
            // spaces, means no contacts exist. An empty list with a real query means the search
            // matched nothing. The create button is laid over the bottom of this box, so the list
            // gets 96dp of bottom padding to let its last rows scroll clear of it.
            when {
                contacts.isEmpty() && query.isBlank() -> EmptyState(
                    icon = Icons.Outlined.Group,
                    title = "No contacts yet",
                    subtitle = "Add a contact first, then create a group with them.",
                    modifier = Modifier.fillMaxSize().padding(top = 60.dp),
                )
                contacts.isEmpty() -> EmptyState(
                    icon = Icons.Default.Search,
                    title = "Nothing found",
                    subtitle = "Try a different search term",
                    modifier = Modifier.fillMaxSize().padding(top = 60.dp),
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 96.dp),
                ) {
                    // Rows are keyed by contactId, so a row keeps its state as filtering reorders
                    // the list. LazyColumn requires unique keys, so two contacts with the same id
                    // would throw. ContactRowItem(...) returns a function that is called here with
                    // the item scope and index.
                    items(contacts.size, key = { contacts[it].contactId }) { i ->
                        ContactRowItem(contacts, viewModel, rememberUpdatedState(selectedIds))(this, i)
                    }
                }
            }

            // ── Create button ────────────────────────────────────────
            LoadingButton(
                text = "Create group",
                isLoading = isCreating,
                onClick = viewModel::create,
                enabled = canCreate,
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
            )
        }
    }
}

/**
 * Stateless: whether the row is selected and what a tap does are both decided by the caller.
 */
@Composable
internal fun ContactSelectRow(
    contact: SelectableContact,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // clickable and background come before padding, so the whole padded row is tappable and takes
    // the selected tint.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (selected) QwingColors.accentBg else Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The contact's hex color string is parsed only when present; otherwise a null color goes
        // to Avatar.
        Avatar(
            name = contact.name,
            size = QwingDimens.avatarMedium,
            avatarEmoji = contact.avatarEmoji,
            avatarColor = contact.avatarColor?.let { parseHexColor(it) },
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the name all leftover width, so a long name ends in an ellipsis while
        // the check circle stays at the right edge.
        Text(
            text = contact.name,
            modifier = Modifier.weight(1f),
            style = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        // Checkmark
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .then(
                    if (selected) Modifier.background(QwingColors.accent)
                    else Modifier.border(1.5.dp, QwingColors.border, CircleShape)
                ),
        ) {
            // A selected row shows a filled accent circle with a check. An unselected one shows
            // only the 1.5dp outlined ring set in the modifier above.
            if (selected) {
                Icon(Icons.Filled.Check, contentDescription = "Selected", modifier = Modifier.size(16.dp), tint = QwingColors.textOnAccent)
            }
        }
    }
}
