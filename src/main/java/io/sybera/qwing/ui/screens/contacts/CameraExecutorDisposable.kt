/*
 * Disposing this Compose effect result shuts down the camera executor: queued tasks still finish,
 * new submissions are rejected.
 */
package io.sybera.qwing.ui.screens.contacts

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

internal class CameraExecutorDisposable(private val cameraExecutor: ExecutorService) :
    DisposableEffectResult {
    override fun dispose() {
        cameraExecutor.shutdown()
    }
}
