/*
 * Pairs a topic string with a local `File`.
 */
package com.velvatro.com.classnote.entity;

import java.io.File;

public class VideoSenEntity {
    public String topic;
    public File file;
}
