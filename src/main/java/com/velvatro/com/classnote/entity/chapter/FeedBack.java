package com.velvatro.com.classnote.entity.chapter;

import java.util.List;

/**
 * Chapter feedback; its content travels as a JSON string (see FeedBackString) that reads into
 * Content.
 */
public class FeedBack {
    /**
     * {"items":[4.5,4.0,3.5,5.0],"detail":"...","anonymous":false}
     */
    public static class Content {
        public String detail;

        //四项评分
        public List<Float> items;

        public boolean anonymous;
    }
}
