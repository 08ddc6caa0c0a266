/*
 * Three string fields, with publish_time kept as text rather than a number.
 */
package com.velvatro.com.classnote.entity.woke;

/**
 * 管理员消息
 */
public class Inform {
    public String title;

    public String content;

    public String publish_time;
}
