/*
 * On dispose, stops and releases the call-alert MediaPlayer and cancels the Vibrator held in the
 * shared refs, doing the work on the IO dispatcher.
 */
package io.sybera.qwing.ui.screens.call

import android.media.MediaPlayer
import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class ReleaseCallAlerts(
    private val player: Ref.ObjectRef<MediaPlayer?>,
    private val vibrator: Ref.ObjectRef<Vibrator?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Capture the current player and vibrator, then stop them on IO
        val p = player.element
        val v = vibrator.element
        GlobalScope.launch(Dispatchers.IO) {
            // stop and release are wrapped separately, so if stop throws, for example on a player
            // in an invalid state, release and the vibrator cancel still run.
            runCatching { p?.stop() }
            runCatching { p?.release() }
            v?.cancel()
        }
    }
}
