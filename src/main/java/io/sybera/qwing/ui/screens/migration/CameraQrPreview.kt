package io.sybera.qwing.ui.screens.migration

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.PlanarYUVLuminanceSource

/**
 * Live preview of the back camera that hands the bytes of every QR frame it reads to [onFrame].
 * The caller holds the camera permission; without a camera the preview stays blank.
 */
@Suppress("DEPRECATION")
@Composable
fun CameraQrPreview(onFrame: (ByteArray) -> Unit) {
    val currentOnFrame by rememberUpdatedState(onFrame)
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            SurfaceView(ctx).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    var camera: Camera? = null

                    override fun surfaceCreated(holder: SurfaceHolder) {
                        camera = runCatching { Camera.open() }.getOrNull()?.apply {
                            val size = parameters.previewSize
                            setDisplayOrientation(90)
                            setPreviewDisplay(holder)
                            // NV21 frames: the first width × height bytes are the luminance plane.
                            setPreviewCallback { data, _ ->
                                decodeQrFrame(PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))
                                    ?.let { currentOnFrame(it) }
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
