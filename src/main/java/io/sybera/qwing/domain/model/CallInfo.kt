/*
 * Immutable state of one call with a contact, with defaults that describe an idle, encrypted,
 * audio-only call; startedAt and endReason stay null unless given.
 */
package io.sybera.qwing.domain.model

data class CallInfo(
    val contactId: String,
    val contactName: String,
    val phase: CallPhase = CallPhase.IDLE,
    val isInitiator: Boolean = false,
    val isVideoCall: Boolean = false,
    val isEncrypted: Boolean = true,
    val isMuted: Boolean = false,
    val isSpeaker: Boolean = false,
    val startedAt: Long? = null,
    val endReason: EndReason? = null,
    val isReconnecting: Boolean = false
)
