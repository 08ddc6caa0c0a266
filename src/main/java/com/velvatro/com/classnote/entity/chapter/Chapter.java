package com.velvatro.com.classnote.entity.chapter;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * A chapter (one class session) of a course, as the server lists it and as the chapters table
 * keeps it. Serializable, because screens hand it on in a Bundle as "chapter_name".
 */
@Entity(tableName = "chapters")
public class Chapter implements Serializable {
    /**
     * The server's chapter id is the row key, so the table keeps one row per chapter.
     */
    @PrimaryKey
    public int id;

    public String name;

    public int course_id;

    public boolean has_ppt;

    //课件页数
    public int ppt_count;

    public String teacher;

    //首页课件图片id
    public String thumbnail;

    public int video_num;
}
