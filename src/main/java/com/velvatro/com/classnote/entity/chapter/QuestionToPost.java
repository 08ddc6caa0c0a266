package com.velvatro.com.classnote.entity.chapter;

/**
 * A question published to a course, sent as the "topic" JSON; imageurl holds the Base64 of the
 * picture and videourl the name of the uploaded video.
 */
public class QuestionToPost {
    public int course_id;

    /**
     * A boolean here, while AskQuestionBase uses the int anonymous.
     */
    public boolean is_anonymous;

    public String content;

    //提问对象
    public int asktoid;

    public String askto;

    public int whosee;

    public String imageurl;

    public String videourl;
}
