/*
 * Holds app-wide constants (log tag, server address, storage paths and preference key names) plus
 * mutable static fields for the latest reply, inform, forbidden and notice messages. Any class can
 * read or replace these fields directly, because all of them are public static. The message fields
 * other than RECEIVE_REPLY start as empty new objects rather than null.
 */
package com.velvatro.com.classnote.comm;

import android.os.Environment;

import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.woke.ForbiddenMessage;
import com.velvatro.com.classnote.entity.woke.Inform;
import com.velvatro.com.classnote.entity.woke.Reply;

/**
 * 各种各样的常量与全局状态
 * */
public class Info {
	
	public static String LOG_TAG = "classnote";
	public static String SECURE_CODE = "YOUR_SECURE_CODE";
	//图片服务器地址
	public static final String IMAGE_HOME = "http://woke.example/api/";
	//本地存储目录
	public static final String HOME_PATH = Environment.getExternalStorageDirectory() +  "/classnote";
	/**
	 * Appends "/ppts" to HOME_PATH. HOME_PATH is resolved from the external storage directory
	 * once, when Info is first initialized, so later changes to that directory are not reflected.
	 */
	public static final String PPT_PATH = HOME_PATH + "/ppts";

	//记录上次课堂笔记颜色与字号
	public static final String CURRENT_COLOR = "current_color";
	public static final String CURRENT_TEXT_SIZE = "current_text_size";
	
	//记录停留在第几页
	public static final String Chapter_Reading = "chapter_reading_page_num";
	/**
	 * Like Chapter_Reading, these are key names under which values are looked up, not the values
	 * themselves.
	 */
	public static final String HotArea_Course = "hotarea_course_id";
	public static final String AskQuestion_Course = "ask_question_course_id";
	public static final String FAV_ACTIVITY = "fav_activity";
	
	/**
	 * Key name strings only; each constant holds the lookup key, not any user data.
	 */
	public static final String USERNAME = "user_name";
	public static final String PASSWORD = "password";
	public static final String IS_QUIT = "is_quit";
	public static final String LATEST_CLASSES = "latest_classes";
	
	//记录最新回复消息
	public static Reply RECEIVE_REPLY = null;
	//记录最新通知消息
	public static Inform INFORM = new Inform();
	//记录最新禁言消息
	public static ForbiddenMessage FORBIDDEN = new ForbiddenMessage();
	//记录老师公告
	public static Notice NOTICE = new Notice();

	/**
	 * Two more key names, in the same style as the keys above.
	 */
	public static final String FLOW_SETUP = "flow_setup";
	public static final String PARA_SETUP = "para_setup";
}
