package io.sybera.qwing.util

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/**
 * Records one voice note at a time from the microphone into an AAC .m4a file in the cache
 * directory.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** Milliseconds since [start]; 0 while not recording. */
    val duration: Long
        get() = if (recorder != null) SystemClock.elapsedRealtime() - startedAt else 0L

    /** Throws when the microphone cannot be opened; nothing is left recording then. */
    fun start() {
        cancel()
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
            else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            out.delete()
            throw e
        }
        recorder = r
        file = out
        startedAt = SystemClock.elapsedRealtime()
    }

    /**
     * Ends the recording and gives its file and length in milliseconds, or null when nothing was
     * recording or the recorder failed (e.g. stopped before any audio was written).
     */
    fun stop(): Pair<File, Long>? {
        val r = recorder ?: return null
        val out = file ?: return null
        val length = duration
        recorder = null
        file = null
        val stopped = runCatching { r.stop() }.isSuccess
        r.release()
        if (!stopped) {
            out.delete()
            return null
        }
        return out to length
    }

    /** Ends the recording and deletes its file. */
    fun cancel() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        r.release()
        file?.delete()
        file = null
    }
}
