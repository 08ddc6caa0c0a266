/*
 * Collects the string tags that name message kinds. `SOURCE` retention drops the annotation after
 * compiling, but its constants stay usable as ordinary strings.
 */
package com.velvatro.com.classnote.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MessageType {

    String EMPTY = "empty";

    String WIFIPERMISSION = "wifi-permission";

    String LOCATIONPERMISSION = "location-permission";

    String COURSENOTICE = "course-notice";

    /**
     * This value is `CLASSSIGNIN`'s value followed by `/sign-in-with-photo`, so the two tags share
     * a prefix.
     */
    String CLASSSIGN = "class-sign-in/sign-in-with-photo";

    String CLASSSIGNIN = "class-sign-in";

    String LOCATIONNOTOPEN = "location-not-open";

    String QUESTION_NEWS = "question-news";

    String SOCIAL_REPLY = "woke-help-reply";

    String WOKE_NEWS = "woke-news";

    String WOKE_REPLY = "woke-reply";

    String WOKE_NOTICE = "woke-notice";

    String APPMSG = "appmsg";

    String WOKE_FORBIDDEN = "woke-forbidden";

    String QUESTION_REPLY = "question-reply";

    String PONG = "pong";
}
