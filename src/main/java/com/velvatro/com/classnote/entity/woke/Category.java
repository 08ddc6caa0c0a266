/*
 * Serializable category that keeps the id-only equality of its base and adds a description, kind,
 * state, a use count and two int flags.
 */
package com.velvatro.com.classnote.entity.woke;

import java.io.Serializable;

public class Category extends BaseCategory implements Serializable {
    public String desc;

    public int kind;

    public int state;

    public int use_num;

    public int is_show_nickname;

    public int is_push;
}
