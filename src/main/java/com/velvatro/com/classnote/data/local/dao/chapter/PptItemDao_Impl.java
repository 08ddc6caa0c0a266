/*
 * Implements PptItemDao on a RoomDatabase with prebuilt insert, delete and update adapters and two
 * shared delete statements, all created in the constructor and reused per call. Each write runs in
 * its own transaction, which commits only if nothing throws. Both reads run on the calling thread;
 * they map cursor columns by name into Ppt_Item objects and release the pooled query in finally.
 * The id-list delete builds its SQL at call time, because its placeholder count depends on the
 * list size.
 */
package com.velvatro.com.classnote.data.local.dao.chapter;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.velvatro.com.classnote.entity.chapter.Ppt_Item;

import java.util.ArrayList;
import java.util.List;

public class PptItemDao_Impl implements PptItemDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPpt_Item;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPpt_Item;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPpt_Item;

  /**
   * This statement backs delete(int) and removes every item of one chapter.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * This statement backs truncate and carries no parameter to bind.
   */
  private final SharedSQLiteStatement __preparedStmtOfTruncate;

  public PptItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPpt_Item = new EntityInsertionAdapter<Ppt_Item>(__db) {
      @Override
      public String createQuery() {
        // The eight columns, in this order, define bind indexes 1 to 8, which bind below must
        // follow exactly.
        return "INSERT OR REPLACE INTO `ppt_items`(`_id`,`page_num`,`file_name`,`md5`,`chapter_id`,`width`,`height`,`downloaded`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ppt_Item value) {
        // The key _id is a String, so like the other text fields it is bound as NULL when unset
        // instead of through bindString.
        if (value._id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value._id);
        }
        stmt.bindLong(2, value.page_num);
        if (value.file_name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.file_name);
        }
        if (value.md5 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.md5);
        }
        stmt.bindLong(5, value.chapter_id);
        stmt.bindLong(6, value.width);
        stmt.bindLong(7, value.height);
        final int _tmp;
        // downloaded is stored as 1 or 0, and the reads turn any non-zero value back into true.
        _tmp = value.downloaded ? 1 : 0;
        stmt.bindLong(8, _tmp);
      }
    };
    this.__deletionAdapterOfPpt_Item = new EntityDeletionOrUpdateAdapter<Ppt_Item>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by _id alone, so the chapter_id of the item passed in plays no part in
        // the deletion.
        return "DELETE FROM `ppt_items` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ppt_Item value) {
        if (value._id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value._id);
        }
      }
    };
    this.__updateAdapterOfPpt_Item = new EntityDeletionOrUpdateAdapter<Ppt_Item>(__db) {
      @Override
      public String createQuery() {
        // A constraint conflict aborts the statement with an exception, which leaves update's
        // transaction unmarked, so it rolls back.
        return "UPDATE OR ABORT `ppt_items` SET `_id` = ?,`page_num` = ?,`file_name` = ?,`md5` = ?,`chapter_id` = ?,`width` = ?,`height` = ?,`downloaded` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Ppt_Item value) {
        if (value._id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value._id);
        }
        stmt.bindLong(2, value.page_num);
        if (value.file_name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.file_name);
        }
        if (value.md5 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.md5);
        }
        stmt.bindLong(5, value.chapter_id);
        stmt.bindLong(6, value.width);
        stmt.bindLong(7, value.height);
        final int _tmp;
        _tmp = value.downloaded ? 1 : 0;
        stmt.bindLong(8, _tmp);
        // Index 9 is the WHERE key, taken from the same _id, so update cannot change an _id. A
        // null _id matches nothing, because _id = NULL is never true in SQL.
        if (value._id == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value._id);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from ppt_items where chapter_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfTruncate = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from ppt_items ";
        return _query;
      }
    };
  }

  @Override
  public void insert(Ppt_Item... items) {
    __db.beginTransaction();
    try {
      // REPLACE turns re-inserting a known _id into an overwrite of every column, and the
      // transaction keeps the batch all-or-nothing.
      __insertionAdapterOfPpt_Item.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Ppt_Item... items) {
    __db.beginTransaction();
    try {
      // handleMultiple deletes each element by its _id, and an item with no stored row affects
      // zero rows, without raising an error.
      __deletionAdapterOfPpt_Item.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(List<Ppt_Item> insert) {
    __db.beginTransaction();
    try {
      // This does the same as the varargs delete, but for a List; the whole list is removed in one
      // transaction.
      __deletionAdapterOfPpt_Item.handleMultiple(insert);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(Ppt_Item... items) {
    __db.beginTransaction();
    try {
      // Each element is updated by its _id, and an item with no matching row is skipped without
      // error.
      __updateAdapterOfPpt_Item.handleMultiple(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(int chapter_id) {
    // Acquiring before the transaction and releasing in finally puts the shared statement back
    // even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, chapter_id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void truncate() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfTruncate.acquire();
    __db.beginTransaction();
    try {
      // No argument is bound because this SQL has no placeholder.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfTruncate.release(_stmt);
    }
  }

  @Override
  public List<Ppt_Item> getPptItems(int chapter_id) {
    // Rows come back ordered by page_num, so list position follows page order; items stored as
    // pages 3, 1, 2 return as 1, 2, 3.
    final String _sql = "select * from ppt_items where chapter_id=? order by page_num";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chapter_id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfid = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPageNum = _cursor.getColumnIndexOrThrow("page_num");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      final int _cursorIndexOfChapterId = _cursor.getColumnIndexOrThrow("chapter_id");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfDownloaded = _cursor.getColumnIndexOrThrow("downloaded");
      // Presizing from getCount avoids regrowth, and a chapter with no items yields an empty list,
      // not null.
      final List<Ppt_Item> _result = new ArrayList<Ppt_Item>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Ppt_Item _item;
        _item = new Ppt_Item();
        _item._id = _cursor.getString(_cursorIndexOfid);
        _item.page_num = _cursor.getInt(_cursorIndexOfPageNum);
        _item.file_name = _cursor.getString(_cursorIndexOfFileName);
        _item.md5 = _cursor.getString(_cursorIndexOfMd5);
        _item.chapter_id = _cursor.getInt(_cursorIndexOfChapterId);
        _item.width = _cursor.getInt(_cursorIndexOfWidth);
        _item.height = _cursor.getInt(_cursorIndexOfHeight);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
        // For example, a stored 1 gives true and 0 gives false.
        _item.downloaded = _tmp != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Nothing reads the query after this method returns, so it goes back to the pool right away,
      // unlike the LiveData reads in ChapterDao_Impl.
      _statement.release();
    }
  }

  @Override
  public Ppt_Item getPptItem(int chapter_id, int page_num) {
    final String _sql = "select * from ppt_items where chapter_id=? and page_num=?";
    // The query reserves two placeholders, filled by chapter_id at index 1 and page_num at index 2
    // in the order they appear in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, chapter_id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, page_num);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfid = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfPageNum = _cursor.getColumnIndexOrThrow("page_num");
      final int _cursorIndexOfFileName = _cursor.getColumnIndexOrThrow("file_name");
      final int _cursorIndexOfMd5 = _cursor.getColumnIndexOrThrow("md5");
      final int _cursorIndexOfChapterId = _cursor.getColumnIndexOrThrow("chapter_id");
      final int _cursorIndexOfWidth = _cursor.getColumnIndexOrThrow("width");
      final int _cursorIndexOfHeight = _cursor.getColumnIndexOrThrow("height");
      final int _cursorIndexOfDownloaded = _cursor.getColumnIndexOrThrow("downloaded");
      final Ppt_Item _result;
      // If no row matches this chapter and page, the method returns null; if several match, only
      // the first is read.
      if(_cursor.moveToFirst()) {
        _result = new Ppt_Item();
        _result._id = _cursor.getString(_cursorIndexOfid);
        _result.page_num = _cursor.getInt(_cursorIndexOfPageNum);
        _result.file_name = _cursor.getString(_cursorIndexOfFileName);
        _result.md5 = _cursor.getString(_cursorIndexOfMd5);
        _result.chapter_id = _cursor.getInt(_cursorIndexOfChapterId);
        _result.width = _cursor.getInt(_cursorIndexOfWidth);
        _result.height = _cursor.getInt(_cursorIndexOfHeight);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDownloaded);
        _result.downloaded = _tmp != 0;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void delete(int chapter_id, List<String> ids) {
    // For three ids, the SQL becomes "delete from ppt_items where chapter_id=? and _id
    // in(?,?,?)". Here chapter_id is argument 1 and the ids are arguments 2 to 4.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("delete from ppt_items where chapter_id=");
    _stringBuilder.append("?");
    _stringBuilder.append(" and _id  in(");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled on every call, because the SQL text changes with the list size and
    // so cannot be one shared statement.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, chapter_id);
    _argIndex = 2;
    // Ids are bound in list order starting at index 2, right after chapter_id; a null entry is
    // bound as NULL and therefore matches no row.
    for (String _item : ids) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    // All binding is done before the transaction starts, so only the execution itself runs inside
    // it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
