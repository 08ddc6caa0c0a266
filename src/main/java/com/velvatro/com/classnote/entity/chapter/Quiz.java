package com.velvatro.com.classnote.entity.chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A quiz question of a chapter with its choices; selections holds the user's submitted answer
 * and is empty while unanswered.
 */
public class Quiz {
    public Question Question;

    public List<Choice> Choices;

    public List<Selection> selections = new ArrayList<>();

    public static class Question {
        public int id;

        public int chapter_id;

        /**
         * 1 single choice, otherwise multiple choice.
         */
        public int type;

        public String content;
    }

    public static class Choice {
        public int id;

        /**
         * 0-based, shown as A, B, C...
         */
        public int seq;

        public String content;
    }

    /**
     * One answer, as submitted: the chosen choice ids of a question.
     */
    public static class Selection {
        public int chapter_id;

        public int quiz_question_id;

        /**
         * A single-choice answer holds one id, a multiple-choice answer one or more.
         */
        public List<Integer> quiz_choice_ids = new ArrayList<>();
    }
}
