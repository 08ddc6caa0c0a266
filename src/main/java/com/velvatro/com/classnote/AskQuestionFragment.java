/*
 * Shows one question, passed in as JSON, with its header details, optional image, vote count and
 * comment list, and lets the user post comments, vote, and delete the question or comments.
 * newInstance stores the JSON in the arguments, onCreate parses it and prepares drawables, and
 * onCreateView builds the header, wires the click handlers, embeds a KeyBoardFragment whose send
 * button calls back into onClickSendButton, and starts loading the comments. Count changes go to
 * the host activity through OnFragmentInteractionListener, and a successful deletion goes to
 * delListener. For video questions, deleteFile removes the video on a worker thread before the
 * question record is deleted.
 */
package com.velvatro.com.classnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.CommentAdapter;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.entity.Forbidden;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.Comment;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.viewmodel.AskQuestionViewModel;
import com.velvatro.com.classnote.viewmodel.MyAskQuestionViewModel;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static com.velvatro.com.classnote.entity.Status.SUCCESS;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AskQuestionFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * 用来显示提问和相关评论
 */
public class AskQuestionFragment extends Fragment implements KeyBoardFragment.OnSendClickListener {
    /**
     * Callback run after the question is deleted on the server; the host must assign delListener
     * before a deletion can succeed, since both delete paths call it without a null check.
     */
    public  interface OnQuestionDeletedListener{
        void onQuestionDeleted();
    }
    /**
     * Argument key under which newInstance stores the question JSON and onCreate reads it back.
     */
    private static final String ASK_QUESTION = "ask_question";
    /**
     * Parsed question shown by this fragment; it stays null when the argument is missing or empty,
     * and onCreateView then returns the bare layout.
     */
    protected AskQuestion ask_question;
    protected Drawable drawable_fav;
    /**
     * Icon shown before the author name when author_role is 3; drawable_account is used for every
     * other role.
     */
    protected Drawable drawable_teacher;
    protected Drawable drawable_account;
    protected Drawable drawable_comment_count_q;
    protected Gson gson = new Gson();
    protected KeyBoardFragment emojiFragment;
    /**
     * Scoped to this fragment; it loads the comment list and handles comment posting, comment
     * votes, comment deletion and question votes.
     */
    private AskQuestionViewModel askQuestionViewModel;
    protected CommentAdapter commentAdapter;
    /**
     * Scoped to the host activity, so it is shared with the activity and its other fragments; it
     * is used only to delete the question record.
     */
    private MyAskQuestionViewModel myAskQuestionViewModel;
    public OnQuestionDeletedListener delListener;
    /**
     * Log tag used by the requests and responses in deleteFile.
     */
    private static final String TAG = "deleteFile";


    TextView agreeCount; // 支持按钮
    TextView commentCount; //回答数
    ListView list;

    /**
     * Full-screen dialog that shows the question image in largeImageView; both are created near
     * the end of onCreateView, before any image click can reach them.
     */
    Dialog imageDialog;
    SubsamplingScaleImageView largeImageView = null;

    /**
     * Image loader settings: memory and disk caching, EXIF-based rotation, and RGB_565 bitmaps,
     * which use 2 bytes per pixel instead of 4.
     */
    private DisplayImageOptions options;

    private OnFragmentInteractionListener mListener;

    //是否正在发送
    private boolean IsSending = false;


