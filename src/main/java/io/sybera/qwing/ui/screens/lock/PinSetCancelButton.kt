package io.sybera.qwing.ui.screens.lock

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun PinSetCancelButton(onCancel: (() -> Unit)?) {
	// The cancel button is shown only when a cancel callback is given.
	if (onCancel != null) {
		// The non-null callback becomes the click handler as it is.
		TextButton(onClick = onCancel) {
			PinSetCancelLabel()
		}
	}
}
