/*
 * Plays one asked question's video and switches between the player area and a reply pane for that
 * question. onCreate reads the question from the intent extras, wires the tabs, then configures
 * the player, so the extras must carry an AskQuestion. The reply pane is an AskQuestionFragment on
 * the back stack. Leaving it pops the fragment and keeps the typed draft in comments, which is
 * passed back when the pane reopens.
 */
package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.velvatro.com.classnote.ExtJzvdStd.MyJzvdStd;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.viewmodel.AskQuestionViewModel;
import com.google.gson.Gson;

import java.util.LinkedHashMap;

public class VideoDetailActivity extends BaseActivity implements
        AskQuestionFragment.OnFragmentInteractionListener, AskQuestionFragment.OnQuestionDeletedListener {

    TextView video_area, reply_info;
    ImageView img_search_back;
    AskQuestion aq;
    /**
     * When this is true, playback starts as soon as the player is set up; it is false when the
     * extra is absent.
     */
    boolean startVideoFlag;
    FragmentManager fragmentManager = getSupportFragmentManager();
    AskQuestionFragment askQuestionFragment;
    private AskQuestionViewModel askQuestionViewModel;
    private Gson gson = new Gson();
    /**
     * Holds the draft reply text between fragment instances, because each switch to the reply pane
     * creates a new fragment.
     */
    String comments = "";
    MyJzvdStd jzvdStd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        askQuestionViewModel = ViewModelProviders.of(this).get(AskQuestionViewModel.class);
        setContentView(R.layout.layout_video_info);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            aq = (AskQuestion) bundle.get("askQuestion");
            startVideoFlag = bundle.getBoolean("startVideoFlag", false);
        }
        initView();
        initJzvdStdVideo();
    }

    private void initJzvdStdVideo() {
        jzvdStd = (MyJzvdStd)findViewById(R.id.jz_video);
        String videoUrl = BuildConfig.WOKE_URL +
                aq.courseid + "/" + aq.video_url;
        // Playback goes through the application's proxy, while the thumbnail below loads from the
        // direct address.
        String proxyUrl =  CnoteApplication.getProxy(this).getProxyUrl(videoUrl);
        LinkedHashMap map = new LinkedHashMap();
        // The data source holds a single quality entry, so index 0 is the only choice.
        map.put("标清", proxyUrl);
        JZDataSource jzDataSource = new JZDataSource(map, aq.content);
        jzDataSource.looping = false;
        jzDataSource.currentUrlIndex = 0;
        jzvdStd.setUp(jzDataSource, 0);
        // The cover image shares the video's path with the extension swapped, so .../12/a.mp4
        // becomes .../12/a.jpg.
        Glide.with(this).load(videoUrl.substring(0, videoUrl.lastIndexOf(".")) + ".jpg").into(jzvdStd.thumbImageView);
        if(startVideoFlag) {
            jzvdStd.startVideo();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Jzvd.releaseAllVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded to Jzvd's static calls, so the player follows the
        // activity lifecycle.
        Jzvd.goOnPlayOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Jzvd.goOnPlayOnPause();
    }

    private void initView() {

        img_search_back = (ImageView) findViewById(R.id.img_search_back);
        video_area = (TextView) findViewById(R.id.video_area);
        reply_info = (TextView) findViewById(R.id.reply_info);
        img_search_back.setOnClickListener(v -> {
            Jzvd.releaseAllVideos();
            try {
                // Refreshes the question list through a static instance; any failure is printed
                // and ignored before the activity finishes.
                ActivityMyAskQuestion.instance.refreshDataFromVideo();
            }catch (Exception e){
                e.printStackTrace();
            }
            finish();
        });
        video_area.setOnClickListener(v -> {
            video_area.setBackgroundColor(Color.parseColor("#ffffff"));
            video_area.setTextColor(Color.parseColor("#01A5A6"));
            reply_info.setBackgroundColor(Color.parseColor("#E6E6E6"));
            reply_info.setTextColor(Color.parseColor("#555555"));
            if (fragmentManager.getBackStackEntryCount() > 0)
                fragmentManager.popBackStack();
            try {
                // Saves the draft before the fragment is gone. If the reply pane was never opened,
                // the lookup throws and the draft resets to empty.
                comments = askQuestionFragment.emojiFragment.content.getText().toString();
            }catch (Exception e){
                comments = "";
            }
        });
        reply_info.setOnClickListener(v -> {
            reply_info.setBackgroundColor(Color.parseColor("#ffffff"));
            reply_info.setTextColor(Color.parseColor("#01A5A6"));
            video_area.setBackgroundColor(Color.parseColor("#E6E6E6"));
            video_area.setTextColor(Color.parseColor("#555555"));
            aq.comments = comments;
            initFragment(aq);
        });
        // Marks the question as read as soon as the views are wired.
        askQuestionViewModel.setUnReadIsFalse(aq.id);
    }

    @Override
    public void onFragmentInteraction(AskQuestion askQuestion) {
    }

    @Override
    public void onQuestionDeleted() {
        try {
            ActivityMyAskQuestion.instance.refreshData();
        }catch (Exception e){
            e.printStackTrace();
        }
         finish();
    }

    private void initFragment(AskQuestion askQuestion) {


        // Popping first keeps at most one reply fragment on the back stack.
        if (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStack();
        // Flags the question as opened from the video screen before it is serialized to JSON for
        // the fragment.
        askQuestion.video = true;
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        askQuestionFragment = AskQuestionFragment.newInstance(gson.toJson(askQuestion));
        // Registers this activity so that a deletion in the fragment calls onQuestionDeleted.
        askQuestionFragment.delListener = this;
        transaction.add(R.id.container, askQuestionFragment).addToBackStack(null).commit();
    }


    /**
     * 获取视频文件截图
     *
     * @param path 视频文件的路径
     * @return Bitmap 返回获取的Bitmap
     */
    public static Bitmap getVideoThumb(String path) {
        // Reads the file and returns a frame chosen by the retriever, since no time is passed.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(path);
        return media.getFrameAtTime();
    }
}
