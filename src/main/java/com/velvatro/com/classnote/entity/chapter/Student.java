package com.velvatro.com.classnote.entity.chapter;

/**
 * A student of a course.
 */
public class Student {
    public int id;

    public String realName;

    //学号
    public String salaryNo;

    /**
     * Holds only the unit's name, with no unit id as User keeps.
     */
    public String unitName;
}