    /**
     * Called by the embedded KeyBoardFragment when the user taps send; it builds a Comment, posts
     * it as JSON, and on success adds it locally without reloading the list.
     */
    @Override
    public void onClickSendButton(String content, boolean anonymous) {
        // IsSending blocks a second submission until the first response arrives; it is cleared on
        // any response, success or not.
        if (IsSending==true){
            Toast.makeText(this.getContext(),"发送中，请稍后再试！",Toast.LENGTH_LONG).show();
            return;
        }
        IsSending=true;
        Comment comment = new Comment();
        //对提交的content进行编码
        try {
            // Content is encoded before sending, because onCreate decodes question content with
            // emojiDecode when it arrives; if encoding throws, the trace is printed and sending
            // continues.
            comment.content = CommonUtils.emojiEncode(content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        comment.questionid = ask_question.id;
        // Author id and name come from the signed-in user's token, so a user token must be present
        // before sending.
        comment.authorid = TokenStore.getInstance().getUserToken().user.id;
        comment.author=TokenStore.getInstance().getUserToken().user.realName;
        // The server field is an integer flag, so the boolean becomes 1 for anonymous and 0
        // otherwise.
        comment.anonymous=anonymous?1:0;
        comment.author_role = 1;
        Map<String, String> map = new HashMap<>();
        // The request body is a single form field named comment that holds the whole Comment
        // serialized by Gson.
        map.put("comment", new Gson().toJson(comment));
        askQuestionViewModel.newComment(map).observe(this, addComment->{
            IsSending=false;
            if (addComment.status == SUCCESS && addComment.data != null){
                // Only the locally shown copy has its name replaced for anonymous posts; the
                // request has already been built with the real name.
                if(comment.anonymous==1){
                    comment.author="匿名";
                }
                // On success the response data is the new comment's id, and the timestamp is taken
                // from the device clock in the same yyyy-MM-dd HH:mm:ss form that onCreateView
                // parses.
                comment.id = addComment.data;
                comment.pubdate = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
                commentAdapter.add(comment);
                commentAdapter.notifyDataSetChanged();
                // Clears the keyboard's input only after success, so a failed post leaves the text
                // for a retry.
                emojiFragment.clean();//评论成功就把输入内容删除
                // The header count is kept in step locally: a count of 4 becomes 4 + 1 = 5 and
                // shows as "5 回答", and the updated question is passed to the host.
                ask_question.commentcount++;
                String cnt =String.valueOf(ask_question.commentcount);
                cnt= cnt.isEmpty()?"0":cnt;
                commentCount.setText(cnt + " 回答");
                if (mListener != null)
                    mListener.onFragmentInteraction(ask_question);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; any other context makes
        // attaching throw a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + "fragment变动的时候，activity的变动方式，这里就暂定必须执行吧");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so later callbacks skip the host; every use checks mListener for null
        // first.
        mListener = null;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment AskQuestionFragment.
     */
    public static AskQuestionFragment newInstance(String  ask_question) {
        // Takes the question as a JSON string, not an object, so it fits into the Bundle and
        // survives fragment re-creation.
        AskQuestionFragment fragment = new AskQuestionFragment();
        Bundle args = new Bundle();
        args.putString(ASK_QUESTION, ask_question);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity scope lets the deletion share its view model with the host, while comment data
        // stays per fragment.
        myAskQuestionViewModel = ViewModelProviders.of(getActivity()).get(MyAskQuestionViewModel.class);
        askQuestionViewModel = ViewModelProviders.of(this).get(AskQuestionViewModel.class);
        if (getArguments() != null) {
            String json = getArguments().getString(ASK_QUESTION);
            // With no usable JSON the method returns before setting options, ask_question or the
            // drawables, and onCreateView then returns only the bare layout.
            if(json==null||json.isEmpty() ){
                return;
            }
            options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            ask_question = gson.fromJson(json, AskQuestion.class);
            try {
                // Reverses the encoding applied to question text on the server side; if decoding
                // fails, the raw content is kept and shown.
                ask_question.content=CommonUtils.emojiDecode(ask_question.content);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // setCompoundDrawables draws nothing for a drawable without bounds, so each icon gets
            // a fixed 30x30 box here.
            drawable_fav = getContext().getResources().getDrawable(R.drawable.fave);
            drawable_fav.setBounds(0, 0, 30, 30);
            drawable_comment_count_q = getContext().getResources().getDrawable(R.drawable.comment_count);
            drawable_comment_count_q.setBounds(0, 0, 30, 30);
            drawable_account = getContext().getResources().getDrawable(R.drawable.account);
            drawable_account.setBounds(0, 0, 30, 30);
            drawable_teacher = getContext().getResources().getDrawable(R.drawable.avstar);
            drawable_teacher.setBounds(0, 0, 30, 30);
        }
    }

    @Override // 创建指定Fragment时要显示的视图，接受布局文件回调该方法时，布局加载器、包含Fragment视图的父视图容器，Bundle对象
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View curView=null;
        // Video questions use their own layout; a null question falls back to the regular layout.
        if (ask_question != null && ask_question.video){
            curView= inflater.inflate(R.layout.fragment_ask_video, container, false);
        }else
        curView= inflater.inflate(R.layout.fragment_ask_question, container, false);
        curView.setClickable(true);  // 禁止被cell View获得touch事件
        if (ask_question == null)
            return curView;

        // The question details go into a header view of the comment list, so they scroll with the
        // comments.
        View view = inflater.inflate(R.layout.header_comment_list, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        TextView tvId = (TextView) view.findViewById(R.id.id);
        TextView tvContent = (TextView) view.findViewById(R.id.content);
        TextView tvAuthor = (TextView) view.findViewById(R.id.author);
        TextView tvPustTime = (TextView) view.findViewById(R.id.time);
        TextView tvCourse = (TextView) view.findViewById(R.id.course);
        TextView tvChapterName = (TextView) view.findViewById(R.id.chapter_name);
        TextView tvWhoSee = (TextView) view.findViewById(R.id.teacher_look);
        agreeCount = (TextView) view.findViewById(R.id.agreeCount);
        commentCount = (TextView) view.findViewById(R.id.commentCount);
        // The reply count icon sits on the left and the vote icon on the right of its text.
        commentCount.setCompoundDrawables(drawable_comment_count_q, null, null, null);
        agreeCount.setCompoundDrawables(null, null, drawable_fav, null);

        // 追加删除按钮功能
        TextView tvDelete = (TextView) view.findViewById(R.id.del_question);
        // The delete button shows only when the question's author id equals the signed-in user's
        // id; the host must be VideoDetailActivity for video questions and ActivityMyAskQuestion
        // otherwise, or the cast throws.
        if (ask_question.video){
            // 如果问题属于当前用户
            if (ask_question.authorid == ((VideoDetailActivity)getActivity()).mTokenStore.getUserToken().user.id)
                tvDelete.setVisibility(View.VISIBLE);
            else
                tvDelete.setVisibility(View.GONE);
        }
        else{
            if (ask_question.authorid == ((ActivityMyAskQuestion)getActivity()).mTokenStore.getUserToken().user.id)
                tvDelete.setVisibility(View.VISIBLE);
            else
                tvDelete.setVisibility(View.GONE);
        }

        // Both branches ask for confirmation in a dialog that can't be dismissed by tapping
        // outside; only confirming starts a deletion.
        tvDelete.setOnClickListener(v -> {
            if (ask_question.video){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("删除视频作业后，提问及相关回答和视频均会被删除，确认删除？");
                builder.setTitle("提示");
                builder.setCancelable(false);
                builder.setPositiveButton("确认", (dialog, which) -> {
                    // deleteFile makes a blocking network call, so it runs on a new thread rather
                    // than the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deleteFile();
                        }}).start();
                });
                builder.setNegativeButton("取消", (dialog, which) -> {
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage("删除提问后，提问及相关回答均会被删除，确认删除该提问？");
                builder.setTitle("提示");
                builder.setCancelable(false);
                builder.setPositiveButton("确认", (dialog, which) -> {
                    myAskQuestionViewModel.DeleteQuestion(ask_question.id).observe(this, data -> {
                        // Success requires both a SUCCESS status and a success flag in the body;
                        // anything else is treated as a failure.
                        if (data.status == SUCCESS && data.data.success) {
                            delListener.onQuestionDeleted();
                            Toast.makeText(this.getContext(),"删除成功", Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Gson gson = new Gson();
                            // The error message is parsed as a Forbidden JSON object; when parsing
                            // yields null, the toast shows only the generic failure text.
                            Forbidden f = gson.fromJson(data.message, Forbidden.class);
                            String reason = "";
                            if (f != null) {
                                reason = " : " + f.message;
                            }
                            Toast.makeText(this.getContext(), "删除失败" + reason, Toast.LENGTH_SHORT).show();

                        }
                    });
                });
                builder.setNegativeButton("取消", (dialog, which) -> {
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        // Header fields are filled from the parsed question; a null course name is shown as empty
        // text.
        tvId.setText(String.valueOf(ask_question.id));
        tvCourse.setText(ask_question.course_name == null ? "" : ask_question.course_name);
        tvChapterName.setText(ask_question.chapter_name);
        tvContent.setText(ask_question.content);
        String authorName = ask_question.author;
        tvAuthor.setText(ask_question.author);

        if (ask_question.whosee == 1)
            tvWhoSee.setVisibility(View.VISIBLE);
        else
            tvWhoSee.setVisibility(View.GONE);
        // Strips a trailing parenthesized 预科生 marker from the shown name, with either ASCII or
        // full-width parentheses, by cutting at the first opening parenthesis of that kind.
        if(authorName.contains("(预科生)")){
            authorName=authorName.substring(0,authorName.indexOf("("));
        }else if(authorName.contains("（预科生）")){
            authorName=authorName.substring(0,authorName.indexOf("（"));
        }
        tvAuthor.setText(authorName);
        // Role 3 gets the teacher icon; every other role gets the account icon.
        tvAuthor.setCompoundDrawables(ask_question.author_role == 3 ? drawable_teacher : drawable_account, null, null, null);
        String[] time;
        // pubdate must look like yyyy-MM-dd HH:mm:ss; for example month 03, day 05, time 08:07
        // becomes yyyy.3.5  8:07, with leading zeros dropped from month, day and hour.
        time = ask_question.pubdate.split(" ");
        String[] month = time[0].substring(5, 10).split("-");
        String[] min = time[1].split(":");

        // The minute is parsed and padded again, so 7 stays 07 while the hour is shown without
        // padding.
        String new_min = Integer.parseInt(min[1]) < 10 ? "0" + String.valueOf(Integer.parseInt(min[1])) :
                String.valueOf(Integer.parseInt(min[1]));
        tvPustTime.setText(time[0].substring(0, 4) + "." + String.valueOf(Integer.parseInt(month[0])) + "." + String.valueOf(Integer.parseInt(month[1]))
                + "  " + String.valueOf(Integer.parseInt(min[0])) + ":" + new_min);

        String upcount = String.valueOf(ask_question.upcount);
        upcount = upcount.isEmpty() ? "0" : upcount;
        agreeCount.setText(upcount + " 支持");

        // Sends a vote of 1; if the reply's first element is 1, the new count is read from index 3
        // of the reply.
        agreeCount.setOnClickListener(v -> {
            Map<String, Integer> map = new HashMap<>();
            map.put("vote_value", 1);
            askQuestionViewModel.voteTopic(ask_question.id, map).observe(this, data -> {
                if (data.status == SUCCESS && data.data[0] == 1) {
                    ask_question.upcount = data.data[3];
                    String up = String.valueOf(ask_question.upcount);
                    up=up.isEmpty()?"0":up;
                    agreeCount.setText(up + " 支持");
                    if (mListener != null)
                        mListener.onFragmentInteraction(ask_question);
                } else if (data.status == SUCCESS && data.data[0] == 0) {
                    Map<String, Integer> map2 = new HashMap<>();
                    map2.put("vote_value", 0);
                    askQuestionViewModel.voteTopic(ask_question.id,map2).observe(this, data2->{
                        if(data2.status==SUCCESS&&data2.data[0]==1) {
                            ask_question.upcount = data2.data[3];
                            String up = String.valueOf(ask_question.upcount);
                            up=up.isEmpty()?"0":up;
                            agreeCount.setText(up + " 支持");
                            if (mListener != null)
                                mListener.onFragmentInteraction(ask_question);
                        }
                    });
                }
            });

        });
        // The image view appears only when imageurl is non-empty; a tap loads the same URL with
        // the same options into the zoomable view and opens the dialog.
        if (ask_question.imageurl != null && !ask_question.imageurl.isEmpty()) {
            if (imageView.getVisibility() == View.GONE)
                imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(ask_question.getImageurl(), imageView, options);
            imageView.setOnClickListener(v -> {
                ImageLoader.getInstance().loadImage(ask_question.getImageurl(), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        largeImageView.setImage(ImageSource.bitmap(loadedImage));
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // While the full image loads, the zoomable view is given resource 0 in
                        // place of the previous image.
                        largeImageView.setImage(ImageSource.resource(0));
                    }
                });
                imageDialog.show();
            });
        } else {
            if (imageView.getVisibility() == View.VISIBLE)
                imageView.setVisibility(View.GONE);
        }

        String comment_count = String.valueOf(ask_question.commentcount);
        comment_count=comment_count.isEmpty()?"0":comment_count;
        commentCount.setText(comment_count + " 回答");
        list = (ListView) curView.findViewById(R.id.list);//查询的是最外部的视图

        // commentAdapter is still unset on the first call here; the observer below builds the real
        // adapter and sets it once comments arrive.
        list.setAdapter(commentAdapter);
        list.addHeaderView(view);



        // For video questions the keyboard fragment is given the question's comments; otherwise it
        // is created with no arguments.
        if (ask_question.video) {
            // 将当前视频的评论列表传入
            emojiFragment = KeyBoardFragment.newInstance(ask_question.comments);
        }
        else
            emojiFragment = KeyBoardFragment.newInstance();

        emojiFragment.setOnSendClickListener(this);
        // The keyboard is placed in the activity's emoji_keyboard container through the activity's
        // fragment manager, replacing any keyboard already there.
        getActivity().getSupportFragmentManager().
                beginTransaction().replace(R.id.emoji_keyboard, emojiFragment).commit();


        imageDialog = new Dialog(getContext(), R.style.TANCStyle);
        // 去掉标题栏
        imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        imageDialog.setContentView(inflater.inflate(R.layout.dialog_image, null));
        largeImageView = (SubsamplingScaleImageView) imageDialog.findViewById(R.id.limage);
        // The observer is registered before the load on the last lines starts, and each delivery
        // rebuilds the adapter from the current list in the view model.
        askQuestionViewModel.getComments().observe(this, data -> {
            commentAdapter = new CommentAdapter(getContext(), R.layout.item_comment, askQuestionViewModel.getComments().getValue().data);

            commentAdapter.setOnInnerItemOnClickListener((v, position) -> {
                // Tapping the vote control inside a comment row votes 1, and any other control
                // votes -1; as with question votes, a first element of 0 triggers a follow-up vote
                // of 0.
                askQuestionViewModel.voteComment(position, v.getId() == R.id.agreeCount ? 1 : -1).observe(this, data1 -> {
                    if (data1.status == SUCCESS && data1.data[0] == 1) {
                        commentAdapter.notifyDataSetChanged();
                    } else if (data1.status == SUCCESS && data1.data[0] == 0) {
                        askQuestionViewModel.voteComment(position, 0).observe(this, data2 -> {
                            if(data2.status==SUCCESS&&data2.data[0]==1){
                                commentAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            });

            // 删除评论
            commentAdapter.setOnRemoveItemOnClickListener((v, position) -> {
                // Deletion works by list position; on success the list is only refreshed, as the
                // view model updates the data behind the adapter.
                askQuestionViewModel.DeleteComment(position).observe(this, data1 -> {
                    if (data1.status == SUCCESS && data1.data.success) {
                        commentAdapter.notifyDataSetChanged();
                    } else {
                        Gson gson = new Gson();
                        Forbidden f = gson.fromJson(data1.message, Forbidden.class);
                        String reason = "";
                        if (f != null) {
                            reason = " : " + f.message;
                        }
                        Toast.makeText(getActivity(), "撤回失败" + reason, Toast.LENGTH_SHORT).show();
                    }
                });
            });


            list.setAdapter(commentAdapter);//将查询的结果显示到对应的listView里面即可

        });
        // Starts the comment request for this question id, and the result arrives through the
        // observer above.
        askQuestionViewModel.getComments(ask_question.id);
        return curView;
    }

    /**
     * Runs on the worker thread started by the delete dialog; it sends a blocking GET to
     * WOKE_DELETE_WORK with the video url and course id as query parameters, and deletes the
     * question record only after that request succeeds.
     */
    final String deleteFile() {
        //获取OkHttpClient对象
        OkHttpClient okHttpClient = new OkHttpClient();
        //获取Request对象
        Request.Builder builder = new Request.Builder();
        //设置请求地址
        try {
            Request request = builder.url(BuildConfig.WOKE_DELETE_WORK + "?url=" + ask_question.video_url + "&courseId=" + ask_question.courseid).get().build();
            Log.d(TAG, "请求地址 " + BuildConfig.WOKE_DELETE_WORK + "?url=" + ask_question.video_url + "&courseId=" + ask_question.courseid);
            //创建Call对象
            Call call = okHttpClient.newCall(request);
            // execute blocks until the response arrives; network errors and any other exception go
            // to the catch block, which shows a toast on the UI thread.
            Response response = call.execute();
            Log.d(TAG, "响应码 " + response.code());
            if (response.isSuccessful()) {
                // The body can be read only once, so it is stored in res, logged, and returned to
                // the caller.
                final String res = response.body().string();
                Log.d(TAG, "响应体 " + res);
                myAskQuestionViewModel.DeleteQuestion(ask_question.id).observe(this, data -> {
                    if (data.status == SUCCESS && data.data.success) {
                        delListener.onQuestionDeleted();
                        // Toasts must be shown on the main thread, so every message from this
                        // method is posted through runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                Forbidden f = gson.fromJson(data.message, Forbidden.class);
                                String reason = "";
                                if (f != null) {
                                    reason = " : " + f.message;
                                }
                                Toast.makeText(getContext(), "删除失败" + reason, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                // Returns the response body when the video request succeeded, whatever the later
                // record deletion reports; failures fall through to the "error" result.
                return res;
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "删除视频失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (final Exception e) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "请求异常", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
        return "error";
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the question object with its updated comment or vote count after a successful
         * post or vote.
         */
        void onFragmentInteraction(AskQuestion q);
    }

}
