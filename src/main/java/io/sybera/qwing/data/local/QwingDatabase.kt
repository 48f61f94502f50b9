/*
 * Declares the Room schema: eleven entity classes become tables, and eight abstract accessors hand
 * out the DAOs that read and write them. Room supplies the implementations of the accessors.
 */
package io.sybera.qwing.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import io.sybera.qwing.data.local.dao.CallLogDao
import io.sybera.qwing.data.local.dao.ContactDao
import io.sybera.qwing.data.local.dao.ConversationDao
import io.sybera.qwing.data.local.dao.DeliveryTokenDao
import io.sybera.qwing.data.local.dao.GroupDao
import io.sybera.qwing.data.local.dao.MessageDao
import io.sybera.qwing.data.local.dao.OfflineQueueDao
import io.sybera.qwing.data.local.dao.ProcessedMessageDao
import io.sybera.qwing.data.local.entity.CallLogEntity
import io.sybera.qwing.data.local.entity.ContactEntity
import io.sybera.qwing.data.local.entity.ConversationEntity
import io.sybera.qwing.data.local.entity.DeliveryTokenEntity
import io.sybera.qwing.data.local.entity.GroupEjectedMemberEntity
import io.sybera.qwing.data.local.entity.GroupEntity
import io.sybera.qwing.data.local.entity.GroupMemberEntity
import io.sybera.qwing.data.local.entity.IssuedTokenEntity
import io.sybera.qwing.data.local.entity.MessageEntity
import io.sybera.qwing.data.local.entity.ProcessedMessageEntity
import io.sybera.qwing.data.local.entity.QueuedMessageEntity

/** The app's Room database ("qwing.db"), built by DatabaseModule. */
@Database(
    entities = [
        ContactEntity::class, ConversationEntity::class, MessageEntity::class,
        GroupEntity::class, GroupMemberEntity::class, GroupEjectedMemberEntity::class,
        DeliveryTokenEntity::class, IssuedTokenEntity::class, QueuedMessageEntity::class,
        ProcessedMessageEntity::class, CallLogEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * Built through Room.databaseBuilder in DatabaseModule. A changed schema needs a higher version,
 * and because no migrations are given, the destructive fallback configured there drops all tables
 * on that upgrade.
 */
abstract class QwingDatabase : RoomDatabase() {
    /**
     * Each accessor returns a DAO over this one database. DatabaseModule exposes four of them
     * (delivery token, offline queue, call log, conversation) to injection directly.
     */
    abstract fun contactDao(): ContactDao
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun groupDao(): GroupDao
    abstract fun deliveryTokenDao(): DeliveryTokenDao
    abstract fun offlineQueueDao(): OfflineQueueDao
    abstract fun processedMessageDao(): ProcessedMessageDao
    abstract fun callLogDao(): CallLogDao
}
