/*
 * Holds the fields of an error body: `message`, `status`, `name`, `code` and `type`.
 */
package com.velvatro.com.classnote.entity;

public class Forbidden {
    public String message;
    public int status;
    public String name;
    public int code;
    public String type;
}
