/*
 * Room access to the call_log table: newest-first reads, inserts that replace on conflict, and a
 * wipe of all rows.
 */
package io.sybera.qwing.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.sybera.qwing.data.local.entity.CallLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CallLogDao {

    /**
     * The Flow re-emits whenever call_log changes, and limit defaults to 50 rows.
     */
    @Query("SELECT * FROM call_log ORDER BY timestamp DESC LIMIT :limit")
    fun getRecent(limit: Int = 50): Flow<List<CallLogEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: CallLogEntity)

    @Query("DELETE FROM call_log")
    suspend fun deleteAll()
}
