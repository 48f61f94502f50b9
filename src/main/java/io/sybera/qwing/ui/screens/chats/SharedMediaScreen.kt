/*
 * Shows everything shared in a chat as three tabs of photos, files and links. Each list comes from
 * a ChatViewModel flow and is bucketed by groupByMonth into a month header followed by that
 * month's rows. One coldStart flag, owned by SharedMediaScreen and passed down, decides whether an
 * empty tab shows a spinner or its empty message. Taps leave the lists in three ways: photos open
 * FullscreenImageViewer, files go back to the view model to be opened, and links start an
 * ACTION_VIEW intent. ForwardContactDialog appears whenever the view model reports a message
 * waiting to be forwarded.
 */
package io.sybera.qwing.ui.screens.chats

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import io.sybera.qwing.domain.model.Contact
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.ui.theme.QwingColors
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// Shared media screen: a full-screen view with 3 tabs (Photos · Files · Links),
// each a month-grouped vertical list.

private const val TAB_PHOTOS = 0
private const val TAB_FILES  = 1
private const val TAB_LINKS  = 2

@Composable
fun SharedMediaScreen(
    initialTab: Int,
    onBack: () -> Unit,
    model: ChatViewModel = hiltViewModel(),
) {
    // Out-of-range tab indices are clamped rather than rejected, so an initialTab of 7 opens Links
    // and -1 opens Photos.
    var selectedTab by remember { mutableStateOf(initialTab.coerceIn(TAB_PHOTOS, TAB_LINKS)) }
    // Full-screen image viewer; shown only when the user taps a photo in the grid.
    var fullscreenUri by remember { mutableStateOf<String?>(null) }
    // Cold-entry loading flag: until any list is non-empty or ~600ms elapse,
    // show a centered loader instead of the empty state. See [LoadingState].
    val photos by model.sharedPhotos.collectAsState()
    val files  by model.sharedFiles.collectAsState()
    val links  by model.sharedLinks.collectAsState()
    val forwardingMessage by model.forwardingMessage.collectAsState()
    var coldStart by remember { mutableStateOf(true) }
    // Keyed on the three emptiness flags, so it re-runs only when a list switches between empty
    // and non-empty, not on every content change; the first data to arrive ends the cold start
    // early.
    LaunchedEffect(photos.isEmpty(), files.isEmpty(), links.isEmpty()) {
        if (photos.isNotEmpty() || files.isNotEmpty() || links.isNotEmpty()) coldStart = false
    }
    // Runs once per entry to the screen. Since neither effect ever sets coldStart back to true, a
    // list that empties later shows its empty message, not the spinner.
    LaunchedEffect(Unit) {
        // Grace period: after it, empty lists are treated as truly empty.
        delay(600)
        coldStart = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QwingColors.bg)
            .statusBarsPadding(),
    ) {
        // Top bar — close affordance + tab title.
        val title = when (selectedTab) {
            TAB_PHOTOS -> "Photos"
            TAB_FILES  -> "Files"
            else       -> "Shared links"
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, content = ComposableSingletonsSharedMediaScreenKt.backIcon)
            Spacer(Modifier.width(8.dp))
            Text(
                text = title,
                style = TextStyle(
                    color = QwingColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }

        TabRow(
            selectedTabIndex = selectedTab,
            containerColor = QwingColors.bg,
            contentColor = QwingColors.accent,
        ) {
            Tab(
                selected = selectedTab == TAB_PHOTOS,
                onClick = { selectedTab = TAB_PHOTOS },
                text = { Text("Photos") },
            )
            Tab(
                selected = selectedTab == TAB_FILES,
                onClick = { selectedTab = TAB_FILES },
                text = { Text("Files") },
            )
            Tab(
                selected = selectedTab == TAB_LINKS,
                onClick = { selectedTab = TAB_LINKS },
                text = { Text("Links") },
            )
        }

        // Only the selected tab's list is composed, so switching tabs drops the other list's
        // scroll position.
        when (selectedTab) {
            TAB_PHOTOS -> SharedPhotosGrid(photos, coldStart = coldStart, onImageClick = { fullscreenUri = it }, model = model)
            TAB_FILES  -> SharedFilesList(files, coldStart = coldStart, model = model)
            else       -> SharedLinksList(links, coldStart = coldStart)
        }
    }

    // The forward dialog is driven only by the view model's pending message; whatever the pick and
    // cancel callbacks do to that state decides when it goes away.
    if (forwardingMessage != null) {
        ForwardContactDialog(
            { targetId -> model.forwardTo(targetId) },
            { model.cancelForward() },
            model,
        )
    }

    // The viewer is drawn after the Column so it sits above the tabs; dismissing it clears
    // fullscreenUri, which removes it from composition.
    fullscreenUri?.let { uri ->
        FullscreenImageViewer(uri, { fullscreenUri = null })
    }
}

