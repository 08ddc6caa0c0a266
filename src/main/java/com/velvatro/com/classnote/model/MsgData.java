package com.velvatro.com.classnote.model;

/**
 * One message of the robot chat: its text, when it was made (milliseconds), the avatar drawable
 * shown beside it and its type, TYPE_RECEIVED (33) for the robot's answers or TYPE_SENT (34) for
 * the user's questions.
 */
public class MsgData {
    public static final int TYPE_RECEIVED = 33;
    public static final int TYPE_SENT = 34;

    private String msg;
    private long timeStamp;
    private int profile_res;
    private int msgType;

    /**
     * msgType is expected to be TYPE_SENT or TYPE_RECEIVED, though nothing here checks it.
     * profile_res is a drawable resource id, not a URL.
     */
    public MsgData(String msg, long timeStamp, int profile_res, int msgType) {
        this.msg = msg;
        this.timeStamp = timeStamp;
        this.profile_res = profile_res;
        this.msgType = msgType;
    }

    public String getMsg() {
        return msg;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public int getProfile_res() {
        return profile_res;
    }

    public int getMsgType() {
        return msgType;
    }
}
