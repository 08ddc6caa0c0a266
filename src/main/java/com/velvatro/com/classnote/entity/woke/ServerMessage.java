/*
 * Minimal server answer: a success flag and a message string.
 */
package com.velvatro.com.classnote.entity.woke;

public class ServerMessage {
    public boolean success;

    public String msg;
}