@Composable
private fun SharedPhotosGrid(
    list: List<MessageUi>,
    coldStart: Boolean,
    onImageClick: (String) -> Unit,
    model: ChatViewModel,
) {
    // While the list is empty, the coldStart flag from the parent picks between the spinner and
    // the message; the early return skips grouping entirely.
    if (list.isEmpty()) {
        if (coldStart) LoadingState() else EmptyState("No photos or videos shared yet")
        return
    }
    // Grouping is recomputed only when a different list instance arrives, not on every
    // recomposition.
    val groups = remember(list) { groupByMonth(list) { it.timestampMillis } }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        for ((monthLabel, monthMessages) in groups) {
            // Header and group keys come from the month label, which groupByMonth makes unique per
            // bucket, so each month yields exactly one header and one mosaic item.
            item(key = "header_$monthLabel") { MonthHeader(monthLabel) }
            item(key = "group_$monthLabel") {
                FilesPhotosMosaicRow(
                    group = monthMessages,
                    pathOf = { msg -> msg.imageUri },
                    onClick = { msg -> msg.imageUri?.let(onImageClick) },
                )
            }
        }
        item { ComposableSingletonsSharedMediaScreenKt.photosEndSpacer(this) }
    }
}

@Composable
private fun SharedFilesList(list: List<MessageUi>, coldStart: Boolean, model: ChatViewModel) {
    if (list.isEmpty()) {
        if (coldStart) LoadingState() else EmptyState("No files shared yet")
        return
    }
    val context = LocalContext.current
    val groups = remember(list) { groupByMonth(list) { it.timestampMillis } }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        for ((monthLabel, monthMessages) in groups) {
            item(key = "header_$monthLabel") { MonthHeader(monthLabel) }
            // Rows are keyed by message id so Compose keeps each file row's state attached to the
            // same message when the list changes.
            items(monthMessages.size, key = { monthMessages[it].id }) { i ->
                SharedFileItem(monthMessages[i], model, context)
            }
        }
        item { ComposableSingletonsSharedMediaScreenKt.filesEndSpacer(this) }
    }
}

@Composable
private fun SharedLinksList(list: List<ChatViewModel.SharedLink>, coldStart: Boolean) {
    if (list.isEmpty()) {
        if (coldStart) LoadingState() else EmptyState("No links shared yet")
        return
    }
    val context = LocalContext.current
    val groups = remember(list) { groupByMonth(list) { it.timestampMillis } }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        for ((monthLabel, monthLinks) in groups) {
            item(key = "header_$monthLabel") { MonthHeader(monthLabel) }
            // The key joins the URL and the message id, so the same link posted in two messages
            // produces two distinct rows.
            items(monthLinks.size, key = { monthLinks[it].url + monthLinks[it].messageId }) { i ->
                SharedLinkItem(monthLinks[i], context)
            }
        }
        item { ComposableSingletonsSharedMediaScreenKt.linksEndSpacer(this) }
    }
}

