/*
 * Defines the log tag and the FCM registration retry count and delay.
 */
package io.sybera.qwing.data.repository

private const val TAG = "AuthRepo"

private const val FCM_REGISTER_ATTEMPTS = 4

private const val FCM_REGISTER_BACKOFF_MS = 2_000L
