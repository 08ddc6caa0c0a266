/*
 * Holds the list of unread course notices from a push message.
 */
package com.velvatro.com.classnote.entity;

import java.util.List;

public class UnreadCnotePushMessage {
    public List<Notice> course_notices;

}
