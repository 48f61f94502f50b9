package io.sybera.qwing.data.repository

import io.sybera.qwing.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The first conversation row for [contactId] in each emitted list, or null.
 */
internal fun Flow<List<ConversationEntity>>.conversationForContact(contactId: String): Flow<ConversationEntity?> =
	map { convs -> convs.firstOrNull { it.contactId == contactId } }
