package io.sybera.qwing.data.repository

import android.util.Log

/**
 * Automatically sends a delivery token to the contact; failures are logged and ignored.
 */
internal suspend fun MessengerRepository.autoDeliveryToken(contactId: String) {
    try {
        sendDeliveryToken(contactId, true)
    } catch (e: Exception) {
        // Only Exception is caught. A failure is logged once and not retried here.
        Log.w("MessengerRepo", "Failed to auto-send delivery token", e)
    }
}
