/*
 * Draws its inherited shape and, beside it, a panel: a label box with the area's text above three
 * stacked status buttons, each filled with its own gradient. draw lays the panel out from the last
 * point's x and the first point's y and stores each button's rectangle. setStatus hit-tests taps
 * against those rectangles, so draw must have run first. status 0 means no button is chosen; the
 * chosen one gets an outline and white text.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HotArea extends Rect {
    private String text;
    public int status; //1未懂 2理解 3重要
    private int textIntal = 5;
    private int fontSize = 14;
    private Paint parea;
    private Paint ptext;
    private int crwu;
    /**
     * These shaders are shared by every instance and set in canvas coordinates from y 0 to 100,
     * mirrored beyond that, so a button's shading depends on where it is drawn.
     */
    private static LinearGradient misunderstood = new LinearGradient(0, 0, 0, 100,
            Color.parseColor("#f4d342"), Color.parseColor("#eaeaea"), Shader.TileMode.MIRROR);
    private static LinearGradient understanded = new LinearGradient(0, 0, 0, 100,
            Color.parseColor("#73bcf6"), Color.parseColor("#565bff"), Shader.TileMode.MIRROR);
    private static LinearGradient important = new LinearGradient(0, 0, 0, 100,
            Color.parseColor("#f6a690"), Color.parseColor("#ff4f4f"), Shader.TileMode.MIRROR);

    RectF rf, rfwu, rfwei, rfli, rfzh;

    public HotArea() {
        super();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.parseColor("#ffa500"));
        paint.setStrokeWidth(3f);
        paint.setTextSize(fontSize * Scale);
        parea = new Paint();
        parea.setAntiAlias(true);
        parea.setDither(true);
        parea.setStrokeJoin(Paint.Join.ROUND);
        parea.setStyle(Paint.Style.FILL);
        parea.setStrokeWidth(2f);
        parea.setColor(Color.parseColor("#ffa500"));
        parea.setStrokeWidth(2f);
        ptext = new Paint();
        ptext.setAntiAlias(true);
        ptext.setDither(true);
        ptext.setStrokeJoin(Paint.Join.ROUND);
        ptext.setStyle(Paint.Style.FILL);
        ptext.setStrokeWidth(1f);
        ptext.setTextSize(fontSize * Scale);
        crwu = Color.parseColor("#999999");
    }

    public boolean setStatus(float x, float y) {
        // Tapping the chosen button again clears status to 0; a tap outside all three buttons
        // changes nothing and returns false.
        if (rfwei.contains(x, y)) {
            if (status == 1)
                status = 0;
            else status = 1;
        } else if (rfli.contains(x, y)) {
            if (status == 2)
                status = 0;
            else status = 2;
        } else if (rfzh.contains(x, y)) {
            if (status == 3)
                status = 0;
            else status = 3;
        } else
            return false;
        return true;
    }

    public int getStatus() {
        return status;
    }

    public HotArea(float[] points) {
        this();
        setPoints(points);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        ptext.setColor(Color.BLACK);
        float pro = textIntal * Scale; //与文字的间距
        float tsize = fontSize * Scale; //文字尺寸
        // Worked layout with Scale 1: pro 5 and tsize 14, with last point x 100 and first point y
        // 50, give detx 105, dety 55 and a label box bottom mwb of 79.
        float detx = points.get(points.size() - 1).x + textIntal,
                dety = points.get(0).y + textIntal,
                mwx = detx - textIntal,
                mwy = points.get(0).y;
        String tdd = TextUtils.isEmpty(text) ? "" : text,
                tdi = tdd.length() == 1 ? "五五" : tdd;
        float mwr = points.get(points.size() - 1).x + 2 * pro + paint.measureText(tdi) + textIntal,
                mwb = points.get(0).y + 2 * pro + tsize + textIntal;

        rfwu = new RectF(detx, dety, mwr, mwb);
        // The background covers the label box plus three rows, each textIntal + 2*pro + tsize high
        // (29 in the example), ending at 79 + 87 + 5 = 171.
        rf = new RectF(mwx, mwy, mwr + textIntal,
                mwb + 3 * (textIntal + 2 * pro + tsize) + textIntal);
        parea.setColor(Color.parseColor("#cccccc"));
        canvas.drawRoundRect(rf, 2 * Scale, 2 * Scale, parea);
        canvas.drawText(tdd, detx + pro, mwb - pro - textIntal, ptext);
        // Each row moves down one row height, so in the example the first button spans y 84 to 108
        // and the second 113 to 137.
        mwy = dety + textIntal + 2 * pro + tsize;
        mwb = mwb + textIntal + 2 * pro + tsize;
        rfwei = new RectF(detx, mwy, mwr, mwb);
        parea.setShader(misunderstood);
        canvas.drawRoundRect(rfwei, 2 * Scale, 2 * Scale, parea);
        // The selected outline is drawn with the shader removed, then the fill style is restored
        // for the next button.
        if (status == 1) {
            parea.setShader(null);
            parea.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rfwei, 2 * Scale, 2 * Scale, parea);
            parea.setStyle(Paint.Style.FILL);
        }
        ptext.setColor(status == 1 ? Color.WHITE : crwu);
        canvas.drawText("未懂", detx + pro, mwb - pro - textIntal, ptext);
        mwy = mwy + textIntal + 2 * pro + tsize;
        mwb = mwb + textIntal + 2 * pro + tsize;
        rfli = new RectF(detx, mwy, mwr, mwb);
        parea.setShader(understanded);
        canvas.drawRoundRect(rfli, 2 * Scale, 2 * Scale, parea);
        if (status == 2) {
            parea.setShader(null);
            parea.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rfli, 2 * Scale, 2 * Scale, parea);
            parea.setStyle(Paint.Style.FILL);
        }
        ptext.setColor(status == 2 ? Color.WHITE : crwu);
        canvas.drawText("理解", detx + pro, mwb - pro - textIntal, ptext);
        mwb = mwb + textIntal + 2 * pro + tsize;
        // The third button's top is computed from the second's top: 142 in the example, with its
        // bottom at 166, five above the background's bottom.
        rfzh = new RectF(detx, mwy + textIntal + 2 * pro + tsize, mwr, mwb);
        parea.setShader(important);
        canvas.drawRoundRect(rfzh, 2 * Scale, 2 * Scale, parea);
        if (status == 3) {
            parea.setShader(null);
            parea.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(rfzh, 2 * Scale, 2 * Scale, parea);
            parea.setStyle(Paint.Style.FILL);
        }
        parea.setShader(null);
        ptext.setColor(status == 3 ? Color.WHITE : crwu);
        canvas.drawText("重要", detx + pro, mwb - pro - textIntal, ptext);
    }

    public void setText(Element ele) {
        // Takes the value of the first child of the first Label element; with no Label child, the
        // text stays as it was.
        for (int i = 0; i < ele.getChildNodes().getLength(); i++) {
            Node node = ele.getChildNodes().item(i);
            if (node.getNodeName().equals("Label")) {
                text = node.getFirstChild().getNodeValue();
                break;
            }
        }
    }

    @Override
    public void setColor(int color) {
    }
}
