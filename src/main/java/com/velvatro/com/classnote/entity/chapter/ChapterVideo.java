package com.velvatro.com.classnote.entity.chapter;

/**
 * A video attached to a chapter; uploadDate is in seconds.
 */
public class ChapterVideo {
    public String video_name;

    //上传者
    public String owner_name;

    /**
     * In seconds, not milliseconds. Multiply by 1000 before using it with java.util.Date.
     */
    public long uploadDate;

    public String cover_url;

    public String video_url;
}
