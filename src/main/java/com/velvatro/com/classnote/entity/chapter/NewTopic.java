package com.velvatro.com.classnote.entity.chapter;

/**
 * Answer to publishing a question; callers only check that one came back.
 */
public class NewTopic {
}
