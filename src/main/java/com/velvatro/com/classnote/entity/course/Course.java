package com.velvatro.com.classnote.entity.course;

import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

/**
 * A course, as the server lists it and as the courses table keeps it. term and unit are
 * flattened into term_* and unit_* columns; current_chapter is only held in memory.
 */
@Entity(tableName = "courses")
public class Course {
    /**
     * The server's course id is the row key, so the table keeps one row per course.
     */
    @PrimaryKey
    public int id;

    public String name;

    public String teacher;

    public int student_count;

    //未读的讨论数
    public int unread_topic_count;

    public String content;

    public int start_week;

    public int end_week;

    //课程编号
    public String ustc_id;

    public String schedule;

    /**
     * The user's state in the course: 0 not joined, 1 joined, 2 or 3 a join request waiting.
     */
    public int status;

    public String join_code;

    //学分
    public float credit;

    /**
     * If term is null, its term_ columns are stored as null, and it reads back as null.
     */
    @Embedded(prefix = "term_")
    public Term term;

    @Embedded(prefix = "unit_")
    public Unit unit;

    /**
     * Not stored in the table, so a course loaded from the database has this as null.
     */
    @Ignore
    public TheChapter current_chapter;

    /**
     * The chapter the course is at now; first_image_id is the id of its first slide image.
     */
    public static class TheChapter {
        public int id;

        public String name;

        public String teacher;

        public String first_image_id;
    }
}
