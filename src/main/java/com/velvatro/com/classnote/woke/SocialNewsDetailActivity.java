/*
 * Shows one post with its replies and lets the user reply, favourite, share, like or withdraw
 * replies, and settle a help post's reward. onCreate binds the views and reads newsId and
 * isTalking from the intent. It then loads the post, and only when that succeeds does it load the
 * reply list, build the adapter and register this activity as the adapter's listener. The replies
 * list, the news object and the reply target fields (toId, toName, toReplyId) are shared by the
 * load callbacks, the send button and the adapter callbacks. Every load reuses one progress
 * dialog, and a back press goes first to any open fragment.
 */
package com.velvatro.com.classnote.woke;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.adapter.woke.SocialNewsDetailReplyAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.emoji.EmojiAdapter;
import com.velvatro.com.classnote.emoji.FileUtil;
import com.velvatro.com.classnote.emoji.JsonParseUtil;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.entity.woke.SocialPostResult;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Implements the adapter's callbacks for @, like, delete and score refresh, and the emoji grid's
 * item click. The three BackHandlerInterface setters hand over the fragments that onBackPressed
 * asks first.
 */
public class SocialNewsDetailActivity extends BaseActivity implements EmojiAdapter.OnItemClickListener, FragmentSupportUsers.BackHandlerInterface,
        FragmentUserView.BackHandlerInterface, FragmentShowImg.BackHandlerInterface,
        SocialNewsDetailReplyAdapter.OnAtClickListener,SocialNewsDetailReplyAdapter.OnSupportClickListener,
        SocialNewsDetailReplyAdapter.OnDelClickListener, SocialNewsDetailReplyAdapter.OnRefreshScorePayListener {

    /**
     * Set in onCreate and cleared in onDestroy, so other screens can reach the live screen or find
     * null once it is gone.
     */
    public static SocialNewsDetailActivity instance = null;
    TextView pageTitle;

    Button bt_edit,post_score;
    private LinearLayout operation;
    EditText content;
    ImageView imgBack,fav,share,back_map;
    TextView tv_emoji,score;
    TextView btn_emoji;

    ImageView btn_replyPage,replyPage,btn_fav,btn_share,support;
    RecyclerView rvEmoji,recycleListView;
    private RelativeLayout second_bar;

    private CheckBox hiddenCheck;

    private Button report1,report2,report3,report4,report5;
    private TextView dislike;
    Toolbar toolbar;

    LinearLayoutManager linearLayoutManager;

    SocialNewsDetailReplyAdapter adapter;

    int toReplyId; //回复的post的id
    String toName;//回复的用户名称
    int toId;//回复的用户userid

    int newsId;//帖子id
    int userId;//用户id

    /**
     * Read from the "isTalking" extra with -1 when absent; any value above -1 makes back
     * navigation restart the home screens.
     */
    int isTalking;//是否说说
    boolean showNickname;
    /**
     * Null until the post load succeeds. The share buttons check for that, and onRefresh and the
     * settle dialog read help_score from it.
     */
    News news;

    public NewsDetailReplyViewModel newsDetailReplyViewModel;
    public NewsListViewModel newsListViewModel;
    private ProgressDialog progressDialog;
    Picasso picasso;

    public FragmentManager fragmentManager;

    private FragmentSupportUsers selectedFragment;
    private FragmentUserView userViewFragment;
    private FragmentShowImg imgFragment;

    public boolean disLike = false;

    /**
     * Replies left after dropping deleted ones that have no sub-replies. Each reload clears and
     * refills this same list, and the settle dialog and onRefresh sum scores over it.
     */
    List<Reply> replies = new ArrayList<>();

    /**
     * Counts finished loading callbacks. The shared progress dialog is dismissed from the second
     * callback onward, or at once when the post load fails.
     */
    int disMiss = 0;

    /**
     * Made visible again in onBackPressed whenever a fragment consumes the back press and is
     * popped.
     */
    public AppBarLayout tool;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_news_detail);
        instance = this;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        newsDetailReplyViewModel= ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);

        initView();


        fragmentManager = getSupportFragmentManager();
        AuthRestInterceptor authRestInterceptor = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(authRestInterceptor).build();
        picasso = NewsDetailReplyAdapter.obtainPicasso(this);
        Intent intent =getIntent();
        // Missing extras give newsId 0, isTalking -1 and showNickname false.
        newsId =  intent.getIntExtra("newsId",0);
        isTalking = intent.getIntExtra("isTalking",-1);
        showNickname = intent.getBooleanExtra("showNickname",false);

        ImageSpan imageSpan = new ImageSpan(this,R.drawable.ic_woke_keyboard_typing);
        SpannableString spannableString = new SpannableString("  写评论...");
        // The span covers only the first of the two leading spaces, so the keyboard icon stands in
        // front of the hint text.
        spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        content.setHint(spannableString);
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(linearLayoutManager);
        // userId comes from TokenStore, while updateView checks ownership against wTokenStore.
        userId=TokenStore.getInstance().getUserToken().user.id;

        // The post load and the reply load share this dialog. On success the post callback makes
        // disMiss 1 and leaves the dialog up, and the reply callback makes it 2 and dismisses it.
        showDialog();
        //新闻内容query
        newsDetailReplyViewModel.getNewsDetail(newsId).observe(this,newsResource -> {
            disMiss++;
            if (disMiss > 1) {
                dismissDialog();
            }
            if (newsResource.status == Status.SUCCESS && newsResource.data != null){
                news = newsResource.data;
                updateView(news);
                // Replies are fetched only after the post has arrived, as page 1 with size 999, so
                // the adapter is always built with a non-null news.
                newsDetailReplyViewModel.getReplyListByNewsId(newsId,1,999).observe(this,replyResource -> {
                    disMiss++;
                    if (disMiss > 1) {
                        dismissDialog();
                    }
                    if(replyResource.status == Status.SUCCESS && replyResource.data != null){
                        //跳过已删除且无回复的评论
                        for(Reply reply : replyResource.data){
                            // A deleted reply with reply_num 3 is kept, a deleted one with
                            // reply_num 0 is dropped, and a reply that is not deleted is always
                            // kept.
                            if (reply.is_delete == 0 || reply.reply_num > 0) {
                                replies.add(reply);
                            }
                        }
                        // The adapter is built once, here, with replies and news. Later reloads
                        // refill replies and only call notifyDataSetChanged, and if this load
                        // fails no adapter exists at all.
                        adapter = new SocialNewsDetailReplyAdapter(SocialNewsDetailActivity.this,replies,news);
                        adapter.onAtClickListener = SocialNewsDetailActivity.this;
                        recycleListView.setAdapter(adapter);
                        adapter.onSupportClickListener = SocialNewsDetailActivity.this;
                        adapter.onDelClickListener = SocialNewsDetailActivity.this;
                        adapter.onRefreshScorePayListener = SocialNewsDetailActivity.this;
                        adapter.notifyDataSetChanged();
                        // Computes the remaining reward now that both news and replies are loaded.
                        onRefresh();
                    }else{
                        Toast.makeText(SocialNewsDetailActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                });
            }else{
                dismissDialog();
                try {
                    // The error message is read as JSON with a "message" field. When that works,
                    // this screen closes, the WokeActivity instance is finished and a fresh
                    // WokeActivity is started. Any exception in the block, including a parse
                    // failure, falls back to toasting the raw message.
                    String re = (new JSONObject(newsResource.message)).getString("message");
                    Toast.makeText(SocialNewsDetailActivity.this, re, Toast.LENGTH_SHORT).show();
                    finish();
                    WokeActivity.instance.finish();
                    startActivity(new Intent(this, WokeActivity.class));
                } catch (Exception e) {
                    Toast.makeText(SocialNewsDetailActivity.this, newsResource.message, Toast.LENGTH_SHORT).show();
                }
            }

        });

    }
    /**
     * Sets the title, the favourite icons and the settle button from the post, and makes the post
     * creator the default reply target.
     */
    private void updateView(News news) {
        if (news.is_fav) {
            fav.setImageResource(R.drawable.woke_fav_has);
            btn_fav.setImageResource(R.drawable.woke_fav_has);
        }
        // is_talking 2 gives the help title, 1 gives the talk title with a green toolbar, and any
        // other value gives the news/topic title.
        if(news.is_talking == 2){
            pageTitle.setText("求助");
        }else if(news.is_talking == 1){
            toolbar.setBackgroundColor(Color.parseColor("#a9d18e"));
            pageTitle.setText("说说");
        }else{
            pageTitle.setText("讯息·话题");
        }
        // Only the creator gets an active settle button, and only while help_end_time is 0.
        // Everyone else sees a grey, unclickable button that is blank for an open post and shows
        // the settled label once it is closed.
        if(news.creator.id == wTokenStore.getUserToken().id){
            if(news.help_end_time == 0){
                post_score.setClickable(true);
                post_score.setText("结贴");
                post_score.setTextColor(Color.BLACK);
            }else{
                post_score.setClickable(false);
                post_score.setText("已结");
                post_score.setTextColor(Color.GRAY);
            }
        }else{
            post_score.setClickable(false);
            post_score.setTextColor(Color.GRAY);
            if(news.help_end_time == 0){
                post_score.setText("");
            }else{
                post_score.setText("已结");
            }
        }

        // Replies go to the post creator until onAtClick picks another target.
        toId = news.creator.id;
    }

    /**
     * Binds the views and wires every click, focus, text and keyboard listener. It runs before the
     * intent is read, so the handlers read newsId, news and isTalking only when they fire.
     */
    private void initView(){
        tool = findViewById(R.id.tool);
        pageTitle = findViewById(R.id.text_home_app_name);
        content = findViewById(R.id.content);
        imgBack = findViewById(R.id.img_search_back);
        fav = findViewById(R.id.fav);
        share = findViewById(R.id.share);
        score = findViewById(R.id.score);
        bt_edit = findViewById(R.id.bt_edit);
        post_score = findViewById(R.id.post_score);
        recycleListView = findViewById(R.id.replies);
        rvEmoji = findViewById(R.id.rv_emoji);
        tv_emoji = findViewById(R.id.tv_emoji);
        operation = findViewById(R.id.operation);
        second_bar = findViewById(R.id.second_bar);
        btn_emoji = findViewById(R.id.btn_emoji);
        btn_fav = findViewById(R.id.btn_fav);
        btn_share = findViewById(R.id.btn_share);

        back_map = findViewById(R.id.back_to_map);
        // When the screen was opened with an isTalking extra and no SocialHomeActivity is alive,
        // that screen is started before this one closes.
        imgBack.setOnClickListener(v->{
            if (isTalking > -1 && SocialHomeActivity.instance == null) {
                startActivity(new Intent(this, SocialHomeActivity.class));
            }
            finish();
        });

        // Any existing SocialHomeActivity is finished first, then a new one is started with the
        // post as its "center" extra.
        back_map.setOnClickListener(v->{
            if (SocialHomeActivity.instance != null) {
                SocialHomeActivity.instance.finish();
            }
            Intent intent = new Intent(this, SocialHomeActivity.class);
            Bundle pointBundle = new Bundle();
            pointBundle.putSerializable("center",news);
            intent.putExtras(pointBundle);
            startActivity(intent);
        });

        // Settling asks whether the answer satisfied the asker. Each branch sums the
        // help_seeking_score given to replies and sends the replies with a positive share to
        // updateScore.
        post_score.setOnClickListener(v->{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("本次求助是否已获得满意答案？");
            builder.setTitle("提示");

            builder.setPositiveButton("满意", (dialog, which) -> {
                List<Reply> selected_replies = new ArrayList<>();
                int sum_score = 0;
                for (Reply reply : replies) {
                    if (reply.help_seeking_score > 0) {
                        sum_score += reply.help_seeking_score;
                        selected_replies.add(reply);
                    }
                }

                // Assigning more than the reward is refused in both branches.
                if(sum_score > news.help_score){
                    Toast.makeText(this, "分配积分超过悬赏积分，请调整！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A satisfied settle needs the whole reward assigned. With help_score 10, shares
                // of 4 and 6 pass, while 4 and 3 (sum 7) show the not-all-assigned message.
                if(news.help_score == sum_score){
                    SocialPostResult socialPostResult = new SocialPostResult();
                    socialPostResult.newsId = newsId;
                    socialPostResult.isSatisfied = 1;
                    socialPostResult.replies = selected_replies;

                    newsDetailReplyViewModel.updateScore(socialPostResult).observe(this,booleanResource -> {
                        // On success the button is disabled and onBackPressed leaves the screen,
                        // or first pops an open fragment.
                        if(booleanResource.status == Status.SUCCESS){
                            post_score.setClickable(false);
                            onBackPressed();
                            Toast.makeText(this, "结贴成功！", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(this, "结贴失败！", Toast.LENGTH_SHORT).show();
                        }
                    });

                }else{
                    Toast.makeText(this, "尚未分配全部悬赏分！", Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton("不满意", (dialog, which) -> {
                List<Reply> selected_replies = new ArrayList<>();
                int sum_score = 0;
                for (Reply reply : replies) {
                    if (reply.help_seeking_score > 0) {
                        sum_score += reply.help_seeking_score;
                        selected_replies.add(reply);
                    }
                }

                if(sum_score > news.help_score){
                    Toast.makeText(this, "分配积分超过悬赏积分，请调整！", Toast.LENGTH_SHORT).show();
                    return;
                }

                // An unsatisfied settle needs more than half the reward, using integer division.
                // help_score 10 gives 5, so the sum must be at least 6, while help_score 7 gives
                // 3, so 4 is enough.
                if(sum_score > news.help_score/2){
                    SocialPostResult socialPostResult = new SocialPostResult();
                    socialPostResult.newsId = newsId;
                    socialPostResult.isSatisfied = 0;
                    socialPostResult.replies = selected_replies;

                    newsDetailReplyViewModel.updateScore(socialPostResult).observe(this,booleanResource -> {
                        if(booleanResource.status == Status.SUCCESS){
                            post_score.setClickable(false);
                            onBackPressed();
                            Toast.makeText(this, "结贴成功！", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(this, "结贴失败！", Toast.LENGTH_SHORT).show();
                        }
                    });

                }else{
                    Toast.makeText(this, "请分配至少一半的悬赏分！", Toast.LENGTH_SHORT).show();
                }
            });
            builder.create().show();

        });
        fav.setOnClickListener(v -> {
            // The same request both adds and removes the favourite, and the icons change only when
            // the result arrives.
            newsDetailReplyViewModel.addNewsFav(newsId).observe(SocialNewsDetailActivity.this,newsResource ->{
                if(newsResource.status == Status.SUCCESS){
                    // The server returns 1 when the post was added to favourites and 2 when it was
                    // removed. Any other value is shown as a server error. btn_fav below follows
                    // the same rule; both icons show the new state.
                    if(newsResource.data == 1){
                        fav.setImageResource(R.drawable.woke_fav_has);
                        btn_fav.setImageResource(R.drawable.woke_fav_has);
                        Toast.makeText(SocialNewsDetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                    }else if(newsResource.data == 2){
                        fav.setImageResource(R.drawable.woke_fav);
                        btn_fav.setImageResource(R.drawable.woke_fav);
                        Toast.makeText(SocialNewsDetailActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(SocialNewsDetailActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });

        btn_fav.setOnClickListener(v -> {
            newsDetailReplyViewModel.addNewsFav(newsId).observe(SocialNewsDetailActivity.this,newsResource ->{
                if(newsResource.status == Status.SUCCESS){
                    if(newsResource.data == 1){
                        btn_fav.setImageResource(R.drawable.woke_fav_has);
                        fav.setImageResource(R.drawable.woke_fav_has);
                        Toast.makeText(SocialNewsDetailActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                    }else if(newsResource.data == 2){
                        btn_fav.setImageResource(R.drawable.woke_fav);
                        fav.setImageResource(R.drawable.woke_fav);
                        Toast.makeText(SocialNewsDetailActivity.this, "取消收藏成功", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(SocialNewsDetailActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });

        // Does nothing until the post is loaded. The text is the first 19 characters of the
        // content (all of it when shorter, e.g. 12 of 12), then the app tag and a link carrying
        // newsId, offered through a chooser.
        share.setOnClickListener(v->{
            if (news == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, news.content.substring(0,Math.min(19, news.content.length()))+" - [蜗壳APP]\n"+"http://share.example/web/index?newsId="+newsId);
            startActivity(Intent.createChooser(intent, "分享"));
        });

        // Builds the same share text as the toolbar share button.
        btn_share.setOnClickListener(v->{
            if (news == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, news.content.substring(0,Math.min(19, news.content.length()))+" - [蜗壳APP]\n"+"http://share.example/web/index?newsId="+newsId);
            startActivity(Intent.createChooser(intent, "分享"));
        });

        // Sending is blocked while getForbiddenState is positive, and that number is shown as
        // days. It is also blocked when isFreshman returns true, and such users get an info dialog
        // instead.
        bt_edit.setOnClickListener(v -> {
            int state = getForbiddenState();
            if (state > 0) {
                Toast.makeText(this, "因违规积分扣除至0以下，禁言" + state + "天", Toast.LENGTH_SHORT).show();
                return;
            }
            if (isFreshman()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)");
                builder.setTitle("提示");
                builder.setPositiveButton("知道了", (dialog, which) -> {

                });

                builder.create().show();
                return;
            }
            // to_id starts from toId, which holds the post creator after updateView or the last
            // target chosen through onAtClick.
            Reply reply = new Reply();
            reply.news_id = newsId;
            reply.to_id = toId;
            String raw_content = content.getText().toString();
            // The reply answers a specific reply only while the "回复 " + toName + " :" prefix set
            // by onAtClick is still in the text. The prefix is then cut out, so "回复 " + toName + "
            // :hi" is sent as "hi" with reply_id set to toReplyId.
            if (raw_content.contains("回复 "+toName+" :")) {
                reply.to_name = toName;
                reply.reply_id = toReplyId;
                reply.to_id = toId;
                raw_content = raw_content.replace("回复 "+toName+" :", "");
            }
            try {
                reply.content = CommonUtils.emojiEncode(raw_content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The dialog stays up until the reload after a successful send finishes, or until the
            // send fails.
            showDialog();
            newsDetailReplyViewModel.createReply(reply).observe(this,booleanResource->{
                if(booleanResource.status == Status.SUCCESS && booleanResource.data !=null ){
                    Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
                    content.setText("");
                    rvEmoji.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm  !=  null){
                        imm.hideSoftInputFromWindow(content.getWindowToken(),0);
                    }
                    // After sending, the list is reloaded and refilled with the same filter, but
                    // only when the server returns at least one reply. The view then scrolls so
                    // that position 1 is at the top.
                    newsDetailReplyViewModel.getReplyListByNewsId(newsId,1,999).observe(this,replyResource -> {
                        dismissDialog();
                        if(replyResource.status == Status.SUCCESS && replyResource.data != null){
                            if(replyResource.data.size()>0){
                                replies.clear();

                                for(Reply reply_ : replyResource.data){
                                    if (reply_.is_delete == 0 || reply_.reply_num > 0) {
                                        replies.add(reply_);
                                    }
                                }
                                // adapter is null when the first reply load failed, and in that
                                // case only the list is refilled.
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                linearLayoutManager.scrollToPositionWithOffset(1, 0);
                            }
                        }else{
                            Toast.makeText(SocialNewsDetailActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    });
                }else{
                    dismissDialog();
                    Toast.makeText(this, "发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });

        });

        // Hides the keyboard, swaps the operation bar for the input bar and shows a 7-column emoji
        // grid. The grid's list is read and parsed from the EmojiList.json asset on every tap.
        tv_emoji.setOnClickListener(v->{
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm  !=  null){
                imm.hideSoftInputFromWindow(content.getWindowToken(),0);
            }
            second_bar.setVisibility(View.VISIBLE);
            operation.setVisibility(View.GONE);
            rvEmoji.setVisibility(View.VISIBLE);
            GridLayoutManager staggeredGridLayoutManager = new GridLayoutManager(this, 7);
            rvEmoji.setLayoutManager(staggeredGridLayoutManager);
            EmojiAdapter emojiAdapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(this,"EmojiList.json")));
            emojiAdapter.onItemClickListener = this;
            rvEmoji.setAdapter(emojiAdapter);
            emojiAdapter.notifyDataSetChanged();
        });
        // Does the same as tv_emoji.
        btn_emoji.setOnClickListener(v->{
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm  !=  null){
                imm.hideSoftInputFromWindow(content.getWindowToken(),0);
            }
            second_bar.setVisibility(View.VISIBLE);
            operation.setVisibility(View.GONE);
            rvEmoji.setVisibility(View.VISIBLE);
            GridLayoutManager staggeredGridLayoutManager = new GridLayoutManager(this, 7);
            rvEmoji.setLayoutManager(staggeredGridLayoutManager);
            EmojiAdapter emojiAdapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(this,"EmojiList.json")));
            emojiAdapter.onItemClickListener = this;
            rvEmoji.setAdapter(emojiAdapter);
            emojiAdapter.notifyDataSetChanged();
        });

        // Tapping the input, like focusing it below, hides the emoji grid.
        content.setOnClickListener(v->{
            rvEmoji.setVisibility(View.GONE);
        });

        content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    rvEmoji.setVisibility(View.GONE);
                }
            }
        });

        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces are stripped before the check, so text made only of spaces keeps the send
                // button hidden. Any other text shows the button and hides the operation bar.
                if(content.getText().toString().replace(" ","").length()>0){
                    bt_edit.setVisibility(View.VISIBLE);
                    operation.setVisibility(View.GONE);
                }else{
                    bt_edit.setVisibility(View.GONE);
                }
            }
        });

        // When the keyboard shows, the input bar replaces the operation bar. When it hides while
        // the emoji grid is not shown, the input bar goes away, and the operation bar returns only
        // if the input holds nothing but spaces.
        KeyboardChangeListener listener = new KeyboardChangeListener(this);
        listener.setKeyBoardListener(new KeyboardChangeListener.KeyBoardListener() {
            @Override
            public void onKeyboardChange(boolean isShow, int keyboardHeight) {
                if(isShow){
                    second_bar.setVisibility(View.VISIBLE);
                    operation.setVisibility(View.GONE);
                }else{
                    if(rvEmoji.getVisibility() == View.GONE) {
                        second_bar.setVisibility(View.GONE);
                        if(content.getText().toString().replace(" ","").length()==0){
                            operation.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates the one dialog lazily and reuses it. A call while it is showing does nothing, so
     * overlapping loads do not stack dialogs.
     */
    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍后");
        }

        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never made or is already hidden, so callbacks may call it
     * more than once.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onItemClick(String text) {
        int start = content.getSelectionStart();
        Editable edit = content.getText();
        edit.insert(start, text);
    }

    @Override
    public void onBackPressed() {
        // Each registered fragment is asked in turn, and the screen closes only when none consumes
        // the press. If one does, the back stack is popped and the top bar is shown again.
        if ((selectedFragment == null || !selectedFragment.onBackPressed()) &&
                (userViewFragment == null  || !userViewFragment.onBackPressed()) &&
                (imgFragment == null || !imgFragment.onBackPressed())){
            super.onBackPressed();
            // When opened with an isTalking extra, the WokeActivity instance is finished and a new
            // one started with a boolean isTalking extra that is true only for the value 1.
            if (isTalking > -1){
                if (WokeActivity.instance!=null){
                    WokeActivity.instance.finish();
                }
                Intent intent = new Intent(this, WokeActivity.class);
                intent.putExtra("isTalking", isTalking == 1);
                startActivity(intent);
            }
            finish();
        } else {
            fragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSelectedFragment(FragmentSupportUsers selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    @Override
    public void setSelectedFragment(FragmentUserView selectedFragment) {
        this.userViewFragment = selectedFragment;
    }

    @Override
    public void setSelectedFragment(FragmentShowImg selectedFragment) {
        this.imgFragment = selectedFragment;
    }

    @Override
    public void onDelClick(int position,int reply_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定撤回该条回复吗？");
        builder.setTitle("提示");

        builder.setPositiveButton("确认", (dialog, which) -> {
            showDialog();
            newsDetailReplyViewModel.delReply(reply_id).observe(this,resource -> {
                dismissDialog();
                if(resource.status == Status.SUCCESS){
                    // The list is reloaded to drop the item. The reload scrolls to the item
                    // just above the removed one.
                    newsDetailReplyViewModel.getReplyListByNewsId(newsId,1,999).observe(this,replyResource -> {
                        dismissDialog();
                        if(replyResource.status == Status.SUCCESS && replyResource.data != null){
                            // Only a non-empty result replaces the list, so an empty one leaves
                            // the old list on screen.
                            if(replyResource.data.size()>0){
                                replies.clear();

                                for(Reply reply_ : replyResource.data){
                                    if (reply_.is_delete == 0 || reply_.reply_num > 0) {
                                        replies.add(reply_);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                                linearLayoutManager.scrollToPositionWithOffset(position-1, 0);
                            }
                        }else{
                            Toast.makeText(SocialNewsDetailActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }

                    });
                    Toast.makeText(this, "撤回成功", Toast.LENGTH_SHORT).show();
                }else{
                    // The failure message is read as JSON with a "message" field, and the raw text
                    // is shown when parsing fails.
                    try {
                        String re = (new JSONObject(resource.message)).getString("message");
                        Toast.makeText(this, re, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(SocialNewsDetailActivity.this, resource.message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    @Override
    public void onSupportClick(int reply_id,TextView textView) {
        newsDetailReplyViewModel.addReplySupport(reply_id).observe(this,booleanResource ->{
            if(booleanResource.status == Status.SUCCESS){
                // Icons are sized to 16 dp, so density 2.0 gives 32 by 32 pixels. The cast
                // truncates, so density 1.5 gives 24.
                int px = (int)(16 * getResources().getDisplayMetrics().density);
                Drawable drawbale =getResources().getDrawable(R.drawable.woke_reply_fave);
                drawbale.setBounds(0, 0, px, px);
                Drawable drawbale2 =getResources().getDrawable(R.drawable.woke_support);
                drawbale2.setBounds(0, 0, px, px);
                if(booleanResource.data == 1){
                    textView.setCompoundDrawables(drawbale, null, null, null);
                    // The count is parsed from the view's current text, so that text must be a
                    // plain integer.
                    textView.setText(String.valueOf(Integer.parseInt(textView.getText().toString())+1));
                    Toast.makeText(SocialNewsDetailActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();
                }else if(booleanResource.data == 0){
                    textView.setCompoundDrawables(drawbale2, null, null, null);
                    textView.setText(String.valueOf(Integer.parseInt(textView.getText().toString())-1));
                    Toast.makeText(SocialNewsDetailActivity.this, "取消点赞成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(SocialNewsDetailActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onAtClick(String toName_name, int to_id, int reply_id) {
        content.setText("回复 "+toName_name+" :");
        toReplyId = reply_id;
        toName = toName_name;
        toId = to_id;
        content.requestFocus();
        content.setSelection(content.getText().toString().length());
    }

    @Override
    public void onRefresh() {
        score_leave = news.help_score;
        for (Reply reply : replies) {
            if (reply.help_seeking_score > 0) {
                score_leave -= reply.help_seeking_score;
            }
        }
        score.setText(String.valueOf(score_leave));
    }
    /**
     * Holds the last value computed by onRefresh and starts at 0.
     */
    int score_leave = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
