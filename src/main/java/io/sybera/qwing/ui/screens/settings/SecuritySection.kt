/*
 * Builds the security part of the settings screen as Compose UI, plus the PIN dialogs and the row
 * and input widgets it shares with them. Every setting comes in as a parameter and every change
 * goes out through a callback, so the caller owns the stored values and must recompose with new
 * ones for a switch or label to move. The biometric, PIN, panic PIN and auto-lock rows appear only
 * while app lock is on. AutoLockRow keeps its own dialog-visibility flag, and both PIN dialogs
 * keep the typed digits locally. They pass those digits to onConfirm only after their checks; both
 * read input through PinInput, which drops any edit containing a non-digit.
 */
package io.sybera.qwing.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.ScreenshotMonitor
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.sybera.qwing.ui.theme.QwingColors

/**
 * Draws the values it is given and forwards user changes; a Switch only appears flipped after the
 * caller passes the new value back in. With the defaults, autoLockSeconds is 0 and shows as
 * "immediately when backgrounded", while onAutoLockChange discards any choice.
 */
@Composable
fun SecuritySection(
    appLockEnabled: Boolean,
    onAppLockToggle: (Boolean) -> Unit,
    biometricEnabled: Boolean,
    onBiometricToggle: (Boolean) -> Unit,
    screenshotBlocked: Boolean,
    onScreenshotToggle: (Boolean) -> Unit,
    privateNotifications: Boolean,
    onNotificationPrivacyToggle: (Boolean) -> Unit,
    crashReportingEnabled: Boolean,
    onCrashReportingToggle: (Boolean) -> Unit,
    onSetPin: () -> Unit,
    onSetPanicPin: () -> Unit,
    autoLockSeconds: Int = 0,
    onAutoLockChange: (Int) -> Unit = {},
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingsToggleRow(
            icon = Icons.Outlined.Lock,
            title = "App Lock",
            subtitle = if (appLockEnabled) "A PIN is required to open Qwing"
                       else "Opens straight to your chats — no PIN required",
            checked = appLockEnabled,
            onCheckedChange = onAppLockToggle,
        )

        // These rows are hidden while app lock is off. biometricEnabled and autoLockSeconds are
        // still received, and nothing here resets them when the lock is turned off.
        if (appLockEnabled) {
            // A 4dp Spacer goes before every row except the first, so rows added later should
            // follow the same pattern to keep the spacing even.
            Spacer(Modifier.height(4.dp))
            SettingsToggleRow(
                icon = Icons.Outlined.Fingerprint,
                title = "Biometric Authentication",
                subtitle = "Use fingerprint or face instead of typing the PIN",
                checked = biometricEnabled,
                onCheckedChange = onBiometricToggle,
            )
            Spacer(Modifier.height(4.dp))
            SettingsActionRow(
                icon = Icons.Outlined.Lock,
                title = "Change PIN",
                subtitle = "Lock app with PIN + brute-force protection",
                onClick = onSetPin,
            )
            Spacer(Modifier.height(4.dp))
            // The error tint reaches the title, the trailing arrow and, at 70% alpha, the icon,
            // through SettingsActionRow's tint parameter.
            SettingsActionRow(
                icon = Icons.Outlined.Warning,
                title = "Panic PIN",
                subtitle = "Emergency wipe — entering this PIN destroys all data",
                onClick = onSetPanicPin,
                tint = QwingColors.error,
            )
            Spacer(Modifier.height(4.dp))
            AutoLockRow(
                currentSeconds = autoLockSeconds,
                onChange = onAutoLockChange,
            )
        }

        Spacer(Modifier.height(4.dp))
        SettingsToggleRow(
            icon = Icons.Outlined.ScreenshotMonitor,
            title = "Screenshot Blocking",
            subtitle = if (screenshotBlocked)
                "Blocks screenshots on this device. Asks contacts to do the same."
            else
                "Screenshots allowed",
            checked = screenshotBlocked,
            onCheckedChange = onScreenshotToggle,
        )

        Spacer(Modifier.height(4.dp))
        SettingsToggleRow(
            icon = Icons.Outlined.Notifications,
            title = "Private Notifications",
            subtitle = if (privateNotifications) "Showing generic content only" else "Showing caller name",
            checked = privateNotifications,
            onCheckedChange = onNotificationPrivacyToggle,
        )

        Spacer(Modifier.height(4.dp))
        SettingsToggleRow(
            icon = Icons.Outlined.BugReport,
            title = "Crash Reporting",
            subtitle = if (crashReportingEnabled)
                "Sending anonymous crash data to help improve stability"
            else
                "Disabled — no crash data leaves your device",
            checked = crashReportingEnabled,
            onCheckedChange = onCrashReportingToggle,
        )
    }
}

