/*
 * Two-point line drawn as a pair of parallel strokes, saved as XML and hit-tested by touch.
 * setPoints appends the first two coordinate pairs as start and end; draw uses the first two
 * points, while toXml, inArea and onLine use the first and last. selected needs both a box test
 * and a distance test, each using the tolerance EPSILON. toXml writes start, end, a fixed line
 * width and the paint's ARGB colour into a PropertiesGraphicsDline element.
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

public class DoubleLine extends BaseDefinition {

    public DoubleLine() {
        super();
    }
    /**
     * Touch tolerance, in the same units as the points, shared by inArea and onLine.
     */
    float EPSILON = 30;

    public DoubleLine(float[] points) {
        super(points);
    }

    public void setColor(int color) {
        if( paint == null ) return;

        paint.setColor(color);
    }

    /**
     * Needs at least four values (x0, y0, x1, y1); extra values are ignored, and points are
     * appended without clearing the list.
     */
    public void setPoints(float[] points) {

        PointF src = new PointF(points[0],points[1]);
        PointF dst = new PointF(points[2],points[3]);
        this.points.add(src);
        this.points.add(dst);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        float xdiff = points.get(1).x - points.get(0).x;
        float ydiff = points.get(1).y - points.get(0).y;
        xdiff = Math.abs(xdiff);
        ydiff = Math.abs(ydiff);
        // For a zero-length line both differences are 0 and cos is NaN, but the first branch below
        // still picks a fixed offset, so NaN never reaches the drawing.
        double cos = ydiff / Math.sqrt(Math.pow(xdiff, 2) + Math.pow(ydiff, 2));
        float xpadding = 0, ypadding = 0;
        final float PADDING_LENGTH = 10;
        // A near-vertical line (|dx| under 1) shifts its copy 10 px along x, and a near-horizontal
        // line (|dy| under 1) shifts it 10 px along y.
        if (xdiff < 1) {
            ypadding = 0;
            xpadding = PADDING_LENGTH;
        } else if (ydiff < 1) {
            ypadding = PADDING_LENGTH;
            xpadding = 0;
        } else {
            // Shifts the second line by 10 px at right angles to the line. Example: for dx 30 and
            // dy 40, xpadding is 8 and ypadding is -6.
            xpadding = (float) (PADDING_LENGTH * cos);
            ypadding = (float) Math.sqrt(PADDING_LENGTH * PADDING_LENGTH
                    - xpadding * xpadding);
            // When dx and dy have the same sign, the y offset is negated so the shift stays at
            // right angles to the line rather than along it.
            if ((points.get(1).x - points.get(0).x) * (points.get(1).y - points.get(0).y) > 0) ypadding = -ypadding;
        }
        // The original line is drawn first, then the shifted copy with the same paint.
        canvas.drawLine(points.get(0).x, points.get(0).y,
                points.get(1).x, points.get(1).y, paint);
        canvas.drawLine(points.get(0).x + xpadding, points.get(0).y + ypadding,
                points.get(1).x + xpadding, points.get(1).y + ypadding, paint);
    }

    /**
     * Line上にタッチ座標が存在するかどうか
     *
     * @param x
     * @param y
     * @return true:存在する
     */
    public boolean selected(float x, float y) {
        // The && short-circuits, so the slope test in onLine only runs for touches inside the
        // tolerance box.
        return inArea(x, y) && onLine(x, y);
    }

    /**
     * Builds a DOM document and serialises it with a UTF-8 encoding declaration; any parser or
     * transformer failure is printed and null is returned.
     */
    public String toXml() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.newDocument();

            Element layerTag = doc.createElement("PropertiesGraphicsDline");
            // The namespace declarations are written as plain attributes on the root element.
            layerTag.setAttribute("xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            layerTag.setAttribute("xmlns:xsd",
                    "http://www.w3.org/2001/XMLSchema");
            doc.appendChild(layerTag);

            Element startTag = doc.createElement("Start");
            Element startXTag = doc.createElement("X");
            startXTag.appendChild(doc.createTextNode(String
                    .valueOf(points.get(0).x)));
            Element startYTag = doc.createElement("Y");
            startYTag.appendChild(doc.createTextNode(String
                    .valueOf(points.get(0).y)));
            startTag.appendChild(startXTag);
            startTag.appendChild(startYTag);
            layerTag.appendChild(startTag);

            Element endTag = doc.createElement("End");
            Element endXTag = doc.createElement("X");
            endXTag.appendChild(doc.createTextNode(String.valueOf(points
                    .get(points.size() - 1).x)));
            Element endYTag = doc.createElement("Y");
            endYTag.appendChild(doc.createTextNode(String.valueOf(points
                    .get(points.size() - 1).y)));
            endTag.appendChild(endXTag);
            endTag.appendChild(endYTag);
            layerTag.appendChild(endTag);

            Element lineWidthTag = doc.createElement("LineWidth");
            // LineWidth is written as "1" whatever stroke width the paint has.
            lineWidthTag.appendChild(doc.createTextNode("1"));
            layerTag.appendChild(lineWidthTag);

            Element objectColorTag = doc.createElement("ObjectColor");
            int paintColor = paint.getColor();
            // paint.getAlpha gives the same value as the alpha channel of paint.getColor.
            int a = paint.getAlpha();
            int r = Color.red(paintColor);
            int g = Color.green(paintColor);
            int b = Color.blue(paintColor);
            Element aTag = doc.createElement("A");
            aTag.appendChild(doc.createTextNode(String.valueOf(a)));
            objectColorTag.appendChild(aTag);
            Element rTag = doc.createElement("R");
            rTag.appendChild(doc.createTextNode(String.valueOf(r)));
            objectColorTag.appendChild(rTag);
            Element gTag = doc.createElement("G");
            gTag.appendChild(doc.createTextNode(String.valueOf(g)));
            objectColorTag.appendChild(gTag);
            Element bTag = doc.createElement("B");
            bTag.appendChild(doc.createTextNode(String.valueOf(b)));
            objectColorTag.appendChild(bTag);
            layerTag.appendChild(objectColorTag);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DOMSource domSource = new DOMSource(doc);
            StreamResult result = new StreamResult(outputStream);
            transformer.transform(domSource, result);
            return outputStream.toString();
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
     * 選択された座標の存在する領域(四角)内に存在する場合のみ処理が進行
     * @return true:存在する
     */
    private boolean inArea(float x,float y) {
        // Summed distances exceed the span by twice the distance outside it, so this holds when
        // the touch lies within EPSILON of the span on each axis.
        if(points.size() == 0) return false;
        float fromSrcWhole = Math.abs(points.get(0).x - points.get(points.size()-1).x);
        float fromSrcX = Math.abs(points.get(0).x - x);
        float fromDstX = Math.abs(points.get(points.size()-1).x - x);

        float fromSrcWholeY = Math.abs(points.get(0).y - points.get(points.size()-1).y);
        float fromSrcY = Math.abs(points.get(0).y - y);
        float fromDstY = Math.abs(points.get(points.size()-1).y - y);
        // Example: start x 0, end x 100; a touch at x 120 gives 120 + 20 - 100 = 40, within 2 * 30
        // = 60, while x 140 gives 80 and fails.
        return  ((fromSrcX + fromDstX) - fromSrcWhole <= 2 * EPSILON) &&
                ((fromSrcY + fromDstY) - fromSrcWholeY <= 2 * EPSILON) ;
    }

    /**
     * タッチポイントの存在するLine上を計算
     * @return true:LineにTouchした
     */
    public boolean onLine(float x, float y) {
        // Measures the vertical gap between the touch and the line through the first and last
        // points, not the perpendicular distance.
        float diffX = points.get(0).x - points.get(points.size() - 1).x;
        float diffY = points.get(0).y - points.get(points.size() - 1).y;
        // A vertical line gives diffX 0, so the distance is measured along x instead.
        if (diffX == 0) return Math.abs(x - points.get(0).x) < EPSILON;
        float delta = diffY / diffX;
        float intercept = points.get(0).y - points.get(0).x * delta;
        // Example: from (0, 0) to (100, 50) the slope is 0.5 and the intercept 0; a touch at (40,
        // 35) expects y 20, so ey is 15 and is under 30.
        float ey = Math.abs(y - (x * delta + intercept));
        return ey < EPSILON;
    }
}
