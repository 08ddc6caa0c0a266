package com.velvatro.com.classnote.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velvatro.com.classnote.R;

/**
 * 拍照签到：shows the chapter and the teacher of the sign-in request; the sign button closes the
 * dialog and hands over to the listener, which takes the photo.
 */
public class AttendanceDialog extends Dialog implements View.OnClickListener {

    TextView textChapter, textTeacher;
    Button btnSign;
    /**
     * Both start empty, so onCreate has text to show even when no setter was called.
     */
    private String chapter = "", teacher = "";

    /**
     * Called when the sign button is tapped.
     */
    public interface OnSignListener {
        void onSign();
    }

    private OnSignListener onSignListener;

    public void setSign(OnSignListener onSignListener) {
        this.onSignListener = onSignListener;
    }

    public AttendanceDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_attendance);
        textChapter = (TextView) findViewById(R.id.text_attendance_chapter);
        textTeacher = (TextView) findViewById(R.id.text_attendance_teacher);
        btnSign = (Button) findViewById(R.id.btn_attendance_sign);
        btnSign.setOnClickListener(this);
        // Applies text set before show(), when the views did not exist yet.
        setChapter(chapter);
        setTeacher(teacher);
    }

    /**
     * May be called before or after show(); the text is kept for the views made in onCreate.
     */
    public void setChapter(String chapter) {
        this.chapter = chapter == null ? "" : chapter;
        // Before onCreate the view is null, and the text is only kept.
        if (textChapter != null)
            textChapter.setText("章节：" + this.chapter);
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher == null ? "" : teacher;
        if (textTeacher != null)
            textTeacher.setText("教师：" + this.teacher);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the dialog is already closed when the listener opens the camera.
        dismiss();
        if (onSignListener != null)
            onSignListener.onSign();
    }
}
