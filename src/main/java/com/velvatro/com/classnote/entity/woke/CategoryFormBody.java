/*
 * Push setting for one category, pairing its category_id with an int on/off flag.
 */
package com.velvatro.com.classnote.entity.woke;

public class CategoryFormBody {
    public int category_id;
    // 0 -0ff, 1 -on
    public int is_push;
}
