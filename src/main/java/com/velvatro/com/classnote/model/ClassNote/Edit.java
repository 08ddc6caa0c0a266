/*
 * Text note shape that keeps its text, font size and colour in fields rather than in the paint,
 * and draws nothing itself. setPoints stores the first coordinate pair twice, so a new note spans
 * a single point. selected tests the touch against the box spanned by the first and last points.
 * toXml writes the text, box corners, font size, fixed font properties and ARGB colour as a
 * PropertiesGraphicsNote element, and setText(Element) reads the size and text back from such an
 * element.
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
import org.w3c.dom.Node;

public class Edit extends Definition {

    /**
     * ARGB colour set through setColor; 0 until then, so every channel is written as 0.
     */
    private int color;
    /**
     * Zero until set by setTextSize or read from XML.
     */
    private int fontSize = 0;
    public String text = "";

    public Edit() {
        super();
    }

    public Edit(float[] points) {
        this();
        this.setPoints(points);
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setTextSize(int size) {
        fontSize = size;
    }
    /**
     * Only the field changes; the inherited paint is left untouched.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setPoints(float[] points) {
        PointF src = new PointF(points[0],points[1]);
        // Both points start at the same coordinate, giving a zero-size box.
        PointF dst = new PointF(points[0],points[1]);
        this.points.add(src);
        this.points.add(dst);
    }

    /**
     * Without a call to super.draw, the moving selection box from Definition is not drawn for
     * notes either.
     */
    public void draw(Canvas canvas) {
    }
    public boolean selected(float x,float y) {
        return inArea(x, y);
    }
    public String toXml() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.newDocument();
            Element layerTag = doc.createElement("PropertiesGraphicsNote");
            layerTag.setAttribute("xmlns:xsi"
                    ,"http://www.w3.org/2001/XMLSchema-instance");
            layerTag.setAttribute("xmlns:xsd"
                    ,"http://www.w3.org/2001/XMLSchema");
            doc.appendChild(layerTag);

            Element textTag = doc.createElement("Text");
            textTag.appendChild(doc.createTextNode(text));
            layerTag.appendChild(textTag);

            // Left and Top come from the first point, and Right and Bottom from the last, as
            // stored rather than as min and max.
            Element leftTag = doc.createElement("Left");
            leftTag.appendChild(doc.createTextNode(
                    String.valueOf(points.get(0).x)
            ));
            layerTag.appendChild(leftTag);

            Element topTag = doc.createElement("Top");
            topTag.appendChild(doc.createTextNode(
                    String.valueOf(points.get(0).y)
            ));
            layerTag.appendChild(topTag);

            Element rightTag = doc.createElement("Right");
            rightTag.appendChild(doc.createTextNode(String.valueOf(
                    points.get(points.size() - 1).x)));
            layerTag.appendChild(rightTag);

            Element bottomTag = doc.createElement("Bottom");
            bottomTag.appendChild(doc.createTextNode(String.valueOf(
                    points.get(points.size() - 1).y)));
            layerTag.appendChild(bottomTag);

            Element textSizeTag = doc.createElement("TextFontSize");
            textSizeTag.appendChild(doc.createTextNode(String.valueOf(fontSize)));
            layerTag.appendChild(textSizeTag);

            Element fontFamilyTag = doc.createElement("TextFontFamilyName");
            // Font family, style, weight and stretch are written as fixed values, whatever the
            // note holds.
            fontFamilyTag.appendChild(doc.createTextNode("Tahoma"));
            layerTag.appendChild(fontFamilyTag);

            Element fontStyleTag = doc.createElement("TextFontStyle");
            fontStyleTag.appendChild(doc.createTextNode("Normal"));
            layerTag.appendChild(fontStyleTag);

            Element fontWeightTag = doc.createElement("TextFontWeight");
            fontWeightTag.appendChild(doc.createTextNode("Normal"));
            layerTag.appendChild(fontWeightTag);

            Element fontStretchTag= doc.createElement("TextFontStretch");
            fontStretchTag.appendChild(doc.createTextNode("Normal"));
            layerTag.appendChild(fontStretchTag);

            Element lineWidthTag = doc.createElement("LineWidth");
            lineWidthTag.appendChild(doc.createTextNode("1"));
            layerTag.appendChild(lineWidthTag);

            Element objectColorTag = doc.createElement("ObjectColor");
            int a = Color.alpha(color);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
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
            // ScA, ScR, ScG and ScB are fixed at 1, 1, 0 and 0, independent of the stored colour.
            Element sca = doc.createElement("ScA");
            sca.appendChild(doc.createTextNode(String.valueOf(1)));
            objectColorTag.appendChild(sca);
            Element scr = doc.createElement("ScR");
            scr.appendChild(doc.createTextNode(String.valueOf(1)));
            objectColorTag.appendChild(scr);
            Element scg = doc.createElement("ScG");
            scg.appendChild(doc.createTextNode(String.valueOf(0)));
            objectColorTag.appendChild(scg);
            Element scb = doc.createElement("ScB");
            scb.appendChild(doc.createTextNode(String.valueOf(0)));
            objectColorTag.appendChild(scb);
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
        }catch (TransformerException e) {
            e.printStackTrace();
        }

        // Reached only after a parser or transformer exception has been printed.
        return null;
    }

    /**
     * 選択された座標の存在する領域(四角)内に存在する場合のみ処理が進行
     * @return true:存在する
     */
    private boolean inArea(float x,float y) {
        if(points.size() == 0) return false;
        float fromSrcWhole = Math.abs(points.get(0).x - points.get(points.size()-1).x);
        float fromSrcX = Math.abs(points.get(0).x - x);
        float fromDstX = Math.abs(points.get(points.size()-1).x - x);

        float fromSrcWholeY = Math.abs(points.get(0).y - points.get(points.size()-1).y);
        float fromSrcY = Math.abs(points.get(0).y - y);
        float fromDstY = Math.abs(points.get(points.size()-1).y - y);
        // The touch must lie between both endpoints on each axis, inclusive. Example: x from 10 to
        // 50 spans 40; a touch at 30 gives 20 and 20 and passes, while 55 gives 45 and fails. A
        // note spanning a single point only matches that exact point.
        return  (fromSrcX <= fromSrcWhole && fromDstX <= fromSrcWhole) &&
                (fromSrcY <= fromSrcWholeY && fromDstY <= fromSrcWholeY) ;
    }
    /**
     * Scans the element's direct children; only TextFontSize and Text are read, other children are
     * ignored, and a repeated tag overwrites the earlier value.
     */
    public void setText(Element note) {
        for(int j = 0; j < note.getChildNodes().getLength(); j++) {
            Node page = note.getChildNodes().item(j);
            if (page.getNodeName().equals("TextFontSize")) {
                try {
                    // Parses as a double and truncates, so "12.5" becomes 12; a missing child or
                    // non-numeric value falls back to 16.
                    fontSize = Double.valueOf( page.getFirstChild().getNodeValue()).intValue();
                } catch(Exception e) {
                    fontSize = 16;
                    e.printStackTrace();
                }
            } else if (page.getNodeName().equals("Text")) {
                // An empty Text element has no child node, so the text becomes "" rather than
                // null.
                if (page.getFirstChild() == null ||
                        page.getFirstChild().getNodeValue() == null) {
                    text = "";
                } else {
                    text = page.getFirstChild().getNodeValue();
                }
            }
        }
    }
    public String getText() {
        return text;
    }
    public int getColor() {
        return color;
    }
    public int getTextSize() {
        return fontSize;
    }
}
