/*
 * Holds one course notice: course name, content, sender and a `long` creation time.
 */
package com.velvatro.com.classnote.entity;

public class Notice {

    /**
     * course_name : jjj
     * content : 车间差评发你心里头v
     * created_at : 1524384890000
     */

    public String course_name;
    public String content;
    public String sender;
    public long created_at;
}
