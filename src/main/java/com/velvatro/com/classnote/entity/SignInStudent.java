/*
 * Extends `Student` with a photo, sign-in flags and a nested sign-in record. `SingleSignInfo`
 * reuses the `Info` type.
 */
package com.velvatro.com.classnote.entity;

import com.velvatro.com.classnote.entity.chapter.Student;

public class SignInStudent extends Student{

    /**
     * photo :
     * sign_in_info : {"id":10,"sign_in_record_id":3,"sign_in_time":1523691018000,"sign_in_location":"down","sign_in_type":3,"photo_id":"","course_name":"嘤嘤嘤11","chapter_name":"分数"}
     * has_signed_in : true
     */

    public String photo;
    public Info sign_in_info;
    public boolean has_signed_in;
    public boolean cmet_signed_up;
    /**
     * `Info` is a non-static inner class, so creating one in code needs an enclosing
     * `SignInStudent` instance.
     */
    public class Info {
        /**
         * id : 10
         * sign_in_record_id : 3
         * sign_in_time : 1523691018000
         * sign_in_location : down
         * sign_in_type : 3
         * photo_id :
         * course_name : 嘤嘤嘤11
         * chapter_name : 分数
         */

        public int id;
        public int sign_in_record_id;
        public long sign_in_time;
        public String sign_in_location;
        public int sign_in_type;
        public String photo_id;
        public String course_name;
        public String chapter_name;
        /**
         * Not in the sample JSON above, so it stays null whenever the payload omits it.
         */
        public String teacher_name;
    }
}
