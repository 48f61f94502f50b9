/*
 * Works like LockScreenLambda12 but also captures onCancel; each call forwards the view, states,
 * scope and both callbacks, plus the incoming string, to pinSetAction19.
 */
package io.sybera.qwing.ui.screens.lock

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class LockScreenLambda19(
	private val view: View,
	private val pin: MutableState<String>,
	private val error: MutableState<String>,
	private val shakeKey: MutableState<Int>,
	private val firstPass: MutableState<String?>,
	private val scope: CoroutineScope,
	private val onComplete: suspend (String) -> Unit,
	private val onCancel: () -> Unit,
	private val isWorking: MutableState<Boolean>
) : (String) -> Unit {
	override fun invoke(p1: String) {
		// onCancel sits between onComplete and isWorking, and the string is passed last.
		pinSetAction19(view, pin, error, shakeKey, firstPass, scope, onComplete, onCancel, isWorking, p1)
	}
}
