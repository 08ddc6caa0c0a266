/*
 * Shows one post with its reply thread and lets the user favorite, share, report, reply, like and
 * withdraw replies. onCreate binds views through initView, reads newsId, isTalking and
 * showNickname from the launching intent, then loads the post. Once the post arrives, updateView
 * fills the header, and the reply list is loaded into one of two adapters chosen by the post's
 * is_talking flag. Each write action calls a view-model method and observes the returned LiveData;
 * sending or withdrawing a reply reloads the whole list into the shared replies list and notifies
 * whichever adapter exists. The @-reply target set by onAtClick is held in toId, toReplyId and
 * toName until bt_edit sends, and fragments registered through setSelectedFragment get first claim
 * on the back key.
 */
package com.velvatro.com.classnote.woke;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.velvatro.com.classnote.adapter.woke.ConversationDetailReplyAdapter;
import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.emoji.EmojiAdapter;
import com.velvatro.com.classnote.emoji.FileUtil;
import com.velvatro.com.classnote.emoji.JsonParseUtil;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of both reply adapters because only one adapter is created
 * per post and either may call back here. The three BackHandlerInterface implementations let
 * fragments register themselves, so onBackPressed can ask them before closing the screen.
 */
public class WokeNewsDetailActivity extends BaseActivity implements  EmojiAdapter.OnItemClickListener,
        FragmentSupportUsers.BackHandlerInterface, FragmentUserView.BackHandlerInterface, FragmentShowImg.BackHandlerInterface,
        NewsDetailReplyAdapter.OnAtClickListener, NewsDetailReplyAdapter.OnSupportClickListener, NewsDetailReplyAdapter.OnDelClickListener,
        ConversationDetailReplyAdapter.OnAtClickListener,ConversationDetailReplyAdapter.OnSupportClickListener, ConversationDetailReplyAdapter.OnDelClickListener
{
    ImageView fav;
    Picasso picasso;
    TextView pageTitle;
    Toolbar toolbar;

    /**
     * Null until the first successful detail load. The share handlers return early on null, while
     * bt_edit, onDelClick and the reload callbacks read news.is_talking or news.creator directly,
     * so they rely on the post having loaded.
     */
    News news;
    int userId;
    /**
     * Read from the intent extra "newsId"; 0 when the extra is absent.
     */
    int newsId;
    /**
     * Target user of a reply. updateView first sets it to the post creator, and onAtClick
     * overwrites it with the user tapped in the list.
     */
    int toId;
    /**
     * Reply being answered; bt_edit only sends it when the input text still contains the @ prefix
     * built from toName.
     */
    int toReplyId;
    String toName;

    LinearLayoutManager linearLayoutManager;

    /**
     * Only one of these two is assigned, depending on news.is_talking. Every later notify call
     * repeats the same is_talking check so that it reaches the adapter that exists.
     */
    NewsDetailReplyAdapter adapter;
    ConversationDetailReplyAdapter conAdapter;

    /**
     * Intent extra "isTalking", -1 when absent. Any value above -1 makes leaving the screen
     * restart WokeActivity, passing isTalking == 1 as a boolean extra.
     */
    int isTalking;
    boolean showNickname;

    RecyclerView rvEmoji, recycleListView;
    TextView tv_emoji, btn_emoji;
    EditText content;
    Button bt_edit;
    ImageView imgBack, share, replyPage, btn_replyPage, btn_fav, btn_share, support;
    Button feedback;
    private TextView dislike;
    private Button report1;
    private Button report2;
    private Button report3;
    private Button report4;
    private Button report5;
    private CheckBox hiddenCheck;

    /**
     * Single list handed to whichever adapter is created. Reloads clear and refill this same
     * object, so the adapter keeps its reference and only needs notifyDataSetChanged.
     */
    List<Reply> replies = new ArrayList<>();

    /**
     * Set to true once the not-interested request succeeds.
     */
    public boolean disLike = false;

    public NewsDetailReplyViewModel newsDetailReplyViewModel;
    public NewsListViewModel newsListViewModel;

    /**
     * Filled by fragments through the setSelectedFragment overloads; onBackPressed asks each one
     * in turn whether it consumed the key.
     */
    private FragmentSupportUsers selectedFragment;
    private FragmentUserView userViewFragment;
    private FragmentShowImg imgFragment;
    /**
     * operation and second_bar swap visibility: second_bar shows while typing or picking emoji,
     * and operation returns when the keyboard closes with blank text and no emoji grid.
     */
    private LinearLayout operation;
    private ProgressDialog progressDialog;
    private RelativeLayout second_bar;

    /**
     * Counts callbacks from the initial news and reply-list observers; the progress dialog closes
     * from the second callback on. Example: news success makes it 1 and the dialog stays, then the
     * reply-list result makes it 2 and closes it.
     */
    int disMiss = 0;
    /**
     * Support fragment manager whose back stack onBackPressed pops when a fragment consumes the
     * back key.
     */
    public FragmentManager fragmentManager;


    /**
     * Static handle set in onCreate and cleared in onDestroy, the same pattern this class uses
     * with WokeActivity.instance to finish the list screen from here.
     */
    public static WokeNewsDetailActivity instance = null;

    /**
     * App bar that onBackPressed makes visible again after popping a fragment.
     */
    public AppBarLayout tool;


    /**
     * initView must run before the hint and layout manager are set below, because content and
     * recycleListView are only assigned there.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_news_detail);
        instance = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both view models are scoped to this activity, and every LiveData they return is observed
        // with this activity as lifecycle owner, so callbacks stop when the screen is destroyed.
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);

        initView();

        fragmentManager = getSupportFragmentManager();

        AuthRestInterceptor authRestInterceptor = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(authRestInterceptor)
                .build();
        picasso = NewsDetailReplyAdapter.obtainPicasso(this);

        Intent intent = getIntent();

        newsId = intent.getIntExtra("newsId", 0);
        isTalking = intent.getIntExtra("isTalking", -1);
        // showNickname is not used on this screen except to forward it to WokeReplyActivity.
        showNickname = intent.getBooleanExtra("showNickname", false);

        // The ImageSpan covers index 0 to 1 of the hint, the first leading space, so the hint
        // shows the keyboard icon, one space, then the text.
        ImageSpan span = new ImageSpan(this, R.drawable.ic_woke_keyboard_typing);
        String postHint = "  写评论...";
        SpannableString spannableString = new SpannableString(postHint);
        spannableString.setSpan(span,0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        content.setHint(spannableString);

        // Kept in a field because the reloads after sending or withdrawing a reply call
        // scrollToPositionWithOffset on it.
        linearLayoutManager = new LinearLayoutManager(WokeNewsDetailActivity.this);
        linearLayoutManager.setOrientation(OrientationHelper.VERTICAL);

        recycleListView.setLayoutManager(linearLayoutManager);

        // The current user id comes from TokenStore, while the auth header above uses the access
        // token from WokeTokenStore.
        userId = TokenStore.getInstance().getUserToken().user.id;

        // The dialog opens before the detail request; it is closed by the disMiss counter in the
        // observers below or directly in the error branch.
        showDialog();
        newsDetailReplyViewModel.getNewsDetail(newsId)
                .observe(this, new android.arch.lifecycle.Observer<Resource<News>>() {
                    @Override
                    public void onChanged(Resource<News> newsResource) {
                        disMiss++;
                        if (disMiss > 1) {
                            dismissDialog();
                        }

                        // Both a SUCCESS status and non-null data are required; any other result,
                        // including SUCCESS with null data, falls to the error branch.
                        if (newsResource.status == Status.SUCCESS && newsResource.data != null) {
                            news = newsResource.data;

                            updateView(news);

                            // The reply request starts only inside the news callback because
                            // choosing the adapter needs news.is_talking. It passes 1 and 999, the
                            // same arguments every reload in this class uses.
                            newsDetailReplyViewModel.getReplyListByNewsId(newsId, 1, 999)
                                    .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<List<Reply>>>() {
                                        @Override
                                        public void onChanged(@Nullable Resource<List<Reply>> listResource) {
                                            disMiss++;
                                            if (disMiss > 1) {
                                                dismissDialog();
                                            }

                                            if (listResource.status == Status.SUCCESS && listResource.data != null) {

                                                // Keeps replies that are not deleted plus deleted
                                                // ones that still have replies under them. Example:
                                                // is_delete 1 with reply_num 2 is kept, is_delete 1
                                                // with reply_num 0 is dropped. The same filter is
                                                // repeated in both reloads.
                                                for (Reply r : listResource.data) {
                                                    if (r.is_delete == 0 || r.reply_num > 0) {
                                                        replies.add(r);
                                                    }
                                                }

                                                // The adapter is chosen from the loaded post's
                                                // is_talking, not from the intent extra. The three
                                                // listener fields are set on the adapter object so
                                                // @, like and withdraw clicks arrive in onAtClick,
                                                // onSupportClick and onDelClick.
                                                if (news.is_talking == 1) {
                                                    conAdapter = new ConversationDetailReplyAdapter(WokeNewsDetailActivity.this, replies, news);
                                                    conAdapter.onAtClickListener = WokeNewsDetailActivity.this;
                                                    recycleListView.setAdapter(conAdapter);
                                                    conAdapter.onSupportClickListener = WokeNewsDetailActivity.this;
                                                    conAdapter.onDelClickListener = WokeNewsDetailActivity.this;
                                                    conAdapter.notifyDataSetChanged();
                                                } else {
                                                    adapter = new NewsDetailReplyAdapter(WokeNewsDetailActivity.this, replies, news);
                                                    adapter.onAtClickListener = WokeNewsDetailActivity.this;
                                                    recycleListView.setAdapter(adapter);
                                                    adapter.onSupportClickListener = WokeNewsDetailActivity.this;
                                                    adapter.onDelClickListener = WokeNewsDetailActivity.this;
                                                    adapter.notifyDataSetChanged();
                                                }
                                            } else {
                                                // On a failed reply load no adapter is attached, so
                                                // the list stays empty.
                                                Toast.makeText(WokeNewsDetailActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                                return;
                                            }
                                        }
                                    });

                        }else{
                            // The error body is parsed as a JSON object with a message field; when
                            // that works, the message is shown, this screen closes, any running
                            // WokeActivity is finished and a fresh one is started. If parsing
                            // throws, only the raw message is shown and the screen stays open.
                            try {
                                JSONObject remsg = new JSONObject(newsResource.message);
                                String msg = remsg.getString("message");
                                Toast.makeText(WokeNewsDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                dismissDialog();
                                finish();
                                if(WokeActivity.instance != null){
                                    WokeActivity.instance.finish();
                                }
                                startActivity(new Intent(WokeNewsDetailActivity.this,WokeActivity.class));
                            }catch (Exception e){
                                Toast.makeText(WokeNewsDetailActivity.this, newsResource.message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Applies the loaded post to the header. The filled favorite icon is set on both fav and
     * btn_fav only when is_fav is true; is_talking == 1 gets a green toolbar and its own title,
     * and the creator becomes the default reply target.
     */
    private void updateView(News news) {
        if (news.is_fav) {
            fav.setImageResource(R.drawable.woke_fav_has);
            btn_fav.setImageResource(R.drawable.woke_fav_has);
        }

        if (news.is_talking == 1) {
            toolbar.setBackgroundColor(Color.parseColor("#a9d18e"));
            pageTitle.setText("说说");
        } else {
            pageTitle.setText("讯息·话题");
        }

        toId = news.creator.id;
    }


    /**
     * Binds every view and wires all click, focus, text and keyboard listeners. It runs before the
     * intent extras are read, which works because the listeners read newsId, news and isTalking
     * only when they fire.
     */
    private void initView() {

        tool = (AppBarLayout) findViewById(R.id.tool);

        pageTitle = (TextView) findViewById(R.id.text_home_app_name);

        content = (EditText) findViewById(R.id.content);

        imgBack = (ImageView) findViewById(R.id.img_search_back);

        replyPage = (ImageView) findViewById(R.id.replyPage);

        fav = (ImageView) findViewById(R.id.fav);

        share = (ImageView) findViewById(R.id.share);


        bt_edit = (Button) findViewById(R.id.bt_edit);

        feedback = (Button) findViewById(R.id.feedback);

        recycleListView = (RecyclerView) findViewById(R.id.replies);
        rvEmoji = (RecyclerView) findViewById(R.id.rv_emoji);

        tv_emoji = (TextView) findViewById(R.id.tv_emoji);


        operation = (LinearLayout) findViewById(R.id.operation);
        second_bar = (RelativeLayout) findViewById(R.id.second_bar);
        hiddenCheck = (CheckBox) findViewById(R.id.hidden);

        btn_emoji = (TextView) findViewById(R.id.btn_emoji);
        btn_replyPage = (ImageView) findViewById(R.id.btn_replyPage);
        btn_fav = (ImageView) findViewById(R.id.btn_fav);
        btn_share = (ImageView) findViewById(R.id.btn_share);

        // Final alias of this, passed as the Context to dialogs, toasts and intents created inside
        // lambdas and anonymous classes.
        final WokeNewsDetailActivity ths = this;

        // When the screen was opened with an isTalking extra, the list screen is finished and
        // restarted with the boolean flag before this one closes; otherwise it only closes.
        // onBackPressed repeats the same steps when no fragment consumes the key.
        imgBack.setOnClickListener(l -> {
            if (isTalking > -1) {
                if (WokeActivity.instance != null) {
                    WokeActivity.instance.finish();
                }

                Intent intent = new Intent(ths, WokeActivity.class);
                intent.putExtra("isTalking", isTalking == 1);

                startActivity(intent);
            }

            finish();

        });

        // Each tap inflates a new dialog layout and rebinds dislike and report1 to report5 to it,
        // so those fields always point at the views of the most recent dialog.
        feedback.setOnClickListener(l -> {

            View dialogView;

            AlertDialog.Builder builder = new AlertDialog.Builder(ths);

            dialogView = View.inflate(ths, R.layout.dialog_none_interested, null);

            builder.setView(dialogView);

            dislike = (TextView) dialogView.findViewById(R.id.dislike);
            report1 = (Button) dialogView.findViewById(R.id.report1);
            report2 = (Button) dialogView.findViewById(R.id.report2);
            report3 = (Button) dialogView.findViewById(R.id.report3);
            report4 = (Button) dialogView.findViewById(R.id.report4);
            report5= (Button) dialogView.findViewById(R.id.report5);


            final AlertDialog dialog = builder.show();

            // The dialog closes on any result of the not-interested request, but only a SUCCESS
            // shows the confirmation toast and sets disLike.
            dislike.setOnClickListener(ll -> {
                newsListViewModel.uninsterested(newsId)
                        .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<String>>() {
                            @Override
                            public void onChanged(@Nullable Resource<String> uninsterestedResource) {
                                if (uninsterestedResource.status == Status.SUCCESS) {
                                    Toast.makeText(ths, "反馈成功", Toast.LENGTH_SHORT).show();
                                    disLike = true;
                                }

                                dialog.dismiss();
                            }
                        });
            });

            // The five report buttons run the same flow and differ only in the reason code sent to
            // feedback: 0 for report1 up to 4 for report5. Error bodies are parsed as a JSON array
            // whose first element holds message; if parsing throws, the raw text is shown. The
            // dialog closes on every result.
            report1.setOnClickListener(ll -> {
                newsDetailReplyViewModel.feedback(newsId, 0)
                        .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<String>>() {
                            @Override
                            public void onChanged(@Nullable Resource<String> booleanResource) {
                                if (booleanResource.status == Status.SUCCESS) {
                                    Toast.makeText(ths, "举报成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {

                                        JSONArray redata = new JSONArray(booleanResource.message);
                                        JSONObject reobj = (JSONObject)redata.get(0);
                                        String msg = reobj.getString("message");
                                        Toast.makeText(ths, msg, Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        Toast.makeText(ths, booleanResource.message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                dialog.dismiss();
                            }
                        });
            });

            report2.setOnClickListener(ll -> {
                newsDetailReplyViewModel.feedback(newsId, 1)
                        .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<String>>() {
                            @Override
                            public void onChanged(@Nullable Resource<String> booleanResource) {
                                if (booleanResource.status == Status.SUCCESS) {
                                    Toast.makeText(ths, "举报成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {

                                        JSONArray redata = new JSONArray(booleanResource.message);
                                        JSONObject reobj = (JSONObject)redata.get(0);
                                        String msg = reobj.getString("message");
                                        Toast.makeText(ths, msg, Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        Toast.makeText(ths, booleanResource.message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                dialog.dismiss();
                            }
                        });
            });

            report3.setOnClickListener(ll -> {
                newsDetailReplyViewModel.feedback(newsId, 2)
                        .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<String>>() {
                            @Override
                            public void onChanged(@Nullable Resource<String> booleanResource) {
                                if (booleanResource.status == Status.SUCCESS) {
                                    Toast.makeText(ths, "举报成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {

                                        JSONArray redata = new JSONArray(booleanResource.message);
                                        JSONObject reobj = (JSONObject)redata.get(0);
                                        String msg = reobj.getString("message");
                                        Toast.makeText(ths, msg, Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        Toast.makeText(ths, booleanResource.message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                dialog.dismiss();
                            }
                        });
            });

            report4.setOnClickListener(ll -> {
                newsDetailReplyViewModel.feedback(newsId, 3)
                        .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<String>>() {
                            @Override
                            public void onChanged(@Nullable Resource<String> booleanResource) {
                                if (booleanResource.status == Status.SUCCESS) {
                                    Toast.makeText(ths, "举报成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {

                                        JSONArray redata = new JSONArray(booleanResource.message);
                                        JSONObject reobj = (JSONObject)redata.get(0);
                                        String msg = reobj.getString("message");
                                        Toast.makeText(ths, msg, Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        Toast.makeText(ths, booleanResource.message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                dialog.dismiss();
                            }
                        });
            });

            report5.setOnClickListener(ll -> {
                newsDetailReplyViewModel.feedback(newsId, 4)
                        .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<String>>() {
                            @Override
                            public void onChanged(@Nullable Resource<String> booleanResource) {
                                if (booleanResource.status == Status.SUCCESS) {
                                    Toast.makeText(ths, "举报成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {

                                        JSONArray redata = new JSONArray(booleanResource.message);
                                        JSONObject reobj = (JSONObject)redata.get(0);
                                        String msg = reobj.getString("message");
                                        Toast.makeText(ths, msg, Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        Toast.makeText(ths, booleanResource.message, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                dialog.dismiss();
                            }
                        });
            });

        });

        // The server toggles the favorite and returns the new state: 1 added, 2 removed, anything
        // else shows a server-error toast. A non-SUCCESS status shows nothing. Only this icon
        // changes, so fav and btn_fav can show different states after a toggle.
        fav.setOnClickListener(l -> {

           newsDetailReplyViewModel.addNewsFav(newsId)
                    .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<Integer>>() {
                        @Override
                        public void onChanged(@Nullable Resource<Integer> integerResource) {
                            if (integerResource.status == Status.SUCCESS) {
                                // 1：收藏; 2: 取消收藏
                                if (integerResource.data == 1) {
                                    fav.setImageResource(R.drawable.woke_fav_has);
                                    Toast.makeText(ths, "收藏成功", Toast.LENGTH_SHORT).show();
                                } else if (integerResource.data == 2){
                                    fav.setImageResource(R.drawable.woke_fav);
                                    Toast.makeText(ths, "取消收藏成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ths, "服务器异常", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        });

        // Same toggle request as fav, but it updates only btn_fav's icon.
        btn_fav.setOnClickListener(l -> {

            newsDetailReplyViewModel.addNewsFav(newsId)
                    .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<Integer>>() {
                        @Override
                        public void onChanged(@Nullable Resource<Integer> integerResource) {
                            if (integerResource.status == Status.SUCCESS) {
                                // 1：收藏; 2: 取消收藏
                                if (integerResource.data == 1) {
                                    btn_fav.setImageResource(R.drawable.woke_fav_has);
                                    Toast.makeText(ths, "收藏成功", Toast.LENGTH_SHORT).show();
                                } else if (integerResource.data == 2){
                                    btn_fav.setImageResource(R.drawable.woke_fav);
                                    Toast.makeText(ths, "取消收藏成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ths, "服务器异常", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
        });


        // Returns early if the post has not loaded yet, since the share text is built from its
        // fields.
        share.setOnClickListener(l -> {
            if (news == null) {
                return;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain"); //分享内容类型
            // By operator precedence, a non-talking post with empty content shares its title
            // alone. Any other post shares the first up to 19 characters of content, then a fixed
            // tag and a link carrying newsId. Example: 30-character content gives characters 0 to
            // 18, and 5-character content is used whole.
            String shareContent = news.is_talking == 0 && news.content.length() == 0 ? news.title
                    : news.content.substring(0, Math.min(19, news.content.length())) + " - [蜗壳APP]"
                    + "\nhttp://woke.example/web/index?newsId=" + newsId;
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            startActivity(Intent.createChooser(shareIntent, "分享"));
        });

        // Builds the same share text as share, so a change to one must be made to both.
        btn_share.setOnClickListener(l -> {
            if (news == null) {
                return;
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain"); //分享内容类型
            String shareContent = news.is_talking == 0 && news.content.length() == 0 ? news.title
                    : news.content.substring(0, Math.min(19, news.content.length())) + " - [蜗壳APP]"
                    + "\nhttp://woke.example/web/index?newsId=" + newsId;
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareContent);
            startActivity(Intent.createChooser(shareIntent, "分享"));
        });

        // Opens the full reply screen with the same newsId and showNickname this screen received.
        replyPage.setOnClickListener(l -> {
            Intent intent = new Intent(ths, WokeReplyActivity.class);
            intent.putExtra("newsId", newsId);
            intent.putExtra("showNickname", showNickname);


            startActivity(intent);
        });

        btn_replyPage.setOnClickListener(l -> {
            Intent intent = new Intent(ths, WokeReplyActivity.class);
            intent.putExtra("newsId", newsId);
            intent.putExtra("showNickname", showNickname);

            startActivity(intent);
        });

        // Users whose level is below 3 cannot keep the box checked: the listener unchecks it and
        // shows a toast, so the value bt_edit reads from isChecked already follows this rule.
        hiddenCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (wTokenStore.getUserToken().current_info.level < 3) {
                Toast.makeText(WokeNewsDetailActivity.this, "Level3用户才可以匿名回复！", Toast.LENGTH_SHORT).show();
                hiddenCheck.setChecked(false);
            } else {
                hiddenCheck.setChecked(isChecked);
            }
        });


        // Checks run in order before anything is sent. A forbidden-state day count above 0 blocks
        // with a toast naming the days, then isFreshman blocks with an explanatory dialog; both
        // methods are inherited.
        bt_edit.setOnClickListener(l -> {

            int states = getForbiddenState();

            if (states > 0) {
                Toast.makeText(WokeNewsDetailActivity.this, "因违规积分扣除至0以下，禁言" + states + "天", Toast.LENGTH_SHORT).show();
                return;
            }

            if (isFreshman()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(WokeNewsDetailActivity.this);
                builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)");
                builder.setTitle("提示");
                builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
                return;
            }

            Reply reply = new Reply();
            reply.news_id = newsId;
            reply.to_id = news.creator.id;
            // A plain reply goes to the post's creator; an @-reply sets its own target below.
            reply.is_Anonymous = hiddenCheck.isChecked();

            String contentString = content.getText().toString();
            // The prefix is rebuilt from toName. Only when the text still contains it does the
            // reply take toReplyId and toId, and the prefix is removed from the sent text.
            // Example: onAtClick with name A, userId 7 and replyId 42 sets the text to "回复 A :",
            // and sending "回复 A :hi" posts "hi" to user 7 under reply 42.
            String s = "回复 " + toName + " :";

            if (contentString.contains(s)) {
                reply.to_name = toName;
                reply.reply_id = toReplyId;
                reply.to_id = toId;

                contentString = contentString.replace(s, "");
            }



            // If encoding throws, the trace is printed and the reply is still sent without content
            // being assigned here.
            try {
                reply.content =  CommonUtils.emojiEncode(contentString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The dialog stays open across the create call and the reload; it closes on a create
            // failure or when the reload answers.
            showDialog();
            newsDetailReplyViewModel.createReply(reply)
                    .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<Reply>>() {
                        @Override
                        public void onChanged(@Nullable Resource<Reply> replyResource) {
                            if (replyResource.status != Status.SUCCESS || replyResource.data == null) {
                                dismissDialog();
                                Toast.makeText(ths, "发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (news.is_talking == 1) {
                                // Tells the active adapter that the old rows from position 1 are
                                // gone before the reload refills replies.
                                conAdapter.notifyItemRangeRemoved(1, replies.size() + 1);
                            } else {
                                adapter.notifyItemRangeRemoved(1, replies.size() + 1);
                            }


                            Toast.makeText(ths, "发送成功", Toast.LENGTH_SHORT).show();

                            // Clearing the text also hides bt_edit through the TextWatcher; the
                            // emoji grid and the soft keyboard are closed as well.
                            content.setText("");
                            rvEmoji.setVisibility(View.GONE);

                            InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
                            }

                            newsDetailReplyViewModel.getReplyListByNewsId(newsId, 1, 999)
                                    .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<List<Reply>>>() {
                                        @Override
                                        public void onChanged(@Nullable Resource<List<Reply>> listResource) {
                                            dismissDialog();
                                            if (listResource.status == Status.SUCCESS && listResource.data != null) {

                                                // An empty reload leaves the old replies in place.
                                                // Otherwise the list is cleared, refilled with the
                                                // same filter as the first load, and scrolled so row
                                                // 1 is at the top.
                                                if (listResource.data.size() > 0) {
                                                    replies.clear();


                                                    for (Reply r : listResource.data) {
                                                        if (r.is_delete == 0 || r.reply_num > 0) {
                                                            replies.add(r);
                                                        }
                                                    }

                                                    if (news.is_talking == 1) {
                                                        conAdapter.notifyDataSetChanged();
                                                    } else {
                                                        adapter.notifyDataSetChanged();
                                                    }


                                                    linearLayoutManager.scrollToPositionWithOffset(1, 0);

                                                }

                                            } else {
                                                Toast.makeText(WokeNewsDetailActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                                return;
                                            }


                                        }
                                    });

                        }
                    });
        });

        // Closes the keyboard, shows the input bar and the emoji grid, and builds a new 7-column
        // adapter from the EmojiList.json asset on every tap. Picked emoji come back through
        // onItemClick.
        tv_emoji.setOnClickListener((l) -> {

            InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
            }
            second_bar.setVisibility(View.VISIBLE);
            operation.setVisibility(View.GONE);
            rvEmoji.setVisibility(View.VISIBLE);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(ths, 7);

            rvEmoji.setLayoutManager(gridLayoutManager);
            EmojiAdapter emojiAdapter = new EmojiAdapter( JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(ths, "EmojiList.json")));
            emojiAdapter.onItemClickListener = WokeNewsDetailActivity.this;
            rvEmoji.setAdapter(emojiAdapter);
            emojiAdapter.notifyDataSetChanged();

        });


        // Opens the same emoji grid as tv_emoji, reading the asset again.
        btn_emoji.setOnClickListener((l) -> {

            InputMethodManager imm =  (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
            }
            second_bar.setVisibility(View.VISIBLE);
            operation.setVisibility(View.GONE);
            rvEmoji.setVisibility(View.VISIBLE);

            GridLayoutManager gridLayoutManager = new GridLayoutManager(ths, 7);

            rvEmoji.setLayoutManager(gridLayoutManager);
            EmojiAdapter emojiAdapter = new EmojiAdapter( JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(ths, "EmojiList.json")));
            emojiAdapter.onItemClickListener = WokeNewsDetailActivity.this;
            rvEmoji.setAdapter(emojiAdapter);
            emojiAdapter.notifyDataSetChanged();

        });


        // Tapping or focusing the input hides the emoji grid, so the grid and the keyboard are not
        // shown together.
        content.setOnClickListener(l -> {
            rvEmoji.setVisibility(View.GONE);
        });

        content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus ) {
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
                // Only spaces are stripped, so text made only of spaces keeps bt_edit hidden,
                // while tabs or newlines count as content. Showing bt_edit also hides the
                // operation bar.
                if (content.getText().toString().replace(" ", "").length() > 0) {
                    bt_edit.setVisibility(View.VISIBLE);
                    operation.setVisibility(View.GONE);
                } else {
                    bt_edit.setVisibility(View.GONE);
                }
            }
        });

        // When the keyboard opens, the input bar replaces the operation bar. When it closes, the
        // input bar hides only if the emoji grid is also gone, and the operation bar returns only
        // if the text is blank apart from spaces.
        new KeyboardChangeListener(WokeNewsDetailActivity.this).setKeyBoardListener(
            new KeyboardChangeListener.KeyBoardListener() {
                @Override
                public void onKeyboardChange(boolean isShow, int keyboardHeight) {
                    if (isShow) {
                        second_bar.setVisibility(View.VISIBLE);
                        operation.setVisibility(View.GONE);

                    } else {
                        if (rvEmoji.getVisibility() == View.GONE) {
                            second_bar.setVisibility(View.GONE);

                            if (content.getText().toString().replace(" ", "").length() == 0) {
                                operation.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Creates the progress dialog once and reuses it; the isShowing check keeps repeated calls
     * from showing it again, so overlapping requests share one dialog.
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
     * The null check covers calls made before showDialog ever created the dialog.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Inserts the emoji at the selection start; if text is selected, it stays and the emoji goes
     * in front of it.
     */
    @Override
    public void onItemClick(String emoji) {
        int index = content.getSelectionStart();
        Editable editable = content.getText();
        editable.insert(index, emoji);
    }

    /**
     * Fragments are asked in order selectedFragment, userViewFragment, imgFragment, and the first
     * that returns true stops the chain; then the back stack is popped and the app bar shown. When
     * none consumes the key, the same WokeActivity restart as imgBack runs after super.
     */
    @Override
    public void onBackPressed() {
        /*
         * 如果有fragment，则在fragment中消费事件，
         * 否则调用super.onBackPressed()默认执行返回上一个Activity
         */
        if ((selectedFragment == null || !selectedFragment.onBackPressed())
                && (userViewFragment == null || !userViewFragment.onBackPressed())
                && (imgFragment == null || !imgFragment.onBackPressed())
                ) {

            super.onBackPressed();
            if (isTalking > -1) {
                if (WokeActivity.instance != null) {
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

    /**
     * Each of the three overloads stores its fragment type in its own field for onBackPressed to
     * query.
     */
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

    /**
     * After confirmation, replyId is deleted on the server. On success the row at position is
     * removed, the success toast appears at once, and the list reloads with the usual filter, then
     * scrolls to position - 1. Example: withdrawing row 4 scrolls to row 3. Error bodies are
     * parsed as a JSON object with a message field, falling back to the raw text.
     */
    @Override
    public void onDelClick(int position, int replyId) {


        AlertDialog.Builder builder = new AlertDialog.Builder(WokeNewsDetailActivity.this);
        builder.setMessage("确定撤回该条回复吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                WokeNewsDetailActivity.this.showDialog();
                newsDetailReplyViewModel.delReply(replyId)
                        .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<Integer>>() {
                            @Override
                            public void onChanged(@Nullable Resource<Integer> booleanResource) {

                                WokeNewsDetailActivity.this.dismissDialog();

                                if (booleanResource.status == Status.SUCCESS) {

                                    if (news.is_talking == 1) {
                                        conAdapter.notifyItemRemoved(position);
                                    } else {
                                        adapter.notifyItemRemoved(position);
                                    }

                                    newsDetailReplyViewModel.getReplyListByNewsId(newsId, 1, 999)
                                            .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<List<Reply>>>() {
                                                @Override
                                                public void onChanged(@Nullable Resource<List<Reply>> listResource) {
                                                    dismissDialog();
                                                    if (listResource.status == Status.SUCCESS && listResource.data != null) {

                                                        if (listResource.data.size() > 0) {
                                                            replies.clear();


                                                            for (Reply r : listResource.data) {
                                                                if (r.is_delete == 0 || r.reply_num > 0) {
                                                                    replies.add(r);
                                                                }
                                                            }

                                                            if (news.is_talking == 1) {
                                                                conAdapter.notifyDataSetChanged();
                                                            } else {
                                                                adapter.notifyDataSetChanged();
                                                            }


                                                            linearLayoutManager.scrollToPositionWithOffset(position - 1, 0);

                                                        }
                                                    } else {
                                                        Toast.makeText(WokeNewsDetailActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                                        return;
                                                    }


                                                }
                                            });


                                    Toast.makeText(WokeNewsDetailActivity.this, "撤回成功", Toast.LENGTH_SHORT).show();

                                } else {
                                    try {
                                        JSONObject remsg = new JSONObject(booleanResource.message);
                                        String msg = remsg.getString("message");
                                        Toast.makeText(WokeNewsDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                                    }catch (Exception e){
                                        Toast.makeText(WokeNewsDetailActivity.this, booleanResource.message, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            }
                        });

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.create().show();

    }

    /**
     * The server toggles the like and returns 1 for liked and 0 for removed; the count is parsed
     * from sp's own text and moved by one. Icons are sized to 16 dp in pixels, for example 32 px
     * at density 2.0.
     */
    @Override
    public void onSupportClick(int replyId, TextView sp) {

        newsDetailReplyViewModel.addReplySupport(replyId)
                .observe(WokeNewsDetailActivity.this, new android.arch.lifecycle.Observer<Resource<Integer>>() {
                    @Override
                    public void onChanged(@Nullable Resource<Integer> integerResource) {
                        if (integerResource.status == Status.SUCCESS) {
                            // 1：点赞; 0: 取消点赞

                            int size = (int) (16 * getResources().getDisplayMetrics().density);
                            // setBounds is needed because setCompoundDrawables, unlike the
                            // WithIntrinsicBounds variant, draws each drawable with the bounds
                            // already set on it.
                            Drawable dr1 = getResources().getDrawable(R.drawable.woke_reply_fave);
                            dr1.setBounds(0, 0, size, size);

                            Drawable dr2 = getResources().getDrawable(R.drawable.woke_support);
                            dr2.setBounds(0, 0, size, size);
                            if (integerResource.data == 1) {
                                sp.setCompoundDrawables(dr1, null, null, null);
                                sp.setText("" + (Integer.parseInt(sp.getText().toString()) + 1));
                                Toast.makeText(WokeNewsDetailActivity.this, "点赞成功", Toast.LENGTH_SHORT).show();
                            } else if (integerResource.data == 0){

                                sp.setCompoundDrawables(dr2, null, null, null);
                                sp.setText("" + (Integer.parseInt(sp.getText().toString()) - 1));

                                Toast.makeText(WokeNewsDetailActivity.this, "取消点赞成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(WokeNewsDetailActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });



    }

    /**
     * Puts the @ prefix into the input and stores the target for bt_edit. The userId parameter
     * hides the field, so the target goes to toId and the field keeps the current user's id. The
     * cursor moves to the end so typing follows the prefix.
     */
    @Override
    public void onAtClick(String name, int userId, int replyId) {

        content.setText("回复 " + name + " :");
        toReplyId = replyId;
        toName = name;
        toId = userId;
        content.requestFocus();
        content.setSelection(content.getText().toString().length());
    }

    /**
     * Clears the static handle so it stops pointing at a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
