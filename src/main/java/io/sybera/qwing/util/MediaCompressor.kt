/*
 * Reads the picture behind a content Uri into memory on the IO dispatcher, then either hands its
 * bytes back untouched or shrinks, turns and re-encodes them. compressIfImage first reads only the
 * size, picks a power-of-two sample size for a cheap decode, scales the decoded bitmap down to the
 * size limit and then applies the EXIF orientation that orientationMatrix reads from the original
 * bytes. The caller gets a CompressedImage either way, with the JPEG type and a .jpg name only
 * when re-encoding happened.
 */
package io.sybera.qwing.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import javax.inject.Inject

/**
 * Shrinks a picture before it is sent: still images are scaled down to at most [MAX_DIMENSION]
 * pixels on the longer side and re-encoded as JPEG, which also drops their metadata. GIFs and
 * anything that does not decode as an image are sent as they are.
 */
class MediaCompressor @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    companion object {
        private const val MAX_DIMENSION = 1600
        private const val JPEG_QUALITY = 80
    }

    suspend fun compressIfImage(uri: Uri, name: String, mime: String): CompressedImage = withContext(Dispatchers.IO) {
        // A Uri that the resolver cannot open throws rather than returning; from here on the whole
        // file is held in memory.
        val original = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw FileNotFoundException("Cannot open $uri")
        val unchanged = CompressedImage(original, mime, name)
        if (!mime.startsWith("image/") || mime == "image/gif") return@withContext unchanged

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
        val longest = maxOf(bounds.outWidth, bounds.outHeight)
        if (longest <= 0) return@withContext unchanged
        // Decode at the largest power-of-two reduction that stays above the target size.
        var sample = 1
        // Example: a 5000 px side gives sample 2 (5000/4 = 1250 would fall below 1600), so
        // decoding yields 2500 px and the scaling below takes that to 1600.
        while (longest / (sample * 2) >= MAX_DIMENSION) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(original, 0, original.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return@withContext unchanged
        // Only larger images are scaled; a 1200 px image keeps its size because scale comes out
        // above 1.
        val scale = MAX_DIMENSION.toFloat() / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else decoded

        // Orientation is read from the original bytes, since the JPEG written below carries no
        // EXIF; without this a sideways photo would stay sideways.
        val oriented = orientationMatrix(original)?.let {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, it, true)
        } ?: bitmap

        val out = ByteArrayOutputStream()
        oriented.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // A name without a dot keeps all of it, so "photo" becomes "photo.jpg" and "a.b.png"
        // becomes "a.b.jpg".
        CompressedImage(out.toByteArray(), "image/jpeg", name.substringBeforeLast('.') + ".jpg")
    }

    private fun orientationMatrix(bytes: ByteArray): Matrix? {
        val orientation = try {
            ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            return null
        }
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
            else -> return null
        }
        return m
    }
}