/**
 * Auto-lock timeout selector. Opens an AlertDialog with a
 * radio-style list of intervals; the chosen value in seconds
 * (negative for manual only) is passed to [onChange].
 */
@Composable
private fun AutoLockRow(currentSeconds: Int, onChange: (Int) -> Unit) {
    // Held with remember, so the open or closed state survives recomposition but is lost if the
    // composition is recreated.
    var showDialog by remember { mutableStateOf(false) }

    // Maps the stored seconds to wording, with integer division choosing the unit. For example, -1
    // gives "manually only" and 45 gives "after 45 seconds". 90 gives m = 1 and "after 1 minute",
    // since the remainder is dropped. 300 gives "after 5 minutes" and 7200 gives "after 2 hours".
    val currentLabel = when {
        currentSeconds < 0 -> "manually only"
        currentSeconds == 0 -> "immediately when backgrounded"
        currentSeconds < 60 -> "after $currentSeconds seconds"
        currentSeconds < 3600 -> {
            val m = currentSeconds / 60
            "after $m minute${if (m != 1) "s" else ""}"
        }
        else -> {
            val h = currentSeconds / 3600
            "after $h hour${if (h != 1) "s" else ""}"
        }
    }

    // The subtitle joins "Lock " with the label, e.g. "Lock after 30 seconds". Tapping the row's
    // arrow only opens the dialog; nothing changes until an option is picked.
    SettingsActionRow(
        icon = Icons.Outlined.Lock,
        title = "Auto-lock",
        subtitle = "Lock $currentLabel",
        onClick = { showDialog = true },
    )

    if (showDialog) {
        // The confirm slot is empty because picking an option commits at once and closes the
        // dialog. Cancel, or dismissing outside the dialog, closes it without calling onChange.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text("Cancel", color = QwingColors.textSecondary)
                }
            },
            title = {
                Text("Auto-lock after", color = QwingColors.textPrimary, fontWeight = FontWeight.Bold)
            },
            text = {
                Column {
                    // Each option calls onChange before closing the dialog. Selection is an exact
                    // match, so a stored value outside 0, 30, 60, 300 or the negatives, such as
                    // 120, gets no check mark even though the row label reads "after 2 minutes".
                    AutoLockOption(
                        label = "Immediately",
                        isSelected = currentSeconds == 0,
                        onClick = {
                            onChange(0)
                            showDialog = false
                        },
                    )
                    AutoLockOption(
                        label = "After 30 seconds",
                        isSelected = currentSeconds == 30,
                        onClick = {
                            onChange(30)
                            showDialog = false
                        },
                    )
                    AutoLockOption(
                        label = "After 1 minute",
                        isSelected = currentSeconds == 60,
                        onClick = {
                            onChange(60)
                            showDialog = false
                        },
                    )
                    AutoLockOption(
                        label = "After 5 minutes",
                        isSelected = currentSeconds == 300,
                        onClick = {
                            onChange(300)
                            showDialog = false
                        },
                    )
                    // This option writes -1, but any negative value counts as selected, which
                    // matches the label's "< 0" branch.
                    AutoLockOption(
                        label = "Never (manual only)",
                        isSelected = currentSeconds < 0,
                        onClick = {
                            onChange(-1)
                            showDialog = false
                        },
                    )
                }
            },
            containerColor = QwingColors.bgSurface,
        )
    }
}

@Composable
private fun AutoLockOption(label: String, isSelected: Boolean, onClick: () -> Unit) {
    // The TextButton content is laid out as a row, so the label's weight(1f) takes the spare width
    // and pushes the check mark to the end. The whole line is the touch target.
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (isSelected) QwingColors.accent else QwingColors.textPrimary,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Start,
        )
        if (isSelected) {
            Text("✓", color = QwingColors.accent)
        }
    }
}

/**
 * Only the Switch reacts to taps; the row itself has no click handling. The icon has no content
 * description because the title text carries the meaning.
 */
@Composable
fun SettingsToggleRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(end = 12.dp),
            tint = QwingColors.accent,
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = QwingColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            Text(text = subtitle, color = QwingColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = QwingColors.accent,
                checkedTrackColor = QwingColors.accentMuted,
                uncheckedThumbColor = QwingColors.textMuted,
                uncheckedTrackColor = QwingColors.bgElevated,
            ),
        )
    }
}

/**
 * Only the trailing arrow button is clickable, with a minimum touch area of 60 by 48dp. The
 * modifier order matters: clip comes before background so the fill gets rounded corners, and
 * padding comes after it so the padding sits inside the filled area.
 */
