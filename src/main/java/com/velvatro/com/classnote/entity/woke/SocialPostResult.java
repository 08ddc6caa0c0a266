/*
 * Result bundle with a news id, its satisfied flag and the list of replies, using camelCase names.
 */
package com.velvatro.com.classnote.entity.woke;

import java.util.List;

public class SocialPostResult {
    public int newsId;

    public int isSatisfied;

    public List<Reply> replies;
}
