/*
 * Ellipse shape defined by a bounding box. setPoints expands a {left, top, right, bottom} array
 * into four corner points, and draw fits an oval into the minimum and maximum of those points.
 * selected tests a tap against the box spanned by the first and last point. toXml writes the box
 * and the paint colour back as PropertiesGraphicsEllipse XML, using the element names
 * Note.getDefinition reads.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @#file Oval.java
 *
 * 椭圆图形类，继承于BaseDefinition
 *
 */

public class Oval extends BaseDefinition {

	public Oval() {
		super();
	}

	public Oval(float[] points) {
		super(points);
	}

	/**
	 * Takes the min and max over all points rather than trusting corner order, so the oval still
	 * fits if corners were moved or swapped; e.g. corners (10,5),(2,5),(10,9),(2,9) give
	 * RectF(2,5,10,9). Needs at least one point.
	 */
	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);
		//加载画笔
		Paint p = paint;

		float left = points.get(0).x;
		float top = points.get(0).y;
		float right = points.get(0).x;
		float bottom = points.get(0).y;
		for(int i=1; i<points.size(); i++){
			left = (left > points.get(i).x)?points.get(i).x:left;
			top = (top > points.get(i).y)?points.get(i).y:top;
			right = (right < points.get(i).x)?points.get(i).x:right;
			bottom = (bottom < points.get(i).y)?points.get(i).y:bottom;
		}

		RectF rect = new RectF(left, top, right, bottom);
		canvas.drawOval(rect,p);

	}

	/**
	 * Expects at least four values and appends to the inherited points list instead of replacing
	 * it. Corners are added as left-top, right-top, left-bottom, right-bottom; e.g. {0,0,8,4}
	 * gives (0,0),(8,0),(0,4),(8,4).
	 */
	@Override
	public void setPoints(float[] points) {
		PointF leftTop = new PointF(points[0], points[1]);
		PointF rightTop = new PointF(points[2], points[1]);
		PointF leftBottom = new PointF(points[0], points[3]);
		PointF rightBottom = new PointF(points[2], points[3]);
		this.points.add(leftTop);
		this.points.add(rightTop);
		this.points.add(leftBottom);
		this.points.add(rightBottom);
	}

	@Override
	public boolean selected(float x, float y) {
		return inArea(x, y);
	}

	/**
	 * Left and Top come from the first point and Right and Bottom from the last, which after
	 * setPoints are the left-top and right-bottom corners. LineWidth is always 1, and A comes from
	 * paint.getAlpha() while R, G and B are split from paint.getColor(). Returns the XML text, or
	 * null after printing any builder or transformer error.
	 */
	@Override
	public String toXml() {
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder domBuilder = domfac.newDocumentBuilder();
			Document doc = domBuilder.newDocument();
			Element root = doc.createElement("PropertiesGraphicsEllipse");
			root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			doc.appendChild(root);
			Element leftEle = doc.createElement("Left");
			leftEle.appendChild(doc.createTextNode(String.valueOf(points.get(0).x)));
			root.appendChild(leftEle);
			Element topEle = doc.createElement("Top");
			topEle.appendChild(doc.createTextNode(String.valueOf(points.get(0).y)));
			root.appendChild(topEle);
			Element rightEle = doc.createElement("Right");
			rightEle.appendChild(doc.createTextNode(String.valueOf(points.get(points.size() - 1).x)));
			root.appendChild(rightEle);
			Element bottomEle = doc.createElement("Bottom");
			bottomEle.appendChild(doc.createTextNode(String.valueOf(points.get(points.size() - 1).y)));
			root.appendChild(bottomEle);
			Element lineWidthEle = doc.createElement("LineWidth");
			lineWidthEle.appendChild(doc.createTextNode("1"));
			root.appendChild(lineWidthEle);
			Element colorEle = doc.createElement("ObjectColor");
			int c = paint.getColor();
			int a = paint.getAlpha();
			int r = Color.red(c);
			int g = Color.green(c);
			int b = Color.blue(c);
			Element aEle = doc.createElement("A");
			aEle.appendChild(doc.createTextNode(String.valueOf(a)));
			colorEle.appendChild(aEle);
			Element rEle = doc.createElement("R");
			rEle.appendChild(doc.createTextNode(String.valueOf(r)));
			colorEle.appendChild(rEle);
			Element gEle = doc.createElement("G");
			gEle.appendChild(doc.createTextNode(String.valueOf(g)));
			colorEle.appendChild(gEle);
			Element bEle = doc.createElement("B");
			bEle.appendChild(doc.createTextNode(String.valueOf(b)));
			colorEle.appendChild(bEle);
			root.appendChild(colorEle);

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer t;
			t = tf.newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			t.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A tap is inside when its horizontal distance to both the first and last point is at most the
	 * width, and likewise vertically, which holds exactly between them with edges included. E.g.
	 * with corners (0,0) and (8,4), x=9 is 9 from the left edge, more than the width 8, so it is
	 * outside.
	 */
	private boolean inArea(float x, float y) {
		if(points.size() == 0) {
			return false;
		}
		float width = Math.abs(points.get(0).x - points.get(points.size() - 1).x);
		float x_toRight = Math.abs(points.get(0).x - x);
		float x_toLeft = Math.abs(points.get(points.size() - 1).x - x);
		float height = Math.abs(points.get(0).y - points.get(points.size() - 1).y);
		float y_toTop = Math.abs(points.get(0).y - y);
		float y_toBottom = Math.abs(points.get(points.size() - 1).y - y);
		if(x_toRight <= width && x_toLeft <= width && y_toTop <= height && y_toBottom <= height) {
			return true;
		}
		return false;
	}
}
