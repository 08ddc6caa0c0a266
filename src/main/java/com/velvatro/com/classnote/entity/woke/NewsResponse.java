/*
 * One page of news items paired with an unread count.
 */
package com.velvatro.com.classnote.entity.woke;

import java.util.List;

public class NewsResponse {
    public List<News> data;
    public int unread_num;
}
