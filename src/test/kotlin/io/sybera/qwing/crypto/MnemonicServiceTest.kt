package io.sybera.qwing.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the other tests: the JNI library loads into one class loader per JVM.
@RunWith(RobolectricTestRunner::class)
class MnemonicServiceTest {
    private val mnemonic = MnemonicService()

    /** The identity public key, derived as AuthRepository.loginFromMnemonic does. */
    private fun identity(words: List<String>): ByteArray =
        mnemonic.deriveDilithiumKeypair(mnemonic.deriveAllKeys(mnemonic.toSeed(words)).identitySeed).publicKey

    @Test
    fun recoveryPhraseRestoresItsOwnIdentityOnly() {
        val words = mnemonic.generate()
        assertEquals(24, words.size)
        assertArrayEquals(identity(words), identity(words.joinToString(" ").uppercase().split(" ")))
        assertFalse(identity(words).contentEquals(identity(mnemonic.generate())))
        assertThrows(IllegalArgumentException::class.java) { mnemonic.toSeed(words.dropLast(1) + "qwing") }
    }
}