@Composable
private fun MonthHeader(label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        style = TextStyle(
            color = QwingColors.textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        ),
    )
}

@Composable
private fun EmptyState(msg: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = msg,
            style = TextStyle(color = QwingColors.textMuted, fontSize = 14.sp),
        )
    }
}

/**
 * Centered spinner shown in place of [EmptyState] while the lists are still
 * empty on cold entry — see the cold-entry loading flag in [SharedMediaScreen] above.
 */
@Composable
private fun LoadingState() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = QwingColors.accent)
    }
}

/**
 * Group [list] into month buckets labelled with the month name (current year)
 * or month and year (other years). Returns a list of (label, rows) in encounter order.
 */
private fun <T> groupByMonth(list: List<T>, ts: (T) -> Long): List<Pair<String, List<T>>> {
    // SimpleDateFormat is not thread-safe, so fresh formatters are created per call rather than
    // shared.
    if (list.isEmpty()) return emptyList()
    val monthYearFmt = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
    val monthFmt = SimpleDateFormat("MMMM", Locale.getDefault())
    val yearFmt = SimpleDateFormat("yyyy", Locale.getDefault())
    // The current year is read from the device clock and locale once per call, so labels flip from
    // "March" to "March 2024"-style forms only when the grouping is recomputed after New Year.
    val currentYear = yearFmt.format(Date())
    val out = LinkedHashMap<String, MutableList<T>>()
    for (item in list) {
        val d = Date(ts(item))
        // For example, with the current year 2025, an item from March 2025 is labelled "March" and
        // one from March 2024 "March 2024", so the two land in different buckets.
        val label = if (yearFmt.format(d) == currentYear) monthFmt.format(d) else monthYearFmt.format(d)
        // LinkedHashMap keeps buckets in the order their first item appears, so month order
        // follows the input list's order; no sorting happens here.
        out.getOrPut(label) { mutableListOf() } += item
    }
    return out.map { it.key to it.value }
}

/** Today → time, this week → weekday + time, older → date. */
private fun formatDayLabel(ts: Long): String {
    // A zero timestamp yields an empty label, which SharedFileItem filters out of its subtitle.
    if (ts == 0L) return ""
    val now = System.currentTimeMillis()
    // Days are whole 24-hour periods counted back from now, not calendar days: a message from
    // 23:00 yesterday, seen at 09:00, is 10 hours old and still shows only its time. A future
    // timestamp gives a negative count and also falls into the time-only branch.
    val days = ((now - ts) / 86_400_000L)
    return when {
        days < 1L -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
        days < 7L -> SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(Date(ts))
        else      -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ts))
    }
}

private fun formatBytes(size: Long): String {
    // Zero or negative sizes (including the 0 substituted for an unknown size) produce an empty
    // string so the caller can drop it.
    if (size <= 0) return ""
    val units = arrayOf("B", "KB", "MB", "GB")
    var s = size.toDouble()
    var u = 0
    // Divides by 1024 until the value is under 1024 or the last unit is reached: 1536 becomes 1.5
    // with u = 1, giving "1.5 KB"; 1023 stays "1023 B". Anything past gigabytes stays in GB, such
    // as "5120.0 GB".
    while (s >= 1024 && u < units.lastIndex) { s /= 1024.0; u++ }
    return when {
        u == 0 -> "$size B"
        // The format uses the default locale, so the decimal separator may be a comma on some
        // devices.
        u == 1 -> "%.1f KB".format(s)
        u == 2 -> "%.1f MB".format(s)
        else   -> "%.1f GB".format(s)
    }
}

