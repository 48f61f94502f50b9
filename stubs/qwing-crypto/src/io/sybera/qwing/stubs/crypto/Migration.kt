// Replacement for libqwing_crypto's migration bundles: sealing, QR frame pagination and the frame collector.
package io.sybera.qwing.stubs.crypto

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/**
 * v1: "QWM1" || key || nonce || AES-256-GCM(bundle); its key travels with it, so it only guards
 * integrity. v2: "QWM2" || ML-KEM-1024 ciphertext to the recipient's key || nonce ||
 * AES-256-GCM(bundle) under HKDF(shared secret), readable only with the recipient's secret key.
 *
 * Frame: [u16 index, from 1][u16 total][u32 id = first bytes of SHA-256(payload)][chunk].
 */
internal object Migration {
    private val V1 = "QWM1".toByteArray()
    private val V2 = "QWM2".toByteArray()
    private const val CT = 1568
    /** An ML-KEM-1024 public key (1,568 bytes), which the new device shows as one QR, fits one frame. */
    private const val CHUNK = 1568

    fun seal(bundle: ByteArray): ByteArray {
        val key = Primitives.randomBytes(32)
        return V1 + key + Primitives.seal(key, bundle, V1)
    }

    fun open(payload: ByteArray): ByteArray {
        require(payload.size > 36 && payload.copyOfRange(0, 4).contentEquals(V1)) { "bad magic" }
        return Primitives.open(payload.copyOfRange(4, 36), payload.copyOfRange(36, payload.size), V1)
    }

    fun sealTo(bundle: ByteArray, recipientPk: ByteArray): ByteArray {
        val (ct, ss) = Primitives.encapsulate(recipientPk)
        return V2 + ct + Primitives.seal(key(ss), bundle, V2 + ct)
    }

    fun openWith(payload: ByteArray, recipientSk: ByteArray): ByteArray {
        require(payload.size > 4 + CT && payload.copyOfRange(0, 4).contentEquals(V2)) { "bad magic" }
        val ct = payload.copyOfRange(4, 4 + CT)
        val ss = Primitives.decapsulate(ct, recipientSk)
        return Primitives.open(key(ss), payload.copyOfRange(4 + CT, payload.size), V2 + ct)
    }

    private fun key(ss: ByteArray) = Primitives.hkdf(ss, null, "qwing-migration-v2", 32)

    /** [u16 count] then [u32 length][frame] per frame. */
    fun paginate(payload: ByteArray): ByteArray {
        val chunks = (payload.indices step CHUNK).map { payload.copyOfRange(it, minOf(it + CHUNK, payload.size)) }
            .ifEmpty { listOf(ByteArray(0)) }
        require(chunks.size <= 0xFFFF) { "payload too large" }
        val id = Primitives.sha256(payload).copyOfRange(0, 4)
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeShort(chunks.size)
            chunks.forEachIndexed { i, chunk ->
                writeInt(8 + chunk.size)
                writeShort(i + 1); writeShort(chunks.size); write(id); write(chunk)
            }
        }
        return out.toByteArray()
    }

    /** State: [u16 total][u32 id][u16 count] then [u16 index][u32 length][chunk] per frame held. */
    fun collectorInit(): ByteArray = ByteArray(8)

    /** [0] = error, [1] + new state = more frames needed, [2] + payload = complete. */
    fun collectorAdd(state: ByteArray, frame: ByteArray): ByteArray {
        if (frame.size < 8) return byteArrayOf(0)
        val f = DataInputStream(frame.inputStream())
        val index = f.readUnsignedShort()
        val total = f.readUnsignedShort()
        val id = f.readInt()
        if (total == 0 || index !in 1..total) return byteArrayOf(0)

        val st = DataInputStream(state.inputStream())
        val heldTotal = st.readUnsignedShort()
        val heldId = st.readInt()
        val chunks = sortedMapOf<Int, ByteArray>()
        repeat(st.readUnsignedShort()) {
            val i = st.readUnsignedShort()
            chunks[i] = ByteArray(st.readInt()).also { st.readFully(it) }
        }
        if (heldTotal != 0 && (heldTotal != total || heldId != id)) return byteArrayOf(0)
        chunks.putIfAbsent(index, frame.copyOfRange(8, frame.size))

        if (chunks.size == total) {
            val payload = ByteArrayOutputStream().also { o -> chunks.values.forEach { o.write(it) } }.toByteArray()
            if (!Primitives.sha256(payload).copyOfRange(0, 4).contentEquals(QwingCryptoStub.u32(id))) return byteArrayOf(0)
            return byteArrayOf(2) + payload
        }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            write(1)
            writeShort(total); writeInt(id); writeShort(chunks.size)
            chunks.forEach { (i, c) -> writeShort(i); writeInt(c.size); write(c) }
        }
        return out.toByteArray()
    }
}
