/*
 * Holds one class-note record read from JSON, whose definition field carries an XML description of
 * a drawn shape. resetDefinition turns that XML into a drawable Definition stored in Shape.
 * getDefinition picks the Definition subclass from the XML root element name and fills in its
 * coordinates. A polyline gets them from getDrawPath as a point list; every other shape gets them
 * from getPoints as start/end or left/top/right/bottom values. getColors then sets the colour, and
 * hot areas also take the study status from my_status. Shape only reflects definition and
 * my_status as they stood at the last resetDefinition call. clone copies the record and gives the
 * copy its own cloned Shape.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Color;

import com.velvatro.com.classnote.comm.Info;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * @#file Note.java
 *
 * 课程笔记信息实体
 */

public class Note implements Cloneable {

    public int id;

    public long user_id;

    /**
     * Read only in getDefinition, which copies its status onto HotArea shapes, so it must be set
     * before resetDefinition for that copy to happen.
     */
    public HotAreaStatus my_status;//热区的学习状态

    /**
     * Flattens the X and Y children of each Point under a Points element into an interleaved array
     * {x0, y0, x1, y1, ...}; e.g. points (1,2) and (3,4) give {1,2,3,4}. A point whose X or Y text
     * is "INF" is left out, so the array can be shorter than twice the point count. Each Points
     * element found replaces the array, so with several only the last one survives; with none the
     * result is null.
     */
    private static float[] getDrawPath(Element em){
        final NodeList pointEle = em.getElementsByTagName("Points");
        float[] paths = null;
        for(int i=0; i<pointEle.getLength(); i++) {
            Node pointsNode = pointEle.item(i);
            if(pointsNode.getNodeName().equals("Points")) {
                List<Float> floats = new ArrayList<Float>();
                Node pointNode;
                for(int j=0; j<pointsNode.getChildNodes().getLength(); j++) {
                    pointNode = pointsNode.getChildNodes().item(j);
                    if(pointNode.getNodeName().equals("Point")) {
                        // X and Y are found by name, so their order inside Point does not matter;
                        // if either appears twice, the later one wins.
                        Node xNode = null, yNode = null;
                        for(int k=0; k<pointNode.getChildNodes().getLength(); k++) {
                            if(pointNode.getChildNodes().item(k).getNodeName().equals("X")) {
                                xNode = pointNode.getChildNodes().item(k);
                            }
                            if(pointNode.getChildNodes().item(k).getNodeName().equals("Y")) {
                                yNode = pointNode.getChildNodes().item(k);
                            }
                        }

                        if(!xNode.getFirstChild().getNodeValue().equals("INF") &&
                                !yNode.getFirstChild().getNodeValue().equals("INF")) {
                            final Float tempX = Float
                                    .valueOf(Float.valueOf(xNode.getFirstChild().getNodeValue()));
                            final Float tempY = Float
                                    .valueOf(Float.valueOf(yNode.getFirstChild().getNodeValue()));
                            floats.add(tempX);
                            floats.add(tempY);
                        }
                    }
                }
                paths = new float[floats.size()];
                for(int j=0; j<floats.size(); j++) {
                    paths[j] = floats.get(j);
                }
            }
        }
        return paths;
    }

    /**
     * Type 0 returns {startX, startY, endX, endY} from the X and Y under Start and End; any other
     * type returns {left, top, right, bottom} from direct children of those names. Missing
     * elements leave their slot at 0, e.g. a rectangle with only Left=5 and Right=9 gives
     * {5,0,9,0}.
     */
    private static float[] getPoints(int type, Element em) {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
        float[] points = new float[4];
        if(type == 0) {//直线、双箭头、星标（起点、终点）
            for(int i=0; i<em.getChildNodes().getLength(); i++) {
                Node node = em.getChildNodes().item(i);
                if(node.getNodeName().equals("Start")) {
                    NodeList pointEle = node.getChildNodes();
                    for(int j=0; j<pointEle.getLength(); j++) {
                        Node pointsNode = pointEle.item(j);
                        if(pointsNode.getNodeName().equals("X")) {
                            left = Float.valueOf(pointsNode.getFirstChild().getNodeValue());
                            points[0] = left;
                        } else if(pointsNode.getNodeName().equals("Y")) {
                            top = Float.valueOf(pointsNode.getFirstChild().getNodeValue());
                            points[1] = top;
                        }
                    }
                } else if(node.getNodeName().equals("End")) {
                    NodeList pointEle = node.getChildNodes();
                    for(int j=0; j<pointEle.getLength(); j++) {
                        Node pointsNode = pointEle.item(j);
                        if(pointsNode.getNodeName().equals("X")) {
                            right = Float.valueOf(pointsNode.getFirstChild().getNodeValue());
                            points[2] = right;
                        } else if(pointsNode.getNodeName().equals("Y")) {
                            bottom = Float.valueOf(pointsNode.getFirstChild().getNodeValue());
                            points[3] = bottom;
                        }
                    }
                }
            }
        } else {//椭圆、矩形、注释、热区（上下左右边界）
            for(int i=0; i<em.getChildNodes().getLength(); i++) {
                Node node = em.getChildNodes().item(i);
                if(node.getNodeName().equals("Left")) {
                    left = Float.valueOf(node.getFirstChild().getNodeValue());
                    points[0] = left;
                } else if(node.getNodeName().equals("Right")) {
                    right = Float.valueOf(node.getFirstChild().getNodeValue());
                    points[2] = right;
                } else if(node.getNodeName().equals("Top")) {
                    top = Float.valueOf(node.getFirstChild().getNodeValue());
                    points[1] = top;
                } else if(node.getNodeName().equals("Bottom")) {
                    bottom = Float.valueOf(node.getFirstChild().getNodeValue());
                    points[3] = bottom;
                }
            }
        }
        return points;
    }

