package io.sybera.qwing.crypto

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoProviderTest {
    private val crypto = CryptoProvider()

    @Test
    fun identitySignatureVerifiesOnlyForItsMessageAndKey() {
        val identity = crypto.generateMlDsaKeyPair()
        val challenge = "6368616c6c656e6765"
        val signature = crypto.sign(challenge, identity.secretKey)
        assertTrue(crypto.verify(challenge, signature, identity.publicKey))
        assertFalse(crypto.verify("6368616c6c656e6766", signature, identity.publicKey))
        assertFalse(crypto.verify(challenge, signature, crypto.generateMlDsaKeyPair().publicKey))
    }
}
