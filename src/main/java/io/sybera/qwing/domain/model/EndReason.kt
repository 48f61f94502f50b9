/*
 * Declares six constants with no fields or methods; their ordinals follow declaration order.
 */
package io.sybera.qwing.domain.model

enum class EndReason { HANGUP, REJECT, BUSY, TIMEOUT, ERROR, PEER_HANGUP }
