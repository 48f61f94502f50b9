package io.sybera.qwing.data.repository

import android.util.Log

/**
 * Secondary bootstrap：向聯絡人廣播 profile key、profile key request 與 wallet address，
 * 全部送出後才在 securePrefs 中標記該聯絡人已 bootstrap。
 */
internal suspend fun MessengerRepository.bootstrapSession(contactId: String) {
    try {
        // Sends run in order. If one throws, the later sends are skipped and the contact stays
        // unmarked, so a retry repeats the earlier sends.
        sendProfileKey(contactId)
        sendProfileKeyRequest(contactId)
        sendWalletAddress(contactId)
        // Mark bootstrapped only after all sends succeed.
        securePrefs.markContactBootstrapped(contactId)
    } catch (e: Exception) {
        // Non-fatal: the contact simply stays unmarked.
        Log.w(
            "MessengerRepo",
            "Bootstrap broadcast failed for ${contactId.take(8)}: ${e.message}",
        )
    }
}
