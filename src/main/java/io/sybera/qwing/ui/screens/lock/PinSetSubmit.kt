package io.sybera.qwing.ui.screens.lock

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState

/**
 * Hands the entered PIN to [onComplete]; on failure shows the error, shakes and restarts entry.
 * [isWorking] is cleared in every case.
 */
suspend fun submitPinSet(
	onComplete: suspend (String) -> Unit,
	view: View,
	pin: MutableState<String>,
	error: MutableState<String>,
	shakeKey: MutableState<Int>,
	firstPass: MutableState<String?>,
	isWorking: MutableState<Boolean>
) {
	try {
		try {
			onComplete(pin.value)
			// Confirm feedback only runs when onComplete returns without throwing.
			view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
		} catch (e: Throwable) {
			error.value = "PIN error: " + (e.message ?: "unknown")
			shakeKey.value += 1
			view.performHapticFeedback(HapticFeedbackConstants.REJECT)
			pin.value = ""
			// Clearing both values restarts entry from the first PIN, not just the confirmation.
			firstPass.value = null
		}
	} finally {
		isWorking.value = false
	}
}
