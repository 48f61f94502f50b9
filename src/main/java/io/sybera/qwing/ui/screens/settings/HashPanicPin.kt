package io.sybera.qwing.ui.screens.settings

import io.sybera.qwing.crypto.PinHasher

/**
 * Hash a panic PIN with the supplied salt.
 *
 * Thin wrapper over [PinHasher.hash], like [hashPin].
 */
internal suspend fun hashPanicPin(pin: String, salt: String): String = PinHasher.hash(pin, salt)
