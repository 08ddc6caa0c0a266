/*
 * Plain holder of four public int fields: three ids and a status.
 */
package com.velvatro.com.classnote.model.ClassNote;

public class HotAreaStatus {
    public int id;
    public int key_area_id;
    public int user_id;
    public int status;
}
