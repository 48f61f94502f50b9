package io.sybera.qwing.ui.screens.lock

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState

/**
 * Verifies a recovery phrase through [onVerifyPhrase]; any outcome other than "ok" shows an
 * error ("error" meaning the unlock itself failed) and rejects with haptic feedback.
 */
suspend fun verifyRecoveryPhrase(
	onVerifyPhrase: suspend (List<String>) -> String,
	words: List<String>,
	view: View,
	busy: MutableState<Boolean>,
	error: MutableState<String>
) {
	val outcome = onVerifyPhrase(words)
	// busy is cleared for every returned outcome, before that outcome is checked.
	busy.value = false
	if (outcome != "ok") {
		// Any outcome other than "ok" or "error" counts as a phrase mismatch.
		error.value = if (outcome == "error") "Couldn't unlock — try again" else "That phrase doesn't match this account"
		view.performHapticFeedback(HapticFeedbackConstants.REJECT)
	}
}