@Composable
fun SettingsActionRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    tint: androidx.compose.ui.graphics.Color = QwingColors.textPrimary,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QwingColors.bg)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.padding(end = 12.dp),
            tint = tint.copy(alpha = 0.7f),
        )
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = tint, style = MaterialTheme.typography.bodyLarge)
            Text(text = subtitle, color = QwingColors.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(
            onClick = onClick,
            modifier = Modifier.defaultMinSize(minWidth = 60.dp, minHeight = 48.dp),
        ) {
            Text(
                text = "›",
                color = tint,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

/**
 * Collects a new PIN twice and reports errors only when Confirm is pressed. On success it calls
 * onConfirm but does not close itself, so the caller must stop showing it. An error message stays
 * visible while the user edits, until the next Confirm press.
 */
@Composable
fun PinEntryDialog(
    title: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    var pin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (pin.length != 6) {
                        // Length is checked first, so matching short entries such as "1234" and
                        // "1234" report the length error rather than passing.
                        error = "PIN must be exactly 6 digits"
                    } else if (pin != confirmPin) {
                        // This is reached only when the first field has exactly six digits, e.g.
                        // "123456" against "123465".
                        error = "PINs do not match"
                    } else {
                        // Only the first field is passed on, since it has already been shown to
                        // equal the confirmation. Both fields keep their text afterwards.
                        onConfirm(pin)
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = QwingColors.accent,
                    contentColor = QwingColors.textOnAccent,
                ),
            ) { Text("Confirm") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(title, color = QwingColors.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = "Enter a 6-digit PIN",
                    color = QwingColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // An edit that would make the text longer than six characters is dropped whole, so
                // pasting eight digits leaves the field unchanged rather than cutting it to six.
                PinInput(value = pin, onValueChange = { if (it.length <= 6) pin = it }, placeholder = "Enter 6-digit PIN")
                PinInput(value = confirmPin, onValueChange = { if (it.length <= 6) confirmPin = it }, placeholder = "Confirm PIN")
                // The !! is needed because error is a delegated local property, which Kotlin
                // cannot smart-cast after the null check.
                if (error != null) {
                    Text(
                        text = error!!,
                        color = QwingColors.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        containerColor = QwingColors.bgSurface,
    )
}

// Verify dialog. Same as PinEntryDialog but only asks for one PIN
// (the current one) before letting the caller invoke a guarded
// action. PinEntryDialog asks two, since its caller is setting a
// fresh PIN and needs to verify the typed confirmation matches.
@Composable
fun VerifyPinDialog(
    title: String,
    message: String,
    error: String?,
    confirmLabel: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The error text comes from the caller, for example after it rejects a wrong PIN, so it only
    // changes when the caller passes a new value. The typed pin is not cleared after onConfirm, so
    // a retry starts from the previous entry.
    var pin by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    if (pin.length >= 4) {
                        // Entries of four to six digits are passed on. With fewer than four, the
                        // tap does nothing and shows no message.
                        onConfirm(pin)
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = QwingColors.accent,
                    contentColor = QwingColors.textOnAccent,
                ),
            ) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(title, color = QwingColors.textPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = message,
                    color = QwingColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Uses the same six-character cap as PinEntryDialog, so a PIN set there always
                // fits in this field.
                PinInput(value = pin, onValueChange = { if (it.length <= 6) pin = it }, placeholder = "Enter your PIN")
                // Here error is a plain parameter, so the null check smart-casts it and no !! is
                // needed.
                if (error != null) {
                    Text(
                        text = error, color = QwingColors.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        containerColor = QwingColors.bgSurface,
    )
}

@Composable
private fun PinInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    // The wide letter spacing and centered alignment spread the masked dots evenly across the
    // field.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(
        color = QwingColors.textPrimary,
        letterSpacing = 4.sp,
        textAlign = TextAlign.Center,
    )

    // Enforce "digits only" at the input source: a change that
    // contains any non-digit is dropped instead of reaching the
    // caller's state.
    val safeOnValueChange: (String) -> Unit = remember(onValueChange) {
        { input ->
            if (input.all { it.isDigit() }) onValueChange(input)
        }
    }

    // NumberPassword only asks the keyboard for digits; pasted or hardware-keyboard text can still
    // arrive, which is why the digit filter sits in front. An empty string passes the all-digits
    // check, so the user can clear the field. PasswordVisualTransformation masks only what is
    // shown, and value still holds the real digits.
    BasicTextField(
        value = value,
        onValueChange = safeOnValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(QwingColors.bgInput)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        cursorBrush = SolidColor(QwingColors.accent),
        decorationBox = { innerTextField ->
            if (value.isEmpty()) {
                // The placeholder is drawn only while value is empty. innerTextField is always
                // called afterwards, so the cursor and typing still work under the placeholder.
                Text(
                    text = placeholder,
                    modifier = Modifier.fillMaxWidth(),
                    color = QwingColors.textMuted,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
            }
            innerTextField()
        },
    )
}
