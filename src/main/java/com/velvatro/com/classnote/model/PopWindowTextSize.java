/*
 * Popup offering three text sizes, 20, 16 and 12, as clickable labels. On creation, the label
 * matching the size stored in ParaUtils gets the selected background. A click marks that label,
 * resets the other two and passes its size to the registered OnTextSizeChanged; this class does
 * not write the new size back to ParaUtils.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.utils.ParaUtils;

public class PopWindowTextSize extends PopupWindow implements View.OnClickListener {
    private View contentView;
    private OnTextSizeChanged listener;
    TextView textTextBig,textTextMedium,textTextSmall;
    private Context context;


    public PopWindowTextSize(Context context, int width, int height){
        super(width, height);
        this.context = context;
        // On API 22 and lower the window gets a zero-alpha background, the same as the quiz popup.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){
            PaintDrawable dw = new PaintDrawable(Color.parseColor("#00FFFFFF"));
            this.setBackgroundDrawable(dw);
        }
        initView();
        setOutsideTouchable(true);
    }

    private void initView(){
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_text_size, null);
        textTextBig = (TextView)contentView.findViewById(R.id.text_having_class_text_big);
        textTextMedium = (TextView)contentView.findViewById(R.id.text_having_class_text_medium);
        textTextSmall = (TextView)contentView.findViewById(R.id.text_having_class_text_small);
        textTextMedium.setOnClickListener(this);
        textTextBig.setOnClickListener(this);
        textTextSmall.setOnClickListener(this);
        // A stored size other than 20, 16 or 12 leaves every label unselected.
        switch (ParaUtils.getInstance().getTextSize()){
            case 20:
                textTextBig.setBackgroundResource(R.drawable.selected_text_size);
                break;
            case 16:
                textTextMedium.setBackgroundResource(R.drawable.selected_text_size);
                break;
            case 12:
                textTextSmall.setBackgroundResource(R.drawable.selected_text_size);
                break;
        }
        this.setContentView(contentView);
    }
    @Override
    public void onClick(View v) {
        // With no listener set, a click only dismisses the popup and changes no highlight.
        if(listener == null) {
            this.dismiss();
            return;
        }
        // The clicked label is highlighted first, and each case then resets the other two, so
        // exactly one label shows as selected after a click.
        v.setBackgroundResource(R.drawable.selected_text_size);
        switch (v.getId()){
            case R.id.text_having_class_text_big:
                listener.OnFontSizeChanged(20);
                textTextSmall.setBackgroundResource(R.drawable.unselected_text_size);
                textTextMedium.setBackgroundResource(R.drawable.unselected_text_size);
                break;
            case R.id.text_having_class_text_medium:
                textTextBig.setBackgroundResource(R.drawable.unselected_text_size);
                textTextSmall.setBackgroundResource(R.drawable.unselected_text_size);
                listener.OnFontSizeChanged(16);
                break;
            case R.id.text_having_class_text_small:
                textTextBig.setBackgroundResource(R.drawable.unselected_text_size);
                textTextMedium.setBackgroundResource(R.drawable.unselected_text_size);
                listener.OnFontSizeChanged(12);
                break;
        }
    }

    public interface OnTextSizeChanged{
        /**
         * Receives the chosen size, always one of 20, 16 or 12.
         */
        void OnFontSizeChanged(int px);
    }
    public void setOnTextSizeChangedListener(OnTextSizeChanged listener){
        this.listener = listener;
    }
}
