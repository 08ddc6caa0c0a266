package com.velvatro.com.classnote.entity.chapter;

/**
 * A question id in list order; the questions themselves are fetched by these ids.
 */
public class QuestionSort {
    /**
     * Only the id. Order comes from the position in the list.
     */
    public int id;
}
