package com.velvatro.com.classnote.woke;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velvatro.com.classnote.R;

/**
 * Bottom sheet for adding a picture to a post: camera, gallery and cancel, each passed to one
 * listener.
 */
public class MyDialog extends Dialog implements View.OnClickListener {
    /**
     * Must be set before any button is tapped, because onClick calls it directly.
     */
    private OnButtonClickListener onButtonClickListener;

    public MyDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.woke_select_photo);
        Window window = getWindow();
        // Spans the full screen width, sits at the bottom, and closes on a touch outside it.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        // All three buttons go through onClick and are told apart by id.
        this.findViewById(R.id.btn_camera).setOnClickListener(this);
        this.findViewById(R.id.btn_gallery).setOnClickListener(this);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog does not close itself; the listener dismisses it once a picture has been
        // added, or cancels it.
        switch (v.getId()) {
            // A click from any other view does nothing.
            case R.id.btn_camera:
                onButtonClickListener.camera();
                break;
            case R.id.btn_gallery:
                onButtonClickListener.gallery();
                break;
            case R.id.btn_cancel:
                onButtonClickListener.cancel();
                break;
        }
    }

    public interface OnButtonClickListener {
        void camera();
        void gallery();
        void cancel();
    }

    /**
     * Replaces any earlier listener; only the last one set receives the clicks.
     */
    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
