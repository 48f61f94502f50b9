package io.sybera.qwing.ui.screens.migration

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter

// A frame's bytes travel as QR byte-mode text in ISO-8859-1, which maps each byte to one char.

/** Renders [frame] as a [size] × [size] QR bitmap, black modules on white. */
fun encodeQrBitmap(frame: ByteArray, size: Int): Bitmap {
    val matrix = QRCodeWriter().encode(
        String(frame, Charsets.ISO_8859_1), BarcodeFormat.QR_CODE, size, size,
        mapOf(EncodeHintType.CHARACTER_SET to "ISO-8859-1"),
    )
    val pixels = IntArray(size * size) { if (matrix.get(it % size, it / size)) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

/**
 * The frame bytes of the QR code seen in [source], or null when none is read. The finder-pattern
 * search misses some dense codes whose data looks like finder patterns; a code that fills the image
 * square-on is then read as a pure barcode.
 */
fun decodeQrFrame(source: LuminanceSource): ByteArray? {
    for (pure in listOf(false, true)) {
        try {
            val hints = mutableMapOf<DecodeHintType, Any>(DecodeHintType.CHARACTER_SET to "ISO-8859-1")
            // zxing reads a pure barcode whenever the PURE_BARCODE key is present, whatever its value.
            if (pure) hints[DecodeHintType.PURE_BARCODE] = true
            return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text.toByteArray(Charsets.ISO_8859_1)
        } catch (_: ReaderException) {
        }
    }
    return null
}

/** "0a1b…" as bytes, two hex digits a byte. */
fun String.hexToBytes(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
