package io.sybera.qwing.migration

/** Outcome of adding input to the collector. */
sealed interface CollectorAddResult {
    data object MoreNeeded : CollectorAddResult
    /**
     * Equality compares this array by reference, not by content.
     */
    data class Complete(val payload: ByteArray) : CollectorAddResult
    data class Error(val message: String) : CollectorAddResult
}
