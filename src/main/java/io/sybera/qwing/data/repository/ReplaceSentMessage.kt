package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.MessageEntity

/**
 * Replaces the message row stored under [clientId] with [sent]: delete, then insert.
 */
internal suspend fun MessengerRepository.replaceSentMessage(clientId: String, sent: MessageEntity) {
	// Delete runs first, so a failed insert leaves no row under clientId.
	db.messageDao().delete(clientId)
	db.messageDao().insert(sent)
}
