/*
 * Holds the log tag and call timeouts: 30 s ringing, 20 s connecting, 3 s reject cooldown.
 */
package io.sybera.qwing.data.repository

private const val TAG = "CallRepository"

internal const val RINGING_TIMEOUT_MS = 30_000L

internal const val CONNECTING_TIMEOUT_MS = 20_000L

internal const val REJECT_COOLDOWN_MS = 3_000L
