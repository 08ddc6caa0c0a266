/*
 * Single error entry taken from a failed login's message.
 */
package com.velvatro.com.classnote.data.auth;

public class ResponseMessage {
    public boolean success;
    public String message;
}
