/*
 * Lists the videos of one chapter. onCreate reads the chapter id, binds the adapter to videoList,
 * and loadVideos refills that same list from the home view model's answer. The empty label shows
 * whenever the list ends up with no entries.
 */
package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.ChapterVideoAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.ChapterVideo;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节视频：the videos of one chapter (Bundle int "chapter_id"). Tapping a cover plays it in
 * ChapterVideoDetailActivity.
 */
public class ChapterVideoActivity extends BaseActivity {
    RelativeLayout layoutTitle;
    TextView textTitleContent, textEmpty;
    ImageView imgBack, imgTitleRight;
    ListView listVideo;

    private int chapterId;
    private HomeViewModel homeViewModel;
    private ChapterVideoAdapter chapterVideoAdapter;
    private List<ChapterVideo> videoList = new ArrayList<>();
    private Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapter_video);
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras the id stays 0, and that value is still requested.
            chapterId = bundle.getInt("chapter_id");
        }
        initView();
        loadVideos();
    }

    private void initView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_chapter_video_title);
        textTitleContent = (TextView) layoutTitle.findViewById(R.id.text_title_title);
        imgBack = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleContent.setText("章节视频");
        imgTitleRight.setVisibility(View.GONE);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setImageResource(R.drawable.back_course);
        imgBack.setOnClickListener(v -> ChapterVideoActivity.this.finish());

        textEmpty = (TextView) findViewById(R.id.text_chapter_video_empty);
        listVideo = (ListView) findViewById(R.id.list_chapter_video);
        // The adapter holds videoList itself, so loadVideos only has to clear and refill that list
        // and then notify.
        chapterVideoAdapter = new ChapterVideoAdapter(this, R.layout.item_chapter_video, videoList);
        listVideo.setAdapter(chapterVideoAdapter);
    }

    /**
     * The answer comes as a plain object (a JSON array of ChapterVideo), so it is turned back into
     * JSON and read as the list.
     */
    private void loadVideos() {
        homeViewModel.getChapterVideo(chapterId).observe(this, resource -> {
            // Any status other than SUCCESS stops here with the connection toast and leaves the
            // list as it was.
            if (resource == null || resource.status != Status.SUCCESS) {
                Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            List<ChapterVideo> videos = null;
            try {
                // Example: data holding a list of maps is written back to JSON text and read as
                // List<ChapterVideo>; a JsonSyntaxException leaves videos null, so the list is
                // emptied and the empty label shows.
                videos = gson.fromJson(gson.toJson(resource.data), new TypeToken<List<ChapterVideo>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            videoList.clear();
            if (videos != null)
                videoList.addAll(videos);
            chapterVideoAdapter.notifyDataSetChanged();
            // The empty label is visible exactly when the refreshed list has no entries.
            textEmpty.setVisibility(videoList.size() == 0 ? View.VISIBLE : View.GONE);
        });
    }
}
