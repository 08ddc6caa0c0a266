/*
 * Serializable image record tied to a news id by number, holding a url and an index.
 */
package com.velvatro.com.classnote.entity.woke;

import java.io.Serializable;

public class Image implements Serializable {
    public int id;

    public int news_id;

    public String url;

    public int index;
}
