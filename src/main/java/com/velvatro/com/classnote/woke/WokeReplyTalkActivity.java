/*
 * Shows one reply to a news item together with the replies under it, and lets the user post a
 * follow-up, like or unlike a row, or withdraw a row. onCreate reads replyId and newsId from the
 * Intent and stops early if either is 0. Otherwise it starts two view-model requests behind one
 * shared progress dialog: one for the top reply, which fills the header through updateView, and
 * one for the thread, which fills the RecyclerView. The header's author becomes the default
 * recipient, and onAtClick can point the next post at another user by writing a prefix into the
 * input field. The send button posts through NewsDetailReplyViewModel and then reloads the thread,
 * while the emoji panel, the keyboard listener and the text watcher decide which bottom-bar
 * controls are visible.
 */
package com.velvatro.com.classnote.woke;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.ReplyTalkAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.emoji.EmojiAdapter;
import com.velvatro.com.classnote.emoji.FileUtil;
import com.velvatro.com.classnote.emoji.JsonParseUtil;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.ReplyListViewModel;
import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

/**
 * Implements the adapter and emoji callbacks so list rows and the emoji grid call back into this
 * screen, and BackHandlerInterface so the profile fragment can register itself through
 * setSelectedFragment.
 */
public class WokeReplyTalkActivity extends BaseActivity implements TextView.OnEditorActionListener, EmojiAdapter.OnItemClickListener, FragmentUserView.BackHandlerInterface, ReplyTalkAdapter.OnAtClickListener, ReplyTalkAdapter.OnSupportClickListener, ReplyTalkAdapter.OnDelClickListener {

