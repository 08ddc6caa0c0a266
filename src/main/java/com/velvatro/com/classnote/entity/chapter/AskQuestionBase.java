package com.velvatro.com.classnote.entity.chapter;

/**
 * A new question asked on a slide, sent as the "topic" JSON; imageurl holds the Base64 of the
 * screenshot.
 */
public class AskQuestionBase {
    public int authorid;

    public String author;

    public int whosee;

    public int termid;

    public int courseid;

    public int chapterid;

    public String ppt_page_id;

    //在课件上的位置
    public double posX;

    public double posY;

    /**
     * 1 anonymous, 0 not.
     */
    public int anonymous;

    public String content;

    //提问对象
    public int asktoid;

    public String askto;

    /**
     * The screenshot itself as Base64, unlike AskQuestion.imageurl, which is a path or URL.
     */
    public String imageurl;
}
