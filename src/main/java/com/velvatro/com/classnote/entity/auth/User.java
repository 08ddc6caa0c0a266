package com.velvatro.com.classnote.entity.auth;

/**
 * Cnote user profile, as the server returns it on login, registration and property changes.
 */
public class User {
    public int id;

    public String realName;

    public String nickName;

    //学号
    public String salaryNo;

    public String sex;

    public String email;

    public String phone;

    /**
     * Photo id, fetched through user/get-photo?id=.
     */
    public String photo;

    //所在单位
    public int unitId;

    public String unitName;
}
