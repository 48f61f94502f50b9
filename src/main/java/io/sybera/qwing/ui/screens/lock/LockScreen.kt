/*
 * Draws the app's PIN screens in Jetpack Compose: a lock screen with an optional biometric prompt,
 * a two-step PIN setup, and a startup unlock screen that can switch to a 24-word recovery phrase
 * form. Each screen keeps its own typed digits, error text and busy flag, and passes them to a
 * shared keypad scaffold that draws the dots, error line, numpad and a bottom slot. Digits come in
 * through each screen's onDigit. Reaching PIN_LENGTH starts verification or the next setup step,
 * and the string results of the caller's suspend callbacks drive a lockout countdown, error
 * messages and a shake. The lock, setup and recovery-phrase screens add FLAG_SECURE to the hosting
 * window when they enter composition.
 */
package io.sybera.qwing.ui.screens.lock

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.WindowManager
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backspace
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets the number of dots, the digit count at which entry auto-submits, and the exclusive upper
 * bound of the manual unlock range. PinSetScreen's subtitle says "6 digits" as literal text, so
 * that string must change with this value.
 */
const val PIN_LENGTH = 6
/**
 * Lowest length at which the unlock screens offer the manual "Unlock with PIN" button; with
 * PIN_LENGTH 6 the button shows for 4 or 5 digits. Setup never reads this value, so a new PIN
 * always has exactly PIN_LENGTH digits.
 */
const val MIN_PIN_LENGTH = 4

/**
 * Full-screen PIN entry. Auto-verifies when digits reach [PIN_LENGTH].
 * Shows error + updates on wrong PIN. Shows "Locked — wait Xs" if rate-limited.
 */
