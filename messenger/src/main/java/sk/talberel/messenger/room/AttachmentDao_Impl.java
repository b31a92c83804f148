/*
 * Implements the attachment operations over a RoomDatabase. The constructor builds three statement
 * holders once, for insert, update and delete. Each write runs inside a transaction that is marked
 * successful only after the statement finishes, so a failure rolls back the whole batch. Each read
 * acquires a RoomSQLiteQuery, turns the cursor rows into AttachmentEntity objects and releases
 * both. The multi-id read instead returns LiveData that reruns its query whenever the invalidation
 * tracker reports a change to the attachment table.
 */
package sk.talberel.messenger.room;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.arch.persistence.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AttachmentDao_Impl implements AttachmentDao {
  /**
   * Supplies the connection, transactions and invalidation tracker that every method here uses.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AttachmentEntity> __insertionAdapterOfAttachmentEntity;

  private final EntityDeletionOrUpdateAdapter<AttachmentEntity> __updateAdapterOfAttachmentEntity;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public AttachmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAttachmentEntity = new EntityInsertionAdapter<AttachmentEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next row id; any other id is
        // inserted as given, and with OR ABORT a clash with an existing id aborts the statement
        // and throws.
        return "INSERT OR ABORT INTO `attachment`(`id`,`message_id`,`file_name`,`file_path`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttachmentEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMessageId());
        // Null file names and paths are stored as SQL NULL, so bindString only ever receives
        // non-null values.
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFilePath());
        }
      }
    };
    this.__updateAdapterOfAttachmentEntity = new EntityDeletionOrUpdateAdapter<AttachmentEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including id with its own value, and the fifth placeholder
        // matches the row by that same id; an entity whose id has no row changes nothing.
        return "UPDATE OR ABORT `attachment` SET `id` = ?,`message_id` = ?,`file_name` = ?,`file_path` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AttachmentEntity value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMessageId());
        if (value.getFileName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFileName());
        }
        if (value.getFilePath() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFilePath());
        }
        stmt.bindLong(5, value.getId());
      }
    };
    // One compiled DELETE statement is shared across calls: acquire hands out the cached statement
    // and release returns it.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM attachment WHERE message_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AttachmentEntity... entities) {
    // One transaction makes the batch all-or-nothing: if any row aborts, the exception skips
    // setTransactionSuccessful and endTransaction rolls back the rows already inserted.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAttachmentEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AttachmentEntity... entities) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per entity, matching each one by its id.
      __updateAdapterOfAttachmentEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final int messageId) {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back to the shared holder even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, messageId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<AttachmentEntity>> getAttachmentsByMessageIds(Integer[] messageIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM attachment WHERE message_id IN (");
    final int _inputSize = messageIds.length;
    // Adds one placeholder per id, e.g. three ids give IN (?,?,?) bound at indexes 1 to 3, so both
    // the SQL and the argument count depend on the array length.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : messageIds) {
      // A null id is bound as NULL, which message_id IN (...) never matches, so it adds no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The query does not run here: ComputableLiveData calls compute on a background executor once
    // the LiveData is observed, and again after each invalidate.
    return new ComputableLiveData<List<AttachmentEntity>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<AttachmentEntity> compute() {
        // The table observer is registered on the first compute; the field keeps it reachable,
        // because addWeakObserver alone would let it be collected.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("attachment") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to the attachment table triggers a full requery, even one that touches
              // only other messages.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are found by name, so the mapping does not depend on the order SELECT *
          // returns them in; a missing column throws IllegalArgumentException.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
          final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
          final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
          final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AttachmentEntity _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpMessageId;
            _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpFilePath;
            _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
            _item = new AttachmentEntity(_tmpId,_tmpMessageId,_tmpFileName,_tmpFilePath);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Every recompute reuses the same bound statement, so it is released only when this
        // LiveData source is garbage-collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public List<AttachmentEntity> getAttachmentsByMessageId(Integer messageId) {
    final String _sql = "SELECT * FROM attachment WHERE message_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null messageId is bound as NULL; message_id = NULL is never true, so the result is an
    // empty list.
    if (messageId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, messageId);
    }
    // Runs on the calling thread and returns the rows as a list, which is empty when the message
    // has no attachments.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AttachmentEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpMessageId;
        _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item = new AttachmentEntity(_tmpId,_tmpMessageId,_tmpFileName,_tmpFilePath);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement in finally frees both even if reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AttachmentEntity> getMessageAttachments(int messageId) {
    // Runs the same query as getAttachmentsByMessageId but takes a primitive id, so there is no
    // NULL case.
    final String _sql = "SELECT * FROM attachment WHERE message_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, messageId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfMessageId = _cursor.getColumnIndexOrThrow("message_id");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final List<AttachmentEntity> _result = new ArrayList<AttachmentEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AttachmentEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpMessageId;
        _tmpMessageId = _cursor.getInt(_cursorIndexOfMessageId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item = new AttachmentEntity(_tmpId,_tmpMessageId,_tmpFileName,_tmpFilePath);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
