/*
 * Shows a dialog with no title and three tappable text options, and reports which one was tapped.
 * The options are looked up and wired in onCreate. A tap closes the dialog and then passes 0, 1 or
 * 2, matching TAKING, CHOOSING and WATCHING, to the listener set through setOnMenuSelection.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.velvatro.com.classnote.R;

public class HeaderImageDialog extends Dialog implements View.OnClickListener {

    public static final int TAKING = 0;
    public static final int CHOOSING = 1;
    public static final int WATCHING = 2;

    TextView taking, choosing, watching;

    public interface OnMenuSelection{
        void OnSelected(int index);
    }

    private OnMenuSelection onMenuSelection;

    public void setOnMenuSelection(OnMenuSelection onMenuSelection) {
        this.onMenuSelection = onMenuSelection;
    }

    public HeaderImageDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public HeaderImageDialog(@NonNull Context context) {
        // Theme 0 makes Dialog use the context's default dialog theme.
        this(context,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, since Android rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_header);
        taking=(TextView)findViewById(R.id.taking);
        choosing=(TextView)findViewById(R.id.choosing);
        watching=(TextView)findViewById(R.id.watching);
        taking.setOnClickListener(this);
        choosing.setOnClickListener(this);
        watching.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Without a listener, a tap only closes the dialog.
        if (onMenuSelection == null) return;
        switch (v.getId()) {
            case R.id.taking:
                onMenuSelection.OnSelected(0);
                break;
            case R.id.choosing:
                onMenuSelection.OnSelected(1);
                break;
            case R.id.watching:
                onMenuSelection.OnSelected(2);
        }
    }
}
