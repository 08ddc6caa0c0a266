/*
 * Login result read by Gson: the access token, its expiry, profile fields, unread push messages,
 * scores, a sign-in flag and preference flags.
 */
package com.velvatro.com.classnote.entity.woke.auth;

import com.velvatro.com.classnote.entity.woke.UnreadPushMessage;
import com.velvatro.com.classnote.entity.woke.UserScore;
import com.google.gson.annotations.SerializedName;

public class Token {
    /**
     * Gson reads the JSON key access_token into accessToken; every other field uses its own name
     * as the key.
     */
    @SerializedName("access_token")
    public String accessToken;

    public long expire_at;

    public String email;

    public String mobile;

    public String name;

    public int id;
    //---------------------用户信息---------------------
    public String nickname;

    public String sex;

    public String photo;

    public String sign;
    public int status;

    public String stuNo;

    //老生消息
    public UnreadPushMessage message;

    public long forbidden_time;
    //勤学分
    public int scores_get;
    //消耗分
    public int scores_used;

    public int score;
    // 每日首次登陆
    public boolean is_sign_in;
    //等级(级别)
    public int currentScore;
    /**
     * Nested score snapshot, alongside the flat score fields above.
     */
    public UserScore current_info;

    // 推荐(1:、推荐；0：不推荐)
    public int is_receive_hot_news;
    // 偏好排序(1： 不进行排序；0：进行排序)
    public int is_optimize_preference;
    // 类目状态
    public int state;

}
