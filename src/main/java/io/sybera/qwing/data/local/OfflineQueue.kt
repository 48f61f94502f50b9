package io.sybera.qwing.data.local

private const val TAG = "OfflineQueue"
private const val MAX_QUEUE_SIZE = 500
private const val BASE_RETRY_DELAY_MS = 2000L
private const val MAX_RETRIES = 10
private const val MIN_FLUSH_INTERVAL_MS = 2000L

/**
 * Caps the retry delay at two minutes.
 */
private const val MAX_RETRY_DELAY_MS = 120_000L
