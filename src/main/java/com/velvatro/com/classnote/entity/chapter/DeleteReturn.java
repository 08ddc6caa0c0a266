package com.velvatro.com.classnote.entity.chapter;

/**
 * Answer to deleting a question or an answer.
 */
public class DeleteReturn {
    /**
     * Left false when the field is missing from the answer.
     */
    public boolean success;
}
