package com.velvatro.com.classnote.entity.course;

/**
 * Teaching term of a course; stored inside the courses table as term_id and term_name.
 */
public class Term {
    /**
     * Stored as the column term_id. Renaming this field renames the column.
     */
    public int id;

    public String name;
}
