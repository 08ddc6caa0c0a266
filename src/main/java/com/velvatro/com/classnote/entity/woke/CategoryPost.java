/*
 * Preference payload with two int flags and a list of per-category push settings.
 */
package com.velvatro.com.classnote.entity.woke;

import java.util.List;

public class CategoryPost {
    public int is_receive_hot_news;

    public int is_optimize_preference;

    public List<CategoryFormBody> category_list;
}
