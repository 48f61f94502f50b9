/*
 * Builds the sign-in flow's screen from the view model's state. AuthScreen collects that state and
 * staggers an entrance animation by switching six remembered flags on in sequence. It hands
 * authentication to the caller, shows errors in a snackbar and opens a PIN dialog when the
 * registration lock flag is set. It then animates between steps through AuthStepContent.
 * WelcomeContent, GeneratingKeysContent and FeatureCard are stateless layouts that take plain
 * values and callbacks, so all timing and state stay in AuthScreen.
 */
package io.sybera.qwing.ui.screens.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import io.sybera.qwing.R
import io.sybera.qwing.ui.theme.QwingColors
import io.sybera.qwing.ui.theme.QwingTheme
import kotlinx.coroutines.delay

@Composable
fun AuthScreen(
    onUnlockSuccess: () -> Unit,
    onNavigateToRecover: () -> Unit = {},
    viewModel: AuthViewModel = hiltViewModel()
) {
    // The State holder itself is kept, not just its value, because AuthStepContent is given the
    // holder. The delegate on the next line unwraps it only for reads inside this function.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val snackbarHostState = remember { SnackbarHostState() }

    // All six flags start false and only the entrance effect below sets them true. Being
    // remembered, they stay true across recompositions, so the sequence does not replay while the
    // screen stays composed.
    val logoVisible = remember { mutableStateOf(false) }
    val card0Visible = remember { mutableStateOf(false) }
    val card1Visible = remember { mutableStateOf(false) }
    val card2Visible = remember { mutableStateOf(false) }
    val card3Visible = remember { mutableStateOf(false) }
    val buttonsVisible = remember { mutableStateOf(false) }

    // The scale moves from 0.5 to 1 on a spring with damping 0.5. That spring is underdamped, so
    // the value overshoots past 1 before it settles.
    val logoScale = animateFloatAsState(
        targetValue = if (logoVisible.value) 1f else 0.5f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f),
        label = "logoScale"
    )

    // Keyed on Unit, so this runs once per entry into composition and is cancelled if the screen
    // leaves. The delays add up: logo at 100 ms, cards at 400, 500, 600 and 700 ms, buttons at 900
    // ms.
    LaunchedEffect(Unit) {
        delay(100); logoVisible.value = true
        delay(300); card0Visible.value = true
        delay(100); card1Visible.value = true
        delay(100); card2Visible.value = true
        delay(100); card3Visible.value = true
        delay(200); buttonsVisible.value = true
    }

    // Keyed on the flag, so the callback runs when it becomes true. It also runs on first
    // composition if the state is already authenticated.
    LaunchedEffect(uiState.isAuthenticated) {
        if (uiState.isAuthenticated) onUnlockSuccess()
    }

    // A null error shows nothing. The same message set twice in a row does not show again, because
    // the key has not changed. A new error cancels the pending showSnackbar and starts a fresh
    // one.
    LaunchedEffect(uiState.error) {
        uiState.error?.let { snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short) }
    }

    // RegLock dialog
    if (uiState.showRegLockDialog) {
        // Remembered inside the if block, so the PIN is dropped when the dialog hides, and a
        // reopened dialog starts empty.
        var regPin by remember { mutableStateOf("") }
        // Confirm passes the current PIN to onLogin as it stands, even if empty or shorter than
        // six digits. Cancel and tapping outside both go through dismissRegLockDialog.
        AlertDialog(
            onDismissRequest = { viewModel.dismissRegLockDialog() },
            title = { Text("Registration lock", color = QwingColors.textPrimary) },
            text = {
                Column {
                    Text("This account has a registration lock. Enter your PIN to continue.",
                        color = QwingColors.textSecondary)
                    Spacer(Modifier.height(12.dp))
                    // An edit is taken only if the whole new text is at most six digits. An edit
                    // that adds a seventh character or a non-digit is dropped, keeping the old
                    // value. Clearing the field passes, since all() is true on an empty string.
                    BasicTextField(
                        value = regPin,
                        onValueChange = { if (it.length <= 6 && it.all { c -> c.isDigit() }) regPin = it },
                        modifier = Modifier.fillMaxWidth()
                            .background(QwingColors.bgElevated, RoundedCornerShape(8.dp))
                            .padding(16.dp),
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = QwingColors.textPrimary, textAlign = TextAlign.Center),
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            },
            confirmButton = { TextButton(onClick = { viewModel.onLogin(regPin) }) { Text("Unlock") } },
            dismissButton = { TextButton(onClick = { viewModel.dismissRegLockDialog() }) { Text("Cancel") } },
            containerColor = QwingColors.bgSurface
        )
    }

    // The container is transparent so the gradient painted on the Box below shows through the
    // scaffold.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent) { padding ->
        Box(modifier = Modifier.fillMaxSize()
            .background(QwingTheme.gradients.background)
            .padding(padding), contentAlignment = Alignment.TopStart) {

            // The new step enters from one full width to the right while the old one leaves to the
            // left. The direction is the same whichever way the step changes.
            AnimatedContent(
                targetState = uiState.step,
                transitionSpec = {
                    (slideInHorizontally(initialOffsetX = { it }) + fadeIn()) togetherWith
                    (slideOutHorizontally(targetOffsetX = { -it }) + fadeOut())
                },
                label = "authStep",
                content = AuthStepContent(
                    viewModel, onNavigateToRecover, uiStateHolder, logoScale, logoVisible,
                    card0Visible, card1Visible, card2Visible, card3Visible, buttonsVisible,
                ),
            )
        }
    }
}

