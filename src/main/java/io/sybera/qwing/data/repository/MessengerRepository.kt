package io.sybera.qwing.data.repository

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * 7 days in ms.
 */
private const val INVITE_TTL_MS = 604800000L
private const val MAX_DECRYPT_ATTEMPTS = 3
private const val MAX_GLARE_KEEPER_SUPPRESS = 3
private const val MAX_SESSION_SETUP_SUPPRESS = 8
/**
 * 14 days in ms.
 */
private const val PROCESSED_MESSAGE_RETENTION_MS = 1209600000L
private const val PROFILE_KEY_BOOTSTRAP_BASE_MS = 15000L
/**
 * 30 minutes. Attempt 8 and later hit this cap, since 15,000 shl 7 = 1,920,000 ms.
 */
private const val PROFILE_KEY_BOOTSTRAP_MAX_BACKOFF_MS = 1800000L
private const val SESSION_SETUP_GRACE_MS = 60000L
private const val TAG = "MessengerRepo"
private const val TOKEN_BOOTSTRAP_COOLDOWN_MS = 60000L

/**
 * Backoff in ms before retrying a profile-key bootstrap after [attempts] failures
 * (1 = the first retry). Exponential from [PROFILE_KEY_BOOTSTRAP_BASE_MS], capped at
 * [PROFILE_KEY_BOOTSTRAP_MAX_BACKOFF_MS]; the shift is clamped to 0..7.
 */
fun profileKeyBootstrapBackoffMs(attempts: Int): Long =
	(PROFILE_KEY_BOOTSTRAP_BASE_MS shl (attempts - 1).coerceIn(0, 7))
		.coerceAtMost(PROFILE_KEY_BOOTSTRAP_MAX_BACKOFF_MS)
