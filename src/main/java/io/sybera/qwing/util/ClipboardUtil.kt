package io.sybera.qwing.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicLong

/**
 * How long a sensitive value stays on the system clipboard before we
 * actively clear it.
 */
private const val CLIPBOARD_CLEAR_DELAY_MS = 30_000L

/**
 * Standard extras key for the "treat this ClipData as sensitive"
 * hint. We set it on every write, paired with our own timer scrub.
 */
private const val EXTRA_IS_SENSITIVE_KEY = "android.content.extra.IS_SENSITIVE"

/**
 * Bumped on every sensitive copy so only the latest timer clears.
 */
private val clipGeneration = AtomicLong(0L)

/**
 * Wrap a plain-text ClipData with the sensitive hint extra so any
 * platform-level handling treats the value as a secret.
 */
private fun ClipData.markSensitive(): ClipData {
    // setExtras replaces the description's extras bundle rather than merging into it, so this is
    // the only extra the clip carries.
    description.extras = PersistableBundle().apply {
        putBoolean(EXTRA_IS_SENSITIVE_KEY, true)
    }
    return this
}

/**
 * Copy a sensitive value to the clipboard and schedule it to be
 * cleared after [CLIPBOARD_CLEAR_DELAY_MS]. Uses Android's native
 * ClipboardManager directly; the clip is also marked sensitive via
 * [EXTRA_IS_SENSITIVE_KEY].
 */
fun copySensitive(clipboard: ClipboardManager, label: String, text: String) {
    // The hint is attached before the clip is handed to the clipboard, so it travels with the
    // value from the first write.
    val generation = clipGeneration.incrementAndGet()
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text).markSensitive())
    // This scope belongs to no lifecycle, so the 30 s clear still runs after the calling screen is
    // gone.
    CoroutineScope(Dispatchers.Main).launch {
        delay(CLIPBOARD_CLEAR_DELAY_MS)
        // Leave the clipboard alone if a newer value has replaced ours.
        if (clipGeneration.get() != generation) return@launch
        val current = clipboard.primaryClip
        if (current != null && current.itemCount > 0 &&
            current.getItemAt(0).text?.toString() != text
        ) return@launch
        // clearPrimaryClip only exists from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard.clearPrimaryClip()
        } else {
            // No clearPrimaryClip before API 28; overwrite with an empty clip.
            clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        }
    }
}

/**
 * Overload that takes a Context rather than a ClipboardManager.
 */
fun copySensitiveCompose(context: Context, label: String, text: String) {
    copySensitive(context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager, label, text)
}

/**
 * Compose ClipboardManager overload. Routes the timer-clear through
 * the same constant as the Android-native path.
 *
 * Note: this overload does NOT attach the
 * [EXTRA_IS_SENSITIVE_KEY] hint because the Compose interface
 * doesn't expose the underlying ClipData. Prefer
 * [copySensitiveCompose].
 */
@Deprecated(
    "Use copySensitiveCompose(context, label, text) so IS_SENSITIVE attaches",
    replaceWith = ReplaceWith("copySensitiveCompose(context, label, text)")
)
/**
 * Clears by overwriting with an empty string on every API level; the clip never carries the
 * sensitive hint.
 */
fun androidx.compose.ui.platform.ClipboardManager.setTextWithTimeout(text: String) {
    setText(AnnotatedString(text))
    CoroutineScope(Dispatchers.Main).launch {
        delay(CLIPBOARD_CLEAR_DELAY_MS)
        setText(AnnotatedString(""))
    }
}

/**
 * Routes through [copySensitive] so the clear timer and the
 * IS_SENSITIVE hint behave the same.
 */
fun clearAfterTimeout(clipboard: ClipboardManager, label: String, text: String) {
    copySensitive(clipboard, label, text)
}

/**
 * Writes [text] to the system clipboard via the sensitive path,
 * surfaces a brief Toast with [feedbackMessage] and plays a short
 * haptic pulse. Auto-clears the same as [copySensitive].
 */
fun copySensitiveWithFeedback(
    context: Context,
    label: String,
    text: String,
    feedbackMessage: String = "Copied"
) {
    // Goes through the Context overload so the IS_SENSITIVE hint and the timer both apply.
    copySensitiveCompose(context, label, text)

    // Toast.makeText needs a thread with a Looper, normally the main thread.
    Toast.makeText(context, feedbackMessage, Toast.LENGTH_SHORT).show()

    // Light haptic confirmation.
    val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
            as? VibratorManager)?.defaultVibrator
    } else {
        // VIBRATOR_SERVICE is deprecated from API 31 in favour of VibratorManager.
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // If no vibrator service resolves, the haptic is skipped and the copy and toast still happen.
    vibrator?.vibrate(
        VibrationEffect.createOneShot(
            /* milliseconds = */ 18L,
            /* amplitude = */ VibrationEffect.DEFAULT_AMPLITUDE
        )
    )
}
