/*
 * Shows a popup with six note choices that builds its own content: the constructor passes only a
 * size to PopupWindow, and initView inflates the layout and sets it as the content view. Each
 * choice sends its own empty message code to the caller's Handler and then dismisses the popup, so
 * one tap picks one option and closes the menu. On API 22 and lower, a transparent background is
 * set, as in the slide popup.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.velvatro.com.classnote.R;

public class PopWindowNote extends PopupWindow{
    View contentView;
    LinearLayout layoutNotePoly,layoutNoteRect,layoutNoteOval,layoutNoteLine,layoutNoteDoubleLine,layoutStar;
    Context context;
    Handler handler;

    public PopWindowNote(Context context, Handler handler, int width, int height){
        super(width,height);
        this.context=context;
        this.handler=handler;
        if(Build.VERSION.SDK_INT<=22){
            setBackgroundDrawable(new PaintDrawable(Color.parseColor("#00FFFFFF")));
        }
        initView();
    }
    private void initView(){
        // Inflated with a null parent, so the layout root's own layout params are dropped and the
        // window's width and height set the size.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_having_class_note,null);
        layoutNoteOval=(LinearLayout) contentView.findViewById(R.id.line_having_class_note_oval);
        layoutNotePoly=(LinearLayout) contentView.findViewById(R.id.line_having_class_note_poly);
        layoutNoteRect=(LinearLayout) contentView.findViewById(R.id.line_having_class_note_rect);
        layoutNoteLine=(LinearLayout) contentView.findViewById(R.id.line_having_class_note_line);
        layoutNoteDoubleLine=(LinearLayout) contentView.findViewById(R.id.line_having_class_note_double_line);
        layoutStar=(LinearLayout) contentView.findViewById(R.id.line_having_class_note_star);
        // The message is queued before dismiss, so the handler still gets the choice after the
        // popup closes. Codes are 20, 21, 44, 45, 46 and 47, one per option.
        layoutNotePoly.setOnClickListener((v)->{handler.sendEmptyMessage(20);dismiss();});
        layoutNoteOval.setOnClickListener((v)->{handler.sendEmptyMessage(21);dismiss();});
        layoutNoteRect.setOnClickListener((v)->{handler.sendEmptyMessage(44);dismiss();});
        layoutNoteLine.setOnClickListener((v)->{handler.sendEmptyMessage(45);dismiss();});
        layoutNoteDoubleLine.setOnClickListener((v)->{handler.sendEmptyMessage(46);dismiss();});
        layoutStar.setOnClickListener((v)->{handler.sendEmptyMessage(47);dismiss();});
        // Set only after every listener is attached, so the popup is never shown with options that
        // do nothing.
        setContentView(contentView);
    }
}
