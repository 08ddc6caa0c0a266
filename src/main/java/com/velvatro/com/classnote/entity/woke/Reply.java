/*
 * Reply that can nest: first_reply holds another Reply, and category_list starts as an empty list
 * rather than null.
 */
package com.velvatro.com.classnote.entity.woke;

import java.util.ArrayList;
import java.util.List;

public class Reply {
    public int id;

    public User creator;

    public String content;

    public long publish_time;

    public List<Category> category_list = new ArrayList<Category>();

    public int reply_id;

    public int news_id;

    public String news_title;

    public String publish_user;

    public int reply_num;

    public int support_num;

    /**
     * Flag types are mixed: is_support and is_Anonymous are booleans while is_delete is an int.
     */
    public boolean is_support;

    public int is_delete;

    public boolean is_Anonymous;
    // 再次被回答的能力
    public int help_seeking_score;

    // 点击社交的回答，下方第一个回答
    public Reply first_reply;

    public int to_id;
    public String to_name;
}
