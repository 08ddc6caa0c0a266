package com.velvatro.com.classnote.entity.chapter;

/**
 * The user's feedback on a chapter; id 0 means it was never saved. content is the JSON string of
 * FeedBack.Content.
 */
public class FeedBackString {
    public int id;

    public int chapter_id;

    //总评分
    public int star;

    public String content;
}
