/*
 * Shows all replies to one news item and lets the signed-in user post a reply, answer a specific
 * reply, like or unlike one, withdraw one, and insert emoji. onCreate reads the news id and an
 * optional reply target from the launching Intent, loads the reply list through ReplyListViewModel
 * and wires every view listener. ReplyAdapter calls back into onAtClick, onSupportClick and
 * onDelClick. The reply target fields are written by the Intent or onAtClick and read when
 * sending. replyList and replyAdapter are replaced on each successful load, and a delete removes
 * one row from them. A single ProgressDialog is shown before each network request and dismissed in
 * that request's observer.
 */
package com.velvatro.com.classnote.woke;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.ReplyAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.emoji.EmojiAdapter;
import com.velvatro.com.classnote.emoji.FileUtil;
import com.velvatro.com.classnote.emoji.JsonParseUtil;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.ReplyListViewModel;
import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class WokeReplyActivity extends BaseActivity implements TextView.OnEditorActionListener, FragmentUserView.BackHandlerInterface, ReplyAdapter.OnAtClickListener, EmojiAdapter.OnItemClickListener, ReplyAdapter.OnSupportClickListener,ReplyAdapter.OnDelClickListener {
    RecyclerView recyclerView;
    ReplyAdapter replyAdapter;
    TextView replyCount;
    /**
     * Replaced by the data of each successful load and handed to the adapter; onDelClick removes
     * by adapter position from this list, so it must be the same list the current adapter shows.
     */
    List<Reply>replyList;
    ImageView imgBack;
    public AppBarLayout tool;
    public FragmentManager fragmentManager;
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    Picasso picasso;
    RecyclerView rvEmoji;
    ReplyListViewModel replyListViewModel;
    private TextView btn_emoji;
    TextView tv_emoji;
    Button bt_edit;
    EditText content;
    private RelativeLayout second_bar;
    private ProgressDialog progressDialog;
    private CheckBox hiddenCheck;
    /**
     * Reply target: toName, toId and toReplyId are set from the Intent or by onAtClick, and are
     * attached to a new reply only while the text still holds the prefix built from toName.
     */
    String toName;
    int toId;
    /**
     * Id of a reply to scroll to after the first load; 0 leaves the list at its first row.
     */
    int thisId;
    int toReplyId;
    {
        // Gives replyList an empty list before any load, so it is never null.
        replyList = new ArrayList<Reply>();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_woke_reply);
        replyListViewModel=ViewModelProviders.of(this).get(ReplyListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        fragmentManager = getSupportFragmentManager();
        tool = (AppBarLayout) findViewById(R.id.tool);
        recyclerView = findViewById(R.id.replies);
        imgBack=findViewById(R.id.img_search_back);
        replyCount=findViewById(R.id.reply_count);
        rvEmoji = (RecyclerView) findViewById(R.id.rv_emoji);
        tv_emoji=findViewById(R.id.tv_emoji);
        bt_edit=findViewById(R.id.bt_edit);
        content=findViewById(R.id.content);
        btn_emoji=findViewById(R.id.btn_emoji);
        second_bar = (RelativeLayout) findViewById(R.id.second_bar);
        hiddenCheck=findViewById(R.id.hidden);
        OkHttpClient.Builder builder1 = new OkHttpClient.Builder();
        // The interceptor carries the access token of the user held in WokeTokenStore at the time
        // this screen is created.
        AuthRestInterceptor authRestInterceptor = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        builder1.addInterceptor(authRestInterceptor);
        builder1.build();
        picasso = NewsDetailReplyAdapter.obtainPicasso(this);
        Intent intentWhereToCome = getIntent();
        int newsId;
        // A missing extra reads as 0, and a zero id ends onCreate here, before the list request,
        // the input hint or any click listener is set up.
        newsId = intentWhereToCome.getIntExtra("newsId", 0);
        if (newsId==0){
            return;
        }
        boolean showNickname=intentWhereToCome.getBooleanExtra("showNickname",false);
        String replyToName=intentWhereToCome.getStringExtra("toName");
        toId=intentWhereToCome.getIntExtra("toId",0);
        int replyId=intentWhereToCome.getIntExtra("replyId",0);
        thisId=intentWhereToCome.getIntExtra("thisId",0);
        // Prefills the box only when a target name is given and differs from the signed-in user's
        // name. For example, target "Li" with user "Wang" gives the prefix with "Li" and puts the
        // cursor after it; target "Wang" leaves the box empty and the target fields unset.
        if (replyToName!=null&&!wTokenStore.getUserToken().name.equals(replyToName)){
            content.setText("回复 "+replyToName+" :");
            toReplyId=replyId;
            toName=replyToName;
            content.requestFocus();
            content.setSelection(content.getText().toString().length());
        }

        // The span covers index 0 to 1, so the first of the two leading spaces in the hint is
        // drawn as the typing icon.
        ImageSpan span = new ImageSpan(this, R.drawable.ic_woke_keyboard_typing);
        SpannableString spanString = new SpannableString("  写评论...");
        spanString.setSpan(span,0,1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        content.setHint(spanString);
        content.setOnEditorActionListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        showDialog();
        // Requests page 1 with a page size of 999, so up to 999 replies arrive in one list.
        replyListViewModel.getAllReplyListByNid(newsId,1,999).observe(this, new Observer<Resource<List<Reply>>>() {
            @Override
            public void onChanged(Resource<List<Reply>> listResource) {
                dismissDialog();

                // A success with a non-empty list updates the screen. A success with an empty list
                // changes nothing. Any other status, or null data, shows the connection-failure
                // toast.
                if (listResource.status== Status.SUCCESS&&listResource.data!=null){
                    if (listResource.data.size()>0){
                        replyCount.setText(listResource.data.size()+"条回复");
                        replyList=listResource.data;
                        // A new adapter is built for every load, and the three click listeners are
                        // assigned as fields, so this activity receives its clicks.
                        replyAdapter = new ReplyAdapter(WokeReplyActivity.this, replyList,true,showNickname);
                        replyAdapter.onAtClickListener=WokeReplyActivity.this;
                        replyAdapter.onSupportClickListener=WokeReplyActivity.this;
                        replyAdapter.onDelClickListener=WokeReplyActivity.this;
                        recyclerView.setAdapter(replyAdapter);
                        replyAdapter.notifyDataSetChanged();
                        // Scans for the reply whose id equals thisId; if none matches, num stays
                        // 0. For example, ids [7, 12, 30] with thisId 12 give num 1, and that row
                        // is placed at the top with offset 0.
                        if (thisId>0){
                            int num=0;
                            for (int i=0;i<replyList.size();i++){
                                if (thisId== replyList.get(i).id){
                                    num=i;
                                    break;
                                }
                            }
                            recyclerView.scrollToPosition(num);
                            LinearLayoutManager mLayoutManager =
                                    (LinearLayoutManager) recyclerView.getLayoutManager();
                            // scrollToPositionWithOffset(num, 0) aligns the row with the top edge,
                            // while the plain scrollToPosition before it only brings the row into
                            // view.
                            mLayoutManager.scrollToPositionWithOffset(num, 0);
                        }
                    }
                }else{
                    Toast.makeText(WokeReplyActivity.this,"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                }
            }
        });



        imgBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                }
        );
        // Users below level 3 get a toast and the box is forced back to unchecked; other users
        // keep the state they chose.
        hiddenCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (wTokenStore.getUserToken().current_info.level<3){
                    Toast.makeText(WokeReplyActivity.this,"Level3用户才可以匿名回复！",Toast.LENGTH_SHORT).show();
                    hiddenCheck.setChecked(false);
                }else{
                    hiddenCheck.setChecked(b);
                }
            }
        });

        bt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a positive value is the number of days of posting ban and
                // is shown; then a new user gets the info dialog; only otherwise is a reply built
                // and sent.
                int forbidden = getForbiddenState();
                if (forbidden>0){
                    Toast.makeText(WokeReplyActivity.this,"因违规积分扣除至0以下，禁言"+forbidden+"天",Toast.LENGTH_SHORT).show();
                }else if (isFreshman()){
                    AlertDialog.Builder dialog=new AlertDialog.Builder(WokeReplyActivity.this);
                    dialog.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)");
                    dialog.setTitle("提示");
                    dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    dialog.create().show();
                }else{
                    Reply reply=new Reply();
                    reply.news_id= newsId;
                    // The reply is sent as anonymous when the box is checked at the moment of
                    // sending.
                    reply.is_Anonymous=hiddenCheck.isChecked();
                    String content_reply=content.getText().toString();
                    // The reply is addressed only when the text still contains the prefix for the
                    // current toName; the prefix is then removed from the content. For example,
                    // prefix plus "hello" sends "hello" with to_name, reply_id and to_id set. If
                    // the user edited the prefix away, it goes out as a plain reply. When toName
                    // is null, the prefix contains the text "null" and rarely matches.
                    if (content_reply.contains("回复 "+toName+" :")){
                        reply.to_name=toName;
                        reply.reply_id=toReplyId;
                        reply.to_id=toId;
                        content_reply=content_reply.replace("回复 "+toName+" :","");
                    }
                    try {
                        // Encodes emoji in the text before sending; an encoding exception is only
                        // printed, and the send continues.
                        reply.content= CommonUtils.emojiEncode(content_reply);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The dialog stays up through both the create request and the reload that
                    // follows it, and is dismissed in the reload observer or in the failure
                    // branch.
                    showDialog();
                    newsDetailReplyViewModel.createReply(reply).observe(WokeReplyActivity.this, new Observer<Resource<Reply>>() {
                        @Override
                        public void onChanged(Resource<Reply> replyResource) {
                            if (replyResource.status==Status.SUCCESS&&replyResource.data!=null){
                                Toast.makeText(WokeReplyActivity.this,"发送成功",Toast.LENGTH_SHORT).show();
                                // After a successful send, the box is cleared, the emoji panel is
                                // hidden and the keyboard is closed.
                                content.setText("");
                                rvEmoji.setVisibility(View.GONE);
                                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManager != null ) {
                                    inputMethodManager.hideSoftInputFromWindow(content.getWindowToken(), 0);
                                }
                                // Reloads the whole list after a send, then jumps to the first row
                                // instead of thisId.
                                replyListViewModel.getAllReplyListByNid(newsId,1,999).observe(WokeReplyActivity.this, new Observer<Resource<List<Reply>>>() {
                                    @Override
                                    public void onChanged(Resource<List<Reply>> listResource) {
                                        dismissDialog();

                                        if (listResource.status== Status.SUCCESS&&listResource.data!=null){
                                            if (listResource.data.size()>0){
                                                replyCount.setText(listResource.data.size()+"条回复");
                                                replyList=listResource.data;
                                                replyAdapter = new ReplyAdapter(WokeReplyActivity.this, replyList,true,showNickname);
                                                replyAdapter.onAtClickListener=WokeReplyActivity.this;
                                                replyAdapter.onSupportClickListener=WokeReplyActivity.this;
                                                replyAdapter.onDelClickListener=WokeReplyActivity.this;
                                                recyclerView.setAdapter(replyAdapter);
                                                replyAdapter.notifyDataSetChanged();
                                                // Uses the layout manager set up in onCreate, which
                                                // is still the one attached to the RecyclerView.
                                                linearLayoutManager.scrollToPositionWithOffset(0, 0);
                                            }
                                        }else{
                                            Toast.makeText(WokeReplyActivity.this,"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                dismissDialog();
                                Toast.makeText(WokeReplyActivity.this,"发送失败，请稍后重试",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

        // Opens the emoji panel: hides the keyboard, shows the second bar and a 7-column grid, and
        // reparses EmojiList.json from assets into a new adapter on every tap.
        tv_emoji.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null ) {
                            inputMethodManager.hideSoftInputFromWindow(content.getWindowToken(), 0);
                        }
                        second_bar.setVisibility(View.VISIBLE);
                        tv_emoji.setVisibility(View.GONE);
                        rvEmoji.setVisibility(View.VISIBLE);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(WokeReplyActivity.this, 7);
                        rvEmoji.setLayoutManager(gridLayoutManager);
                        final EmojiAdapter emojiAdapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(WokeReplyActivity.this, "EmojiList.json")));
                        emojiAdapter.onItemClickListener = WokeReplyActivity.this;
                        rvEmoji.setAdapter(emojiAdapter);
                        emojiAdapter.notifyDataSetChanged();
                    }
                }
        );

        // Does the same as the tv_emoji handler, so both controls open an identical panel.
        btn_emoji.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null ) {
                            inputMethodManager.hideSoftInputFromWindow(content.getWindowToken(), 0);
                        }
                        second_bar.setVisibility(View.VISIBLE);
                        tv_emoji.setVisibility(View.GONE);
                        rvEmoji.setVisibility(View.VISIBLE);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(WokeReplyActivity.this, 7);
                        rvEmoji.setLayoutManager(gridLayoutManager);
                        final EmojiAdapter emojiAdapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(WokeReplyActivity.this, "EmojiList.json")));
                        emojiAdapter.onItemClickListener = WokeReplyActivity.this;
                        rvEmoji.setAdapter(emojiAdapter);
                        emojiAdapter.notifyDataSetChanged();

                    }
                }
        );

        // Tapping the text box closes the emoji panel so the keyboard can take its place.
        content.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        rvEmoji.setVisibility(View.GONE);
                    }
                }
        );

        // Focus on the text box also closes the panel, which covers focus that arrives without a
        // tap.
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
                // Only spaces are removed before the length check. Text made only of spaces (for
                // example "  " becomes "") hides the send button, while any other character shows
                // it and hides tv_emoji.
                String allText = content.getText().toString();
                allText = allText.replace(" ","");
                if (allText.length() > 0) {
                    bt_edit.setVisibility(View.VISIBLE);
                    tv_emoji.setVisibility(View.GONE);
                } else {
                    bt_edit.setVisibility(View.GONE);
                }
            }
        });

        // When the keyboard opens, the second bar shows. When the keyboard closes with the emoji
        // panel also closed, the bar hides and tv_emoji returns only if the text is blank.
        new KeyboardChangeListener(this).setKeyBoardListener(new KeyboardChangeListener.KeyBoardListener() {
            @Override
            public void onKeyboardChange(boolean isShow, int keyboardHeight) {
                if (isShow) {
                    second_bar.setVisibility(View.VISIBLE);
                    tv_emoji.setVisibility(View.GONE);
                } else {
                    // 如果emoji表情面板未被打开，隐藏第二个栏目
                    if (rvEmoji.getVisibility() == View.GONE) {
                        second_bar.setVisibility(View.GONE);
                        String allText = content.getText().toString();
                        allText = allText.replace(" ","");
                        if (allText.length() == 0) {
                            tv_emoji.setVisibility(View.VISIBLE);
                        }

                    }

                }
            }
        });

    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Returns false for the send action on the reply box, so default handling runs. Every
        // other action returns true and is treated as consumed.
        if (textView.getId() == R.id.content && i == EditorInfo.IME_ACTION_SEND) {
            return false;
        }
        return true;
    }

    @Override
    public void onItemClick(String emoji) {
        // Inserts at the selection start, so an existing selection is kept and the emoji goes in
        // front of it.
        int index = content.getSelectionStart(); // get current index of cursor
        Editable editable = content.getText(); // get edit text
        editable.insert(index, emoji); // insert
    }

    @Override
    public void onAtClick(String user_name,int user_id, int replyId) {
        // Replaces the whole text with the prefix, so any draft is lost, and sets all three target
        // fields that the send handler checks.
        content.setText("回复 "+user_name+" :");
        toReplyId=replyId;
        toName=user_name;
        toId=user_id;
        content.requestFocus();
        content.setSelection(content.getText().toString().length());
    }

    @Override
    public void onBackPressed() {
        // When a user-view fragment is registered and its onBackPressed returns true, the fragment
        // back stack is popped and the toolbar is shown again. Otherwise the default back action
        // runs and the activity finishes.
        if((userViewFragment != null && userViewFragment.onBackPressed())){
            fragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
        }
        else {
            super.onBackPressed();
            finish();
        }
    }

    private FragmentUserView userViewFragment;
    @Override
    public void setSelectedFragment(FragmentUserView fragmentUserView) {
        // Registered by FragmentUserView through BackHandlerInterface and used by onBackPressed.
        userViewFragment = fragmentUserView;
    }

    /**
     * Creates the dialog once and reuses it; the isShowing check keeps repeated calls from showing
     * it twice.
     */
    private void showDialog(){
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    private void dismissDialog()
    {
        // Safe to call when no dialog was ever created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onDelClick(int position, int replyId) {
        // Asks for confirmation, then withdraws the reply by its id. On success, the row at the
        // given position is removed from the list the adapter shows.
        AlertDialog.Builder dialog=new AlertDialog.Builder(WokeReplyActivity.this);
        dialog.setMessage("确定撤回该条回复吗？");
        dialog.setTitle("提示");
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showDialog();
                newsDetailReplyViewModel.delReply(replyId).observe(WokeReplyActivity.this, new Observer<Resource<Integer>>() {
                    @Override
                    public void onChanged(Resource<Integer> responseBodyResource) {
                        dismissDialog();
                        if (responseBodyResource.status==Status.SUCCESS){
                            // The removal notice followed by a range change makes later rows
                            // rebind with their new positions. For example, deleting position 1 of
                            // 5 leaves 4 rows and refreshes positions 1 to 3.
                            replyList.remove(position);
                            replyAdapter.notifyItemRemoved(position);
                            replyAdapter.notifyItemRangeChanged(position, replyList.size()-position);
                            Toast.makeText(WokeReplyActivity.this,"撤回成功",Toast.LENGTH_SHORT).show();
                        }else{
                            try {
                                // The failure message may be a JSON body with a "message" field;
                                // when it cannot be parsed, the raw message is shown instead.
                                Toast.makeText(WokeReplyActivity.this,new JSONObject(responseBodyResource.message).getString("message"),Toast.LENGTH_SHORT).show();
                            }catch (Exception e) {
                                Toast.makeText(WokeReplyActivity.this,responseBodyResource.message,Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.create().show();
    }

    @Override
    public void onSupportClick(int replyId, TextView btn_support) {
        // The server answers 1 for liked and 0 for unliked. The button's icon is swapped and the
        // count in its text moves by one; any other value shows a server-error toast, and a
        // non-success status shows nothing.
        newsDetailReplyViewModel.addReplySupport(replyId).observe(this, new Observer<Resource<Integer>>() {
            @Override
            public void onChanged(@Nullable Resource<Integer> integerResource) {
                if(integerResource.status == Status.SUCCESS) {
                    // Converts 16dp to pixels for the icon bounds; at a density of 2.0 the icons
                    // are 32 by 32 pixels.
                    int size = (int) (getResources().getDisplayMetrics().density * 16);
                    Drawable replyFave = getResources().getDrawable(R.drawable.woke_reply_fave);
                    replyFave.setBounds(0, 0, size, size);
                    Drawable unfave = getResources().getDrawable(R.drawable.woke_support);
                    unfave.setBounds(0, 0, size, size);
                    if (integerResource.data == 1) {
                        btn_support.setCompoundDrawables(replyFave, null, null, null);
                        // Parses the button's current text as the count, so it must hold a plain
                        // integer. For example, "4" becomes "5".
                        btn_support.setText("" + (Integer.parseInt(btn_support.getText().toString()) + 1));
                        Toast.makeText(WokeReplyActivity.this,"点赞成功",Toast.LENGTH_SHORT).show();
                    } else if (integerResource.data == 0) {
                        btn_support.setCompoundDrawables(unfave,null,null,null);
                        btn_support.setText("" + (Integer.parseInt(btn_support.getText().toString()) - 1));
                        Toast.makeText(WokeReplyActivity.this,"取消点赞成功",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WokeReplyActivity.this,"服务器异常",Toast.LENGTH_SHORT).show();
                    }

                }


            }
        });
    }

}
