/*
 * Implements ChapterDao on a RoomDatabase. The constructor prepares insert, delete and update
 * adapters and two shared statements once, and each call reuses them. Every write runs inside a
 * transaction that commits only when setTransactionSuccessful is reached before endTransaction, so
 * an exception rolls back the whole batch. Each read binds its argument into a pooled
 * RoomSQLiteQuery and hands it to a ComputableLiveData. On first compute, that object registers a
 * weak invalidation observer on chapters; on every compute, it maps cursor rows into Chapter
 * objects. The observer triggers a recompute whenever the table changes.
 */
package com.velvatro.com.classnote.data.local.dao.chapter;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.entity.chapter.Chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ChapterDao_Impl implements ChapterDao {
  /**
   * The adapters and statements are built on this database, and it also supplies the transactions
   * and the invalidation tracker used by the reads.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChapter;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChapter;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChapter;

  /**
   * The shared statements back truncate and delete(int); each call acquires one and releases it,
   * so the compiled SQL can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfTruncate;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ChapterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChapter = new EntityInsertionAdapter<Chapter>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes bind indexes 1 to 8 in bind below, so a column added to one
        // must be added to the other at the same position.
        return "INSERT OR REPLACE INTO `chapters`(`id`,`name`,`course_id`,`has_ppt`,`ppt_count`,`teacher`,`thumbnail`,`video_num`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chapter value) {
        stmt.bindLong(1, value.id);
        // A null String must go through bindNull rather than bindString, so each nullable text
        // field is checked before binding.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.course_id);
        final int _tmp;
        // SQLite has no boolean type, so has_ppt is stored as 1 or 0; the reads map any non-zero
        // value back to true.
        _tmp = value.has_ppt ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.ppt_count);
        if (value.teacher == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.teacher);
        }
        if (value.thumbnail == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.thumbnail);
        }
        stmt.bindLong(8, value.video_num);
      }
    };
    this.__deletionAdapterOfChapter = new EntityDeletionOrUpdateAdapter<Chapter>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so every other field of the Chapter passed to delete is ignored.
        return "DELETE FROM `chapters` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chapter value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfChapter = new EntityDeletionOrUpdateAdapter<Chapter>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw. The throw skips setTransactionSuccessful in
        // update, so the whole batch is rolled back.
        return "UPDATE OR ABORT `chapters` SET `id` = ?,`name` = ?,`course_id` = ?,`has_ppt` = ?,`ppt_count` = ?,`teacher` = ?,`thumbnail` = ?,`video_num` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Chapter value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.course_id);
        final int _tmp;
        _tmp = value.has_ppt ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, value.ppt_count);
        if (value.teacher == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.teacher);
        }
        if (value.thumbnail == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.thumbnail);
        }
        stmt.bindLong(8, value.video_num);
        // The WHERE key at index 9 comes from the same id as SET at index 1, so update finds rows
        // by id and can never change an id.
        stmt.bindLong(9, value.id);
      }
    };
    this.__preparedStmtOfTruncate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This is the SQL from the truncate @Query, with the named parameter turned into a
        // positional placeholder.
        final String _query = "delete from chapters where course_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from chapters where id=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Chapter... chapters) {
    // Wrapping a varargs batch in one transaction makes it all-or-nothing: with three chapters, a
    // failure on the third also undoes the first two.
    __db.beginTransaction();
    try {
      __insertionAdapterOfChapter.insert(chapters);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Chapter... chapters) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the bound DELETE once per element. A chapter whose id matches no row
      // simply affects zero rows, without raising an error.
      __deletionAdapterOfChapter.handleMultiple(chapters);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Chapter... chapters) {
    __db.beginTransaction();
    try {
      __updateAdapterOfChapter.handleMultiple(chapters);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void truncate(int course_id) {
    // The statement is acquired before the transaction and released in finally, so it returns to
    // the shared slot even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfTruncate.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // SQLite parameters are 1-based, so course_id fills the single placeholder at index 1.
      _stmt.bindLong(_argIndex, course_id);
      // A course_id with no chapters deletes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTruncate.release(_stmt);
    }
  }

  @Override
  public void delete(int id) {
    // This mirrors truncate but matches on id, so at most the rows with that id are removed.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<Chapter>> getChapters(int course_id) {
    final String _sql = "select * from chapters where course_id=?";
    // The 1 is the number of placeholders to reserve. The pooled query stays bound for the life of
    // the LiveData, because every recompute reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, course_id);
    return new ComputableLiveData<List<Chapter>>() {
      // The observer is created lazily in compute, and the null check ensures it is registered
      // only once however many times compute runs.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Chapter> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("chapters") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to chapters, even to rows of another course, marks this data stale and
              // schedules another compute.
              invalidate();
            }
          };
          // The observer is registered weakly, so the tracker does not keep this LiveData alive
          // after its users let it go.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name on each run, and a missing column throws
          // instead of silently reading the wrong field.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfCourseId = _cursor.getColumnIndexOrThrow("course_id");
          final int _cursorIndexOfHasPpt = _cursor.getColumnIndexOrThrow("has_ppt");
          final int _cursorIndexOfPptCount = _cursor.getColumnIndexOrThrow("ppt_count");
          final int _cursorIndexOfTeacher = _cursor.getColumnIndexOrThrow("teacher");
          final int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow("thumbnail");
          final int _cursorIndexOfVideoNum = _cursor.getColumnIndexOrThrow("video_num");
          // Presizing from getCount avoids regrowth. When no chapter matches, the result is an
          // empty list, never null.
          final List<Chapter> _result = new ArrayList<Chapter>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Chapter _item;
            _item = new Chapter();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.course_id = _cursor.getInt(_cursorIndexOfCourseId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasPpt);
            // For example, a stored 1 gives true, while 0 gives false.
            _item.has_ppt = _tmp != 0;
            _item.ppt_count = _cursor.getInt(_cursorIndexOfPptCount);
            _item.teacher = _cursor.getString(_cursorIndexOfTeacher);
            _item.thumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            _item.video_num = _cursor.getInt(_cursorIndexOfVideoNum);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally frees the cursor even if a column lookup or a read throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound query is reused by every recompute, so it goes back to Room's pool only when
        // this object is finalized.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Chapter> getChapter(int id) {
    final String _sql = "select * from chapters where id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id fills the only placeholder, and the same bound query serves every recompute of this
    // LiveData.
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<Chapter>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Chapter compute() {
        if (_observer == null) {
          // As in getChapters, a write to any row of chapters, not only this id, triggers a
          // recompute.
          _observer = new InvalidationTracker.Observer("chapters") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfCourseId = _cursor.getColumnIndexOrThrow("course_id");
          final int _cursorIndexOfHasPpt = _cursor.getColumnIndexOrThrow("has_ppt");
          final int _cursorIndexOfPptCount = _cursor.getColumnIndexOrThrow("ppt_count");
          final int _cursorIndexOfTeacher = _cursor.getColumnIndexOrThrow("teacher");
          final int _cursorIndexOfThumbnail = _cursor.getColumnIndexOrThrow("thumbnail");
          final int _cursorIndexOfVideoNum = _cursor.getColumnIndexOrThrow("video_num");
          final Chapter _result;
          // Only the first row is read. If no chapter has this id, the LiveData emits null, so
          // observers must handle a missing chapter.
          if(_cursor.moveToFirst()) {
            _result = new Chapter();
            _result.id = _cursor.getInt(_cursorIndexOfId);
            _result.name = _cursor.getString(_cursorIndexOfName);
            _result.course_id = _cursor.getInt(_cursorIndexOfCourseId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasPpt);
            _result.has_ppt = _tmp != 0;
            _result.ppt_count = _cursor.getInt(_cursorIndexOfPptCount);
            _result.teacher = _cursor.getString(_cursorIndexOfTeacher);
            _result.thumbnail = _cursor.getString(_cursorIndexOfThumbnail);
            _result.video_num = _cursor.getInt(_cursorIndexOfVideoNum);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in getChapters, the query is released here because compute may run again for as long
        // as the LiveData exists.
        _statement.release();
      }
    }.getLiveData();
  }
}
