/*
 * A (String) -> Unit function object that holds a view, an enabled flag, a coroutine scope,
 * several MutableState values and a suspend completion callback, and passes them all to
 * pinSetAction11 on each call.
 */
package io.sybera.qwing.ui.screens.lock

import android.view.View
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class LockScreenLambda11(
	private val view: View,
	private val enabled: Boolean,
	private val scope: CoroutineScope,
	private val pin: MutableState<String>,
	private val error: MutableState<String>,
	private val shakeKey: MutableState<Int>,
	private val firstPass: MutableState<String?>,
	private val onComplete: suspend (String) -> Unit,
	private val isWorking: MutableState<Boolean>
) : (String) -> Unit {
	/**
	 * The incoming string goes last, after every captured value, in the order pinSetAction11
	 * declares its parameters.
	 */
	override fun invoke(p1: String) {
		pinSetAction11(view, enabled, scope, pin, error, shakeKey, firstPass, onComplete, isWorking, p1)
	}
}
