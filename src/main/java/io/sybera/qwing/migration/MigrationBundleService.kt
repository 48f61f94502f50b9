package io.sybera.qwing.migration

import com.google.gson.Gson
import io.sybera.qwing.crypto.QwingCrypto
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Migration service for moving data between devices.
 *
 * Sealing, opening, pagination and frame collection are done by the
 * native core through [QwingCrypto]; this class only handles
 * serialization (DTO ↔ JSON) and unpacking the native results.
 */
@Singleton
class MigrationBundleService @Inject constructor() {

    private val gson = Gson()

    /**
     * Serializes the bundle to JSON and seals it through the native core.
     */
    fun seal(bundle: MigrationBundleDto): ByteArray {
        val json = gson.toJson(bundle)
        val result = QwingCrypto.migrationSealFromJson(json)
            ?: throw IllegalStateException("migration seal failed (FFI returned null)")
        // A null result and an empty result are reported with different exception types.
        if (result.isEmpty()) throw IllegalArgumentException("seal returned empty (FFI error)")
        return result
    }

    /**
     * Opens a sealed blob and returns the DTO that was sealed on the
     * source device. Throws IllegalStateException when the native call
     * returns null.
     */
    fun open(payload: ByteArray): MigrationBundleDto {
        val json = QwingCrypto.migrationOpenToJson(payload)
            ?: throw IllegalStateException("migration open failed (FFI returned null)")
        if (json.isEmpty()) {
            throw IllegalArgumentException("open returned empty (corrupted or wrong QR)")
        }
        return gson.fromJson(json, MigrationBundleDto::class.java)
    }

    /**
     * v2: seals the bundle for the given recipient public key.
     */
    fun sealV2(bundle: MigrationBundleDto, recipientPk: ByteArray): ByteArray {
        val json = gson.toJson(bundle)
        val result = QwingCrypto.migrationSealFromJsonV2(json, recipientPk)
            ?: throw IllegalStateException("migration seal v2 failed (FFI returned null)")
        if (result.isEmpty()) throw IllegalArgumentException("seal v2 returned empty (FFI error)")
        return result
    }

    /**
     * v2 open: opens the blob with the recipient secret key.
     */
    fun openV2(payload: ByteArray, recipientSk: ByteArray): MigrationBundleDto {
        val json = QwingCrypto.migrationOpenToJsonV2(payload, recipientSk)
            ?: throw IllegalStateException("migration open v2 failed (FFI returned null)")
        if (json.isEmpty()) {
            throw IllegalArgumentException("open v2 returned empty (corrupted or wrong QR/key)")
        }
        return gson.fromJson(json, MigrationBundleDto::class.java)
    }

    /**
     * Splits the sealed blob into frames through the native core and
     * returns the frames in order.
     */
    fun paginate(payload: ByteArray): List<ByteArray> {
        val packed = QwingCrypto.migrationPaginate(payload)
            ?: throw IllegalStateException("paginate FFI returned null")
        // format: [u16 frame_count] then per frame [u32 frame_len][frame bytes], big-endian.
        if (packed.size < 2) throw IllegalArgumentException("paginate returned malformed output")
        // The count is a big-endian u16. Each byte is masked with 0xFF because Kotlin bytes are
        // signed, so 0x01 0x2C gives 300 and the count never goes negative.
        val count = ((packed[0].toInt() and 0xFF) shl 8) or (packed[1].toInt() and 0xFF)
        val frames = ArrayList<ByteArray>(count)
        var off = 2
        for (i in 0 until count) {
            val dataStart = off + 4
            // Checks that the four header bytes exist before they are read, so short native output
            // fails with a clear message.
            if (dataStart > packed.size) throw IllegalArgumentException("paginate frame header truncated")
            // The frame length is a big-endian u32, masked byte by byte in the same way. For
            // example, 00 00 01 00 gives 256.
            val frameLen = ((packed[off].toInt() and 0xFF) shl 24) or
                ((packed[off + 1].toInt() and 0xFF) shl 16) or
                ((packed[off + 2].toInt() and 0xFF) shl 8) or
                (packed[off + 3].toInt() and 0xFF)
            off = dataStart + frameLen
            // The frame's data must end within the packed buffer before it is copied out.
            if (off > packed.size) throw IllegalArgumentException("paginate frame data truncated")
            frames.add(packed.copyOfRange(dataStart, off))
        }
        return frames
    }

    /**
     * Collects scanned frames on the target device. The collector state
     * is an opaque byte array managed by the native core.
     */
    inner class FrameCollector {
        var assembled: ByteArray? = null
            private set

        private var state: ByteArray = QwingCrypto.migrationCollectorInit()
            ?: throw IllegalStateException("collector init FFI returned null")

        fun add(frame: ByteArray): CollectorAddResult {
            val out = QwingCrypto.migrationCollectorAdd(state, frame)
                ?: return CollectorAddResult.Error("collector FFI returned null")
            if (out.isEmpty()) return CollectorAddResult.Error("collector returned empty")
            when (out[0]) {
                0.toByte() -> return CollectorAddResult.Error("collector reported error (status ${out[0]})")
                1.toByte() -> {
                    // The state is replaced only on status 1. On an error the previous state is
                    // kept, so frames already collected are not lost.
                    state = out.copyOfRange(1, out.size)
                    return CollectorAddResult.MoreNeeded
                }
                2.toByte() -> {
                    val assembledBytes = out.copyOfRange(1, out.size)
                    // Set only on status 2. It remains null until the full payload has been
                    // assembled.
                    assembled = assembledBytes
                    return CollectorAddResult.Complete(assembledBytes)
                }
                else -> return CollectorAddResult.Error("collector reported error (status ${out[0]})")
            }
        }
    }

    /**
     * Each call creates a collector with its own fresh native state.
     */
    fun newCollector(): FrameCollector = FrameCollector()
}
