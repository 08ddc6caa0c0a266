/*
 * Scale factors and offsets that Poly.transform applies to map stored coordinates onto the drawing
 * area.
 */
package com.velvatro.com.classnote.model.ClassNote;

/**
 * @#file Ratios.java
 *
 * 坐标系映射参数
 */

public class Ratios {
	public float ratiox;
	public float ratioy;
	public float paddingLeft;
	public float paddingTop;
}
