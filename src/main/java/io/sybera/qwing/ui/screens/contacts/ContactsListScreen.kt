/*
 * Renders the contacts tab. It collects the view model's contact list, filters it locally by a
 * typed query, and shows a lazy list of tappable rows, an add-contact prompt, or a no-results
 * message. A one-time launched effect asks the view model to refresh and raises a local flag that
 * shows a small spinner on top of the content. ContactRow turns each Contact into a name, an
 * optional handle, an avatar and a verified badge, and reports taps through onOpenChat with the
 * contact's id.
 */
package io.sybera.qwing.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddComment
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.domain.model.Contact
import io.sybera.qwing.ui.components.Avatar
import io.sybera.qwing.ui.components.EmptyState
import io.sybera.qwing.ui.components.TabTopBar
import io.sybera.qwing.ui.screens.settings.parseHexColor
import io.sybera.qwing.ui.theme.QwingColors
import kotlinx.coroutines.delay

/**
 * Contacts list.
 *
 * Layout + interaction:
 *  - Top bar with title (TabTopBar reused)
 *  - Inline search field (icon + text input), shown once there are contacts
 *  - List rows: avatar (with avatar emoji + color resolution) + name
 *    (`displayName ?: username ?: contactId.take(8)` priority) + optional
 *    @username + verified badge
 *  - Empty state with "Add Contact" action, or a "No results" state when the
 *    search matches nothing
 *  - Small refresh indicator at the top while the initial refresh runs
 *  - FloatingActionButton bottom-right
 */
@Composable
fun ContactsListScreen(
    onOpenChat: (contactId: String) -> Unit,
    onAddContact: () -> Unit,
    onBack: () -> Unit = {},
    viewModel: ContactsViewModel = hiltViewModel(),
) {
    // collectAsState recomposes the screen each time the view model emits a new list, and the
    // filter and both empty checks below read this value.
    val contacts by viewModel.contacts.collectAsState()
    // The query lives in remember instead of the view model, so it is kept only while this
    // composable stays in the composition.
    var query by remember { mutableStateOf("") }
    var isRefreshing by remember { mutableStateOf(false) }
    // Initial load — keep the refreshing indicator visible briefly.
    LaunchedEffect(Unit) {
        // With Unit as its key, this effect runs once each time the screen enters composition. The
        // flag goes up before refresh is called, so the spinner covers the refresh call plus a
        // fixed 600 ms.
        isRefreshing = true
        viewModel.refresh()
        delay(600)
        isRefreshing = false
    }

    // A query of only spaces counts as blank and shows every contact. Otherwise a contact matches
    // on its displayName, then username, then its full contactId, or separately on its username.
    // For example, displayName "Ana" with username "ana_k" matches the query "k" through the
    // second check.
    val filtered = if (query.isBlank()) contacts
    else contacts.filter {
        (it.displayName ?: it.username ?: it.contactId).contains(query, ignoreCase = true) ||
            (it.username?.contains(query, ignoreCase = true) == true)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(QwingColors.bg)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            TabTopBar("Contacts", onBack)
            // The search field is hidden only when there are no contacts at all. It stays visible
            // when the filter finds nothing, so the user can still edit or clear the query.
            if (contacts.isNotEmpty()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(QwingColors.bgSecondary)
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                ) {
                    Icon(Icons.Filled.Search, "Search", modifier = Modifier.size(20.dp), tint = QwingColors.textMuted)
                    Spacer(Modifier.width(8.dp))
                    // BasicTextField draws no placeholder of its own. The decorationBox shows the
                    // hint while the query is empty, and it must call inner() or the typed text
                    // would not be drawn.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(color = QwingColors.textPrimary, fontSize = 15.sp),
                        cursorBrush = SolidColor(QwingColors.accent),
                        singleLine = true,
                        decorationBox = { inner ->
                            if (query.isEmpty()) Text(
                                "Search contacts",
                                style = TextStyle(color = QwingColors.textMuted, fontSize = 15.sp),
                            )
                            inner()
                        }
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            // Two empty cases are handled differently here: no contacts gives the add-contact
            // prompt, while contacts with no matches give the no-results message.
            if (filtered.isEmpty()) {
                if (contacts.isEmpty()) {
                    // weight(1f) gives the empty state the column height left below the top bar
                    // and the search field.
                    EmptyState(
                        icon = Icons.Filled.PersonAdd,
                        title = "No contacts yet",
                        description = "Add friends by username or QR code\nto start secure conversations.",
                        actionLabel = "Add Contact",
                        onAction = onAddContact,
                        modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 48.dp),
                    )
                } else {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        EmptyState(Icons.Filled.Search, "No results", "Try a different search term")
                    }
                }
            } else {
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    // Keying by contactId lets Compose keep each row's state as the list changes.
                    // Lazy list keys must be unique, so each contactId may appear only once in the
                    // filtered list.
                    items(filtered, key = { it.contactId }) { c ->
                        ContactRow(c) { onOpenChat(c.contactId) }
                    }
                }
            }
        }

        // Refresh indicator.
        if (isRefreshing) {
            // The spinner sits in the outer Box after the Column, so it is drawn on top of the
            // list. It needs its own statusBarsPadding because the Box does not apply the inset.
            CircularProgressIndicator(
                color = QwingColors.accent,
                strokeWidth = 2.dp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 8.dp)
                    .size(20.dp)
            )
        }

        // FAB overlay
        FloatingActionButton(
            onClick = onAddContact,
            containerColor = QwingColors.accent,
            contentColor = Color.Black,
            shape = CircleShape,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(20.dp),
        ) { Icon(Icons.Filled.AddComment, "New Contact") }
    }
}

