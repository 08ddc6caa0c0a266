/*
 * Upload entry for one image, holding its data as a string together with its index.
 */
package com.velvatro.com.classnote.entity.woke;

public class ImagePost {
    public String data;
    public int index;
}
