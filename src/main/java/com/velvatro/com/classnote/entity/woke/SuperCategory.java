/*
 * Category group whose child list Gson maps to the JSON key categoryList; it keeps the id-only
 * equality of its base.
 */
package com.velvatro.com.classnote.entity.woke;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SuperCategory extends BaseCategory {
    @SerializedName("categoryList")
    public List<Category> category_list = new ArrayList<Category>();
}
