/*
 * Parses a JSON array into Note objects with one shared Gson instance and list type token, then
 * calls resetDefinition on each so its Shape is built from its definition XML.
 */
package com.velvatro.com.classnote.model.ClassNote;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * @#file NoteFactory.java
 *
 * 笔记解析工厂类
 */

public class NoteFactory {
    private static Gson gson = new Gson();
	private static Type t = new TypeToken<List<Note>>(){}.getType();
	public static List<Note> parse(String json) {
        List<Note> notes = gson.fromJson(json, t);
        for (Note n : notes) {
        	n.resetDefinition();
        }
		return notes;
	}

}
