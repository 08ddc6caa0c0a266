/*
 * A popup offering three text options. Its content is inflated in the constructor. A tap on an
 * option dismisses the popup and reports a code from 0 to 2 to the registered listener.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvatro.com.classnote.R;

public class PopWindowAskQuestion extends PopupWindow implements View.OnClickListener {
    Context context;
    TextView with;
    TextView without;
    TextView all;
    private OnAskQuestionListener askQuestionListener;

    public PopWindowAskQuestion(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        View contentView = getContentView();
        setContentView(contentView);
    }

    /**
     * Inflates a new layout on every call and binds the three option fields, with their click
     * handlers, to that new layout.
     */
    public View getContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.pop_ask_question, null);
        with = (TextView)view.findViewById(R.id.ask_with);
        with.setOnClickListener(this);
        without = (TextView)view.findViewById(R.id.ask_without);
        without.setOnClickListener(this);
        all = (TextView)view.findViewById(R.id.all_asks);
        all.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Without a listener, taps are ignored and the popup stays open.
        if (askQuestionListener == null) {
            return;
        }
        dismiss();
        // ask_with gives 0, ask_without gives 1 and all_asks gives 2.
        switch (v.getId()) {
            case R.id.ask_with:
                askQuestionListener.onClickAsk(0);
                break;
            case R.id.ask_without:
                askQuestionListener.onClickAsk(1);
                break;
            case R.id.all_asks:
                askQuestionListener.onClickAsk(2);
                break;
        }
    }

    public interface OnAskQuestionListener {
        void onClickAsk(int ask);
    }

    public void setOnAskQuestionListener(OnAskQuestionListener askQuestionListener) {
        this.askQuestionListener = askQuestionListener;
    }
}
