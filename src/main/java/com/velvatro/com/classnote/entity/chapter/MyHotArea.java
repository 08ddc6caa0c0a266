package com.velvatro.com.classnote.entity.chapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The key areas the user marked in one chapter; id and name are the chapter's.
 */
public class MyHotArea {
    public int id;

    public String name;

    /**
     * Starts as an empty list, so code that builds a MyHotArea can add areas at once.
     */
    public List<HotArea> key_areas = new ArrayList<>();

    public static class HotArea {
        public int id;

        /**
         * The slide page the area is on.
         */
        public int page_num;

        public String label;
    }
}
