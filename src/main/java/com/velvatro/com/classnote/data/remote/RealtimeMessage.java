/*
 * Holds the fields of a real-time message as public mutable fields with no logic. The nested
 * Message carries only content and type.
 */
package com.velvatro.com.classnote.data.remote;

public class RealtimeMessage {

    public String app;
    public long timestamp;

    public String content;
    public String type;

    public static class Message{
        public String content;
        public String type;
    }

}
