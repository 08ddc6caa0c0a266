package com.velvatro.com.classnote.entity.course;

/**
 * Unit (school or department) offering a course; stored inside the courses table as unit_id and
 * unit_name. The spinners also use it as a plain id and name row.
 */
public class Unit {
    /**
     * Stored as the column unit_id. Renaming this field renames the column.
     */
    public int id;

    public String name;
}