@Composable
fun LockScreen(
    onPinAttempt: suspend (String) -> String,  // returns "ok", "locked:<seconds>", "wiped"; anything else is a wrong PIN
    onUnlock: () -> Unit,
    onBiometric: () -> Unit = {},
    biometricAvailable: Boolean = false,
) {
    // Used both to reach the hosting window and to play haptic feedback from the callbacks below.
    val view = LocalView.current
    // Keyed on Unit, so the flag is added once when the screen enters composition; the returned
    // result, built from the same window, is what Compose runs when the screen leaves. If the
    // view's context is not an Activity, the as? cast yields null and no flag is added.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        LockScreenWindowDisposable(window)
    }
    // Holds 0 to PIN_LENGTH typed digits and is cleared after every failed attempt.
    var enteredPin by remember { mutableStateOf("") }
    var errorMsg   by remember { mutableStateOf<String?>(null) }
    // Remaining lockout seconds; any positive value disables input and changes the subtitle.
    var lockedSeconds by remember { mutableStateOf(0L) }
    // True from submit() until onPinAttempt returns; while true it blocks digits, backspace and a
    // second submit, and the scaffold shows the spinner.
    var isVerifying by remember { mutableStateOf(false) }
    // Key advances on each wrong attempt so the dots restart their shake.
    val shakeKey   = remember { mutableStateOf(0) }
    // Tied to this composition, so a pending onPinAttempt call is cancelled if the screen leaves.
    val scope      = rememberCoroutineScope()

    // Lockout countdown
    LaunchedEffect(lockedSeconds) {
        // Each decrement changes the key, which cancels and restarts this effect, so it ticks once
        // per second until zero. For example, "locked:3" gives 3, 2, 1, 0 over three seconds, and
        // then input is enabled again.
        if (lockedSeconds > 0) { delay(1000L); lockedSeconds-- }
    }

    // Biometric auto-prompt on first entry
    LaunchedEffect(biometricAvailable) {
        // Runs on first composition and again whenever biometricAvailable changes; it is skipped
        // once the user has typed a digit.
        if (biometricAvailable && enteredPin.isEmpty()) {
            // If the screen leaves composition during this pause, the effect is cancelled and
            // onBiometric is never called.
            delay(400L)
            onBiometric()
        }
    }

    // Reached from the sixth digit or from the manual unlock button; the isVerifying check stops
    // those two paths from starting overlapping attempts.
    fun submit() {
        if (isVerifying) return
        // Set before launching so that onDigit and onBackspace refuse input, which keeps
        // enteredPin unchanged until onPinAttempt reads it.
        isVerifying = true
        scope.launch {
            val result = onPinAttempt(enteredPin)
            // Cleared before the result is handled so the pad can accept a retry.
            isVerifying = false
            when {
                result == "ok" -> { onUnlock() }
                result == "wiped" -> {}  // vault wiped; nothing to show here
                result.startsWith("locked:") -> {
                    // Parses the seconds after the prefix: "locked:30" gives 30, and a missing or
                    // non-numeric number such as "locked:" falls back to 60. Zero or a negative
                    // number leaves input enabled, because only positive values block it.
                    lockedSeconds = result.removePrefix("locked:").toLongOrNull() ?: 60L
                    errorMsg = "Too many attempts"
                    enteredPin = ""
                    // Incrementing restarts PinPadScaffold's shake effect even when the previous
                    // failure showed the same message.
                    shakeKey.value++
                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                }
                else -> {
                    // Any result other than "ok", "wiped" or a "locked:" prefix ends up here,
                    // including unexpected strings.
                    errorMsg = "Wrong PIN"
                    enteredPin = ""
                    shakeKey.value++
                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                }
            }
        }
    }

    val subtitle = if (lockedSeconds > 0) "Locked — wait ${lockedSeconds}s" else "Enter your PIN to continue"
    // Sets the enabled state of every keypad key; backspace also needs a non-empty PIN.
    val inputEnabled = lockedSeconds <= 0 && !isVerifying

    fun onDigit(d: String) {
        // Repeats the inputEnabled rule and adds the length cap, so extra digits past PIN_LENGTH
        // are dropped.
        if (enteredPin.length >= PIN_LENGTH || lockedSeconds > 0 || isVerifying) return
        // Typing clears the previous error, so the message fades out.
        errorMsg = null
        enteredPin += d
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Auto-submits exactly at PIN_LENGTH; a shorter PIN needs the action-slot button.
        if (enteredPin.length == PIN_LENGTH) submit()
    }
    fun onBackspace() {
        if (enteredPin.isNotEmpty() && !isVerifying) {
            errorMsg = null
            enteredPin = enteredPin.dropLast(1)
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    // Of the three screens, LockScreen is the only caller that passes showWipeWarning = true.
    PinPadScaffold(
        title = "Qwing Locked",
        subtitle = subtitle,
        pin = enteredPin,
        error = errorMsg,
        shakeKey = shakeKey.value,
        showWipeWarning = true,
        inputEnabled = inputEnabled,
        onDigit = ::onDigit,
        onBackspace = ::onBackspace,
        busy = isVerifying,
        actionSlot = {
            when {
                // The branches are tried in order. With 4 or 5 digits and neither a lockout nor a
                // check running, the slot offers manual unlock; otherwise, when biometrics are
                // available and there is no lockout, it offers the fingerprint button; otherwise
                // it is empty. For example, 2 digits with biometrics shows the fingerprint button,
                // and 5 digits shows the unlock button.
                enteredPin.length in MIN_PIN_LENGTH until PIN_LENGTH &&
                    lockedSeconds <= 0 && !isVerifying ->
                    TextButton(onClick = { submit() }) {
                        Text(
                            "Unlock with PIN",
                            color = QwingColors.textMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                biometricAvailable && lockedSeconds <= 0 ->
                    TextButton(onClick = onBiometric) {
                        Text("Use fingerprint", color = QwingColors.accent, style = MaterialTheme.typography.labelSmall)
                    }
            }
        },
    )
}

/**
 * Three-phase PIN setup: choose → confirm → done.
 * Calls onComplete(pin) when the user confirms a matching PIN.
 */
@Composable
fun PinSetScreen(
    title: String = "Set a PIN",
    onComplete: suspend (String) -> Unit,
    onSkip: (() -> Unit)? = null,
) {
    val view = LocalView.current
    // Adds FLAG_SECURE once, in the same way as the lock screen, but with its own disposal result.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        PinSetWindowDisposable(window)
    }
    // Holds the first full entry; a non-null value puts the screen in the confirm phase.
    var firstPin   by remember { mutableStateOf<String?>(null) }
    var enteredPin by remember { mutableStateOf("") }
    var errorMsg   by remember { mutableStateOf<String?>(null) }
    // Set once both entries match; it disables input and shows the spinner while onComplete runs,
    // and on success nothing here clears it again.
    var isDone     by remember { mutableStateOf(false) }
    val shakeKey   = remember { mutableStateOf(0) }
    val scope      = rememberCoroutineScope()
    val isConfirm  = firstPin != null

    val phaseTitle    = if (isConfirm) "Confirm your PIN" else title
    val phaseSubtitle = if (isConfirm) "Enter the same 6 digits again" else "Choose 6 digits. 10 wrong guesses on unlock wipe this device."

    fun onDigit(d: String) {
        // isDone blocks input during and after saving; setup has no lockout.
        if (enteredPin.length >= PIN_LENGTH || isDone) return
        errorMsg = null
        enteredPin += d
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        // Only a full PIN_LENGTH entry moves the flow forward, because setup has no manual submit.
        if (enteredPin.length == PIN_LENGTH) {
            if (!isConfirm) {
                // First entry — store and advance to confirm phase.
                firstPin   = enteredPin
                // With firstPin set and the digits cleared, isConfirm becomes true on the next
                // recomposition, which switches the title and subtitle.
                enteredPin = ""
            } else {
                // Confirm entry.
                if (firstPin == enteredPin) {
                    // Set before launching so that input is blocked and a second onComplete cannot
                    // start during the save.
                    isDone = true
                    scope.launch {
                        try {
                            // enteredPin still holds the confirmed PIN here, because input is
                            // blocked while isDone is true.
                            onComplete(enteredPin)
                        } catch (e: Exception) {
                            // Saving failed — start the setup over.
                            errorMsg   = "Couldn't save PIN — try again"
                            shakeKey.value++
                            view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                            enteredPin = ""
                            firstPin   = null
                            // Cleared last, which re-enables the pad in the choose phase with the
                            // error shown.
                            isDone     = false
                        }
                    }
                } else {
                    // A mismatch throws away both entries, so the user picks a new PIN instead of
                    // retrying the confirmation. For example, 123456 followed by 123457 returns to
                    // the choose phase.
                    errorMsg   = "PINs don't match — start over"
                    shakeKey.value++
                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                    enteredPin = ""
                    firstPin   = null
                }
            }
        }
    }
    fun onBackspace() {
        // Backspace only edits the current phase; it cannot step back from confirm to choose.
        if (enteredPin.isNotEmpty() && !isDone) {
            errorMsg = null
            enteredPin = enteredPin.dropLast(1)
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    // busy and inputEnabled both follow isDone, so while saving, the spinner replaces the Skip
    // button and the keys are disabled.
    PinPadScaffold(
        title = phaseTitle,
        subtitle = phaseSubtitle,
        pin = enteredPin,
        error = errorMsg,
        shakeKey = shakeKey.value,
        showWipeWarning = false,
        inputEnabled = !isDone,
        onDigit = ::onDigit,
        onBackspace = ::onBackspace,
        busy = isDone,
        actionSlot = {
            if (onSkip != null) {
                TextButton(onClick = onSkip) {
                    Text("Skip for now", color = QwingColors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

/**
 * PIN unlock at startup, with a recovery-phrase fallback when one exists.
 */
@Composable
fun UnlockScreen(
    hasMnemonic: Boolean,
    onPin: suspend (String) -> String,
    onPhrase: suspend (List<String>) -> String,
) {
    // While true, the recovery-phrase form replaces the whole PIN pad.
    var phraseMode by remember { mutableStateOf(false) }
    if (phraseMode) {
        RecoveryPhraseUnlock(
            onBack = { phraseMode = false },
            onVerifyPhrase = onPhrase,
        )
        // Because of this early return, the state remembered below is not composed while phrase
        // mode shows. It therefore starts again from its initial values (empty PIN, no lockout)
        // when the user comes back.
        return
    }

    val view = LocalView.current
    var enteredPin  by remember { mutableStateOf("") }
    var errorMsg    by remember { mutableStateOf<String?>(null) }
    var isVerifying by remember { mutableStateOf(false) }
    val shakeKey    = remember { mutableStateOf(0) }
    val scope       = rememberCoroutineScope()
    var lockedSeconds by remember { mutableStateOf(0L) }

    // Works the same way as LockScreen's countdown: each decrement changes the key and restarts
    // the one-second delay.
    LaunchedEffect(lockedSeconds) {
        if (lockedSeconds > 0) { kotlinx.coroutines.delay(1000L); lockedSeconds-- }
    }

    fun submit() {
        if (isVerifying) return
        isVerifying = true
        scope.launch {
            // Input is blocked while isVerifying is true, so enteredPin cannot change before onPin
            // reads it.
            val result = onPin(enteredPin)
            isVerifying = false
            when {
                // Both outcomes show nothing here; what happens next is left to the caller of
                // onPin.
                result == "ok" || result == "wiped" -> Unit
                result.startsWith("locked:") -> {
                    // Parses the same way as LockScreen: a bad or missing number becomes 60
                    // seconds.
                    lockedSeconds = result.removePrefix("locked:").toLongOrNull() ?: 60L
                    errorMsg = "Too many attempts"
                    enteredPin = ""
                    shakeKey.value++
                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                }
                else -> {
                    // Unlike LockScreen, an "error" result gets its own retry message; every other
                    // unrecognised result reads as a wrong PIN.
                    errorMsg = if (result == "error") "Couldn't unlock — try again" else "Wrong PIN"
                    enteredPin = ""
                    shakeKey.value++
                    view.performHapticFeedback(HapticFeedbackConstants.REJECT)
                }
            }
        }
    }

    val subtitle = if (lockedSeconds > 0) "Locked — wait ${lockedSeconds}s" else "Enter your PIN to unlock this device"
    val inputEnabled = lockedSeconds <= 0 && !isVerifying

    fun onDigit(d: String) {
        if (enteredPin.length >= PIN_LENGTH || lockedSeconds > 0 || isVerifying) return
        errorMsg = null
        enteredPin += d
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        if (enteredPin.length == PIN_LENGTH) submit()
    }

    fun onBackspace() {
        if (enteredPin.isNotEmpty() && !isVerifying) {
            errorMsg = null
            enteredPin = enteredPin.dropLast(1)
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    PinPadScaffold(
        title = "Welcome back",
        subtitle = subtitle,
        pin = enteredPin,
        error = errorMsg,
        shakeKey = shakeKey.value,
        showWipeWarning = false,
        inputEnabled = inputEnabled,
        onDigit = ::onDigit,
        onBackspace = ::onBackspace,
        busy = isVerifying,
        actionSlot = {
            if (enteredPin.length in MIN_PIN_LENGTH until PIN_LENGTH && !isVerifying) {
                // Shown only for 4 or 5 digits. There is no lockout check here, but a lockout
                // clears enteredPin and onDigit refuses input during it, so the button cannot
                // appear then.
                TextButton(onClick = { submit() }) {
                    Text("Unlock with PIN",
                        color = QwingColors.textMuted, style = MaterialTheme.typography.bodySmall)
                }
            } else if (hasMnemonic) {
                // Offered only when a phrase exists and the manual unlock button is not showing,
                // for example with 0 to 3 digits typed. While a check runs, the scaffold shows the
                // spinner instead of this slot.
                TextButton(onClick = { phraseMode = true }) {
                    Text("Forgot PIN", color = QwingColors.textMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
    )
}

/** Unlocks via the 24-word phrase. FLAG_SECURE is set so the phrase can't be screenshotted. */
@Composable
private fun RecoveryPhraseUnlock(
    onBack: () -> Unit,
    onVerifyPhrase: suspend (List<String>) -> String,
) {
    val view = LocalView.current
    // Adds FLAG_SECURE for as long as the phrase form is composed; the disposal result is built
    // from the same window.
    DisposableEffect(Unit) {
        val window = (view.context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        RecoveryWindowDisposable(window)
    }
    var phrase      by remember { mutableStateOf("") }
    // "" means no error; verifyRecoveryPhrase sets the message and clears isVerifying.
    val phraseError = remember { mutableStateOf("") }
    // Kept as MutableState objects rather than delegated properties so they can be passed into
    // verifyRecoveryPhrase and written there.
    val isVerifying = remember { mutableStateOf(false) }
    val scope       = rememberCoroutineScope()
    // Recomputed on every recomposition: the text is trimmed, lowercased, split on runs of
    // whitespace and stripped of blanks. For example, "  Alpha  beta\nGamma " gives [alpha, beta,
    // gamma], a count of 3. Empty text gives an empty list, because the single blank piece is
    // filtered out.
    val words       = phrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(QwingColors.bg)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp))
        Text("Recovery phrase", color = QwingColors.textPrimary,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(8.dp))
        Text("Enter your 24-word recovery phrase to unlock this device.",
            color = QwingColors.textSecondary, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))

        // Any edit clears the error. The field is disabled while a check runs, so the words that
        // were sent cannot change during the check.
        OutlinedTextField(
            value = phrase, onValueChange = { phrase = it; phraseError.value = "" },
            modifier = Modifier.fillMaxWidth().height(160.dp),
            enabled = !isVerifying.value, isError = phraseError.value.isNotEmpty(),
            placeholder = {
                Text("word1 word2 word3 …", color = QwingColors.textMuted,
                    style = MaterialTheme.typography.bodyMedium)
            },
        )
        Spacer(Modifier.height(4.dp))
        // The counter turns to the accent colour only at exactly 24; 23 or 25 words stay muted.
        Text("${words.size} / 24 words", style = MaterialTheme.typography.bodySmall,
            color = if (words.size == 24) QwingColors.accent else QwingColors.textMuted)
        phraseError.value.takeIf { it.isNotEmpty() }?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = QwingColors.error, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(24.dp))

        // Enabled only for exactly 24 words while no check is running. The click handler checks
        // isVerifying again, so repeated taps before recomposition start only one verification.
        Button(
            onClick = {
                if (!isVerifying.value) {
                    isVerifying.value = true
                    // Passes the already-normalised word list rather than the raw text.
                    scope.launch { verifyRecoveryPhrase(onVerifyPhrase, words, view, isVerifying, phraseError) }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = words.size == 24 && !isVerifying.value,
            colors = ButtonDefaults.buttonColors(containerColor = QwingColors.accent),
        ) {
            RecoveryUnlockLabel(isVerifying)
        }

        Spacer(Modifier.height(8.dp))
        // Disabled during a check, so the user cannot leave this form, which would cancel the
        // running verification.
        TextButton(onClick = onBack, enabled = !isVerifying.value) {
            Text("Use PIN instead", color = QwingColors.textMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/* ── Shared keypad scaffold ─────────────────────────────────────────────── */

@Composable
private fun PinPadScaffold(
    title: String,
    subtitle: String,
    pin: String,
    error: String?,
    shakeKey: Int,
    showWipeWarning: Boolean,
    inputEnabled: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    busy: Boolean,
    actionSlot: @Composable () -> Unit,
) {
    // Brief horizontal nudge on wrong PIN: ~8dp amplitude for 300ms.
    val shake = rememberInfiniteTransition(label = "shake")
    // Oscillates between -1 and 1 without stopping, taking 60 ms for each half-swing. It moves the
    // dots only while shakeActive is non-zero, which gives about five half-swings in the 300 ms
    // window.
    val shakeX by shake.animateFloat(
        initialValue = -1f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(60), RepeatMode.Reverse), label = "shake-nudge",
    )
    // Use shakeKey as the animation trigger: when it increments, briefly run.
    var shakeActive by remember { mutableStateOf(0) }
    // A new shakeKey cancels any running window and starts a fresh 300 ms one; the initial value 0
    // never triggers a shake.
    LaunchedEffect(shakeKey) {
        if (shakeKey > 0) { shakeActive = shakeKey; delay(300L); shakeActive = 0 }
    }
    // Scales the oscillation to -8 to 8 and applies it to the dots row as dp; for example, shakeX
    // 0.5 moves the dots 4 dp to the right.
    val xOffset = if (shakeActive > 0) shakeX * 8f else 0f

    Box(Modifier.fillMaxSize().background(QwingColors.bg)) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))

            // Header
            Text(title, color = QwingColors.textPrimary, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = QwingColors.textSecondary,
                textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodyMedium)

            Spacer(Modifier.height(40.dp))

            // PIN dots — offset animates on error for a brief shake
            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                modifier = Modifier.wrapContentHeight().offset(x = xOffset.dp),
            ) {
                // Error-filled dots use error color; filled dots use accent.
                val dotFillColor = if (error != null) QwingColors.error else QwingColors.accent
                // Dot i is filled when i is less than pin.length; for example, pin "123" fills
                // dots 0 to 2 and leaves dots 3 to 5 as outlined rings.
                repeat(PIN_LENGTH) { i ->
                    Box(
                        Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(if (i < pin.length) dotFillColor else Color.Transparent)
                            .border(1.5.dp,
                                if (i < pin.length) dotFillColor else QwingColors.border,
                                CircleShape)
                    )
                }
            }

            Spacer(Modifier.height(4.dp))

            // Error message, faded in while set.
            AnimatedVisibility(
                visible = error != null,
                enter = fadeIn(), exit = fadeOut(),
            ) {
                // The fallback to "" gives Text a non-null string while the exit fade plays after
                // error has become null.
                Text(error ?: "", color = QwingColors.error,
                    style = MaterialTheme.typography.bodySmall)
            }

            // The weight takes all the height the header leaves, which pushes the numpad and
            // bottom slot to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            // Numpad
            val keySize = 80.dp
            val keySpacing = 22.dp

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                for (row in 0 until 3) {
                    Row(horizontalArrangement = Arrangement.spacedBy(keySpacing),
                        verticalAlignment = Alignment.Top) {
                        for (col in 1..3) {
                            // Maps row and column to the digits 1 to 9: row 0 gives 1, 2 and 3,
                            // and row 2, column 3 gives 9.
                            val n = row * 3 + col
                            PinDigitKey(
                                label = n.toString(),
                                enabled = inputEnabled,
                                onClick = { onDigit(n.toString()) },
                            )
                        }
                    }
                }
                // keySize has to match the 80 dp hard-coded in PinDigitKey and PinBackspaceKey;
                // the spacer uses it to take the place of a key so that 0 lines up under 8.
                Row(horizontalArrangement = Arrangement.spacedBy(keySpacing),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Left spacer — same size as a digit key so 0 stays centred.
                    Spacer(Modifier.size(keySize))
                    PinDigitKey(label = "0", enabled = inputEnabled, onClick = { onDigit("0") })
                    // Backspace
                    PinBackspaceKey(
                        enabled = inputEnabled && pin.isNotEmpty(),
                        onClick = onBackspace,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Bottom slot: spinner while busy, otherwise the action slot.
            Box(
                Modifier.fillMaxWidth().wrapContentHeight().padding(bottom = 24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // While busy, the spinner replaces both the action slot and the wipe warning.
                if (busy) {
                    CircularProgressIndicator(
                        color = QwingColors.accent,
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        actionSlot()
                        // Wipe warning once the user has started typing.
                        if (showWipeWarning && pin.isNotEmpty()) {
                            Text(
                                "10 wrong attempts wipe all data",
                                color = QwingColors.warning.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Single numpad digit: circular key that dips to 94% scale while pressed,
 * with a ripple clipped to the circle.
 */
@Composable
private fun PinDigitKey(label: String, enabled: Boolean, onClick: () -> Unit) {
    // The same source is passed to clickable below; without that, isPressed would never change and
    // the key would not scale.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Animates the scale from 1 to 0.94 over 80 ms on press, and back on release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.94f else 1f,
        animationSpec = androidx.compose.animation.core.tween(80),
        label = "key-press-scale",
    )
    // Disabled keys dim to 40%, applied separately to the background fill and the label.
    val alpha = if (enabled) 1f else 0.40f
    // Scale is applied before the clip, so the circular clip, background and ripple all shrink
    // together.
    Box(
        modifier = Modifier
            .size(80.dp)
            .scale(scale)
            .clip(CircleShape)
            .background(QwingColors.bgInput.copy(alpha = alpha))
            .clickable(
                interactionSource = interactionSource,
                indication = androidx.compose.material3.ripple(
                    color = QwingColors.accent,
                ),
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            modifier = Modifier.alpha(alpha),
            color = QwingColors.textPrimary,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.headlineLarge,
        )
    }
}

/** Backspace key — Material Backspace icon, same push-feedback as digit keys. */
@Composable
private fun PinBackspaceKey(enabled: Boolean, onClick: () -> Unit) {
    // Uses the same press-scale wiring as PinDigitKey, with the source shared with clickable. This
    // key has no background fill, so only the ripple and the icon show it.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.94f else 1f,
        animationSpec = androidx.compose.animation.core.tween(80),
        label = "backspace-press-scale",
    )
    val alpha = if (enabled) 1f else 0.40f
    Box(
        modifier = Modifier
            .size(80.dp)
            .scale(scale)
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = androidx.compose.material3.ripple(
                    color = QwingColors.accent,
                ),
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The disabled state is shown twice, by a muted tint and by 40% alpha. The key is disabled
        // whenever the PIN is empty or input is off.
        Icon(
            imageVector = Icons.Outlined.Backspace,
            contentDescription = "Delete digit",
            tint = if (enabled) QwingColors.textPrimary else QwingColors.textMuted,
            modifier = Modifier
                .size(28.dp)
                .alpha(alpha),
        )
    }
}
