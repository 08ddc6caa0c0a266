/*
 * A straight line shape between two points that can draw itself, answer hit tests and export
 * itself as XML. setPoints reads a flat array as x0, y0, x1, y1 and appends both points, so each
 * call adds two more. selected first rejects taps outside the endpoints' box widened by EPSILON,
 * then accepts taps within EPSILON of the line. toXml writes the endpoints, a fixed line width and
 * the paint's ARGB color into a PropertiesGraphicsLine document and returns it as a string, or
 * null if building or serializing fails.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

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

public class Line extends BaseDefinition {

    /**
     * Allowed distance in pixels between a tap and the line for it to count as a hit, measured
     * vertically, or horizontally for a vertical line.
     */
    float EPSILON = 50;

    public Line() {
        super();
    }

    public Line(float[] points) {
        super(points);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawLine(this.points.get(0).x, this.points.get(0).y, this.points.get(1).x, this.points.get(1).y, paint);
    }

    @Override
    public void setPoints(float[] points) {
        // The array must hold at least four values.
        PointF p0 = new PointF(points[0], points[1]), p1 = new PointF(points[2], points[3]);
        this.points.add(p0);
        this.points.add(p1);
    }

    @Override
    public boolean selected(float x, float y) {
        // inArea runs first: it rejects taps on the line's extension past either end, and it
        // returns false for an empty point list before onLine indexes into it.
        return inArea(x, y) ? onLine(x, y) : false;
    }

    @Override
    public String toXml() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element ele = document.createElement("PropertiesGraphicsLine");
            // The namespace declarations are added as ordinary attributes on the root element.
            ele.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            ele.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            document.appendChild(ele);

            Element Start, _XOfStart, _YOfStart;
            Start = document.createElement("Start");
            _XOfStart = document.createElement("X");
            _XOfStart.appendChild(document.createTextNode(String.valueOf(this.points.get(0).x)));
            _YOfStart = document.createElement("Y");
            _YOfStart.appendChild(document.createTextNode(String.valueOf(this.points.get(0).y)));
            Start.appendChild(_XOfStart);
            Start.appendChild(_YOfStart);
            ele.appendChild(Start);

            Element End, _XOfEnd, _YOfEnd;
            End = document.createElement("End");
            _XOfEnd = document.createElement("X");
            _XOfEnd.appendChild(document.createTextNode(String.valueOf(this.points.get(1).x)));
            _YOfEnd = document.createElement("Y");
            _YOfEnd.appendChild(document.createTextNode(String.valueOf(this.points.get(1).y)));
            End.appendChild(_XOfEnd);
            End.appendChild(_YOfEnd);
            ele.appendChild(End);

            Element LineWidth;

            LineWidth = document.createElement("LineWidth");
            // Line width is always written as 1, whatever the paint's stroke width.
            LineWidth.appendChild(document.createTextNode("1"));
            ele.appendChild(LineWidth);

            int _A, _R, _G, _B;
            int _Color = this.paint.getColor();
            // getAlpha equals the color's alpha byte, so color 0x80FF0000 gives A 128, R 255, G 0
            // and B 0.
            _A = this.paint.getAlpha();
            _R = Color.red(_Color);
            _G = Color.green(_Color);
            _B = Color.blue(_Color);
            Element ObjectColor, _ACOLOR, _RCOLOR, _GCOLOR, _BCOLOR;
            ObjectColor = document.createElement("ObjectColor");
            _ACOLOR = document.createElement("A");
            _ACOLOR.appendChild(document.createTextNode(String.valueOf(_A)));
            ObjectColor.appendChild(_ACOLOR);
            _RCOLOR = document.createElement("R");
            _RCOLOR.appendChild(document.createTextNode(String.valueOf(_R)));
            ObjectColor.appendChild(_RCOLOR);
            _GCOLOR = document.createElement("G");
            _GCOLOR.appendChild(document.createTextNode(String.valueOf(_G)));
            ObjectColor.appendChild(_GCOLOR);
            _BCOLOR = document.createElement("B");
            _BCOLOR.appendChild(document.createTextNode(String.valueOf(_B)));
            ObjectColor.appendChild(_BCOLOR);
            ele.appendChild(ObjectColor);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            // The result is written to a byte stream and turned back into a String using the
            // platform default charset.
            trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            ByteArrayOutputStream bt = new ByteArrayOutputStream();
            trans.transform(new DOMSource(document), new StreamResult(bt));
            return bt.toString();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        // Reached only after an exception has been printed, so callers get null.
        return null;
    }

    /**
     * True when the tap lies inside the bounding box of the endpoints, widened by EPSILON: neither
     * end is farther from the tap than the span plus EPSILON on either axis.
     */
    private boolean inArea(float x, float y) {
        if (points.size() == 0)
            return false;
        // Example: endpoints (0,0) and (100,50) give spans of 100 and 50. Tap (120,30) passes,
        // since 120 <= 150 and 30 <= 100, while tap (160,30) fails on x.
        float _maxx = Math.abs(points.get(0).x - points.get(points.size() - 1).x);
        float _x0 = Math.abs(points.get(0).x - x), _x1 = Math.abs(points.get(points.size() - 1).x - x);
        float _maxy = Math.abs(points.get(0).y - points.get(points.size() - 1).y);
        float _y0 = Math.abs(points.get(0).y - y), _y1 = Math.abs(points.get(points.size() - 1).y - y);
        return _x0 <= _maxx + EPSILON && _x1 <= _maxx + EPSILON && _y0 <= _maxy + EPSILON && _y1 <= _maxy + EPSILON;
    }

    /**
     * Only the first and last points are used.
     */
    public boolean onLine(float x, float y) {
        // A vertical line has no slope, so the distance is measured along x instead.
        if (points.get(0).x == points.get(points.size() - 1).x) return Math.abs(x - points.get(0).x) < EPSILON;
        // Slope-intercept form of the line.
        float _k = (points.get(0).y - points.get(points.size() - 1).y) / (points.get(0).x - points.get(points.size() - 1).x);
        float _b = points.get(0).y - points.get(0).x * _k;
        // Distance is measured vertically, not perpendicular to the line. For (0,0)-(100,50), k is
        // 0.5 and b is 0, so tap (60,40) is 10 from the predicted y of 30 and hits. At slope 10,
        // the same 50 allows only 5 units sideways.
        return Math.abs(y - (_k * x + _b)) < EPSILON;
    }
}
