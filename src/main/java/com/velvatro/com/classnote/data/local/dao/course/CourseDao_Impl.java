/*
 * Implements CourseDao on a RoomDatabase, with one prepared adapter or shared statement for each
 * write and a self-refreshing LiveData for each read. Every write runs inside its own transaction,
 * so a batch of courses is stored or removed as a whole or not at all. A Course is flattened into
 * seventeen columns, with its Term and Unit stored as two id and name pairs. The two reads rebuild
 * those objects from the same columns. Each read registers an observer on the courses table the
 * first time it computes, so later writes through this class make it query again.
 */
package com.velvatro.com.classnote.data.local.dao.course;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker.Observer;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Term;
import com.velvatro.com.classnote.entity.course.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class CourseDao_Impl implements CourseDao {
  /**
   * Every adapter and statement below is bound to this database, and every method opens its
   * transactions and queries through it.
   */
  private final RoomDatabase __db;

  /**
   * Stores a whole Course per row with INSERT OR REPLACE, so a row that clashes with an existing
   * one on a unique constraint replaces it instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCourse;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCourse;

  /**
   * Rewrites every column of the row whose id matches the id bound last in its statement.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCourse;

  /**
   * Shared statements are taken with acquire and must be handed back with release after each call,
   * so the next call can reuse them.
   */
  private final SharedSQLiteStatement __preparedStmtOfTruncate;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public CourseDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCourse = new EntityInsertionAdapter<Course>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `courses`(`id`,`name`,`teacher`,`student_count`,`unread_topic_count`,`content`,`start_week`,`end_week`,`ustc_id`,`schedule`,`status`,`join_code`,`credit`,`term_id`,`term_name`,`unit_id`,`unit_name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Course value) {
        // Parameters follow the column order of the query above: id first, the Term pair at 14 and
        // 15, and the Unit pair at 16 and 17.
        stmt.bindLong(1, value.id);
        // Each nullable string is bound as NULL when absent. Numeric fields are always bound, so a
        // zero is stored as zero and never as NULL.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.teacher == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.teacher);
        }
        stmt.bindLong(4, value.student_count);
        stmt.bindLong(5, value.unread_topic_count);
        if (value.content == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.content);
        }
        stmt.bindLong(7, value.start_week);
        stmt.bindLong(8, value.end_week);
        if (value.ustc_id == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.ustc_id);
        }
        if (value.schedule == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.schedule);
        }
        stmt.bindLong(11, value.status);
        if (value.join_code == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.join_code);
        }
        // credit is bound as a double here but is read back with getFloat in both queries.
        stmt.bindDouble(13, value.credit);
        // A missing Term writes NULL into both of its columns, while a Term with a null name still
        // writes its id. For example, a Course with no term and a unit with id 3 and no name binds
        // NULL at 14, 15 and 17, and 3 at 16.
        final Term _tmpTerm = value.term;
        if(_tmpTerm != null) {
          stmt.bindLong(14, _tmpTerm.id);
          if (_tmpTerm.name == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpTerm.name);
          }
        } else {
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
        final Unit _tmpUnit = value.unit;
        if(_tmpUnit != null) {
          stmt.bindLong(16, _tmpUnit.id);
          if (_tmpUnit.name == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpUnit.name);
          }
        } else {
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
      }
    };
    // Rows are matched by id alone, so every other field of the passed Course is ignored.
    this.__deletionAdapterOfCourse = new EntityDeletionOrUpdateAdapter<Course>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `courses` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Course value) {
        stmt.bindLong(1, value.id);
      }
    };
    // With UPDATE OR ABORT, a constraint violation throws, and the surrounding transaction then
    // ends without being committed.
    this.__updateAdapterOfCourse = new EntityDeletionOrUpdateAdapter<Course>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `courses` SET `id` = ?,`name` = ?,`teacher` = ?,`student_count` = ?,`unread_topic_count` = ?,`content` = ?,`start_week` = ?,`end_week` = ?,`ustc_id` = ?,`schedule` = ?,`status` = ?,`join_code` = ?,`credit` = ?,`term_id` = ?,`term_name` = ?,`unit_id` = ?,`unit_name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Course value) {
        stmt.bindLong(1, value.id);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.teacher == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.teacher);
        }
        stmt.bindLong(4, value.student_count);
        stmt.bindLong(5, value.unread_topic_count);
        if (value.content == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.content);
        }
        stmt.bindLong(7, value.start_week);
        stmt.bindLong(8, value.end_week);
        if (value.ustc_id == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.ustc_id);
        }
        if (value.schedule == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.schedule);
        }
        stmt.bindLong(11, value.status);
        if (value.join_code == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.join_code);
        }
        stmt.bindDouble(13, value.credit);
        final Term _tmpTerm = value.term;
        if(_tmpTerm != null) {
          stmt.bindLong(14, _tmpTerm.id);
          if (_tmpTerm.name == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmpTerm.name);
          }
        } else {
          stmt.bindNull(14);
          stmt.bindNull(15);
        }
        final Unit _tmpUnit = value.unit;
        if(_tmpUnit != null) {
          stmt.bindLong(16, _tmpUnit.id);
          if (_tmpUnit.name == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmpUnit.name);
          }
        } else {
          stmt.bindNull(16);
          stmt.bindNull(17);
        }
        // The eighteenth parameter fills the WHERE clause with the same id written at parameter 1,
        // so an update never moves a row to a different id.
        stmt.bindLong(18, value.id);
      }
    };
    // Clearing the table and deleting by id take no entity, so they use plain shared statements
    // whose SQL matches the Query annotations on the interface.
    this.__preparedStmtOfTruncate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "delete from courses ";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "delete from courses where id=?";
        return _query;
      }
    };
  }

  @Override
  public void insert(Course... course) {
    // If an exception stops the batch before setTransactionSuccessful, endTransaction in finally
    // rolls it back, so no course of that batch is kept. An empty batch inserts nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCourse.insert(course);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(List<Course> courses) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfCourse.insert(courses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Course... courses) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once for each course and returns an affected-row count that
      // this method drops. A course with no matching row deletes nothing and raises no error.
      __deletionAdapterOfCourse.handleMultiple(courses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Course... courses) {
    __db.beginTransaction();
    try {
      // A course whose id matches no row changes nothing and raises no error.
      __updateAdapterOfCourse.handleMultiple(courses);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void truncate() {
    // The statement is acquired before the transaction and released in finally after it ends, so
    // it goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfTruncate.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTruncate.release(_stmt);
    }
  }

  @Override
  public void delete(int id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // Binds the id to the single placeholder. An id with no row deletes nothing.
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
  public LiveData<List<Course>> getCourses() {
    final String _sql = "select * from courses ";
    // The query object is made once per call and reused by every recompute of the returned
    // LiveData. It is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Course>>() {
      private Observer _observer;

      @Override
      protected List<Course> compute() {
        // The observer is created on the first compute, which runs once the LiveData is first
        // observed. addWeakObserver keeps only a weak reference, so this field is what keeps the
        // observer alive for as long as the computer lives.
        if (_observer == null) {
          _observer = new Observer("courses") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any change to the courses table marks the data stale and schedules compute again,
              // which reruns the whole query.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are looked up by name, so a result missing any of them makes
          // getColumnIndexOrThrow throw instead of reading the wrong column.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfTeacher = _cursor.getColumnIndexOrThrow("teacher");
          final int _cursorIndexOfStudentCount = _cursor.getColumnIndexOrThrow("student_count");
          final int _cursorIndexOfUnreadTopicCount = _cursor.getColumnIndexOrThrow("unread_topic_count");
          final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
          final int _cursorIndexOfStartWeek = _cursor.getColumnIndexOrThrow("start_week");
          final int _cursorIndexOfEndWeek = _cursor.getColumnIndexOrThrow("end_week");
          final int _cursorIndexOfUstcId = _cursor.getColumnIndexOrThrow("ustc_id");
          final int _cursorIndexOfSchedule = _cursor.getColumnIndexOrThrow("schedule");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfJoinCode = _cursor.getColumnIndexOrThrow("join_code");
          final int _cursorIndexOfCredit = _cursor.getColumnIndexOrThrow("credit");
          final int _cursorIndexOfTermId = _cursor.getColumnIndexOrThrow("term_id");
          final int _cursorIndexOfTermName = _cursor.getColumnIndexOrThrow("term_name");
          final int _cursorIndexOfUnitId = _cursor.getColumnIndexOrThrow("unit_id");
          final int _cursorIndexOfUnitName = _cursor.getColumnIndexOrThrow("unit_name");
          // The list is presized with the row count. An empty table gives an empty list, never
          // null.
          final List<Course> _result = new ArrayList<Course>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Term _tmpTerm;
            // A Term is built unless both of its columns are NULL. A row with term_id 5 and a NULL
            // term_name yields a Term with id 5 and a null name, while two NULLs restore the null
            // Term that bind wrote.
            if ( ! (_cursor.isNull(_cursorIndexOfTermId) && _cursor.isNull(_cursorIndexOfTermName))) {
              _tmpTerm = new Term();
              _tmpTerm.id = _cursor.getInt(_cursorIndexOfTermId);
              _tmpTerm.name = _cursor.getString(_cursorIndexOfTermName);
            }  else  {
              _tmpTerm = null;
            }
            final Unit _tmpUnit;
            // Unit follows the same both-NULL rule as Term.
            if ( ! (_cursor.isNull(_cursorIndexOfUnitId) && _cursor.isNull(_cursorIndexOfUnitName))) {
              _tmpUnit = new Unit();
              _tmpUnit.id = _cursor.getInt(_cursorIndexOfUnitId);
              _tmpUnit.name = _cursor.getString(_cursorIndexOfUnitName);
            }  else  {
              _tmpUnit = null;
            }
            final Course _item;
            _item = new Course();
            // Every non-nested field is copied straight from its column, so a NULL in a string
            // column gives a null field.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _item.name = _cursor.getString(_cursorIndexOfName);
            _item.teacher = _cursor.getString(_cursorIndexOfTeacher);
            _item.student_count = _cursor.getInt(_cursorIndexOfStudentCount);
            _item.unread_topic_count = _cursor.getInt(_cursorIndexOfUnreadTopicCount);
            _item.content = _cursor.getString(_cursorIndexOfContent);
            _item.start_week = _cursor.getInt(_cursorIndexOfStartWeek);
            _item.end_week = _cursor.getInt(_cursorIndexOfEndWeek);
            _item.ustc_id = _cursor.getString(_cursorIndexOfUstcId);
            _item.schedule = _cursor.getString(_cursorIndexOfSchedule);
            _item.status = _cursor.getInt(_cursorIndexOfStatus);
            _item.join_code = _cursor.getString(_cursorIndexOfJoinCode);
            _item.credit = _cursor.getFloat(_cursorIndexOfCredit);
            _item.term = _tmpTerm;
            _item.unit = _tmpUnit;
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if a column lookup throws, while the query object stays open
          // for the next compute.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query object to Room's pool once this computer is garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<Course> getCourse(int id) {
    final String _sql = "select * from courses where id=?";
    // The id is bound once when this method is called. Watching another id needs a new call and a
    // new LiveData.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return new ComputableLiveData<Course>() {
      private Observer _observer;

      @Override
      protected Course compute() {
        // Registered as in getCourses, this observer watches the whole courses table, so a change
        // to any course, not only this id, reruns the query.
        if (_observer == null) {
          _observer = new Observer("courses") {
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
          final int _cursorIndexOfTeacher = _cursor.getColumnIndexOrThrow("teacher");
          final int _cursorIndexOfStudentCount = _cursor.getColumnIndexOrThrow("student_count");
          final int _cursorIndexOfUnreadTopicCount = _cursor.getColumnIndexOrThrow("unread_topic_count");
          final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
          final int _cursorIndexOfStartWeek = _cursor.getColumnIndexOrThrow("start_week");
          final int _cursorIndexOfEndWeek = _cursor.getColumnIndexOrThrow("end_week");
          final int _cursorIndexOfUstcId = _cursor.getColumnIndexOrThrow("ustc_id");
          final int _cursorIndexOfSchedule = _cursor.getColumnIndexOrThrow("schedule");
          final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
          final int _cursorIndexOfJoinCode = _cursor.getColumnIndexOrThrow("join_code");
          final int _cursorIndexOfCredit = _cursor.getColumnIndexOrThrow("credit");
          final int _cursorIndexOfTermId = _cursor.getColumnIndexOrThrow("term_id");
          final int _cursorIndexOfTermName = _cursor.getColumnIndexOrThrow("term_name");
          final int _cursorIndexOfUnitId = _cursor.getColumnIndexOrThrow("unit_id");
          final int _cursorIndexOfUnitName = _cursor.getColumnIndexOrThrow("unit_name");
          final Course _result;
          // Only the first row is read. When no course has this id, the LiveData emits null.
          if (_cursor.moveToFirst()) {
            final Term _tmpTerm;
            // Term and Unit are rebuilt with the same both-NULL rule as in getCourses.
            if ( ! (_cursor.isNull(_cursorIndexOfTermId) && _cursor.isNull(_cursorIndexOfTermName))) {
              _tmpTerm = new Term();
              _tmpTerm.id = _cursor.getInt(_cursorIndexOfTermId);
              _tmpTerm.name = _cursor.getString(_cursorIndexOfTermName);
            }  else  {
              _tmpTerm = null;
            }
            final Unit _tmpUnit;
            if ( ! (_cursor.isNull(_cursorIndexOfUnitId) && _cursor.isNull(_cursorIndexOfUnitName))) {
              _tmpUnit = new Unit();
              _tmpUnit.id = _cursor.getInt(_cursorIndexOfUnitId);
              _tmpUnit.name = _cursor.getString(_cursorIndexOfUnitName);
            }  else  {
              _tmpUnit = null;
            }
            _result = new Course();
            _result.id = _cursor.getInt(_cursorIndexOfId);
            _result.name = _cursor.getString(_cursorIndexOfName);
            _result.teacher = _cursor.getString(_cursorIndexOfTeacher);
            _result.student_count = _cursor.getInt(_cursorIndexOfStudentCount);
            _result.unread_topic_count = _cursor.getInt(_cursorIndexOfUnreadTopicCount);
            _result.content = _cursor.getString(_cursorIndexOfContent);
            _result.start_week = _cursor.getInt(_cursorIndexOfStartWeek);
            _result.end_week = _cursor.getInt(_cursorIndexOfEndWeek);
            _result.ustc_id = _cursor.getString(_cursorIndexOfUstcId);
            _result.schedule = _cursor.getString(_cursorIndexOfSchedule);
            _result.status = _cursor.getInt(_cursorIndexOfStatus);
            _result.join_code = _cursor.getString(_cursorIndexOfJoinCode);
            _result.credit = _cursor.getFloat(_cursorIndexOfCredit);
            _result.term = _tmpTerm;
            _result.unit = _tmpUnit;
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
        // Releasing the query object here means it is never released while this LiveData can still
        // recompute.
        _statement.release();
      }
    }.getLiveData();
  }
}
