/*
 * A full-width dialog fixed to the bottom of the screen, with four buttons. Each click is
 * forwarded to the matching method of OnButtonClickListener. The dialog does not dismiss itself on
 * a click, but a touch outside it cancels it. A listener must be set before any click, since
 * onClick calls it without a null check.
 */
package com.velvatro.com.classnote.woke;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velvatro.com.classnote.R;

public class UpdatePhotoDialog extends Dialog implements View.OnClickListener {
    private OnButtonClickListener onButtonClickListener;

    public UpdatePhotoDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.woke_upload_photo);
        Window window = getWindow();
        // Set after setContentView, so the window fills the screen's width and wraps its content's
        // height.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        this.findViewById(R.id.btn_camera).setOnClickListener(this);
        this.findViewById(R.id.btn_show_photo).setOnClickListener(this);
        this.findViewById(R.id.btn_gallery).setOnClickListener(this);
        this.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id; a click from any other view does nothing.
        switch (v.getId()) {
            case R.id.btn_camera:
                onButtonClickListener.camera();
                break;
            case R.id.btn_show_photo:
                onButtonClickListener.showPhoto();
                break;
            case R.id.btn_gallery:
                onButtonClickListener.gallery();
                break;
            case R.id.btn_cancel:
                onButtonClickListener.cancel();
                break;
        }
    }

    /**
     * One callback per button: camera, show photo, gallery and cancel.
     */
    public interface OnButtonClickListener {
        void camera();
        void showPhoto();
        void gallery();
        void cancel();
    }

    public OnButtonClickListener getOnButtonClickListener() {
        return onButtonClickListener;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        this.onButtonClickListener = onButtonClickListener;
    }
}
