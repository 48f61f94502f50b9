package io.sybera.qwing.crypto

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PinHasherTest {
    @Test
    fun appLockPinVerifiesOnlyWithTheRightPinAndSalt() {
        val stored = PinHasher.hash("4821", "salt-a")
        assertTrue(PinHasher.verify("4821", "salt-a", stored))
        assertFalse(PinHasher.verify("4820", "salt-a", stored))
        assertFalse(PinHasher.verify("4821", "salt-b", stored))
        assertFalse(PinHasher.verify("4821", "salt-a", stored.removePrefix("pbkdf2$")))
    }
}
