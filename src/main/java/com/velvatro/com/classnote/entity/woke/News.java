/*
 * Serializable news item with text and HTML content, a creator, counters, flags, and the score,
 * location, timing and heat fields used by help posts. Both lists start as empty ArrayLists, so
 * code that reads them can iterate without a null check unless something later replaces them with
 * null.
 */
package com.velvatro.com.classnote.entity.woke;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class News implements Serializable {
    public int id;

    public String title;

    public String content;

    public String html_content;

    public String kind;

    /**
     * publish_time, deadline and help_end_time are longs here, unlike the string times in Inform
     * and ForbiddenMessage.
     */
    public long publish_time;

    public User creator;

    public List<Category> category_list = new ArrayList<Category>();

    public List<Image> image_list = new ArrayList<Image>();

    public int reply_num;

    public int support_num;

    public int is_satisfied;

    /**
     * Set explicitly to 0, the same as the int default.
     */
    public int is_top = 0;

    public boolean is_support;

    public boolean is_fav;

    public int page_view;

    public int load_num;

    public int creator_type;

    public long deadline;

    public String source;

    public int is_limit;

    //社交问答帮助分数
    public int help_score;

    public int is_talking;
    //社交问答求助结束时间
    public long help_end_time;
    // 社交问答纬度
    public double latitude;
    // 社交问答经度
    public double longitude;
    // 用户对该求助贴的关注状态
    public boolean is_follow;
    // 求助贴的热度
    public float hot;
}
