/*
 * Models an axis-aligned rectangle drawn on an Android Canvas. setPoints turns two corner
 * coordinates into four corner points, and draw paints the box around whatever points are held.
 * selected hit-tests against the box spanned by the first and last points, and toXml writes the
 * shape to a PropertiesGraphicsRectangle XML string. The point list and paint are inherited from
 * BaseDefinition. draw and toXml read points.get(0), so they need at least one point, and toXml
 * and inArea rely on the first and last points being opposite corners.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Canvas;
import android.graphics.Color;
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

public class Rect extends BaseDefinition {
    public Rect(){
        super();
    }

    public Rect(float[] points){
        super(points);
    }

    @Override
    public void draw(Canvas canvas) {
        //init paint, vertexs, paths
        super.draw(canvas);

        // The bounds start at the first point and widen over the rest, so the box is right
        // whatever order the corners were added in. With points (30,40), (10,40), (30,5) and
        // (10,5) the result is left 10, top 5, right 30, bottom 40.
        float left = points.get(0).x;
        float top = points.get(0).y;
        float right = points.get(0).x;
        float bottom = points.get(0).y;
        for(int i = 1; i < points.size(); i ++) {
            if(left > points.get(i).x)
                left = points.get(i).x;
            if(top > points.get(i).y)
                top = points.get(i).y;
            if(right < points.get(i).x)
                right = points.get(i).x;
            if(bottom < points.get(i).y)
                bottom = points.get(i).y;
        }
        // RectF takes left, top, right and bottom, which the loop has already ordered, so the
        // width and height are never negative.
        canvas.drawRect(new RectF(left, top, right, bottom), paint);
    }

    @Override
    public void setPoints(float[] coords) {
        // coords is read as x1, y1, x2, y2, and the four corners are built from every pairing.
        // (x1, y1) goes in first and (x2, y2) last, so those two stay diagonally opposite for
        // toXml and inArea. Points are appended, not replaced, so a second call adds four more.
        PointF tl = new PointF(coords[0], coords[1]);
        PointF tr = new PointF(coords[2], coords[1]);
        PointF bl = new PointF(coords[0], coords[3]);
        PointF br = new PointF(coords[2], coords[3]);
        points.add(tl);
        points.add(tr);
        points.add(bl);
        points.add(br);
    }

    @Override
    public boolean selected(float x, float y) {
        // A tap exactly on an edge counts as a hit.
        return inArea(x, y);
    }

    @Override
    public String toXml() {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document xmldoc = builder.newDocument();
            Element root = xmldoc.createElement("PropertiesGraphicsRectangle");
            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmldoc.appendChild(root);
            // Paramater
            Element left = xmldoc.createElement("Left");
            // Left and Top come from the first point and Right and Bottom from the last, unsorted,
            // so coords {30, 40, 10, 5} give Left 30, Top 40, Right 10, Bottom 5.
            left.appendChild(xmldoc.createTextNode(String.valueOf(points.get(0).x)));
            root.appendChild(left);

            Element top = xmldoc.createElement("Top");
            top.appendChild(xmldoc.createTextNode(String.valueOf(points.get(0).y)));
            root.appendChild(top);

            Element right = xmldoc.createElement("Right");
            right.appendChild(xmldoc.createTextNode(String.valueOf(points.get(points.size() - 1).x)));
            root.appendChild(right);

            Element bottom = xmldoc.createElement("Bottom");
            bottom.appendChild(xmldoc.createTextNode(String.valueOf(points.get(points.size() - 1).y)));
            root.appendChild(bottom);

            Element lineWidth = xmldoc.createElement("LineWidth");
            // The line width is written as a fixed 1 rather than read from the paint.
            lineWidth.appendChild(xmldoc.createTextNode("1"));
            root.appendChild(lineWidth);

            Element color = xmldoc.createElement("ObjectColor");

            // Alpha is read from the paint separately, and red, green and blue are each pulled as
            // 0 to 255 from the packed color int.
            int c = paint.getColor();
            int a = paint.getAlpha();
            int r = Color.red(c);
            int g = Color.green(c);
            int b = Color.blue(c);
            Element A = xmldoc.createElement("A");
            A.appendChild(xmldoc.createTextNode(String.valueOf(a)));
            color.appendChild(A);

            Element R = xmldoc.createElement("R");
            R.appendChild(xmldoc.createTextNode(String.valueOf(r)));
            color.appendChild(R);

            Element G = xmldoc.createElement("G");
            G.appendChild(xmldoc.createTextNode(String.valueOf(g)));
            color.appendChild(G);

            Element B = xmldoc.createElement("B");
            B.appendChild(xmldoc.createTextNode(String.valueOf(b)));
            color.appendChild(B);

            root.appendChild(color);

            // A Transformer made without a stylesheet copies the DOM as it is into the byte
            // stream, which then becomes the returned string.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(byteArrayOutputStream);
            transformer.transform(new DOMSource(xmldoc), result);
            String stringResult = byteArrayOutputStream.toString();


            return stringResult;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        // Reached only after a caught exception has printed its stack trace, so callers get null
        // instead of an exception when building or writing the XML fails.
        return null;
    }

    private boolean inArea(float x, float y) {
        // An empty shape can never be selected, and the guard keeps the get(0) calls below from
        // running on an empty list.
        if(points.size() == 0)
            return false;
        // A point lies between two values exactly when neither of its distances to them exceeds
        // their span. With first x 10 and last x 30, the span is 20. x=15 gives 5 and 15, which is
        // inside. x=35 gives 25 and 5, which is outside. The edges count as
        // inside.
        float a = Math.abs(points.get(0).x - points.get(points.size() - 1).x);
        float a1 = Math.abs(points.get(0).x - x);
        float a2 = Math.abs(points.get(points.size() - 1).x - x);
        float b = Math.abs(points.get(0).y - points.get(points.size() - 1).y);
        float b1 = Math.abs(points.get(0).y - y);
        float b2 = Math.abs(points.get(points.size() - 1).y - y);
        // All four distances must be within the spans. If the first and last points share an x,
        // the span is 0 and only that exact x passes.
        return (a1 <= a && a2 <= a && b1 <= b && b2 <= b);
    }
}
