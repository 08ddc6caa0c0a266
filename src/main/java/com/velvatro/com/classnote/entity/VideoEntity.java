package com.velvatro.com.classnote.entity;

/**
 * Video post; pubdate is a formatted string, not epoch milliseconds.
 */
public class VideoEntity {

    /**
     * id : 2
     * title : 嘻嘻
     * content : 脑残专用
     * pubdate : 2018-04-13 08:44:13
     * authorid : 3
     * author_role : 3
     */


    public int id;

    public String title;
    public String content;
    public String pubdate;
    public int authorid;
    public String author;
    public int author_role;
}
