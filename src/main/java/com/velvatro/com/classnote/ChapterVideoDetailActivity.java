/*
 * Plays one chapter video passed in the launching Intent. onCreate reads the extras, initView
 * fills the title bar and the decoded video name, and initJzvdStdVideo gives the player a
 * single-source data set and loads the cover. The lifecycle overrides pass pause, resume and back
 * presses on to the player's static controls, and both ways out of the screen release all videos.
 */
package com.velvatro.com.classnote;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.velvatro.com.classnote.ExtJzvdStd.MyJzvdStd;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;

/**
 * 视频播放：plays one chapter video. Bundle: "videoUrl", "titleContent", "videoImage" (the cover)
 * and "startVideoFlag" (start at once).
 */
public class ChapterVideoDetailActivity extends BaseActivity {
    RelativeLayout layoutTitle;
    TextView textTitleContent, textVideoName;
    ImageView imgBack, imgTitleRight;
    MyJzvdStd jzvdStd;

    /**
     * Empty defaults keep these fields non-null when the Intent carries no extras.
     */
    String videoUrl = "", titleContent = "", videoImage = "";
    boolean startVideoFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_video_detail);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            videoUrl = bundle.getString("videoUrl", "");
            titleContent = bundle.getString("titleContent", "");
            videoImage = bundle.getString("videoImage", "");
            startVideoFlag = bundle.getBoolean("startVideoFlag", false);
        }
        initView();
        initJzvdStdVideo();
    }

    private void initView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_chapter_video_detail_title);
        textTitleContent = (TextView) layoutTitle.findViewById(R.id.text_title_title);
        imgBack = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleContent.setText("视频详情");
        imgTitleRight.setVisibility(View.GONE);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setImageResource(R.drawable.back_course);
        imgBack.setOnClickListener(v -> {
            // Released before finishing so playback stops when the title arrow is used, just as
            // the back key does in onBackPressed.
            Jzvd.releaseAllVideos();
            finish();
        });

        textVideoName = (TextView) findViewById(R.id.text_chapter_video_name);
        try {
            // The name is emoji-decoded first and then read as HTML; if decoding throws, the name
            // view keeps what the layout gave it.
            textVideoName.setText(Html.fromHtml(CommonUtils.emojiDecode(titleContent)), TextView.BufferType.SPANNABLE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void initJzvdStdVideo() {
        jzvdStd = (MyJzvdStd) findViewById(R.id.jz_video);
        // Playback goes through the application's caching proxy, as in VideoDetailActivity.
        String proxyUrl = CnoteApplication.getProxy(this).getProxyUrl(videoUrl);
        // The map has a single entry, so index 0 is its only URL; the key is the label for that
        // source.
        LinkedHashMap map = new LinkedHashMap();
        map.put("标清", proxyUrl);
        JZDataSource jzDataSource = new JZDataSource(map, titleContent);
        // With looping off, playback stops at the end of the video.
        jzDataSource.looping = false;
        jzDataSource.currentUrlIndex = 0;
        jzvdStd.setUp(jzDataSource, 0);
        // The cover is fetched with the user's bearer token, as the chapter video list does.
        if (!TextUtils.isEmpty(videoImage)) {
            GlideUrl imgUrl = new GlideUrl(videoImage, new LazyHeaders.Builder().addHeader("AUTHORIZATION", "Bearer " + WokeTokenStore.getInstance().getUserToken().accessToken).build());
            Glide.with(this).load(imgUrl).into(jzvdStd.thumbImageView);
        }
        // Without the flag the player waits for the user to start it.
        if (startVideoFlag) {
            jzvdStd.startVideo();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves full screen first; otherwise closes the screen and stops the player.
        if (Jzvd.backPress()) {
            return;
        }
        super.onBackPressed();
        // Released after super so the player stops once the screen is closing.
        Jzvd.releaseAllVideos();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the player resume what onPause paused when the screen returns to the foreground.
        Jzvd.goOnPlayOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Jzvd.goOnPlayOnPause();
    }
}
