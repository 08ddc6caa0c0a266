package com.velvatro.com.classnote.entity.chapter;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * One slide image of a chapter. The server gives _id and page_num; file_name, width, height and
 * downloaded are filled once the image is saved under Info.PPT_PATH.
 */
@Entity(tableName = "ppt_items")
public class Ppt_Item {
    /**
     * The row key is _id alone, so one _id has one row even though equals also compares
     * chapter_id.
     */
    @PrimaryKey
    @NonNull
    public String _id;

    public int page_num;

    public String file_name;

    public String md5;

    public int chapter_id;

    public int width;

    public int height;

    /**
     * Stays false until the image is saved and file_name, width and height are filled.
     */
    public boolean downloaded;

    /**
     * The same slide: equal _id in the same chapter. The other fields are left out, so a server
     * item matches its local row before the local details are copied onto it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Ppt_Item)) return false;
        Ppt_Item item = (Ppt_Item) o;
        return chapter_id == item.chapter_id && (_id == null ? item._id == null : _id.equals(item._id));
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so items can be used as keys of hash-based sets
        // and maps.
        return 31 * (_id == null ? 0 : _id.hashCode()) + chapter_id;
    }
}
