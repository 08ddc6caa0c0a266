package com.velvatro.com.classnote.model.ClassNote;

/**
 * @#file NoteType.java
 *
 * 笔记对象类型
 */

public enum NoteType {
	/**
	 * Declaration order fixes each constant's ordinal.
	 */
	Poly,//多段线
	Line,//直线
	DoubleLine,//双箭头
	Oval,//椭圆
	Rectangle,//矩形
	Star,//星标
	HotArea,//热区
	Edit//注释
}
