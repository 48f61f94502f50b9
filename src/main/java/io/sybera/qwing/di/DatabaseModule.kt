package io.sybera.qwing.di

import android.content.Context
import androidx.room.Room
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.sybera.qwing.crypto.KeystoreManager
import io.sybera.qwing.data.local.QwingDatabase
import io.sybera.qwing.data.local.dao.CallLogDao
import io.sybera.qwing.data.local.dao.ConversationDao
import io.sybera.qwing.data.local.dao.DeliveryTokenDao
import io.sybera.qwing.data.local.dao.OfflineQueueDao
import java.security.SecureRandom
import javax.inject.Singleton

/**
 * The Room database and its per-device key: 32 random bytes, wrapped under the keystore alias
 * "qwing_db_key" and kept in "qwing_db_prefs_v2". Account sealing reads, deletes and restores
 * the key. The database file itself is opened unencrypted: no SQLCipher engine runs on this host.
 */
@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    private const val DB_NAME = "qwing.db"
    private const val KEY_ALIAS = "qwing_db_key"
    private const val KEY_PREFS = "qwing_db_prefs_v2"
    private const val PREF_WRAPPED_KEY = "db_key_wrapped"

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): QwingDatabase {
        if (readDeviceDbKey(context) == null) {
            restoreDeviceDbKey(context, ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
        return Room.databaseBuilder(context, QwingDatabase::class.java, DB_NAME)
            .fallbackToDestructiveMigration(dropAllTables = true)
            .build()
    }

    @Provides
    fun provideDeliveryTokenDao(db: QwingDatabase): DeliveryTokenDao = db.deliveryTokenDao()

    @Provides
    fun provideOfflineQueueDao(db: QwingDatabase): OfflineQueueDao = db.offlineQueueDao()

    @Provides
    fun provideCallLogDao(db: QwingDatabase): CallLogDao = db.callLogDao()

    @Provides
    fun provideConversationDao(db: QwingDatabase): ConversationDao = db.conversationDao()

    /** The device database key, or null when there is none (never created, or sealed away). */
    fun readDeviceDbKey(context: Context): ByteArray? {
        val wrapped = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
            .getString(PREF_WRAPPED_KEY, null) ?: return null
        return KeystoreManager().unwrapBase64ToBytes(KEY_ALIAS, wrapped)
    }

    fun deleteDeviceDbKey(context: Context) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().remove(PREF_WRAPPED_KEY).commit()
        KeystoreManager().deleteAlias(KEY_ALIAS)
    }

    fun restoreDeviceDbKey(context: Context, key: ByteArray) {
        val wrapped = KeystoreManager().wrapBytesToBase64(KEY_ALIAS, key)
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE).edit().putString(PREF_WRAPPED_KEY, wrapped).commit()
    }
}
