package com.velvatro.com.classnote.entity.woke;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建消息
 *
 */
public class NewsPost {
    /**
     * kind is an int here but a String in News.
     */
    public int kind;

    public int id;

    public String title;

    public String content;

    /**
     * Starts empty, so images can be added at once.
     */
    public List<ImagePost> image_list = new ArrayList<ImagePost>();
    //1-add 0-update
    public int publish_type;
    //1-将手动类别置前, 0-按优先级排序
    public int is_category;
    //comma separated catgory ids
    public String first_cid;
    //comma separated catgory ids
    public String second_cid;

    public long deadline;

    public String source;

    public int is_limit;

    public int creator_type;

    // 求助贴的默认禁言段设置
    public int is_talking;
}
