/*
 * Serializable user profile with contact and profile text, a nested UserScore in current_info, and
 * int score counters and activity counts.
 */
package com.velvatro.com.classnote.entity.woke;

import java.io.Serializable;

public class User implements Serializable {
    //---------------------userFormBody----------------------
    public int id;

    public String photo;

    public String sign;

    public String nickname;

    public String email;

    public String mobile;

    //社交问答等级
    public UserScore current_info;
    //-----------------------------------------------------------

    public String name;

    public String sex;

    public String degree;
    // 勤学分
    public int scores_get;
    // 消耗分
    public int scores_used;

    /**
     * score, scores_get and scores_used sit beside current_info, which holds fields of the same
     * names in UserScore.
     */
    public int score;
    // 等级(级数)
    public int currentScore;
    //课表年级
    public String year;


    // 修为分
    public int help_num;

    public int talking_num;

    public int news_num;
    public String stuNo;

    public boolean is_follow;
}