@Composable
internal fun WelcomeContent(
    uiState: AuthUiState,
    logoScale: Float,
    logoVisible: Boolean,
    card0Visible: Boolean,
    card1Visible: Boolean,
    card2Visible: Boolean,
    card3Visible: Boolean,
    buttonsVisible: Boolean,
    onGetStarted: () -> Unit,
    onLogin: () -> Unit,
    onRestoreRequested: () -> Unit = {}
) {
    // The 80 dp top padding plus the 48 dp spacer puts the logo 128 dp below the content top.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp).padding(top = 80.dp, bottom = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(48.dp))
        // Logo size follows the animated logo scale
        Image(painterResource(R.drawable.whisperx_logo_full),
            "Qwing",
            modifier = Modifier.size((220 * logoScale).dp).clip(RoundedCornerShape(18.dp)))
        // The logo's size is 220 times the scale: 110 dp at the start and 220 dp at rest, briefly
        // more during the overshoot. Everything below moves while it animates.
        Spacer(Modifier.height(10.dp))
        Text("Post-quantum private messenger.",
            color = QwingColors.textSecondary, fontSize = 14.sp,
            letterSpacing = 0.5.sp)
        Spacer(Modifier.height(40.dp))

        // Feature cards in one row with equal weights
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Equal weights split the row width left after three 10 dp gaps into four same-width
            // cards. Each label's newline gives exactly the two lines FeatureCard allows.
            FeatureCard(Icons.Filled.Shield, "Post-\nQuantum", card0Visible, Modifier.weight(1f))
            FeatureCard(Icons.Filled.Lock, "E2E\nEncrypted", card1Visible, Modifier.weight(1f))
            FeatureCard(Icons.Filled.Wifi, "P2P\nDirect", card2Visible, Modifier.weight(1f))
            FeatureCard(Icons.Filled.Cloud, "Secure\nVault", card3Visible, Modifier.weight(1f))
        }

        // This weighted spacer takes the leftover height, pushing the spinner and buttons to the
        // bottom of the column.
        Spacer(Modifier.weight(1f))

        // The buttons need isLoading to be false, so they never show at the same time as this
        // spinner. The exit uses the column scope's default fade-and-shrink.
        AnimatedVisibility(visible = uiState.isLoading, enter = fadeIn(tween(200))) {
            CircularProgressIndicator(color = QwingColors.accent)
        }

        // The buttons wait for both the 900 ms flag and the end of loading. They slide up from a
        // third of their own height below.
        AnimatedVisibility(visible = buttonsVisible && !uiState.isLoading,
            enter = fadeIn(tween(300)) + slideInVertically(tween(400)) { it / 3 }) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // With keys, Log In is the primary button and account creation is outlined.
                // Without keys, only Get Started shows. Both creation buttons call onGetStarted.
                if (uiState.hasKeys) {
                    Button(onClick = onLogin,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent)) {
                        Text("Log In")
                    }
                    Spacer(Modifier.height(14.dp))
                    OutlinedButton(onClick = onGetStarted,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = QwingColors.accent),
                        border = ButtonDefaults.outlinedButtonBorder(enabled = true)
                            .copy(brush = SolidColor(QwingColors.accent.copy(alpha = 0.4f)))) {
                        Text("Create New Account")
                    }
                } else {
                    Button(onClick = onGetStarted,
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent)) {
                        Text("Get Started")
                    }
                }
            }
        }

        // A separate visibility block with the same condition, so the restore link appears
        // alongside the buttons whether or not keys exist.
        AnimatedVisibility(visible = buttonsVisible && !uiState.isLoading,
            enter = fadeIn(tween(300)) + slideInVertically(tween(400)) { it / 3 }) {
            TextButton(onClick = onRestoreRequested, modifier = Modifier.fillMaxWidth()) {
                Text("Restore from backup")
            }
        }

        Spacer(Modifier.height(24.dp))
        // White at 0.2 alpha keeps this footer faint against the gradient.
        Text("End-to-end encrypted", color = Color.White.copy(alpha = 0.2f),
            fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun GeneratingKeysContent(message: String) {
    // Unlike WelcomeContent, this centers its content vertically, with no weighted spacer.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // The black circle behind the mark fills any transparent area of the image inside the
        // clip.
        Image(painterResource(R.drawable.whisperx_mark),
            "Qwing", modifier = Modifier.size(128.dp)
                .clip(CircleShape).background(Color.Black, CircleShape))
        Spacer(Modifier.height(48.dp))
        CircularProgressIndicator(modifier = Modifier.size(40.dp),
            color = QwingColors.accent, strokeWidth = 3.dp)
        Spacer(Modifier.height(24.dp))
        Text("Creating your identity", color = QwingColors.textPrimary,
            fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The caller's message sits under a fixed title, centered so wrapped lines stay balanced.
        Text(message, color = QwingColors.textSecondary,
            fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun FeatureCard(icon: ImageVector, label: String, visible: Boolean, modifier: Modifier = Modifier) {
    // The weight modifier sits on AnimatedVisibility, so each slot keeps its width while the card
    // is hidden. The card rises from one full height below on the same bouncy spring as the logo.
    AnimatedVisibility(visible = visible, modifier = modifier,
        enter = fadeIn(tween(300)) + slideInVertically(spring(dampingRatio = 0.5f, stiffness = 200f)) { it }) {
        // Clipping before the background rounds the fill. The border is drawn afterwards with the
        // same 14 dp shape so its outline matches.
        Column(modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(QwingColors.bgElevated)
            .border(0.5.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
            .padding(horizontal = 6.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(36.dp).clip(CircleShape)
                .background(QwingColors.accent.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center) {
                // The label, newline included, doubles as the icon's content description.
                Icon(imageVector = icon, contentDescription = label,
                    modifier = Modifier.size(18.dp), tint = QwingColors.accent)
            }
            Spacer(Modifier.height(8.dp))
            // At 11 sp with a 14 sp line height and two lines at most, the text block stays the
            // same height on all four cards.
            Text(label, color = QwingColors.textSecondary, fontSize = 11.sp,
                textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2)
        }
    }
}