    /**
     * Builds an opaque colour from the R, G and B children of the first ObjectColor child. Missing
     * channels count as 0 and any A child is ignored, so R=255 alone gives opaque red. Without
     * ObjectColor it returns 0, which as an Android colour int is fully transparent black.
     */
    private static int getColors(Element em) {
        for(int i=0; i<em.getChildNodes().getLength(); i++) {
            Node node = em.getChildNodes().item(i);
            if(node.getNodeName().equals("ObjectColor")) {
                int r = 0, g = 0, b = 0;
                NodeList pointEle = node.getChildNodes();
                for(int j=0; j<pointEle.getLength(); j++) {
                    if(pointEle.item(j).getNodeName().equals("R")) {
                        r = Integer.valueOf(pointEle.item(j).getFirstChild().getNodeValue());
                    } else if(pointEle.item(j).getNodeName().equals("G")) {
                        g = Integer.valueOf(pointEle.item(j).getFirstChild().getNodeValue());
                    } else if(pointEle.item(j).getNodeName().equals("B")) {
                        b = Integer.valueOf(pointEle.item(j).getFirstChild().getNodeValue());
                    }
                }
                return Color.rgb(r, g, b);
            }
        }
        return 0;
    }

	/*
	 * @post 解析definition中的XML内容，生成对应的Definition并返回；
	 */

    private Definition getDefinition() throws IOException,
            ParserConfigurationException, SAXException {
        Definition dfn;
        if(definition == null) {
            return null;
        }
        // The XML is written as UTF-16 to temp.txt under Info.HOME_PATH and parsed back from that
        // file with a UTF-16 reader, so every call overwrites the same file and needs a writable
        // home path; I/O and parse errors propagate to resetDefinition.
        final File temp = new File(Info.HOME_PATH + "/temp.txt");
        final FileOutputStream fos = new FileOutputStream(temp);
        fos.write(definition.getBytes("utf-16"));
        fos.flush();
        fos.close();
        final DocumentBuilderFactory ins = DocumentBuilderFactory.newInstance();
        final DocumentBuilder db = ins.newDocumentBuilder();

        final Document dom = db.parse(new InputSource(new InputStreamReader(new FileInputStream(temp), "utf-16")));
        final Element em = dom.getDocumentElement();
        final String def_type = em.getNodeName();
        // type stays 0 for the start/end shapes and is set to 1 for bounding-box shapes; it
        // chooses the branch in getPoints, and the Poly path does not use it.
        int type = 0;
        if(def_type.equals("PropertiesGraphicsPolyLine")) {
            dfn = new Poly();
        }else if(def_type.equals("PropertiesGraphicsEllipse")) {
            dfn = new Oval();
            type = 1;
        }else if(def_type.equals("PropertiesGraphicsRectangle")) {
            dfn = new Rect();
            type = 1;
        }else if(def_type.equals("PropertiesGraphicsLine")) {
            dfn = new Line();
        }else if(def_type.equals("PropertiesGraphicsDline")) {
            dfn = new DoubleLine();
        }else if(def_type.equals("PropertiesGraphicsStar")) {
            dfn = new Star();
        }else if(def_type.equals("PropertiesGraphicsNote")) {
            dfn = new Edit();
            ((Edit)dfn).setText(em);
            type = 1;
        }else {
            dfn = new HotArea();
            type = 1;
        }
        // Poly gets the interleaved path array, HotArea also reads its text from the element after
        // its points are set, and every other shape gets the four-value array.
        if(dfn instanceof Poly) {
            dfn.setPoints(getDrawPath(em));
        } else if(dfn instanceof HotArea){
            dfn.setPoints(getPoints(type, em));
            ((HotArea) dfn).setText(em);
        } else {
            dfn.setPoints(getPoints(type, em));
        }
        dfn.setColor(getColors(em));
        // The study status is copied only to a HotArea, and only when my_status was set before
        // this call.
        if(my_status != null && dfn instanceof HotArea){
            ((HotArea)dfn).status = my_status.status;
        }
        return dfn;
    }

    /*
	 * @post 重置当前笔记的Definition对象 ;
	 * @para 无;
	 */
    public void resetDefinition(){
        // Errors are printed and leave Shape as it was; a null definition, by contrast, sets Shape
        // to null.
        try {
            Shape = getDefinition();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built from definition by resetDefinition; assigning definition directly does not update it.
     */
    public Definition Shape;

    public int page_num;

    public String page_id;

    /**
     * Raw XML taken from the JSON key "definition"; null makes getDefinition return null.
     */
    @SerializedName("definition")
    public String definition;

    public int chapter_id;

    /**
     * Object.clone copies every field shallowly, then the copy gets Shape.clone() in place of the
     * shared Shape, so changing the copy's shape leaves the original alone; my_status stays a
     * shared reference. Returns null if cloning fails.
     */
    @Override
    public Note clone(){
        Note o = null;
        try{
            o = (Note) super.clone();
            o.Shape = this.Shape.clone();
        } catch (CloneNotSupportedException e){
            e.printStackTrace();
        }
        return o;
    }

}
