/*
 * A popup grid of 24 colour swatches. Position i in backs (swatch drawables) pairs with position i
 * in colors (hex strings). The first highlight is the position of the colour stored in ParaUtils.
 * A tap stores the new hex string, moves the highlight, sets currentColor, and sends an empty
 * message with what 16 to the handler.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.utils.ParaUtils;

import java.util.ArrayList;
import java.util.List;

public class PopWindowColors extends PopupWindow {
    /**
     * backs and colors are parallel lists of 24 entries each, so a swatch and its colour must be
     * added or removed at the same index together.
     */
    List<Integer> backs = new ArrayList<>();
    private Context context;

    GridView gridColors;
    List<String> colors;
    private Handler handler;
    /**
     * ARGB value of the last tapped colour; it stays 0 until a swatch is tapped.
     */
    public int currentColor;
    private View contentView;

    public PopWindowColors(Context context, int width, int height, Handler handler) {
        super(width, height);
        this.context = context;
        this.handler = handler;
        // A fully transparent background drawable is set only on API 22 and below.
        if (Build.VERSION.SDK_INT <= 22) {
            setBackgroundDrawable(new PaintDrawable(Color.parseColor("#00FFFFFF")));
        }
        initView();

    }

    GridColorsAdapter gridColorsAdapter;

    /**
     * Must run after colors has been created, because it appends to it; initView creates colors
     * first.
     */
    private void initColors() {
        backs.add(R.drawable.shape_having_class_color0);
        backs.add(R.drawable.shape_having_class_color1);
        backs.add(R.drawable.shape_having_class_color2);
        backs.add(R.drawable.shape_having_class_color3);
        backs.add(R.drawable.shape_having_class_color4);
        backs.add(R.drawable.shape_having_class_color5);
        backs.add(R.drawable.shape_having_class_color6);
        backs.add(R.drawable.shape_having_class_color7);
        backs.add(R.drawable.shape_having_class_color8);
        backs.add(R.drawable.shape_having_class_color9);
        backs.add(R.drawable.shape_having_class_color10);
        backs.add(R.drawable.shape_having_class_color11);
        backs.add(R.drawable.shape_having_class_color12);
        backs.add(R.drawable.shape_having_class_color13);
        backs.add(R.drawable.shape_having_class_color14);
        backs.add(R.drawable.shape_having_class_color15);
        backs.add(R.drawable.shape_having_class_color16);
        backs.add(R.drawable.shape_having_class_color17);
        backs.add(R.drawable.shape_having_class_color18);
        backs.add(R.drawable.shape_having_class_color19);
        backs.add(R.drawable.shape_having_class_color20);
        backs.add(R.drawable.shape_having_class_color21);
        backs.add(R.drawable.shape_having_class_color22);
        backs.add(R.drawable.shape_having_class_color23);
        // Hex strings in swatch order: index 0 here belongs to shape_having_class_color0.
        colors.add("#A9A9A9");
        colors.add("#FFFAFA");
        colors.add("#FF7F50");
        colors.add("#7FFF00");
        colors.add("#FFFF00");
        colors.add("#FF0000");
        colors.add("#7FFFD4");
        colors.add("#FFDAB9");
        colors.add("#DC143C");
        colors.add("#00FFFF");
        colors.add("#D2848C");
        colors.add("#A52A2A");
        colors.add("#008B8B");
        colors.add("#B8860B");
        colors.add("#800000");
        colors.add("#006400");
        colors.add("#6495ED");
        colors.add("#8B008B");
        colors.add("#2F4F4F");
        colors.add("#0000FF");
        colors.add("#8A2BE2");
        colors.add("#000000");
        colors.add("#483D8B");
        colors.add("#FF00FF");
    }

    private void initView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_having_class_colors, null);
        gridColors = (GridView)contentView.findViewById(R.id.grid_view_having_class_colors);
        colors = new ArrayList<>();
        initColors();
        // indexOf compares exact strings, so a stored colour in another case, or one not in the
        // list, gives -1 and no swatch is highlighted.
        gridColorsAdapter = new GridColorsAdapter(backs, context, colors.indexOf(ParaUtils.getInstance().getColor()));
        gridColors.setAdapter(gridColorsAdapter);
        gridColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: position 5 stores "#FF0000", moves the frame to swatch 5 and sets
                // currentColor to opaque red.
                String color = colors.get(position);
                ParaUtils.getInstance().setColor(color);
                gridColorsAdapter.resetColorSelected(position);
                currentColor = Color.parseColor(color);
                // currentColor is assigned before the message goes out, so the handler can read
                // the new value.
                handler.sendEmptyMessage(16);
            }
        });
        // The content view is set only after the grid and its listener are in place.
        setContentView(contentView);
    }
}
