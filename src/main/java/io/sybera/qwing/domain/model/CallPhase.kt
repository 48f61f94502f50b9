/*
 * Names the stages of a call, with ringing split by direction into outgoing and incoming.
 */
package io.sybera.qwing.domain.model

enum class CallPhase {
    IDLE,
    OUTGOING_RINGING,
    INCOMING_RINGING,
    CONNECTING,
    ACTIVE,
    ENDED
}
