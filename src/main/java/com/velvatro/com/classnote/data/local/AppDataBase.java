/*
 * Room database that holds courses, chapters and ppt items at schema version 1, kept as one static
 * instance. init builds it from the Application context the first time and returns true, and later
 * calls return false. getInstance returns null until init has run.
 */
package com.velvatro.com.classnote.data.local;

import android.app.Application;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import com.velvatro.com.classnote.data.local.dao.chapter.ChapterDao;
import com.velvatro.com.classnote.data.local.dao.chapter.PptItemDao;
import com.velvatro.com.classnote.data.local.dao.course.CourseDao;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.chapter.Ppt_Item;
import com.velvatro.com.classnote.entity.course.Course;

@Database(entities = {Course.class, Chapter.class, Ppt_Item.class}, version = 1)
abstract public class AppDataBase extends RoomDatabase {
    private static AppDataBase db = null;

    public abstract ChapterDao chapterDao();

    public abstract CourseDao courseDao();

    public abstract PptItemDao pptDao();

    public static boolean init(Application app) {
        if (db == null) {
            db = Room.databaseBuilder(app.getApplicationContext(), AppDataBase.class, "roomdb-cnote-new").build();
            return true;
        }
        return false;
    }

    public static AppDataBase getInstance() {
        return db;
    }

    // The static reference is kept after closing, so init will not build a new instance
    // afterwards.
    public static void Close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
    }
}
