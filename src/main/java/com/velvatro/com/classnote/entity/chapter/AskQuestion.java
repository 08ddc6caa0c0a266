package com.velvatro.com.classnote.entity.chapter;

import com.velvatro.com.classnote.BuildConfig;

import java.io.Serializable;

/**
 * A question (topic) of the course Q&A board, as the server lists it. Serializable, because it is
 * handed on in a Bundle as "askQuestion".
 */
public class AskQuestion implements Serializable {
    public int id;

    public int courseid;

    public String course_name;

    public String chapter_name;

    public String content;

    public String author;

    public int authorid;

    /**
     * 3 marks a teacher.
     */
    public int author_role;

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public String pubdate;

    //点赞数
    public int upcount;

    public int commentcount;

    /**
     * 1: only the teacher sees it.
     */
    public int whosee;

    public boolean unread;

    /**
     * Image path on the server; getImageurl() gives the URL to load.
     */
    public String imageurl;

    public String video_url;

    /**
     * Set on the client when the question is opened from its video.
     */
    public boolean video;

    /**
     * Draft of the answer being typed, kept on the client.
     */
    public String comments;

    //在课件上的位置
    public double posX;

    public double posY;

    /**
     * The image URL: a full URL is kept as it is, a path is taken from the cnote server.
     */
    public String getImageurl() {
        // Null stays null. The "http" prefix also covers "https".
        if (imageurl == null || imageurl.startsWith("http")) {
            return imageurl;
        }
        // The path's leading slash is dropped before joining. For example, "/upload/1.jpg" becomes
        // API_ENDPOINT + "upload/1.jpg".
        return BuildConfig.API_ENDPOINT + (imageurl.startsWith("/") ? imageurl.substring(1) : imageurl);
    }
}