/** File-type icon: pdf, text, or a generic file. */
private fun fileIconFor(mime: String?, name: String?): ImageVector {
    // Both inputs are lower-cased and nulls become empty, so "Report.PDF" with no MIME type still
    // matches the pdf branch.
    val filename = name?.lowercase() ?: ""
    val mt = mime?.lowercase() ?: ""
    return when {
        // The pdf check runs first, so a file that is both pdf and text by name or type gets the
        // pdf icon.
        mt.contains("pdf") || filename.endsWith(".pdf")                  -> Icons.Filled.PictureAsPdf
        // Any text/ MIME type, such as text/plain or text/csv, gets the document icon even without
        // a matching extension.
        mt.startsWith("text/") || filename.endsWith(".txt") || filename.endsWith(".md") -> Icons.Filled.Description
        else                                                              -> Icons.Filled.InsertDriveFile
    }
}

/** Host of [url] without the leading "www."; falls back to [url] itself. */
private fun domainOf(url: String): String = try {
    URI(url).host?.removePrefix("www.") ?: url
} catch (_: Exception) {
    url
}

/** Deterministic avatar color picked from a fixed palette by hashing [domain]. */
private fun linkAvatarColor(domain: String): Color {
    val colors = listOf(
        Color(0xFFE8B14B),
        Color(0xFFD9A23B),
        Color(0xFF66BB6A),
        Color(0xFF42A5F5),
        Color(0xFFAB47BC),
        Color(0xFFEC407A),
        Color(0xFF26A69A),
        Color(0xFFFF7043),
    )
    // The fold is a 31-multiplier string hash that may overflow Int; masking off the sign bit
    // keeps the index non-negative. For "ab": 97, then 97*31+98 = 3105, and 3105 % 8 = 1, so the
    // second colour is used, and the same domain always gets the same colour.
    return colors[(domain.fold(0) { acc, c -> acc * 31 + c.code }.and(0x7FFFFFFF)) % colors.size]
}

/** One month of photos and videos as a wrapped row of square thumbnails; a tap opens the item. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilesPhotosMosaicRow(group: List<MessageUi>, pathOf: (MessageUi) -> String?, onClick: (MessageUi) -> Unit) {
    // Tiles wrap onto as many lines as the width needs, with 4dp gaps in both directions.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        group.forEach { msg ->
            Box(Modifier.size(110.dp).background(QwingColors.bgElevated).clickable { onClick(msg) }) {
                // Crop fills the whole 110dp square, trimming the image's edges instead of
                // letterboxing; a message with no path leaves an empty elevated tile.
                pathOf(msg)?.let { AsyncImage(it, msg.fileName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
        }
    }
}

/** A shared file: type icon, name, size and day; a tap decrypts it and opens it in another app. */
@Composable
private fun SharedFileItem(msg: MessageUi, model: ChatViewModel, context: Context) {
    Row(
        Modifier.fillMaxWidth().clickable { model.openSharedFile(context, msg.id) }.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(fileIconFor(msg.fileMime, msg.fileName), null, Modifier.size(32.dp), tint = QwingColors.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Falls back to the message text when the file has no name.
            Text(msg.fileName ?: msg.content, style = TextStyle(color = QwingColors.textPrimary, fontSize = 15.sp))
            Text(
                listOf(formatBytes(msg.fileSize ?: 0), formatDayLabel(msg.timestampMillis)).filter { it.isNotEmpty() }.joinToString(" · "),
                style = TextStyle(color = QwingColors.textMuted, fontSize = 12.sp),
            )
        }
    }
}

/** A shared link: a coloured domain badge, the domain and the URL; a tap opens it in the browser. */
@Composable
private fun SharedLinkItem(link: ChatViewModel.SharedLink, context: Context) {
    val domain = domainOf(link.url)
    Row(
        Modifier.fillMaxWidth()
            .clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url))) } }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).background(linkAvatarColor(domain), CircleShape), contentAlignment = Alignment.Center) {
            // The badge letter is the first character of the domain, or of the whole URL when no
            // host was found.
            Text(domain.take(1).uppercase(), style = TextStyle(color = Color.White, fontWeight = FontWeight.Bold))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(domain, style = TextStyle(color = QwingColors.textPrimary, fontSize = 15.sp))
            // The full URL is cut to one line; the domain above is the readable label.
            Text(link.url, style = TextStyle(color = QwingColors.textMuted, fontSize = 12.sp), maxLines = 1)
        }
    }
}

