/*
 * A (String) -> Unit object that captures a view, MutableState values, a scope, a suspend
 * completion callback and a busy flag, and forwards them to pinSetAction12 on every call.
 */
package io.sybera.qwing.ui.screens.lock

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class LockScreenLambda12(
	private val view: View,
	private val pin: MutableState<String>,
	private val error: MutableState<String>,
	private val shakeKey: MutableState<Int>,
	private val firstPass: MutableState<String?>,
	private val scope: CoroutineScope,
	private val onComplete: suspend (String) -> Unit,
	private val isWorking: MutableState<Boolean>
) : (String) -> Unit {
	override fun invoke(p1: String) {
		// Unlike pinSetAction11 there is no enabled flag, and scope comes after firstPass, so the
		// captured values go in this order.
		pinSetAction12(view, pin, error, shakeKey, firstPass, scope, onComplete, isWorking, p1)
	}
}
