/*
 * Keeps an editable text box in step with the Edit shape of a Note. setNote and setShape copy the
 * shape's text, color, size and first point into the view through the superclass setters. After
 * that, the overridden setters, onTextChanged and onSizeChanged write view changes back into the
 * shape, with point 0 as the top-left corner and point 1 as the bottom-right. Each write-back
 * returns early while no note is attached.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import com.velvatro.com.classnote.R;

import java.util.ArrayList;

public class EditView extends AppCompatEditText {

    private Note nt;
    /**
     * Display density truncated to int, so density 2.75 gives a 2-pixel border and 0.75 gives 0.
     */
    final int stokewidth;
    private boolean moving;

    public EditView(Context context) {
        this(context, null);
    }

    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxWidth(400);
        setMinWidth(60);
        setBackgroundResource(R.drawable.shape_edit_note_view_bg);
        setImeOptions(EditorInfo.IME_ACTION_DONE);
        stokewidth = (int) (context.getResources().getDisplayMetrics().density);
    }

    public Note getNote() {
        return nt;
    }

    /**
     * The shape must be an Edit with at least one point, or the cast or get(0) throws. The super
     * setters skip the write-backs, though the text still comes back through onTextChanged.
     */
    public void setNote(final Note nt) {
        this.nt = nt;
        final Edit edit = (Edit) this.nt.Shape;
        super.setText(edit.getText());
        super.setTextColor(edit.getColor());
        super.setTextSize(edit.getTextSize());
        ArrayList<PointF> pf = this.nt.Shape.getPoints();
        super.setX(pf.get(0).x);
        super.setY(pf.get(0).y);
    }

    /**
     * setNote must come first, since this.nt is dereferenced here.
     */
    public void setShape(Edit shape) {
        this.nt.Shape = shape;
        super.setText(shape.getText());
        super.setTextColor(shape.getColor());
        super.setTextSize(shape.getTextSize());
        ArrayList<PointF> pf = nt.Shape.getPoints();
        super.setX(pf.get(0).x);
        super.setY(pf.get(0).y);
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        if (nt == null) return;
        ((Edit) nt.Shape).setTextSize((int) size);
    }

    @Override
    public void setTextColor(@ColorInt int color) {
        super.setTextColor(color);
        if (nt == null) return;
        nt.Shape.setColor(color);
        ((GradientDrawable) this.getBackground().mutate()).setStroke(stokewidth, color);
    }

    @Override
    public void setX(float x) {
        super.setX(x);
        if (nt == null) return;
        ArrayList<PointF> pf = nt.Shape.getPoints();
        // With x 100 and width 200, point 0 gets x 100 and point 1 gets 300; the shape needs at
        // least two points.
        pf.get(0).x = this.getX();
        pf.get(1).x = getX() + getWidth();
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        if (nt == null) return;
        ArrayList<PointF> pf = nt.Shape.getPoints();
        pf.get(0).y = getY();
        pf.get(1).y = getY() + getHeight();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        textin();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size moves the bottom-right corner, so both points are rebuilt from the current
        // position and size.
        if (nt == null || nt.Shape == null) return;
        ArrayList<PointF> pf = nt.Shape.getPoints();
        pf.get(0).x = this.getX();
        pf.get(1).x = getX() + getWidth();
        pf.get(0).y = getY();
        pf.get(1).y = getY() + getHeight();
    }

    public void textin() {
        if (nt == null || nt.Shape == null) return;
        ((Edit) nt.Shape).setText(getText().toString());
        nt.Shape.getPoints();
    }

    public void setMoveState(boolean in) {
        this.moving = in;
        // Leaving move state does not make the view focusable again.
        if (in && this.isFocusable()) {
            this.setFocusable(false);
        }
    }

    public boolean getMoveState() {
        return moving;
    }

}
