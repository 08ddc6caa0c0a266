/*
 * Holds a sign-in query reply with `message`, a `success` flag and a nested sign-in record. Inside
 * that record, `record_info` keeps its `start_time` as a `String`.
 */
package com.velvatro.com.classnote.entity;

public class StudentignInfo {
    public class TheInfo{
        public int id;
        public int sign_in_record_id;
        public long sign_in_time;
        public String sign_in_location;
        public String photo_id;
        public int sign_in_type;
        public int student_user_id;
        public class Record{
            public int id;
            public String start_time;
            public String chapter_name;
        }
        public Record record_info;
    }


    /**
     * message : 查询成功
     * success : true
     */

    public String message;
    public boolean success;
    public TheInfo sign_in_info;
}
