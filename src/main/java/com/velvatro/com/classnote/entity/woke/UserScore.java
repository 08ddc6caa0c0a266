/*
 * Serializable score snapshot with a level and three counters, nested under current_info in User
 * and Token.
 */
package com.velvatro.com.classnote.entity.woke;

import java.io.Serializable;

public class UserScore implements Serializable {

    public int level;

    public int score;

    public int scores_get;

    public int scores_used;

}
