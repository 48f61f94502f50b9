/*
 * Shows a confirmation screen for joining a group and links its buttons to a Hilt-provided view
 * model. The view model's `isJoining`, `done` and `error` state flows are collected as Compose
 * state, so each change recomposes the screen. Tapping Join calls `accept`. The composable never
 * calls `onJoined` or shows a toast directly: it reacts to the resulting `done` and `error`
 * changes through keyed effects. The validity check runs once, on first composition, before either
 * of those flows has changed.
 */
package io.sybera.qwing.ui.screens.chats

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.hilt.navigation.compose.hiltViewModel

import io.sybera.qwing.ui.components.QwingTopBar
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Asks the user to confirm joining a group. While `isJoining` is set both
 * buttons are disabled, so a double-tap can't start the join twice. A failure
 * is shown as a toast and cleared, leaving the screen open for a retry.
 */
@Composable
fun JoinGroupScreen(
    onCancel: () -> Unit,
    onJoined: () -> Unit,
    viewModel: JoinGroupViewModel = hiltViewModel(),
) {
    // The context is read during composition so the error effect below can build a toast with it.
    val ctx = LocalContext.current
    // `isJoining` drives both buttons' enabled state and the Join label, so the UI follows the
    // view model's progress without any local state.
    val isJoining by viewModel.isJoining.collectAsState()
    val done by viewModel.done.collectAsState()
    val error by viewModel.error.collectAsState()

    // Leave right away when there is no usable invite to join.
    LaunchedEffect(Unit) { if (!viewModel.isValid()) onCancel() }

    // Keyed on `done`, so it reruns only when the value changes: false does nothing, and the first
    // true calls `onJoined`. If `done` is already true on first composition, navigation happens at
    // once.
    LaunchedEffect(done) { if (done) onJoined() }
    // Keyed on `error`. `clearError` sets it back to null, which reruns this effect as a no-op.
    // Example: "A" shows a toast, the clear gives null, and a later "A" counts as a new value and
    // toasts again. Without the clear, a state flow would drop the repeated equal "A", and no
    // toast would appear.
    LaunchedEffect(error) {
        error?.let {
            Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(QwingColors.bg),
    ) {
        // The top bar's back action goes to the same `onCancel` as the Cancel button.
        QwingTopBar("Join group", onCancel)
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Box(
                Modifier.size(96.dp).clip(CircleShape).background(QwingColors.accentBg),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Group,
                    contentDescription = null,
                    tint = QwingColors.accent,
                    modifier = Modifier.size(48.dp),
                )
            }
            Spacer(Modifier.height(24.dp))
            // The group name is shown in guillemets and wraps to at most three centred lines
            // before it is ellipsised.
            Text(
                "Join «${viewModel.groupName}»?",
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = TextStyle(
                    color = QwingColors.textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "You'll be added to this group's encrypted conversation. If the group is " +
                    "open, it appears within seconds; if it requires approval, it appears " +
                    "once the person who invited you approves.",
                textAlign = TextAlign.Center,
                style = TextStyle(
                    color = QwingColors.textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
            )
            // This weighted spacer takes all leftover height, which pushes the two buttons to the
            // bottom of the column.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = viewModel::accept,
                enabled = !isJoining,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = QwingColors.accent,
                    contentColor = QwingColors.textOnAccent,
                    disabledContainerColor = QwingColors.accent.copy(alpha = 0.6f),
                    disabledContentColor = QwingColors.textOnAccent.copy(alpha = 0.8f),
                ),
            ) {
                // While a join is in progress, a small spinner and "Joining…" replace the plain
                // label inside the same fixed-height button, so the layout doesn't shift.
                if (isJoining) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = QwingColors.textOnAccent,
                        strokeWidth = 2.5.dp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text("Joining…", fontWeight = FontWeight.Bold)
                } else {
                    Text("Join", fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
            // Cancel follows the same `!isJoining` rule as Join, so the user can't leave through
            // this button while the request is still running.
            OutlinedButton(
                onClick = onCancel,
                enabled = !isJoining,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = QwingColors.textSecondary),
                content = ComposableSingletonsJoinGroupScreenKt.cancelLabel,
            )
            // Keeps the buttons 32dp above the bottom edge.
            Spacer(Modifier.height(32.dp))
        }
    }
}
