package io.sybera.qwing.ui.screens.settings

import io.sybera.qwing.crypto.PinHasher

/**
 * Hash a PIN with the supplied salt.
 *
 * Thin wrapper over [PinHasher.hash], like [hashPanicPin].
 */
internal suspend fun hashPin(pin: String, salt: String): String = PinHasher.hash(pin, salt)
