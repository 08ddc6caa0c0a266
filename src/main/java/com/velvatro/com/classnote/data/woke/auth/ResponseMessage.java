/*
 * Plain holder pairing a success flag with a message text.
 */
package com.velvatro.com.classnote.data.woke.auth;

public class ResponseMessage {

    public boolean success;
    public String message;

}
