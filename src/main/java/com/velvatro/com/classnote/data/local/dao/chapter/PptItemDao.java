/*
 * Declares Room data access for ppt_items rows, each linked to a chapter by chapter_id and keyed
 * by the string _id. Writes cover entity batches, every item of one chapter, chosen ids within one
 * chapter, or the whole table. The reads are plain synchronous calls, not LiveData, and return a
 * chapter's items in page order or the item on one page.
 */
package com.velvatro.com.classnote.data.local.dao.chapter;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.velvatro.com.classnote.entity.chapter.Ppt_Item;

import java.util.List;

@Dao
public interface PptItemDao {

    /**
     * An item whose _id already exists is overwritten as a whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Ppt_Item... items);

    @Delete
    void delete(Ppt_Item... items);

    @Update
    void update(Ppt_Item... items);

    @Query("delete from ppt_items where chapter_id=:chapter_id")
    void delete(int chapter_id);

    /**
     * The ids list expands to one placeholder per element, and an item is removed only if it also
     * belongs to chapter_id.
     */
    @Query("delete from ppt_items where chapter_id=:chapter_id and _id  in(:ids)")
    void delete(int chapter_id,List<String> ids);

    /**
     * With no WHERE clause, this clears the items of every chapter at once.
     */
    @Query("delete from ppt_items ")
    void truncate();

    @Query("select * from ppt_items where chapter_id=:chapter_id order by page_num")
    List<Ppt_Item> getPptItems(int chapter_id);

    /**
     * When the chapter has no row for that page, the result is null.
     */
    @Query("select * from ppt_items where chapter_id=:chapter_id and page_num=:page_num")
    Ppt_Item getPptItem(int chapter_id,int page_num);

    @Delete
    void delete(List<Ppt_Item> insert);
}
