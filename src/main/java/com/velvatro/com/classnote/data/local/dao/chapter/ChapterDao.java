/*
 * Declares the Room data-access contract for the chapters table. It supports batch writes of
 * Chapter entities and deletion by course or by id. Its two reads return LiveData, so callers
 * observe one course's chapters, or a single chapter, rather than fetching them once.
 */
package com.velvatro.com.classnote.data.local.dao.chapter;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.velvatro.com.classnote.entity.chapter.Chapter;

import java.util.List;

@Dao
public interface ChapterDao {

    /**
     * When the primary key already exists, the old row is replaced instead of the insert failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Chapter... chapters);

    @Delete
    void delete(Chapter... chapters);

    @Update
    void update(Chapter... chapters);

    /**
     * Despite its name, this removes only the chapters of the given course, not the whole table.
     */
    @Query("delete from chapters where course_id=:course_id")
    void truncate(int course_id);

    @Query("delete from chapters where id=:id")
    void delete(int id);

    /**
     * Any matching rows come back as a list that is refreshed whenever the chapters table changes.
     */
    @Query("select * from chapters where course_id=:course_id")
    LiveData<List<Chapter>> getChapters(int course_id);

    @Query("select * from chapters where id=:id")
    LiveData<Chapter> getChapter(int id);
}
