package com.velvatro.com.classnote.entity.chapter;

/**
 * Reminders to the teacher to upload slides: seq is the user's own place (0 if not reminded),
 * count how many reminded so far.
 */
public class ReMindState {
    /**
     * When seq is not 0, the user has already reminded.
     */
    public int seq;

    public int count;

    public boolean anonymous;
}
