package com.velvatro.com.classnote.entity;

/**
 * Summary of one sign-in session, with times in epoch milliseconds.
 */
public class SignInfo {

    /**
     * id : 1
     * chapter_id : 200
     * chapter_name : 微服务和Spring Cloud
     * start_time : 1523601375925
     * timeout : 46920
     * course_id : 1
     * course_name : 固件软件设计技术
     * stop_time : 1523607829986
     * is_active : false
     * have_signed_in : true
     * auto_signed_in_count : 0
     * students_signed_in_count : 1
     * cmet_signed_up_count : 0
     */

    public int id;
    public int chapter_id;
    public int course_id;
    public String chapter_name;
    public long start_time;
    /**
     * Stored as an int, while start_time and stop_time are longs.
     */
    public int timeout;
    public String course_name;
    public String teacher_name;
    public int teacher_user_id;
    public long stop_time;
    public boolean is_active;
    public boolean have_signed_in;
    public int auto_signed_in_count;
    public int students_signed_in_count;
    public int cmet_signed_up_count;
}
