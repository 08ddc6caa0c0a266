/*
 * Polyline shape that keeps two point sets. The inherited points list holds every vertex and feeds
 * toXml. pfs holds the four corners of the bounding box and is what getPoints returns, so NoteView
 * puts its markers on those corners. A shape drawn live starts with the float[] constructor and
 * grows through lineTo, which updates drawPath and the box as it goes. A shape loaded from XML
 * receives its vertices through setPoints and builds drawPath and the box in transform once ratios
 * are set. offset moves the path and the corners together.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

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
 * @#file Poly.java
 *
 * 多段线图形类，继承于BaseDefinition
 */

public final class Poly extends BaseDefinition {
	/**
	 * Corners in order left-top, right-top, left-bottom, right-bottom; lineTo updates them by
	 * index 0 to 3, and selected uses the first and last as opposite corners.
	 */
	ArrayList<PointF> pfs = new ArrayList<PointF>();
	private Path drawPath = new Path();

	public Poly() {
		super();
	}

	/**
	 * All four corners start at the first point, giving a zero-size box that lineTo widens; needs
	 * at least two values.
	 */
	public Poly(float[] points) {
		super();
		drawPath.moveTo(points[0], points[1]);
		this.points.add(new PointF(points[0], points[1]));
		pfs.add(new PointF(points[0], points[1]));
		pfs.add(new PointF(points[0], points[1]));
		pfs.add(new PointF(points[0], points[1]));
		pfs.add(new PointF(points[0], points[1]));
		left = points[0];
		right = points[0];
		top = points[1];
		bottom = points[1];
	}

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		//加载画笔
		Paint p = paint;
		canvas.drawPath(drawPath, p);
	}

	/**
	 * Reads the array as x,y pairs and appends them to points, e.g. {1,2,3,4,5} adds (1,2) and
	 * (3,4) and ignores the trailing 5. An array shorter than two changes nothing. drawPath and
	 * pfs are left for transform to build.
	 */
	@Override
	public void setPoints(float[] points) {
		if(points.length < 2) {
			return;
		}
		for(int i=0; i<points.length / 2; i++) {
			PointF p = new PointF(points[i * 2], points[i * 2 + 1]);
			this.points.add(p);
		}
	}

	/**
	 * Does nothing without ratios; the transformed flag makes it run only once, so vertices are
	 * never scaled twice. Each vertex becomes x*ratiox+paddingLeft, y*ratioy+paddingTop; e.g.
	 * ratiox 2 and paddingLeft 10 map x=5 to 20.
	 */
	@Override
	protected void transform() {//坐标系映射，调整多边形图形的绘制位置
		if(ratios == null || transformed) {
			return;
		}
		for(PointF pf : points) {
			pf.set(pf.x * ratios.ratiox + ratios.paddingLeft, pf.y * ratios.ratioy + ratios.paddingTop);
		}
		// Path and bounds are rebuilt from the mapped vertices, and the four resulting corners are
		// then appended to pfs in the usual corner order.
		for(int i=0; i<points.size(); i++) {
			if(i == 0) {
				drawPath.moveTo(points.get(i).x, points.get(i).y);
				left = points.get(i).x;
				top = points.get(i).y;
				right = points.get(i).x;
				bottom = points.get(i).y;
			} else {
				drawPath.lineTo(points.get(i).x, points.get(i).y);
				left = (left > points.get(i).x)?points.get(i).x:left;
				top = (top > points.get(i).y)?points.get(i).y:top;
				right = (right < points.get(i).x)?points.get(i).x:right;
				bottom = (bottom < points.get(i).y)?points.get(i).y:bottom;
			}
		}
		pfs.add(new PointF(left, top));
		pfs.add(new PointF(right, top));
		pfs.add(new PointF(left, bottom));
		pfs.add(new PointF(right, bottom));
		transformed = true;
	}


	/**
	 * Same distance test as Oval.inArea, applied to the first and last pfs entries, so with the
	 * usual four corners a tap inside the box or on its edge is selected. Fewer than two corners
	 * never select.
	 */
	@Override
	public boolean selected(float x, float y) {//按外接矩形判断是否选中
		if(pfs.size() == 0 || pfs.size() == 1) {
			return false;
		}
		float width = Math.abs(pfs.get(pfs.size() - 1).x - pfs.get(0).x);
		float x_toRight = Math.abs(x - pfs.get(0).x);
		float x_toLeft = Math.abs(pfs.get(pfs.size() - 1).x - x);
		float height = Math.abs(pfs.get(pfs.size() - 1).y - pfs.get(0).y);
		float y_toTop = Math.abs(pfs.get(0).y - y);
		float y_toBottom = Math.abs(pfs.get(pfs.size() - 1).y - y);
		if(x_toRight <= width && x_toLeft <= width && y_toTop <= height && y_toBottom <= height) {
			return true;
		}
		return false;
	}

	/**
	 * drawPath and every pfs corner are shifted by the same delta as the base move, keeping
	 * drawing, hit tests and markers aligned.
	 */
	@Override
	public void offset(float deltaX, float deltaY) {
		super.offset(deltaX, deltaY);
		drawPath.offset(deltaX,deltaY);
		for(PointF pf : pfs) {
			pf.x += deltaX;
			pf.y += deltaY;
		}
	}

	/**
	 * Writes every vertex from points as Point X/Y pairs under Points, the layout Note.getDrawPath
	 * reads back, plus LineWidth 1 and A/R/G/B colour. Returns null after printing any error.
	 */
	@Override
	public String toXml() {
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder domBuilder = domfac.newDocumentBuilder();
			Document doc = domBuilder.newDocument();
			Element root = doc.createElement("PropertiesGraphicsPolyLine");
			root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
			doc.appendChild(root);

			Element pointsEle = doc.createElement("Points");
			for (int i = 0; i < points.size(); i++) {
				Element pointEle = doc.createElement("Point");
				Element xEle = doc.createElement("X");
				Element yEle = doc.createElement("Y");
				xEle.appendChild(doc.createTextNode(String.valueOf(points.get(i).x)));
				yEle.appendChild(doc.createTextNode(String.valueOf(points.get(i).y)));
				pointEle.appendChild(xEle);
				pointEle.appendChild(yEle);
				pointsEle.appendChild(pointEle);
			}
			root.appendChild(pointsEle);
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
	 * Widens the box only on the sides the new point passes: corners 0 and 2 hold the left x, 1
	 * and 3 the right x, 0 and 1 the top y, 2 and 3 the bottom y. E.g. box (0,0)-(5,5) and
	 * lineTo(8,-2) moves right to 8 and top to -2. Relies on the four corners created by the
	 * float[] constructor.
	 */
	public void lineTo(float x, float y) {//为连续多边形图像追加一个点，并更新外接矩形
		drawPath.lineTo(x, y);
		points.add(new PointF(x, y));//记录路径上的点
		// If points was empty before this call there is no box yet, so only the path grows.
		if(points.size() < 2) {
			return;
		}
		if(left > x) {//当最新坐标比矩形最左点坐标还要"左"时
			pfs.get(0).x = x;
			pfs.get(2).x = x;
			left = x;
		} else if(x > right) {
			pfs.get(1).x = x;
			pfs.get(3).x = x;
			right = x;
		}

		if(top > y) {
			pfs.get(0).y = y;
			pfs.get(1).y = y;
			top = y;
		} else if(bottom < y) {
			pfs.get(2).y = y;
			pfs.get(3).y = y;
			bottom = y;
		}
	}

	/**
	 * Returns the live pfs list rather than the vertices, so callers see the four corners and any
	 * change to them changes this shape.
	 */
	@Override
	public ArrayList<PointF> getPoints() {
		return pfs;
	}

	/**
	 * Recomputes left, top, right and bottom as the min and max over pfs, then grows that box by
	 * padding on every side for the selection box. E.g. corners spanning (2,3)-(10,7) with padding
	 * 5 give (-3,-2)-(15,12). Needs at least one corner.
	 */
	@Override
	protected void setRect() {
		left = pfs.get(0).x;
		top = pfs.get(0).y;
		right = pfs.get(0).x;
		bottom = pfs.get(0).y;
		for(int i = 1; i < pfs.size(); i++) {
			left = (left > pfs.get(i).x) ? pfs.get(i).x:left;
			top = (top > pfs.get(i).y) ? pfs.get(i).y:top;
			right = (right < pfs.get(i).x) ? pfs.get(i).x:right;
			bottom = (bottom < pfs.get(i).y) ? pfs.get(i).y:bottom;
		}
		selectedLeft = left - padding;
		selectedTop = top - padding;
		selectedRight = right + padding;
		selectedBottom = bottom + padding;
	}
}
