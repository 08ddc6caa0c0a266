package com.velvatro.com.classnote.entity.auth;

/**
 * Registration form of a student account.
 */
public class RegisterBody {
    public String username;

    public String realName;

    public String nickName;

    public String password;

    /**
     * unit_id and unit_name name the same unit, as a Unit row does.
     */
    public int unit_id;

    public String unit_name;

    //学号
    public String salaryNo;

    public String phone;

    //短信验证码
    public String mobile_code;
}
