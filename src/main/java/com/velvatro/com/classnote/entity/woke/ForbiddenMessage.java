/*
 * Plain field holder; punish_score and publish_time are strings while punish_time, is_talking and
 * delete_user are ints.
 */
package com.velvatro.com.classnote.entity.woke;

/**
 * 推送禁言消息
 */
public class ForbiddenMessage {
    public String title;

    public String punish_score;

    public int punish_time;

    public String publish_time;

    public int is_talking;

    public int delete_user;
}
