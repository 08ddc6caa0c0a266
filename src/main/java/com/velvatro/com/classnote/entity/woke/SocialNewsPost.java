/*
 * News post payload extended with a help score and the poster's latitude and longitude.
 */
package com.velvatro.com.classnote.entity.woke;

public class SocialNewsPost extends NewsPost {
    // 帮助分数
    public int help_score;
    // 用户的纬度
    public double latitude;
    // 用户的经度
    public double longitude;
}
