package com.velvatro.com.classnote.woke;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.MultiTagAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.BaseCategory;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.ImagePost;
import com.velvatro.com.classnote.entity.woke.NewsPost;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.WokePostViewModel;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//发帖第二步：选择分类后发布
/**
 * Second step of a news post, after WokePublishSubmitActivity or WokeRepublishActivity: the user
 * picks among the categories they follow, then the post is created with the title, content,
 * source and pictures handed on by the first step. A post started from the activity map goes on
 * to SocialPostActivityActivity for its place and time instead.
 */
public class WokePostActivity extends BaseActivity {

    ImageView imgBack;
    TextView submit;
    TextView newsTitle;
    LinearLayout lineType;
    LinearLayout lineTag;
    RecyclerView typeList;
    RecyclerView tagList;
    MultiTagAdapter typeAdapter;
    MultiTagAdapter tagAdapter;
    WokePostViewModel wokePostViewModel;
    /** Request code of the place and time screen of an activity post. */
    private static final int ACTIVITY_POST = 30;

    String title;
    String content;
    String source;
    /**
     * The pictures of the first step, entry 0 being its placeholder. They are taken out of
     * CommonUtils.IMAGE_LIST at once, so a later post never picks up the same ones.
     */
    private ArrayList<HashMap<String, Object>> images;
    /**
     * True when the activity map is open under the publish screens, which is the only way its
     * publish button differs from the others: none of them passes anything on.
     */
    private boolean isActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_post);
        wokePostViewModel = ViewModelProviders.of(this).get(WokePostViewModel.class);

        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        source = intent.getStringExtra("source");
        // After a configuration change the list comes from the retained instance. After the
        // process was killed, that instance is null, so images is null and the post goes without
        // pictures.
        images = savedInstanceState == null ? CommonUtils.IMAGE_LIST
                : (ArrayList<HashMap<String, Object>>) getLastCustomNonConfigurationInstance();
        CommonUtils.IMAGE_LIST = null;
        // Checked once at creation; an instance that is finishing or destroyed counts as no
        // activity map.
        isActivity = SocialHomeActivityActivity.instance != null
                && !SocialHomeActivityActivity.instance.isFinishing()
                && !SocialHomeActivityActivity.instance.isDestroyed();

        initView();
        initData();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the pictures to the instance recreated after a configuration change, where
        // onCreate reads them back.
        return images;
    }

    private void initView() {
        imgBack = findViewById(R.id.img_search_back);
        submit = findViewById(R.id.submit);
        newsTitle = findViewById(R.id.news_title);
        lineType = findViewById(R.id.line_type);
        lineTag = findViewById(R.id.line_tag);
        typeList = findViewById(R.id.type_list);
        tagList = findViewById(R.id.tag_list);

        newsTitle.setText(title);
        // An activity post is not created here; its last step is the place and time screen.
        submit.setText(isActivity ? "下一步" : "发布");
        imgBack.setOnClickListener(v -> finish());

        // The picks are laid out in rows from the left edge. Nested scrolling is off, so the page
        // scrolls as a whole.
        FlexboxLayoutManager manager = new FlexboxLayoutManager(this);
        manager.setFlexDirection(FlexDirection.ROW);
        manager.setJustifyContent(JustifyContent.FLEX_START);
        typeList.setLayoutManager(manager);
        typeList.setNestedScrollingEnabled(false);

        // A second manager is needed because a layout manager can belong to only one RecyclerView.
        FlexboxLayoutManager manager2 = new FlexboxLayoutManager(this);
        manager2.setFlexDirection(FlexDirection.ROW);
        manager2.setJustifyContent(JustifyContent.FLEX_START);
        tagList.setLayoutManager(manager2);
        tagList.setNestedScrollingEnabled(false);

        submit.setOnClickListener(v -> submit());
    }

    private void initData() {
        // The waiting dialog closes on any result, success or not.
        showWaitingDialog();
        wokePostViewModel.getUserCategoryList().observe(this, resource -> {
            dismissWaitingDialog();
            if (resource.status == Status.SUCCESS && resource.data != null) {
                List<BaseCategory> types = new ArrayList<>();
                List<BaseCategory> tags = new ArrayList<>();
                for (Category category : resource.data) {
                    // Only the categories the user follows are offered, all starting unchosen.
                    // Kind 1 are the information types, kind 0 the tags.
                    if (category.selected == 1) {
                        category.selected = 0;
                        if (category.kind == 1) {
                            types.add(category);
                        } else if (category.kind == 0) {
                            tags.add(category);
                        }
                    }
                }
                // Not a preference screen (isFav false), so at most two types can be chosen.
                typeAdapter = new MultiTagAdapter(this, types, false, false, new ArrayList<>());
                typeList.setAdapter(typeAdapter);
                tagAdapter = new MultiTagAdapter(this, tags, true, false, new ArrayList<>());
                tagList.setAdapter(tagAdapter);
                // A section with nothing to pick is hidden.
                lineType.setVisibility(types.size() > 0 ? View.VISIBLE : View.GONE);
                lineTag.setVisibility(tags.size() > 0 ? View.VISIBLE : View.GONE);
            } else {
                Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submit() {
        // The tag adapter tracks kind 0 picks as its first choice and the type adapter kind 1
        // picks as its second, which match first_cid and second_cid.
        String firstCid = tagAdapter == null ? "" : tagAdapter.getFirstChoose();
        String secondCid = typeAdapter == null ? "" : typeAdapter.getSecondChoose();
        // Either a tag or a type alone is enough; only both empty is refused.
        if (firstCid.length() == 0 && secondCid.length() == 0) {
            Toast.makeText(this, "请至少选择一项分类", Toast.LENGTH_SHORT).show();
            return;
        }
        NewsPost newsPost = new NewsPost();
        newsPost.title = title;
        newsPost.content = content;
        newsPost.source = source;
        newsPost.first_cid = firstCid;
        newsPost.second_cid = secondCid;
        // The chosen categories come first, and the post is a new one.
        newsPost.is_category = 1;
        newsPost.publish_type = 1;

        // This screen never sets kind, is_limit or deadline, so the next screen gets the values a
        // new NewsPost starts with.
        if (isActivity) {
            Intent intent = new Intent(this, SocialPostActivityActivity.class);
            intent.putExtra("title", newsPost.title);
            intent.putExtra("content", newsPost.content);
            intent.putExtra("source", newsPost.source);
            intent.putExtra("first_cid", newsPost.first_cid);
            intent.putExtra("second_cid", newsPost.second_cid);
            intent.putExtra("kind", newsPost.kind);
            intent.putExtra("is_limit", newsPost.is_limit);
            intent.putExtra("is_category", newsPost.is_category);
            intent.putExtra("publish_type", newsPost.publish_type);
            intent.putExtra("deadline", newsPost.deadline);
            // The next screen reads the pictures from the shared list itself and clears it.
            CommonUtils.IMAGE_LIST = images;
            // The outcome comes back in onActivityResult; nothing is posted from here.
            startActivityForResult(intent, ACTIVITY_POST);
            return;
        }

        // Entry 0 is the placeholder; each picture keeps its list position as its index.
        if (images != null) {
            for (int i = 1; i < images.size(); i++) {
                ImagePost imagePost = new ImagePost();
                // With the placeholder and three pictures, the indexes sent are 1, 2 and 3.
                imagePost.index = i;
                // Each entry holds its Bitmap under "itemImage", and it is sent as Base64 text.
                imagePost.data = CommonUtils.bitmapToBase64((Bitmap) images.get(i).get("itemImage"));
                newsPost.image_list.add(imagePost);
            }
        }
        // Disabled while the request runs, so a second tap cannot send the post twice.
        submit.setEnabled(false);
        showWaitingDialog();
        wokePostViewModel.createNews(newsPost).observe(this, resource -> {
            dismissWaitingDialog();
            submit.setEnabled(true);
            if (resource.status == Status.SUCCESS) {
                Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
                // The first step is closed too, so the user is back at the feed.
                if (WokePublishSubmitActivity.instance != null) {
                    WokePublishSubmitActivity.instance.finish();
                }
                if (WokeRepublishActivity.instance != null) {
                    WokeRepublishActivity.instance.finish();
                }
                finish();
            } else {
                Toast.makeText(this, CommonUtils.errorMessage(resource.message, "发布失败，请稍后重试"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The place and time screen created the activity post: the steps before it close too.
        if (requestCode == ACTIVITY_POST && resultCode == RESULT_OK) {
            if (WokePublishSubmitActivity.instance != null) {
                WokePublishSubmitActivity.instance.finish();
            }
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
