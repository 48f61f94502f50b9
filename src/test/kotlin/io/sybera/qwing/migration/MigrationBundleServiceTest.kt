/*
 * Seals a migration bundle to a fresh ML-KEM public key, splits it into QR frames and reassembles
 * them out of order with a collector. It then opens the bundle with the matching secret key, while
 * a different secret key is refused with IllegalArgumentException.
 */
package io.sybera.qwing.migration

import io.sybera.qwing.crypto.CryptoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationBundleServiceTest {
    @Test
    fun bundleSealedToTheNewDeviceCrossesQrFramesAndOpensOnlyWithItsKey() {
        val service = MigrationBundleService()
        val crypto = CryptoProvider()
        // The new device's ephemeral key, as ScanMigrationQRViewModel makes it.
        val recipient = crypto.generateMlKemKeyPair()
        val bundle = MigrationBundleDto(
            identity_pk_hex = "ab".repeat(2592), identity_sk_b64 = "c2s=", vault_master_key_b64 = "dms=",
            wallet_seed_b64 = "d3M=", recovery_mode = "mnemonic",
            sessions = listOf(SessionDto("c1", """{"version":5}""")), contacts = emptyList(),
            delivery_tokens = emptyList(), created_at_unix_ms = 1L,
        )
        // The public key comes as hex and is turned into bytes before sealing.
        @OptIn(ExperimentalStdlibApi::class)
        val frames = service.paginate(service.sealV2(bundle, recipient.publicKey.hexToByteArray()))
        assertTrue(frames.size > 1)
        val collector = service.newCollector()
        // Frames are added last-first; every add but the last reports MoreNeeded and the last
        // reports Complete, so assembly does not rely on frame order.
        val results = frames.reversed().map { collector.add(it) }
        assertTrue(results.dropLast(1).all { it == CollectorAddResult.MoreNeeded } && results.last() is CollectorAddResult.Complete)
        assertEquals(bundle, service.openV2(collector.assembled!!, recipient.secretKey))
        assertThrows(IllegalArgumentException::class.java) {
            service.openV2(collector.assembled!!, crypto.generateMlKemKeyPair().secretKey)
        }
    }
}
