/*
 * Concrete Room database behind AppDataBase that supplies the open helper, the invalidation
 * tracker and the three DAO objects. createOpenHelper wraps a RoomOpenHelper. Its delegate creates
 * the courses, chapters and ppt_items tables plus Room's master table, and passes create and open
 * events to registered callbacks. After a migration it checks each table against the expected
 * schema and throws on any mismatch. The DAO getters create each implementation at most once per
 * database and share it across threads.
 */
package com.velvatro.com.classnote.data.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.velvatro.com.classnote.data.local.dao.chapter.ChapterDao;
import com.velvatro.com.classnote.data.local.dao.chapter.ChapterDao_Impl;
import com.velvatro.com.classnote.data.local.dao.chapter.PptItemDao;
import com.velvatro.com.classnote.data.local.dao.chapter.PptItemDao_Impl;
import com.velvatro.com.classnote.data.local.dao.course.CourseDao;
import com.velvatro.com.classnote.data.local.dao.course.CourseDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class AppDataBase_Impl extends AppDataBase {
  // Volatile, so a DAO set inside the lock is seen by threads that read the field without locking.
  private volatile CourseDao _courseDao;

  private volatile ChapterDao _chapterDao;

  private volatile PptItemDao _pptItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 must match the @Database version, and the trailing hash must equal the one
    // inserted into room_master_table, since Room compares the two when opening.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The NOT NULL columns here must match the notNull flags in validateMigration, or a
        // migrated database fails the check.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `courses` (`id` INTEGER NOT NULL, `name` TEXT, `teacher` TEXT, `student_count` INTEGER NOT NULL, `unread_topic_count` INTEGER NOT NULL, `content` TEXT, `start_week` INTEGER NOT NULL, `end_week` INTEGER NOT NULL, `ustc_id` TEXT, `schedule` TEXT, `status` INTEGER NOT NULL, `join_code` TEXT, `credit` REAL NOT NULL, `term_id` INTEGER, `term_name` TEXT, `unit_id` INTEGER, `unit_name` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `chapters` (`id` INTEGER NOT NULL, `name` TEXT, `course_id` INTEGER NOT NULL, `has_ppt` INTEGER NOT NULL, `ppt_count` INTEGER NOT NULL, `teacher` TEXT, `thumbnail` TEXT, `video_num` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // ppt_items uses a text key named _id, unlike the integer id of the other two tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ppt_items` (`_id` TEXT NOT NULL, `page_num` INTEGER NOT NULL, `file_name` TEXT, `md5` TEXT, `chapter_id` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `downloaded` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps the master table to a single row, which is overwritten whenever
        // the tables are created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"a43b073aed24940be3f0d39e193d6a18\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the three entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables.
        _db.execSQL("DROP TABLE IF EXISTS `courses`");
        _db.execSQL("DROP TABLE IF EXISTS `chapters`");
        _db.execSQL("DROP TABLE IF EXISTS `ppt_items`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Callbacks come from the database builder, and a null list means none were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker is set up before user callbacks
        // run, so a callback can already query and observe.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each expected column gives its name, SQL type, NOT NULL flag and primary-key position.
        // For example, id has true, 1, meaning NOT NULL and the first key column, while name has
        // false, 0.
        final HashMap<String, TableInfo.Column> _columnsCourses = new HashMap<String, TableInfo.Column>(17);
        _columnsCourses.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsCourses.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsCourses.put("teacher", new TableInfo.Column("teacher", "TEXT", false, 0));
        _columnsCourses.put("student_count", new TableInfo.Column("student_count", "INTEGER", true, 0));
        _columnsCourses.put("unread_topic_count", new TableInfo.Column("unread_topic_count", "INTEGER", true, 0));
        _columnsCourses.put("content", new TableInfo.Column("content", "TEXT", false, 0));
        _columnsCourses.put("start_week", new TableInfo.Column("start_week", "INTEGER", true, 0));
        _columnsCourses.put("end_week", new TableInfo.Column("end_week", "INTEGER", true, 0));
        _columnsCourses.put("ustc_id", new TableInfo.Column("ustc_id", "TEXT", false, 0));
        _columnsCourses.put("schedule", new TableInfo.Column("schedule", "TEXT", false, 0));
        _columnsCourses.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsCourses.put("join_code", new TableInfo.Column("join_code", "TEXT", false, 0));
        _columnsCourses.put("credit", new TableInfo.Column("credit", "REAL", true, 0));
        _columnsCourses.put("term_id", new TableInfo.Column("term_id", "INTEGER", false, 0));
        _columnsCourses.put("term_name", new TableInfo.Column("term_name", "TEXT", false, 0));
        _columnsCourses.put("unit_id", new TableInfo.Column("unit_id", "INTEGER", false, 0));
        _columnsCourses.put("unit_name", new TableInfo.Column("unit_name", "TEXT", false, 0));
        // No foreign keys or indices are expected, so the expected TableInfo holds only columns.
        final HashSet<TableInfo.ForeignKey> _foreignKeysCourses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCourses = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCourses = new TableInfo("courses", _columnsCourses, _foreignKeysCourses, _indicesCourses);
        // Reads the actual schema of courses from the open database so it can be compared.
        final TableInfo _existingCourses = TableInfo.read(_db, "courses");
        // Any difference stops the opening with an IllegalStateException that prints both schemas,
        // for example after a migration that left credit as INTEGER instead of REAL.
        if (! _infoCourses.equals(_existingCourses)) {
          throw new IllegalStateException("Migration didn't properly handle courses(com.velvatro.com.classnote.entity.course.Course).\n"
                  + " Expected:\n" + _infoCourses + "\n"
                  + " Found:\n" + _existingCourses);
        }
        // The same check for chapters, with eight columns and id as the only key column.
        final HashMap<String, TableInfo.Column> _columnsChapters = new HashMap<String, TableInfo.Column>(8);
        _columnsChapters.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsChapters.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsChapters.put("course_id", new TableInfo.Column("course_id", "INTEGER", true, 0));
        _columnsChapters.put("has_ppt", new TableInfo.Column("has_ppt", "INTEGER", true, 0));
        _columnsChapters.put("ppt_count", new TableInfo.Column("ppt_count", "INTEGER", true, 0));
        _columnsChapters.put("teacher", new TableInfo.Column("teacher", "TEXT", false, 0));
        _columnsChapters.put("thumbnail", new TableInfo.Column("thumbnail", "TEXT", false, 0));
        _columnsChapters.put("video_num", new TableInfo.Column("video_num", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChapters = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesChapters = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoChapters = new TableInfo("chapters", _columnsChapters, _foreignKeysChapters, _indicesChapters);
        final TableInfo _existingChapters = TableInfo.read(_db, "chapters");
        if (! _infoChapters.equals(_existingChapters)) {
          throw new IllegalStateException("Migration didn't properly handle chapters(com.velvatro.com.classnote.entity.chapter.Chapter).\n"
                  + " Expected:\n" + _infoChapters + "\n"
                  + " Found:\n" + _existingChapters);
        }
        // ppt_items is checked last, and its key column is _id of type TEXT.
        final HashMap<String, TableInfo.Column> _columnsPptItems = new HashMap<String, TableInfo.Column>(8);
        _columnsPptItems.put("_id", new TableInfo.Column("_id", "TEXT", true, 1));
        _columnsPptItems.put("page_num", new TableInfo.Column("page_num", "INTEGER", true, 0));
        _columnsPptItems.put("file_name", new TableInfo.Column("file_name", "TEXT", false, 0));
        _columnsPptItems.put("md5", new TableInfo.Column("md5", "TEXT", false, 0));
        _columnsPptItems.put("chapter_id", new TableInfo.Column("chapter_id", "INTEGER", true, 0));
        _columnsPptItems.put("width", new TableInfo.Column("width", "INTEGER", true, 0));
        _columnsPptItems.put("height", new TableInfo.Column("height", "INTEGER", true, 0));
        _columnsPptItems.put("downloaded", new TableInfo.Column("downloaded", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPptItems = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPptItems = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPptItems = new TableInfo("ppt_items", _columnsPptItems, _foreignKeysPptItems, _indicesPptItems);
        final TableInfo _existingPptItems = TableInfo.read(_db, "ppt_items");
        if (! _infoPptItems.equals(_existingPptItems)) {
          throw new IllegalStateException("Migration didn't properly handle ppt_items(com.velvatro.com.classnote.entity.chapter.Ppt_Item).\n"
                  + " Expected:\n" + _infoPptItems + "\n"
                  + " Found:\n" + _existingPptItems);
        }
      }
    }, "a43b073aed24940be3f0d39e193d6a18");
    // The helper configuration carries the app context, the database name from the builder and the
    // callback above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration builds the actual SQLite helper, so the opening logic above
    // runs through whichever factory was set.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are told of writes only to the tables listed here; the list matches the three
    // created tables.
    return new InvalidationTracker(this, "courses","chapters","ppt_items");
  }

  @Override
  public CourseDao courseDao() {
    // Fast path without locking once the DAO exists.
    if (_courseDao != null) {
      return _courseDao;
    } else {
      // The field is checked again under the lock, so two threads that both pass the first test
      // still create only one CourseDao_Impl.
      synchronized(this) {
        if(_courseDao == null) {
          _courseDao = new CourseDao_Impl(this);
        }
        return _courseDao;
      }
    }
  }

  @Override
  public ChapterDao chapterDao() {
    // The same double-checked creation as courseDao, for chapters.
    if (_chapterDao != null) {
      return _chapterDao;
    } else {
      synchronized(this) {
        if(_chapterDao == null) {
          _chapterDao = new ChapterDao_Impl(this);
        }
        return _chapterDao;
      }
    }
  }

  @Override
  public PptItemDao pptDao() {
    // The same pattern again, for PptItemDao.
    if (_pptItemDao != null) {
      return _pptItemDao;
    } else {
      synchronized(this) {
        if(_pptItemDao == null) {
          _pptItemDao = new PptItemDao_Impl(this);
        }
        return _pptItemDao;
      }
    }
  }
}
