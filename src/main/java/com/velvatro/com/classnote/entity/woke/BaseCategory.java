/*
 * Category identity for both subclasses: equals and hashCode use only id and the exact runtime
 * class, so name and selected never affect equality.
 */
package com.velvatro.com.classnote.entity.woke;

public class BaseCategory {
    public int id;

    public String name;

    public int selected;

    @Override
    public boolean equals(Object o) {
        if (o!=null && getClass()==o.getClass()) {
            BaseCategory other = (BaseCategory)o;
            return this.id == other.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
