/*
 * Models a five-pointed star drawn inside the box between two dragged corners. setPoints stores
 * four corner points, and draw places five tips on the ellipse fitted to that box and joins them
 * as a pentagram. selected hit-tests the box, and toXml writes a PropertiesGraphicsStar XML
 * string. Drawing reads the first and fourth stored points, while serializing and hit-testing read
 * the first and last. Those agree when exactly four points are held, as after one setPoints on an
 * empty list. The point list and paint are inherited from BaseDefinition.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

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

public class Star extends BaseDefinition {
    public Star(){
        super();
    }

    public Star(float[] points){
        super(points);
    }

    @Override
    public void draw(Canvas canvas) {
        //init paint, vertexs, paths
        super.draw(canvas);
        // Index 3 is the (x2, y2) corner from setPoints, diagonally opposite index 0, so the two
        // span the star's box.
        List<PointF> pnts = getStarPoints(points.get(0), points.get(3));

        // drawLines takes four floats per segment. The pairs 0-1, 1-2, 2-3, 3-4 and 4-0, listed
        // here out of order, join consecutive tips. Because consecutive tips are 144 degrees
        // apart, the segments cross into a pentagram rather than a pentagon.
        canvas.drawLines(new float[] {
                pnts.get(0).x, pnts.get(0).y, pnts.get(1).x, pnts.get(1).y,
                pnts.get(0).x, pnts.get(0).y, pnts.get(4).x, pnts.get(4).y,
                pnts.get(2).x, pnts.get(2).y, pnts.get(3).x, pnts.get(3).y,
                pnts.get(2).x, pnts.get(2).y, pnts.get(1).x, pnts.get(1).y,
                pnts.get(3).x, pnts.get(3).y, pnts.get(4).x, pnts.get(4).y
        }, paint);
    }

    @Override
    public void setPoints(float[] coords) {
        // The corner layout matches the rectangle. coords is x1, y1, x2, y2, the first point is
        // (x1, y1), the last is (x2, y2), and all four are appended to any points already held.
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
        // A tap anywhere in the box counts, including the corners outside the star's arms.
        return inArea(x, y);
    }

    @Override
    public String toXml() {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document xmldoc = builder.newDocument();
            Element root = xmldoc.createElement("PropertiesGraphicsStar");
            root.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            root.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmldoc.appendChild(root);
            // Paramater
            Element start = xmldoc.createElement("Start");
            Element startX = xmldoc.createElement("X");
            // Start and End hold the first and last points as given, each split into nested X and
            // Y elements, with no ordering applied.
            startX.appendChild(xmldoc.createTextNode(String.valueOf(points.get(0).x)));
            Element startY = xmldoc.createElement("Y");
            startY.appendChild(xmldoc.createTextNode(String.valueOf(points.get(0).y)));
            start.appendChild(startX);
            start.appendChild(startY);
            root.appendChild(start);

            Element end = xmldoc.createElement("End");
            Element endX = xmldoc.createElement("X");
            endX.appendChild(xmldoc.createTextNode(String.valueOf(points.get(points.size() - 1).x)));
            Element endY = xmldoc.createElement("Y");
            endY.appendChild(xmldoc.createTextNode(String.valueOf(points.get(points.size() - 1).y)));
            end.appendChild(endX);
            end.appendChild(endY);
            root.appendChild(end);

            Element lineWidth = xmldoc.createElement("LineWidth");
            // The line width is written as a fixed 1 rather than read from the paint.
            lineWidth.appendChild(xmldoc.createTextNode("1"));
            root.appendChild(lineWidth);

            Element color = xmldoc.createElement("ObjectColor");

            // Alpha comes from the paint, and red, green and blue are each extracted as 0 to 255
            // from the packed color int.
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

            // The DOM goes through a Transformer made without a stylesheet into memory and comes
            // back as a string.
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
        // Returned only after a caught exception has printed its stack trace, so a failure reaches
        // the caller as null.
        return null;
    }

    private boolean inArea(float x, float y) {
        // An empty shape can never be selected, and the guard keeps get(0) from running on an
        // empty list.
        if(points.size() == 0)
            return false;
        // Selection tests the bounding box between the first and last points, not the star
        // outline. With first y 0 and last y 40, y=10 passes (10 and 30 are within 40), but y=-5
        // fails (45 exceeds 40).
        float a = Math.abs(points.get(0).x - points.get(points.size() - 1).x);
        float a1 = Math.abs(points.get(0).x - x);
        float a2 = Math.abs(points.get(points.size() - 1).x - x);
        float b = Math.abs(points.get(0).y - points.get(points.size() - 1).y);
        float b1 = Math.abs(points.get(0).y - y);
        float b2 = Math.abs(points.get(points.size() - 1).y - y);
        return (a1 <= a && a2 <= a && b1 <= b && b2 <= b);
    }

    private List<PointF> getStarPoints(PointF start, PointF end){
        int numberOfVertex = 5;
        float right, left, bottom, top;
        // Orders the corners so the box is the same whichever way the drag went. Start (100, 80)
        // and end (0, 0) give left 0, right 100, top 0, bottom 80.
        if(end.x > start.x){
            right = end.x;
            left = start.x;
        }
        else {
            right = start.x;
            left = end.x;
        }

        if(end.y > start.y){
            bottom = end.y;
            top = start.y;
        }
        else {
            bottom = start.y;
            top = end.y;
        }
        // rx and ry are the half-width and half-height, so the tips lie on the ellipse inscribed
        // in the box around (cx, cy). A square box gives a regular star.
        double rx = (right - left) / 2.0F;
        double ry = (bottom - top) / 2.0F;

        double cx = left + rx;
        double cy = top + ry;

        List<PointF> result = new ArrayList<>();
        // Starting at minus 90 degrees puts the first tip at (cx, cy - ry), the top middle of the
        // box, since y grows downward on an Android Canvas.
        double angle = - Math.PI / 2;
        // step two vertices at a time so consecutive points are star tips joined by chords
        double dangle = Math.PI * 4 / numberOfVertex;
        // dangle is 144 degrees, so five steps turn 720 degrees and the star closes on itself. For
        // the box 0..100 by 0..80 the first two tips are (50, 0) and about (79.4, 72.4).
        for (int i = 0; i < numberOfVertex; i++) {
            result.add(new PointF((float) (cx + rx * Math.cos(angle)), (float) (cy + ry * Math.sin(angle))));
            angle += dangle;
        }
        return result;
    }
}
