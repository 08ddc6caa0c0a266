package com.velvatro.com.classnote.entity.auth;

import com.velvatro.com.classnote.entity.UnreadCnotePushMessage;

/**
 * Login answer of the cnote server: the bearer token, the signed-in user and the course notices
 * that arrived while the user was away.
 */
public class Token {
    /**
     * The token the image loader also sends (see AuthImageLoader).
     */
    public String accessToken;

    public User user;

    //未读的课程通知
    public UnreadCnotePushMessage message;
}
