package io.sybera.qwing.data.local.entity

/** Message queue lifecycle states. */
object QueueState {
    /** Queued, not yet picked up for sending. */
    const val QUEUED = "QUEUED"
    /** Send attempt in progress. */
    const val SENDING = "SENDING"
    /** Transmitted, awaiting acknowledgement. */
    const val SENT = "SENT"
    /** Acknowledged. */
    const val ACKED = "ACKED"
    /** Send failed, scheduled for retry. */
    const val RETRYING = "RETRYING"
    /** Permanently failed. */
    const val FAILED = "FAILED"

    /** Encrypted, awaiting transport. */
    const val ENCRYPTED = "ENCRYPTED"
}
