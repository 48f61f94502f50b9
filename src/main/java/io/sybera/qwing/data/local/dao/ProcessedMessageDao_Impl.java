/*
 * Keeps a record of message ids, each with the time it was processed, in the processed_messages
 * table through Room. Callers can add an id once, ask whether an id is present, remove one id, or
 * prune every row older than a cutoff. Each method wraps its work in a Callable and hands it to
 * CoroutinesRoom.execute, which runs it away from the calling coroutine and then resumes the
 * continuation with the result. The three writes run inside a database transaction, and the two
 * deletes reuse shared compiled statements. The read instead takes a pooled query object and a
 * cancellation signal.
 */
package io.sybera.qwing.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.sybera.qwing.data.local.entity.ProcessedMessageEntity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProcessedMessageDao_Impl implements ProcessedMessageDao {
  // Single database handle behind every statement, transaction and query in this class.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ProcessedMessageEntity> __insertionAdapterOfProcessedMessageEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public ProcessedMessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProcessedMessageEntity = new EntityInsertionAdapter<ProcessedMessageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE turns a constraint conflict into a skipped row rather than an exception, so an
        // insert that clashes with an existing row leaves that row's stored processedAt unchanged.
        return "INSERT OR IGNORE INTO `processed_messages` (`id`,`processedAt`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProcessedMessageEntity entity) {
        // Indexes are 1-based and follow the column order in the query above: 1 is id and 2 is
        // processedAt.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getProcessedAt());
      }
    };
    // Compiled once and handed out through acquire and release; each acquire below is paired with
    // a release in a finally block.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM processed_messages WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM processed_messages WHERE processedAt < ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertIgnore(final ProcessedMessageEntity message,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // Yields the new row id, or -1 when OR IGNORE skipped the row, so callers can tell a
          // first record from a repeat.
          final Long _result = __insertionAdapterOfProcessedMessageEntity.insertAndReturnId(message);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the try, and the outer finally releases it whether the
        // delete succeeds or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // An id with no matching row deletes nothing and raises no error; the count of
            // affected rows is discarded.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOlderThan(final long cutoff, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        // The comparison is strict: with a cutoff of 1000, a row stamped 999 is removed and a row
        // stamped 1000 stays.
        _stmt.bindLong(_argIndex, cutoff);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object exists(final String id, final Continuation<? super Boolean> $completion) {
    final String _sql = "SELECT EXISTS(SELECT 1 FROM processed_messages WHERE id = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // Lets cancellation of the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Boolean _result;
          // EXISTS always yields one row holding 0 or 1, so the else branch only guards against an
          // empty cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          // Closes the cursor before returning the pooled query object, on both the success path
          // and the exception path.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
