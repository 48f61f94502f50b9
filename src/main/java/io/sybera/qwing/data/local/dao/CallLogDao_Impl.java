/*
 * Room-backed access to the call_log table: it upserts single entries, wipes the table, and
 * streams the newest entries as a Flow. The suspending insert and deleteAll complete through a
 * Continuation and run via CoroutinesRoom inside explicit transactions. The constructor builds the
 * insertion adapter and delete statement once, and they are reused across calls. Booleans are
 * stored as 0/1 integers and decoded by comparing with zero.
 */
package io.sybera.qwing.data.local.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.sybera.qwing.data.local.entity.CallLogEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public final class CallLogDao_Impl implements CallLogDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter<CallLogEntity> __insertionAdapterOfCallLogEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CallLogDao_Impl(final RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfCallLogEntity = new EntityInsertionAdapter<CallLogEntity>(__db) {
      @Override
      protected String createQuery() {
        // With OR REPLACE, a row that breaks a uniqueness constraint makes SQLite delete the old
        // row and insert this one instead of failing.
        return "INSERT OR REPLACE INTO `call_log` (`id`,`contactId`,`isOutgoing`,`isVideo`,`startedAt`,`duration`,`missed`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final CallLogEntity entity) {
        // Bind positions are 1-based and must follow the column order in createQuery. Swapping one
        // side alone would store values in the wrong columns.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getContactId());
        // An outgoing call binds 1 here, and getRecent turns it back into true with != 0.
        final int _tmp = entity.isOutgoing() ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.isVideo() ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        statement.bindLong(5, entity.getStartedAt());
        statement.bindLong(6, entity.getDuration());
        final int _tmp_2 = entity.getMissed() ? 1 : 0;
        statement.bindLong(7, _tmp_2);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM call_log";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final CallLogEntity entry, final Continuation<? super Unit> $completion) {
    // The true flag runs the callable as a transactional operation. The result reaches the caller
    // through $completion.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // endTransaction commits only if setTransactionSuccessful ran, so an exception from insert
        // rolls the write back.
        db.beginTransaction();
        try {
          __insertionAdapterOfCallLogEntity.insert(entry);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquiring outside the transaction and releasing in the outer finally returns the shared
        // statement even if beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<CallLogEntity>> getRecent(final int limit) {
    // Sorted newest first. For example, limit 20 over 50 rows yields the 20 latest starts, and
    // SQLite treats a negative limit as no limit.
    final String _sql = "SELECT * FROM call_log ORDER BY startedAt DESC LIMIT ?";
    // The pooled query has one argument slot and is kept until finalize, because the Flow re-runs
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Room re-runs the callable and emits a new list whenever call_log is reported changed.
    return CoroutinesRoom.createFlow(db, false, new String[] {"call_log"}, new Callable<List<CallLogEntity>>() {
      @Override
      public List<CallLogEntity> call() throws Exception {
        // The finally closes the cursor on every emission, even when a column lookup throws.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Indices are resolved by name once per run. A missing column, as after a schema
          // mismatch, throws instead of reading garbage.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contactId");
          final int _cursorIndexOfIsOutgoing = CursorUtil.getColumnIndexOrThrow(_cursor, "isOutgoing");
          final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "isVideo");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfMissed = CursorUtil.getColumnIndexOrThrow(_cursor, "missed");
          // The list is presized to the row count, so the loop never grows it.
          final List<CallLogEntity> _result = new ArrayList<CallLogEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CallLogEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpContactId;
            _tmpContactId = _cursor.getString(_cursorIndexOfContactId);
            final boolean _tmpIsOutgoing;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsOutgoing);
            // Any nonzero stored value reads as true, not just 1.
            _tmpIsOutgoing = _tmp != 0;
            final boolean _tmpIsVideo;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsVideo);
            _tmpIsVideo = _tmp_1 != 0;
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final boolean _tmpMissed;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMissed);
            _tmpMissed = _tmp_2 != 0;
            // The arguments must stay in the entity constructor's order. Two same-typed fields in
            // swapped places would compile but mix up data.
            _item = new CallLogEntity(_tmpId,_tmpContactId,_tmpIsOutgoing,_tmpIsVideo,_tmpStartedAt,_tmpDuration,_tmpMissed);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The release waits until the callable is collected, since every invalidation re-executes
        // the same bound statement.
        _statement.release();
      }
    });
  }

  /**
   * The DAO declares no type converters, because every column maps to a string, an integer or a
   * boolean stored as an integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
