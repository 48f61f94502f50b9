package io.sybera.qwing.ui.screens.migration

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.PlanarYUVLuminanceSource
import io.sybera.qwing.ui.screens.contacts.CameraExecutorDisposable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Live preview of the back camera that hands the bytes of every QR frame it reads to [onFrame], on
 * the main thread. Frames are decoded one at a time on a background executor; those that arrive
 * while one is being decoded are skipped. The caller holds the camera permission; without a camera
 * the preview stays blank.
 */
@Suppress("DEPRECATION")
@Composable
fun CameraQrPreview(onFrame: (ByteArray) -> Unit) {
    val currentOnFrame by rememberUpdatedState(onFrame)
    val cameraExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(cameraExecutor) { CameraExecutorDisposable(cameraExecutor) }
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            SurfaceView(ctx).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    var camera: Camera? = null

                    override fun surfaceCreated(holder: SurfaceHolder) {
                        val main = Handler(Looper.getMainLooper())
                        val decoding = AtomicBoolean(false)
                        camera = runCatching { Camera.open() }.getOrNull()?.apply {
                            val size = parameters.previewSize
                            setDisplayOrientation(90)
                            setPreviewDisplay(holder)
                            // NV21 frames: the first width × height bytes are the luminance plane.
                            setPreviewCallback { data, _ ->
                                if (!cameraExecutor.isShutdown && decoding.compareAndSet(false, true)) cameraExecutor.execute {
                                    decodeQrFrame(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))
                                        ?.let { main.post { currentOnFrame(it) } }
                                    decoding.set(false)
                                }
                            }
                            startPreview()
                        }
                    }

                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
                        camera = null
                    }
                })
            }
        },
    )
}
