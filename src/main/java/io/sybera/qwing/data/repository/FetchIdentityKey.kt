package io.sybera.qwing.data.repository

import io.sybera.qwing.data.remote.SignalingSocket

/** Look up the caller's identity key from the prekey bundle so the
 *  call_offer signature can be verified. Any failure yields null. */
internal suspend fun fetchIdentityKey(
    repository: CallRepository,
    offer: SignalingSocket.SignalEvent.CallOffer
): String? = runCatching {
    // runCatching also catches CancellationException, so a cancelled lookup returns null instead
    // of propagating.
    repository.api.getPrekeyBundle(offer.callerId).identityKey
}.getOrNull()
