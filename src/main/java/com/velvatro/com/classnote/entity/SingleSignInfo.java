/*
 * Adds a `sign_in_info` record of type `SignInStudent.Info` to the inherited `SignInfo` fields.
 */
package com.velvatro.com.classnote.entity;

public class SingleSignInfo extends SignInfo {

    /**
     * sign_in_info : {"id":12,"sign_in_record_id":1,"sign_in_time":1523871820000,"sign_in_location":"down","sign_in_type":3,"photo_id":"","course_name":"固件软件设计技术","chapter_name":"微服务和Spring Cloud"}
     */

    public SignInStudent.Info sign_in_info;

}
