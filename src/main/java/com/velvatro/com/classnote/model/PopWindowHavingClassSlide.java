/*
 * Shows a popup menu during a class slide: a grid of nine icon-and-label items plus quit, rating
 * and save buttons. Each tap only sends an empty message with a fixed code to the caller's
 * Handler, which does the actual work. The icons and contexts arrays are shared state:
 * setShowNotes, setShowEdit and handupDone each change one entry, then rebuild the whole adapter
 * list from both arrays. questionCount is kept on the popup so that each rebuilt adapter gets it
 * again. The constructor runs initView, so the given content view must already hold the grid and
 * the three buttons.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.Info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopWindowHavingClassSlide extends PopupWindow{
    private GridView gridViewContent;
    Button btnQuit;
    Button btnRating;
    public  HavingClassSlideAdapter adapter;
    private int questionCount = 0;
    /**
     * Parallel to contexts: grid item i shows icons[i] with contexts[i]. Every rebuild loops over
     * icons.length, so contexts must be at least as long.
     */
    private int[] icons = {R.drawable.img_show_note,R.drawable.img_add_note,
            R.drawable.img_select_color,R.drawable.img_show_edit,
            R.drawable.img_add_edit,R.drawable.img_select_text_size,
            R.drawable.img_question,R.drawable.img_speech,
            R.drawable.img_answer};
    private String[] contexts = new String[]{"隐藏标记","加标记","颜色选择",
            "隐藏批注","加批注","字号选择","提问","发言","答题"};
    Button btnSave;
    private Handler handler;
    private View contentView;
    int width,height;
    public PopWindowHavingClassSlide(Context context, View contentView, int width, int height, Handler handler){
        super(contentView,width,height);
        this.handler=handler;
        this.contentView=contentView;
        this.width=width;
        this.height=height;
        setOutsideTouchable(true);
        // On API 22 and lower, a fully transparent background is set so that outside touches can
        // dismiss the window without drawing anything.
        if(Build.VERSION.SDK_INT<=22){
            setBackgroundDrawable(new PaintDrawable(Color.parseColor("#00FFFFFF")));
        }
        setTouchable(true);
        initView();
    }
    /**
     * Flips only label 0, then builds a new adapter from both arrays and reapplies the stored
     * question count, because a new adapter does not carry over the old one's count.
     */
    public void setShowNotes(boolean show){
        if(show)
            contexts[0]="隐藏标记";
        else
            contexts[0]="显示标记";
        //需要icon和text
        List<Map<String,Object>> data_list = new ArrayList<>();
        for(int i=0;i<icons.length;i++){
            Map<String,Object> map = new HashMap<>();
            map.put("img",icons[i]);
            map.put("text",contexts[i]);
            data_list.add(map);
        }
        adapter = new HavingClassSlideAdapter(this.getContentView().getContext(),handler,data_list);
        adapter.setQuestionCount(questionCount);
        gridViewContent.setAdapter(adapter);
    }
    public void handupDone(boolean handup_done){
        // Swaps the icon of item 7 between the hand-up-done image and the speech image and leaves
        // its label unchanged. The grid is rebuilt the same way as in setShowNotes.
        int done_img_id=handup_done?R.drawable.hand_up_done:R.drawable.img_speech;
        icons[7]=done_img_id;
        //需要icon和text
        List<Map<String,Object>> data_list = new ArrayList<>();
        for(int i=0;i<icons.length;i++){
            Map<String,Object> map = new HashMap<>();
            map.put("img",icons[i]);
            map.put("text",contexts[i]);
            data_list.add(map);
        }
        adapter = new HavingClassSlideAdapter(this.getContentView().getContext(),handler,data_list);
        adapter.setQuestionCount(questionCount);
        gridViewContent.setAdapter(adapter);
    }
    /**
     * Same as setShowNotes, but for the label of item 3.
     */
    public void setShowEdit(boolean show){
        if(show)
            contexts[3]="隐藏批注";
        else
            contexts[3]="显示批注";
        //需要icon和text
        List<Map<String,Object>> data_list = new ArrayList<>();
        for(int i=0;i<icons.length;i++){
            Map<String,Object> map = new HashMap<>();
            map.put("img",icons[i]);
            map.put("text",contexts[i]);
            data_list.add(map);
        }
        adapter = new HavingClassSlideAdapter(this.getContentView().getContext(),handler,data_list);
        adapter.setQuestionCount(questionCount);
        gridViewContent.setAdapter(adapter);
    }
    /**
     * Runs from the constructor, so the first adapter is built while questionCount is still 0 and
     * needs no count.
     */
    private void initView(){
        gridViewContent = (GridView) contentView.findViewById(R.id.grid_view_having_class_slide);
        btnQuit=(Button) contentView.findViewById(R.id.btn_having_class_slide_quit);
        btnRating=(Button) contentView.findViewById(R.id.btn_having_class_slide_score);
        btnSave=(Button) contentView.findViewById(R.id.btn_having_class_slide_save);
        //需要icon和text
        List<Map<String,Object>> data_list = new ArrayList<>();
        for(int i=0;i<icons.length;i++){
            Map<String,Object> map = new HashMap<>();
            map.put("img",icons[i]);
            map.put("text",contexts[i]);
            data_list.add(map);
        }
        adapter = new HavingClassSlideAdapter(this.getContentView().getContext(),handler,data_list);
        gridViewContent.setAdapter(adapter);

        // The cast assumes the grid's parent is a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)gridViewContent.getLayoutParams();
        // Makes the grid square and gives it three columns, one third of the width each. For
        // example, width 600 gives a 600 by 600 grid with 200-pixel columns, so nine items fill
        // three rows.
        params.height=params.width=width;
        gridViewContent.setLayoutParams(params);
        gridViewContent.setColumnWidth(width/3);
        setWidth(width);
        //设置点击事件
        gridViewContent.setOnItemClickListener((parent,view,position,id)->{
            // Each position maps to its own message code. Positions 8, 7 and 6 are listed in
            // reverse order, but every case breaks, so the order has no effect.
            switch (position){
                case 0:handler.sendEmptyMessage(11);break;
                case 1:handler.sendEmptyMessage(12);break;
                case 2:handler.sendEmptyMessage(15);break;
                case 3:handler.sendEmptyMessage(22);break;
                case 4:handler.sendEmptyMessage(24);break;
                case 5:handler.sendEmptyMessage(17);break;
                case 8:handler.sendEmptyMessage(14);break;
                case 7:handler.sendEmptyMessage(25);break;
                case 6:handler.sendEmptyMessage(35);break;
                default:break;
            }
        });
        btnQuit.setOnClickListener((v)->{
            handler.sendEmptyMessage(13);
        });
        btnRating.setOnClickListener((v)->{
            handler.sendEmptyMessage(32);
        });
        btnSave.setOnClickListener((v)->{
                handler.sendEmptyMessage(41);
            // The log line runs after the message is queued, so it records that the message was
            // sent, not that it was handled.
            Log.i(Info.LOG_TAG,"popwindowhavingclassslide:send a message msg_save");
        });
    }
    /**
     * Called after initView, so adapter is set; a later rebuild by setShowNotes, handupDone or
     * setShowEdit hands the kept count to the new adapter.
     */
    public void setQuestionCount(int count){
        questionCount=count;
        adapter.setQuestionCount(questionCount);
    }
}
