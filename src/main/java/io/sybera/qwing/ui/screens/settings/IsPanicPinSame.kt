package io.sybera.qwing.ui.screens.settings

import io.sybera.qwing.crypto.PinHasher

/**
 * Whether [pin] matches the normal PIN, given the normal PIN's salt and hash.
 */
internal suspend fun isPanicPinSame(pin: String, normalSalt: String, normalHash: String): Boolean =
    PinHasher.verify(pin, normalSalt, normalHash)
