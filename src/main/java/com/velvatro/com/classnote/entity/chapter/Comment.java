package com.velvatro.com.classnote.entity.chapter;

/**
 * An answer to a question, as the server lists it and as it is sent as the "comment" JSON.
 */
public class Comment {
    public int id;

    /**
     * The id of the AskQuestion this comment answers.
     */
    public int questionid;

    public String content;

    public String author;

    public int authorid;

    /**
     * 3 marks a teacher.
     */
    public int author_role;

    /**
     * 1 anonymous, 0 not.
     */
    public int anonymous;

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public String pubdate;

    public int upcount;

    public int downcount;

    public int vote_up_count;

    public int vote_down_count;
}