/**
 * Builds one contact row: it works out a name, optional handle, avatar and badge, calls onClick
 * when tapped, and draws an indented divider under itself.
 */
@Composable
private fun ContactRow(c: Contact, onClick: () -> Unit) {
    // Display-name priority: displayName ?: username ?: contactId.take(8)
    val name = c.displayName ?: c.username ?: c.contactId.take(8)
    // The handle is shown only when it differs from the chosen name. If displayName is null and
    // username is "bob", the name is already "bob" and no handle is shown. With displayName "Bob",
    // the comparison is case-sensitive, so "@bob" still appears.
    val showUsername = (c.username != null && c.username != name)
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) {
        // Resolve the backend `avatar_color` hex string back to a Color;
        // null when missing.
        val avatarColor = c.avatarColor?.let { parseHexColor(it) }
        // The Avatar gets the same resolved name as the text, plus an emoji, color and image URL,
        // any of which may be null.
        Avatar(
            name = name,
            size = 44.dp,
            avatarEmoji = c.avatarEmoji,
            avatarColor = avatarColor,
            // `avatar_url` is a relative path; prepend the API base when present.
            imageUrl = c.avatarUrl?.let { "https://api-staging.messenger.example$it" },
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text column take the width left over, which pushes the verified icon
        // to the end of the row.
        Column(Modifier.weight(1f)) {
            Text(name, maxLines = 1, style = TextStyle(color = QwingColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium))
            // Both texts use maxLines = 1, so long names or handles do not make the row taller.
            if (showUsername) Text("@${c.username}", maxLines = 1, style = TextStyle(color = QwingColors.textMuted, fontSize = 13.sp))
        }
        if (c.isVerified) {
            Icon(Icons.Filled.Verified, "Verified", modifier = Modifier.size(18.dp), tint = QwingColors.accent)
        }
    }
    // The divider is a sibling of the Row rather than a child, so every item, including the last,
    // ends with a divider indented 72 dp from the start.
    HorizontalDivider(thickness = 0.5.dp, color = QwingColors.border, modifier = Modifier.padding(start = 72.dp))
}
