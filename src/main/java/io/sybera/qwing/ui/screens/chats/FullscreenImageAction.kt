/*
 * Stores the given image URI string in the shared fullscreen-image state.
 */
package io.sybera.qwing.ui.screens.chats

import androidx.compose.runtime.MutableState

internal class FullscreenImageAction(
    val fullscreenImageUri: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(uri: String) {
        fullscreenImageUri.value = uri
    }
}
