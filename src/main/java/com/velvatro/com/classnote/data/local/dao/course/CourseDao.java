/*
 * Declares the writes and reads on the courses table: batch inserts that replace clashing rows,
 * deletes by entity or by id, updates, clearing the whole table, and observable queries for all
 * courses or for one id.
 */
package com.velvatro.com.classnote.data.local.dao.course;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.velvatro.com.classnote.entity.course.Course;

import java.util.List;

@Dao
public interface CourseDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Course... course);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(List<Course> courses);

    @Delete
    void delete(Course... courses);

    @Update
    void update(Course... courses);

    @Query("delete from courses ")
    void truncate();

    @Query("delete from courses where id=:id")
    void delete(int id);

    /**
     * Both queries return LiveData, so observers get a fresh result whenever the courses table
     * changes.
     */
    @Query("select * from courses ")
    LiveData<List<Course>> getCourses();

    @Query("select * from courses where id=:id")
    LiveData<Course> getCourse(int id);
}