/**
 * Picks the contacts to forward to: one selectable row per contact, and a Forward button that calls
 * [onPick] once for each contact chosen.
 */
@Composable
internal fun ForwardContactDialog(onPick: (String) -> Unit, onDismiss: () -> Unit, model: ChatViewModel) {
    var contacts by remember { mutableStateOf<List<Pair<Contact, String>>>(emptyList()) }
    // Contacts are loaded once when the dialog enters composition, and the chat's own contact is
    // removed so a message cannot be forwarded back to the same conversation.
    LaunchedEffect(Unit) { contacts = model.getContactsWithNames().filter { it.first.contactId != model.contactId } }
    // Selection is a set of contact ids, so toggling the same contact twice cannot add it twice.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = QwingColors.bgSecondary,
        title = { Text("Forward to", color = QwingColors.textPrimary) },
        text = {
            LazyColumn {
                items(contacts.size, key = { contacts[it].first.contactId }) { i -> ForwardContactItem(contacts, selected)(this, i) }
            }
        },
        confirmButton = {
            TextButton(onClick = { selected.value.forEach(onPick) }, enabled = selected.value.isNotEmpty()) {
                with(ForwardButtonLabel(selected)) { invoke() }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = QwingColors.textMuted) } },
    )
}

/**
 * The tapped image over the whole screen: a double tap zooms in to 2.5x and back, pinching scales
 * and dragging pans; tapping the close button or going back dismisses it.
 */
@Composable
internal fun FullscreenImageViewer(uri: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Scale and the two offsets are separate Animatables that the graphicsLayer below reads every
    // frame, so animating or snapping them moves the image without recomposing it.
    val scaleAnim = remember { Animatable(1f) }
    val offsetXAnim = remember { Animatable(0f) }
    val offsetYAnim = remember { Animatable(0f) }
    val zoomSpring = remember { spring<Float>(stiffness = Spring.StiffnessMediumLow) }
    // usePlatformDefaultWidth = false lets the dialog cover the full screen width instead of the
    // platform's inset dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AsyncImage(
                model = uri,
                contentDescription = "Image",
                modifier = Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // The toggle is chosen from the current scale: anything above 1 counts as
                        // zoomed and goes back, while exactly 1 zooms in.
                        detectTapGestures(onDoubleTap = {
                            scope.launch { fullscreenZoomToggle(scope, scaleAnim.value > 1f, scaleAnim, zoomSpring, offsetXAnim, offsetYAnim) }
                        })
                    }
                    .pointerInput(Unit) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            scope.launch {
                                // Each gesture event multiplies the current scale and clamps it to
                                // 1..5, so a pinch factor of 3 at scale 2 stops at 5 and the image
                                // can never shrink below its fitted size.
                                fullscreenScaleSnap(scaleAnim, (scaleAnim.value * zoom).coerceIn(1f, 5f))
                                fullscreenPanOffsetX(offsetXAnim, pan)
                                fullscreenPanOffsetY(offsetYAnim, pan)
                            }
                        }
                    }
                    .graphicsLayer {
                        // Scale and translation are applied at draw time only; layout and hit
                        // testing still use the unscaled full-screen bounds.
                        scaleX = scaleAnim.value
                        scaleY = scaleAnim.value
                        translationX = offsetXAnim.value
                        translationY = offsetYAnim.value
                    },
                contentScale = ContentScale.Fit,
            )
            // statusBarsPadding keeps the close button below the status bar in this edge-to-edge
            // dialog.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding()) {
                Icon(Icons.Filled.Close, "Close", tint = Color.White)
            }
        }
    }
}