    Button bt_edit;
    EditText content;
    Picasso picasso;
    TextView name, time, signature, replyContent;
    ImageView imgBack, avatar;
    RecyclerView recyclerView;
    ReplyTalkAdapter replyAdapter;
    ReplyListViewModel replyListViewModel;
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    private ProgressDialog progressDialog;
    RecyclerView rvEmoji;
    TextView tv_emoji;
    private TextView btn_emoji;
    private CheckBox hiddenCheck;
    private RelativeLayout second_bar;
    /**
     * Set only through setSelectedFragment; while it is null, back always closes the screen.
     */
    private FragmentUserView userViewFragment;
    public FragmentManager fragmentManager;
    /**
     * Shared with replyAdapter, which is built on this list, so onDelClick removes rows from the
     * same list the adapter shows.
     */
    List<Reply> replyList = new ArrayList<>();
    /**
     * toId and toName hold the user picked by an @ click; defaultId and defaultName hold the
     * header author set in updateView and stay 0 and null until that request succeeds.
     */
    int toId, defaultId;
    String toName, defaultName;
    /**
     * Passed from the Intent to the adapter and to updateView to choose nickname over real name.
     */
    boolean showNickname;
    public AppBarLayout tool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_reply_talk);
        replyListViewModel = ViewModelProviders.of(this).get(ReplyListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        fragmentManager = getSupportFragmentManager();
        initView();
        // The token comes from the user token store, so a user token must already be stored when
        // this screen opens.
        AuthRestInterceptor interceptor = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        picasso = NewsDetailReplyAdapter.obtainPicasso(this);
        Intent intent = getIntent();
        int rid = intent.getIntExtra("replyId", 0);
        int newsId = intent.getIntExtra("newsId", 0);
        showNickname = intent.getBooleanExtra("showNickname", false);

        // Returning here skips every listener below, so with a missing id the screen shows an
        // empty layout whose buttons do nothing except back.
        if (rid == 0 || newsId == 0) return;

        // The icon span covers only the first character of the hint, so the leading space is drawn
        // as the keyboard icon.
        ImageSpan span = new ImageSpan(this, R.drawable.ic_woke_keyboard_typing);
        SpannableString spannableString = new SpannableString("  写评论...");
        spannableString.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        content.setHint(spannableString);

        content.setOnEditorActionListener(this);

        final LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        //获取第一条回复和所有回复
        //两个请求都返回后才关闭等待对话框
        showDialog();
        replyListViewModel.getReplyContent(rid).observe(this, listResource -> {
            // disMiss counts answers from both startup requests, so the dialog closes only on the
            // second answer: the first callback raises it to 1 and keeps the dialog, and the
            // second raises it to 2 and dismisses it.
            disMiss++;
            if (this.disMiss > 1) this.dismissDialog();
            if (listResource.status == Status.SUCCESS && listResource.data != null) {
                updateView(listResource.data);
            } else {
                Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });

        replyListViewModel.getReplyListByRid(rid).observe(this, memberListResource -> {
            disMiss++;
            if (this.disMiss > 1) this.dismissDialog();
            if (memberListResource.status == Status.SUCCESS && memberListResource.data != null) {
                // An empty list leaves the RecyclerView without an adapter and shows no message.
                if (memberListResource.data.size() > 0) {
                    this.replyList = memberListResource.data;
                    boolean allDeleted = true;
                    for (Reply reply : replyList) {
                        // A single reply with is_delete 0 is enough to show the thread; if every
                        // row is deleted the field list is still replaced but no adapter is set.
                        if (reply.is_delete == 0) {
                            allDeleted = false;
                            break;
                        }
                    }
                    if (allDeleted) return;
                    replyAdapter = new ReplyTalkAdapter(this, replyList, showNickname);
                    recyclerView.setAdapter(replyAdapter);
                    replyAdapter.onAtClickListener = this;
                    replyAdapter.onSupportClickListener = this;
                    replyAdapter.onDelClickListener = this;
                    replyAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });

        hiddenCheck.setOnCheckedChangeListener((buttonView, isChecked)->{
            // Only users at level 3 or above may post anonymously; for lower levels the box is
            // unchecked again right away.
            if(wTokenStore.getUserToken().current_info.level < 3){
                Toast.makeText(this, "Level3用户才可以匿名回复！", Toast.LENGTH_SHORT).show();
                hiddenCheck.setChecked(false);
            } else {
                hiddenCheck.setChecked(isChecked);
            }
        });

        bt_edit.setOnClickListener(view -> {
            //禁言
            int cur_stop_days = getForbiddenState();
            if(cur_stop_days > 0){
                Toast.makeText(this, "因违规积分扣除至0以下，禁言"+cur_stop_days+"天", Toast.LENGTH_SHORT).show();
                return;
            }
            // New users get a dialog and cannot post.
            if(isFreshman()){
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this );
                builder1.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)");
                builder1.setTitle("提示");
                builder1.setPositiveButton("知道了", (dialog, which) -> { });
                builder1.create().show();
                return;
            }
            Reply mReply = new Reply();
            mReply.news_id = newsId;
            mReply.is_Anonymous = hiddenCheck.isChecked();
            String contentText = content.getText().toString();
            // reply_id ties the new post to the top reply, and the recipient starts as the header
            // author.
            mReply.reply_id = rid;
            mReply.to_name = defaultName;
            mReply.to_id = defaultId;
            // The prefix comes from onAtClick. For example, after onAtClick("Ann", 7) and typing
            // "hi", the text "回复 Ann :hi" sends to_name Ann, to_id 7 and content "hi". If the user
            // has edited the prefix away, the default recipient is kept.
            if (contentText.contains("回复 " + toName + " :")) {
                mReply.to_name = toName;
                mReply.to_id = toId;
                contentText = contentText.replace("回复 " + toName + " :", "");
            }

            // If encoding throws, the post is still sent without content set by this step.
            try {
                mReply.content = CommonUtils.emojiEncode(contentText);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.showDialog();
            newsDetailReplyViewModel.createReply(mReply).observe(this, repliesResource -> {
                if (repliesResource.status == Status.SUCCESS && repliesResource.data != null) {
                    Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT).show();
                    // Clearing the text fires afterTextChanged, which hides the send button again.
                    content.setText("");
                    rvEmoji.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
                    // Reloads the thread so the new post appears; this callback owns the dialog
                    // dismissal on success.
                    replyListViewModel.getReplyListByRid(rid).observe(this, mListResource -> {
                        this.dismissDialog();
                        if (mListResource.status == Status.SUCCESS && mListResource.data != null) {
                            if (mListResource.data.size() > 0) {
                                replyList = mListResource.data;
                                boolean allDeleted = true;
                                for (Reply mReply1 : replyList) {
                                    // This check differs from the startup one: a deleted row that
                                    // still has replies (reply_num > 0) also counts as visible, so
                                    // the thread is rebuilt.
                                    if (mReply1.is_delete == 0 || mReply1.reply_num > 0) {
                                        allDeleted = false;
                                        break;
                                    }
                                }
                                if (allDeleted) return;
                                replyAdapter = new ReplyTalkAdapter(this, replyList, showNickname);
                                replyAdapter.onAtClickListener = this;
                                replyAdapter.onSupportClickListener = this;
                                replyAdapter.onDelClickListener = this;
                                recyclerView.setAdapter(replyAdapter);
                                replyAdapter.notifyDataSetChanged();
                                //回到顶部
                                llm.scrollToPositionWithOffset(0, 0);
                            }
                        } else {
                            Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    this.dismissDialog();
                    Toast.makeText(this, "发送失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        });


        // Opens the emoji grid in place of the keyboard. A new adapter is parsed from the asset
        // JSON on every tap, with seven columns per row.
        tv_emoji.setOnClickListener(view -> {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
            second_bar.setVisibility(View.VISIBLE);
            tv_emoji.setVisibility(View.GONE);
            rvEmoji.setVisibility(View.VISIBLE);
            GridLayoutManager gm = new GridLayoutManager(this, 7);
            rvEmoji.setLayoutManager(gm);
            EmojiAdapter adapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(this, "EmojiList.json")));
            adapter.onItemClickListener = WokeReplyTalkActivity.this;
            rvEmoji.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        });
        // Same behaviour as tv_emoji, for the second emoji button in the expanded bar.
        btn_emoji.setOnClickListener(view -> {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
            second_bar.setVisibility(View.VISIBLE);
            tv_emoji.setVisibility(View.GONE);
            rvEmoji.setVisibility(View.VISIBLE);
            GridLayoutManager gm = new GridLayoutManager(this, 7);
            rvEmoji.setLayoutManager(gm);
            EmojiAdapter adapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(this, "EmojiList.json")));
            adapter.onItemClickListener = WokeReplyTalkActivity.this;
            rvEmoji.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        });

        // Tapping or focusing the input field closes the emoji grid so it does not sit beside the
        // keyboard.
        content.setOnClickListener(view -> {
            rvEmoji.setVisibility(View.GONE);
        });

        content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) rvEmoji.setVisibility(View.GONE);
            }
        });

        content.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only plain spaces are removed, so text made only of spaces keeps the send button
                // hidden.
                String cs = content.getText().toString().replace(" ", "");
                if (cs.length() > 0) {
                    bt_edit.setVisibility(View.VISIBLE);
                    tv_emoji.setVisibility(View.GONE);
                } else {
                    bt_edit.setVisibility(View.GONE);
                }
            }
        });

        // On show, the expanded bar replaces the emoji shortcut. On hide, the bar collapses only
        // if the emoji grid is closed, and the shortcut comes back only when the field is empty of
        // non-space text.
        KeyboardChangeListener keyboardChangeListener = new KeyboardChangeListener(this);
        keyboardChangeListener.setKeyBoardListener(new KeyboardChangeListener.KeyBoardListener() {
            @Override
            public void onKeyboardChange(boolean isShow, int keyboardHeight) {
                if (isShow) {
                    second_bar.setVisibility(View.VISIBLE);
                    tv_emoji.setVisibility(View.GONE);
                } else if (rvEmoji.getVisibility() == View.GONE) {
                    second_bar.setVisibility(View.GONE);
                    if (content.getText().toString().replace(" ", "").length() == 0)
                        tv_emoji.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void initView() {
        tool = findViewById(R.id.tool);
        name = findViewById(R.id.name);
        time = findViewById(R.id.time);
        signature = findViewById(R.id.signature);
        replyContent = findViewById(R.id.replyContent);
        avatar = findViewById(R.id.avatar);
        imgBack = findViewById(R.id.img_home_menu);
        bt_edit = findViewById(R.id.bt_edit);
        recyclerView = findViewById(R.id.replies);
        rvEmoji = findViewById(R.id.rv_emoji);
        content = findViewById(R.id.content);
        tv_emoji = findViewById(R.id.tv_emoji);
        btn_emoji = findViewById(R.id.btn_emoji);
        second_bar = findViewById(R.id.second_bar);
        hiddenCheck = findViewById(R.id.hidden);
        imgBack.setOnClickListener(v -> finish());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns false only for actionId 4 (IME_ACTION_SEND) on the input field, so that action
        // gets default handling; any other action or view is reported as consumed.
        return v.getId() != R.id.content || actionId !=4;
    }

    private void updateView(Reply data) {
        // The nickname is used only when showNickname is set and the nickname is non-empty;
        // otherwise the real name is shown. The same flag is passed to the profile fragment.
        boolean Anonymous_user = (showNickname && data.creator.nickname != null && !data.creator.nickname.equals(""));
        final String fname = Anonymous_user ? data.creator.nickname : data.creator.name;
        name.setText(fname);
        // Stored so that a post with no @ prefix is addressed to this author.
        defaultName = fname;
        defaultId = data.creator.id;
        // publish_time is turned into a string because stampToMD takes a string.
        time.setText(CommonUtils.stampToMD(data.publish_time + ""));
        signature.setText(data.creator.sign);
        // Sets the raw content first, so if emojiDecode throws, the undecoded text stays on
        // screen.
        replyContent.setText(data.content);
        try {
            if (data.is_delete == 1) {
                replyContent.setText("回复已删除");
                replyContent.setTextColor(Color.parseColor("#666666"));
            } else {
                replyContent.setText(CommonUtils.emojiDecode(data.content));
                replyContent.setTextColor(Color.parseColor("#FF000000"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The avatar URL is the API endpoint, then "api/", then the creator's photo path.
        String url = BuildConfig.WOKE_API_ENDPOINT + "api/" + data.creator.photo;
        picasso.load(url)
                .transform(new PicassoRoundTransform())
                .into(avatar);
        // Opens the author's profile over the container and hides the toolbar; onBackPressed shows
        // the toolbar again when it pops the fragment.
        avatar.setOnClickListener(view -> {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            FragmentUserView fuv = new FragmentUserView();
            Bundle cur_id_b = new Bundle();
            cur_id_b.putInt("userId", data.creator.id);
            cur_id_b.putBoolean("showNick", Anonymous_user);
            fuv.setArguments(cur_id_b);
            fragmentTransaction.add(R.id.container, fuv);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
            fragmentTransaction.addToBackStack(null);
            tool.setVisibility(View.GONE);
        });
    }

    /**
     * Creates the dialog once and reuses it, and never calls show on a dialog that is already
     * visible, so overlapping requests share one dialog.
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

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Inserts the emoji text at the cursor start rather than at the end of the field.
     */
    @Override
    public void onItemClick(String emoji_src) {
        int position = content.getSelectionStart();
        Editable editable = content.getText();
        editable.insert(position, emoji_src);
    }

    /**
     * Replaces the whole input with the reply prefix, so anything typed before is lost. It stores
     * the target for the send button and puts the cursor after the prefix.
     */
    @Override
    public void onAtClick(String toName, int to_id) {
        this.content.setText("回复 " + toName + " :");
        this.toName = toName;
        this.toId = to_id;
        this.content.requestFocus();
        this.content.setSelection(this.content.getText().toString().length());
    }

    /**
     * If no profile fragment is registered, or it does not handle back, the activity finishes.
     * Otherwise the fragment is popped and the toolbar that was hidden when the profile opened is
     * shown again.
     */
    @Override
    public void onBackPressed() {
        if (userViewFragment == null || !userViewFragment.onBackPressed()) {
            super.onBackPressed();
            this.finish();
        } else {
            fragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tap toggles the like on the server, and the server's answer decides the direction. A
     * non-success status changes nothing and shows no message.
     */
    @Override
    public void onSupportClick(int id, TextView view) {
        newsDetailReplyViewModel.addReplySupport(id).observe(this, mResource -> {
            if (mResource.status == Status.SUCCESS) {
                float scale = getResources().getDisplayMetrics().density;
                // Icons are sized to 16 dp; for example, a density of 3.0 gives 48 px.
                int pixDp = (int) (scale * 16.0F);
                Drawable drawableSupported = getResources().getDrawable(R.drawable.woke_reply_fave);
                drawableSupported.setBounds(0, 0, pixDp, pixDp);
                Drawable drawableAdd = getResources().getDrawable(R.drawable.woke_support);
                drawableAdd.setBounds(0, 0, pixDp, pixDp);
                // A result of 1 means liked and 0 means unliked, and the count shown in the view
                // is moved by one either way. This needs the view text to be a plain integer for
                // parseInt.
                if (mResource.data == 1) {
                    view.setCompoundDrawables(drawableSupported, null, null, null);
                    view.setText((Integer.parseInt(view.getText().toString()) + 1) + "");
                    Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
                } else if (mResource.data == 0) {
                    view.setCompoundDrawables(drawableAdd, null, null, null);
                    view.setText((Integer.parseInt(view.getText().toString()) - 1) + "");
                    Toast.makeText(this, "取消点赞成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onDelClick(int pos, int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定撤回该条回复吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", (dialog, which) -> {
            this.showDialog();
            newsDetailReplyViewModel.delReply(id).observe(this, responseBodyResource -> {
                this.dismissDialog();
                if (responseBodyResource.status == Status.SUCCESS) {
                    // Removes the row from the shared list, then rebinds the rows after it so
                    // their stored positions shift down. For example, removing position 2 of 5
                    // leaves 4 rows and rebinds positions 2 and 3.
                    replyList.remove(pos);
                    replyAdapter.notifyItemRemoved(pos);
                    replyAdapter.notifyItemRangeChanged(pos, replyList.size() - pos);
                    Toast.makeText(this, "撤回成功", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Error bodies are read as JSON with a "message" key; if parsing fails,
                        // the raw message is shown instead.
                        JSONObject jsonObject = new JSONObject(responseBodyResource.message);
                        Toast.makeText(this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (Exception ignored) {
                        Toast.makeText(this, responseBodyResource.message, Toast.LENGTH_SHORT).show();
                    }

                }
            });
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Counts answers from the two startup requests; only the startup observers read it.
     */
    int disMiss = 0;

    @Override
    public void setSelectedFragment(FragmentUserView userViewFragment) {
        this.userViewFragment = userViewFragment;
    }
}
