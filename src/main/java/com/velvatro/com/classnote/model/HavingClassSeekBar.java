/*
 * A seek bar that behaves exactly as AppCompatSeekBar and only keeps the context it was created
 * with. The AttributeSet constructor lets it be inflated from XML layouts.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class HavingClassSeekBar extends AppCompatSeekBar {

    private Context context;
    private View next;
    private View previous;
    private TextView pageNumber;
    private SeekBar seekBar;

    public HavingClassSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context);
    }
}
