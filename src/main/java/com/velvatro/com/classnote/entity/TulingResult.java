/*
 * Holds a chat reply: an `intent` block, a list of `results` whose `values` hold text or a URL,
 * plus several plain descriptive fields.
 */
package com.velvatro.com.classnote.entity;

import java.util.List;

public class TulingResult {
    public class Values{
        public String text;
        public String url;
    }
    public class Result{
        public int groupType;
        public String resultType;
        public Values values;
    }
    public class GetData{
        public String actionName;
        public int code;
        public String intentName;
        public String sign_in_time;
    }


    public GetData intent;
    public List<Result> results;
    public int id;
    public String name;
    public String intro;
    public int type;
    public String content;
    public String createDate;
}
