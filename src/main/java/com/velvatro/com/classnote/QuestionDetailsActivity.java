/*
 * Shows the questions returned for pptId in a pull list and, for the selected question, a header
 * with its details above its comments in a second list. All data comes from
 * QuestionDetailsViewModel as LiveData observed against this activity. onCreate reads the extras,
 * and initView binds the views and calls getQuestionList. The item-click handler set up there
 * loads the comments and calls setHeader. setHeader stores the open question in askQuestion, which
 * the send button and the vote handlers use, so nothing can be sent before a question has been
 * opened. Pressing back, or finding no questions, returns to ActivityHavingClass with the original
 * chapter and page index.
 */
package com.velvatro.com.classnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.CommentAdapter;
import com.velvatro.com.classnote.adapter.QuestionInfoAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.emoji.EmojiAdapter;
import com.velvatro.com.classnote.emoji.FileUtil;
import com.velvatro.com.classnote.emoji.JsonParseUtil;
import com.velvatro.com.classnote.entity.Forbidden;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.chapter.Comment;
import com.velvatro.com.classnote.view.zrc.widget.SimpleFooter;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;
import com.velvatro.com.classnote.viewmodel.QuestionDetailsViewModel;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static com.velvatro.com.classnote.entity.Status.SUCCESS;
import static com.velvatro.com.classnote.utils.CommonUtils.emojiDecode;
import static com.velvatro.com.classnote.utils.CommonUtils.emojiEncode;

/**
 * Implements the emoji click callback so that the emoji grid built in setHeader can insert codes
 * into the comment input.
 */
public class QuestionDetailsActivity extends BaseActivity implements EmojiAdapter.OnItemClickListener {

    /**
     * The question whose header is shown. Only setHeader sets it, and it stays null until the
     * first question is opened, so until then the send handler returns early.
     */
    protected AskQuestion askQuestion;
    CommentAdapter commentAdapter;
    CheckBox checkbox;
    Button send;
    EditText text;
    ListView list;
    ZrcListView listView;
    TextView agreeCount, commentCount;
    RecyclerView rvEmoji;
    TextView tv_emoji;

    View header;

    QuestionInfoAdapter questionAdapter;

    private QuestionDetailsViewModel questionDetailsViewModel;

    /**
     * Id of the question to open first, from the "questionId" extra; it is 0 when the extra is
     * absent.
     */
    int questionId;

    /**
     * chapter and page_index are kept only to be passed back to ActivityHavingClass when the
     * question list comes back empty.
     */
    private Chapter chapter;

    private int page_index;

    private String pptId;

    private ProgressDialog progressDialog;
    Dialog imageDialog;

    SubsamplingScaleImageView largeImageView;
    private DisplayImageOptions options;

    /**
     * Counts, per course id, how many questions a click in this screen switched from unread to
     * read. For example, the first unread question opened for course 4 stores 1, and the next
     * unread one of that course raises it to 2.
     */
    private Map<Integer, Integer> course_read_count = new Hashtable<Integer, Integer>();

    /**
     * initView gives these drawables 30x30 bounds because setCompoundDrawables draws each drawable
     * with its own bounds.
     */
    Drawable drawable_comment_count_q, drawable_fav, drawable_account, drawable_teacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so the no-title and fullscreen
        // settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.question_details);


        Intent intent = getIntent();
        pptId = intent.getStringExtra("pptId");
        questionId = intent.getIntExtra("questionId", 0);
        page_index = intent.getIntExtra("page_index", 0);
        // getExtras() is dereferenced directly, so this activity expects to be started with extras
        // that hold a Serializable Chapter under "chapter_name".
        chapter = (Chapter) intent.getExtras().getSerializable("chapter_name");

        initView();
    }

    private void initView() {

        listView = (ZrcListView) findViewById(R.id.list_questions);
        list = (ListView) findViewById(R.id.list_answers);


        send = (Button) findViewById(R.id.send);
        checkbox = (CheckBox) findViewById(R.id.anonymous);
        text = (EditText) findViewById(R.id.content);
        // The header is inflated once and reused for every selected question: setHeader refills
        // it, and the comment handler attaches it to the answer list.
        header = View.inflate(this, R.layout.header_comment_list, null);
        header.setBackgroundColor(Color.parseColor("#e6e6e6"));

        questionDetailsViewModel = ViewModelProviders.of(this).get(QuestionDetailsViewModel.class);

        drawable_comment_count_q = getResources().getDrawable(R.drawable.comment_count);
        drawable_comment_count_q.setBounds(0, 0, 30, 30);
        drawable_fav = getResources().getDrawable(R.drawable.fave);
        drawable_fav.setBounds(0, 0, 30, 30);
        drawable_account = getResources().getDrawable(R.drawable.account);
        drawable_account.setBounds(0, 0, 30, 30);
        drawable_teacher = getResources().getDrawable(R.drawable.avstar);
        drawable_teacher.setBounds(0, 0, 30, 30);

        // Images are cached in memory and on disk and decoded as RGB_565, which takes two bytes
        // per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // One dialog holding a zoomable image view is built up front, and setHeader shows it again
        // for every image click.
        imageDialog = new Dialog(this, R.style.TANCStyle);
        imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        imageDialog.setContentView(View.inflate(this, R.layout.dialog_image, null));
        largeImageView = (SubsamplingScaleImageView) imageDialog.findViewById(R.id.limage);

        getQuestionList();

    }

    /**
     * Observes the question list for pptId. The first emission, and the first one after a delete
     * sets questionAdapter to null, builds the adapter and the row click handling; any other
     * emission only refreshes the adapter. Each emission then rebinds the send button and posts a
     * simulated click that opens the requested question.
     */
    private void getQuestionList() {


        final QuestionDetailsActivity activity = this;

        questionDetailsViewModel.getAskByPptId(pptId).observe(this, askQuestionListResource -> {

            // An empty list shows a toast, starts the chapter page with the same chapter and page
            // index, and finishes this activity.
            if (askQuestionListResource.data.size() == 0) {
                Toast.makeText(activity, "本页所有问题都被删除", Toast.LENGTH_SHORT).show();
                Bundle b = new Bundle();
                b.putSerializable("chapter_name", chapter);
                b.putInt("page_index", page_index);

                Intent intent = new Intent(activity, ActivityHavingClass.class);
                intent.putExtras(b);
                activity.startActivity(intent);
                activity.finish();

            }
            // Because the adapter is built only when it is null, the footer, animations and click
            // listener below are not attached again on later emissions.
            if (questionAdapter == null) {
                questionAdapter = new QuestionInfoAdapter(activity, R.layout.item_question_info, askQuestionListResource.data);


                final SimpleFooter footer = new SimpleFooter(activity);
                footer.setCircleColor(0xff33bbee);

                listView.setFootable(footer);
                listView.setItemAnimForTopIn(R.anim.topitem_in);
                listView.setItemAnimForBottomIn(R.anim.bottomitem_in);
                listView.setAdapter(questionAdapter);
                listView.smoothScrollBy(60, 0);

                listView.setOnItemClickListener((parent, view, position, id) -> {

                    // The progress dialog stays up until the comments observer below calls
                    // dismissDialog.
                    showDialog("正在加载");

                    AskQuestion askQuestion = questionAdapter.getItem(position);

                    // Only the first open of an unread question is counted: the flag is cleared
                    // here, so later clicks on the same question skip the counter.
                    if (askQuestion.unread) {
                        askQuestion.unread = false;
                        if (course_read_count.containsKey(askQuestion.courseid)) {
                            course_read_count.put(askQuestion.courseid, course_read_count.get(askQuestion.courseid) + 1);
                        } else {
                            course_read_count.put(askQuestion.courseid, 1);
                        }
                    }

                    // The adapter uses itemClickPosition to mark the selected row, and notifying
                    // redraws the list so the mark moves to the clicked row.
                    questionAdapter.itemClickPosition = position;
                    questionAdapter.notifyDataSetChanged();

                    // Scrolls so the row above the clicked one sits at the top and one earlier
                    // question stays visible; a click on position 0 uses 0 instead of -1.
                    listView.setSelectionFromTop((position - 1) < 0 ? 0 : (position - 1), 0);

                    // 获取来自服务器的数据
                    questionDetailsViewModel.getComments((int) id).observe(activity, commentResource -> {
                        // 首先，存储评论列表
                        questionDetailsViewModel.setComments(commentResource.data);

                        // 然后，初始化commentAdapter
                        commentAdapter = new CommentAdapter(activity, R.layout.item_comment, questionDetailsViewModel.getAllComments());
                        // The comments are first stored in the view model and the adapter is built
                        // over getAllComments(). The vote and remove handlers below change entries
                        // through getAllComments() and then notify this adapter.
                        commentAdapter.changeBg = true;

                        // The clicked view decides the vote: the agree view sends 1 and any other
                        // view sends -1. If the reply's first element is 1, elements 3 and 4 are
                        // copied into vote_up_count and vote_down_count of the comment at posi. If
                        // it is 0, a second vote with value 0 is sent, and its counts are applied
                        // only when that reply also starts with 1.
                        commentAdapter.setOnInnerItemOnClickListener((v, posi) -> {
                            questionDetailsViewModel.voteComment(posi, v.getId() == R.id.agreeCount ? 1 : -1).observe(activity, voteCommentObj -> {
                                if (voteCommentObj.status == SUCCESS && voteCommentObj.data[0].equals(1)) {
                                    questionDetailsViewModel.getAllComments().get(posi).vote_up_count = voteCommentObj.data[3];
                                    questionDetailsViewModel.getAllComments().get(posi).vote_down_count = voteCommentObj.data[4];
                                    commentAdapter.notifyDataSetChanged();
                                } else if (voteCommentObj.status == SUCCESS && voteCommentObj.data[0].equals(0)) {
                                    questionDetailsViewModel.voteComment(posi, 0).observe(activity, voteCommentObj2 -> {
                                        if (voteCommentObj2.status == SUCCESS && voteCommentObj2.data[0].equals(1)) {
                                            questionDetailsViewModel.getAllComments().get(posi).vote_up_count = voteCommentObj2.data[3];
                                            questionDetailsViewModel.getAllComments().get(posi).vote_down_count = voteCommentObj2.data[4];
                                            commentAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        });

                        // Here posi is compared with comment ids, not list positions. A successful
                        // removal keeps the entry and replaces its text with a deleted marker, so
                        // later comments keep their positions.
                        commentAdapter.setOnRemoveItemOnClickListener((v, posi) -> {
                            questionDetailsViewModel.removeComment(posi).observe(activity, removeCommentObj -> {
                                if (removeCommentObj.status == SUCCESS && removeCommentObj.data.success) {
                                    List<Comment> comments = questionDetailsViewModel.getAllComments();
                                    for (int z = 0; z < comments.size(); ++z) {
                                        if ((posi == comments.get(z).id)) {
                                            comments.get(z).content = "[内容已删除]";
                                        }
                                    }
                                    commentAdapter.notifyDataSetChanged();
                                } else {
                                    // On failure the response message is parsed as a Forbidden
                                    // JSON body. If parsing yields null, the toast shows only the
                                    // failure text.
                                    Forbidden refuseData = new Gson().fromJson(removeCommentObj.message, Forbidden.class);
                                    Toast.makeText(activity, "撤回失败" + (refuseData != null ? " : " + refuseData.message : ""), Toast.LENGTH_SHORT).show();
                                }
                            });

                        });

                        // The header shows the question at the clicked position, and setHeader
                        // also makes it the target of the send button.
                        setHeader(questionAdapter.getItem(position));
                        // The adapter is detached before the header is added, because on older
                        // Android versions a ListView accepts header views only before an adapter
                        // is set. The count check adds the shared header only once.
                        list.setAdapter(null);

                        if (list.getHeaderViewsCount() == 0) {
                            list.addHeaderView(header);
                        }
                        list.setAdapter(commentAdapter);
                        commentAdapter.notifyDataSetChanged();
                        dismissDialog();
                    });

                });

                questionAdapter.notifyDataSetChanged();
            } else {
                // Later emissions reuse the existing adapter and only refresh it.
                questionAdapter.notifyDataSetChanged();
            }

            // The send listener is set again on every emission of the question list, replacing the
            // previous one, and it always acts on the question currently held in askQuestion.
            send.setOnClickListener(v -> {
                if (askQuestion == null) return;
                rvEmoji.setVisibility(View.GONE);
                String c = text.getText().toString();
                // Empty input is ignored, and IsSending blocks a second send while one request is
                // still waiting for its reply.
                if ((c).equals("")) return;
                if (IsSending) {
                    Toast.makeText(QuestionDetailsActivity.this, "发送中，请稍后再试！", Toast.LENGTH_LONG).show();
                    return;
                }

                IsSending = true;
                // 评论发送的数据类型
                Comment comment = new Comment();
                // If emoji encoding throws, the stack trace is printed and the comment is still
                // sent without the encoded text assigned to content.
                try {
                    comment.content = emojiEncode(c);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                comment.questionid = askQuestion.id;
                comment.authorid = TokenStore.getInstance().getUserToken().user.id;
                comment.author = TokenStore.getInstance().getUserToken().user.realName;
                comment.anonymous = checkbox.isChecked() ? 1 : 0;
                // Comments sent from this screen always carry author_role 1.
                comment.author_role = 1;
                // 通信
                Map<String, String> parts = new HashMap<>();
                // The whole comment is sent as one JSON string under the "comment" key.
                parts.put("comment", new Gson().toJson(comment));

                questionDetailsViewModel.newComment(parts).observe(activity, resultObj -> {
                    // Every reply clears the input and resets IsSending, so a failed send also
                    // discards the typed text.
                    text.setText("");
                    IsSending = false;
                    if (resultObj.status == SUCCESS && resultObj.data != null) {
                        Toast.makeText(QuestionDetailsActivity.this, "发送成功", Toast.LENGTH_LONG).show();
                        // On success the local copy is shown under the anonymous label when needed
                        // and takes its id from the reply. Its pubdate is the current time in the
                        // yyyy-MM-dd HH:mm:ss form that setHeader expects for questions. It is
                        // then appended to the list, and the header's answer count is raised
                        // locally rather than reloaded.
                        if (comment.anonymous == 1) {
                            comment.author = "匿名";
                        }
                        comment.id = resultObj.data;
                        comment.pubdate = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();
                        commentAdapter.add(comment);
                        commentAdapter.notifyDataSetChanged();
                        askQuestion.commentcount++;
                        String commentCountStr = String.valueOf(askQuestion.commentcount);
                        commentCountStr = commentCountStr.isEmpty() ? "0" : commentCountStr;
                        commentCount.setText(commentCountStr + " 回答");
                    }
                });

            });

            // 定位到传入的问题，找不到时打开第一个问题
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Posting defers this search until the current callback has finished and the
                    // adapter is attached. It looks for questionId and replays the item click on
                    // that row. For example, with ids 5, 8 and 9, questionId 8 opens index 1. With
                    // questionId 7 no row matches, so at the last index, 2, it opens index 0 with
                    // id 5 and shows the not-found toast. An empty adapter runs no iteration, and
                    // nothing opens.
                    ZrcListView.OnItemClickListener onItemClickListener = listView.getOnItemClickListener();
                    for (int i = 0; i < questionAdapter.getCount(); ++i) {
                        if (questionAdapter.getItem(i).id == questionId) {
                            if (onItemClickListener != null) {
                                // The id passed here is the question id, which the click handler
                                // casts to int and uses to fetch the comments.
                                onItemClickListener.onItemClick(listView, null, i, questionId);
                            }
                            break;
                        } else if (questionAdapter.getItem(i).id != questionId && i == questionAdapter.getCount() - 1) {
                            if (onItemClickListener != null) {
                                onItemClickListener.onItemClick(listView, null, 0, questionAdapter.getItem(0).id);
                            }
                            Toast.makeText(activity, "所选问题不存在或者已删除，直接定位到该ppt第一个问题详情", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        });
    }

    /**
     * Fills the shared header from one question and binds the header's delete, vote, emoji and
     * image handlers to that question. It also looks up rvEmoji and tv_emoji in the activity
     * layout, so those fields stay null until the first question opens.
     */
    private void setHeader(AskQuestion askQuestion) {

        this.askQuestion = askQuestion;
        ImageView imageView = header.findViewById(R.id.imageView);
        TextView id = (TextView) header.findViewById(R.id.id);
        TextView content = (TextView) header.findViewById(R.id.content);
        TextView author = (TextView) header.findViewById(R.id.author);
        TextView time = (TextView) header.findViewById(R.id.time);

        TextView course = (TextView) header.findViewById(R.id.course);
        header.findViewById(R.id.bottom_border).setBackgroundColor(Color.parseColor("#e6e6e6"));

        agreeCount = (TextView) header.findViewById(R.id.agreeCount);
        commentCount = (TextView) header.findViewById(R.id.commentCount);
        rvEmoji = (RecyclerView) findViewById(R.id.rv_emoji);
        tv_emoji = (TextView) findViewById(R.id.tv_emoji);


        commentCount.setCompoundDrawables(drawable_comment_count_q, null, null, null);
        agreeCount.setCompoundDrawables(null, null, drawable_fav, null);

        TextView del_question = header.findViewById(R.id.del_question);


        // The delete link is shown only when the question's author id equals the logged-in user's
        // id.
        if (askQuestion.authorid == mTokenStore.getUserToken().user.id) {
            del_question.setVisibility(View.VISIBLE);
        } else {
            del_question.setVisibility(View.GONE);
        }


        final QuestionDetailsActivity activity = this;
        del_question.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("删除提问后，提问及相关回答均会被删除，确认删除该提问？");
            builder.setTitle("提示");
            builder.setCancelable(false);
            builder.setPositiveButton("确认", (dialog, which) -> {
                // After a successful delete the adapter is dropped and the list is requested
                // again, so getQuestionList builds a fresh adapter and listeners. If no questions
                // remain, that path returns to the chapter page.
                questionDetailsViewModel.DeleteQuestion(askQuestion.id).observe(activity, deleteQuestionObj -> {
                    if (deleteQuestionObj.status == SUCCESS && deleteQuestionObj.data.success) {
                        Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
                        questionAdapter = null; // 删除后重新加载列表，先将adapter置为null
                        getQuestionList();

                    } else {
                        // Failure is handled as in comment removal: the Forbidden message is
                        // appended only when the body parses.
                        Forbidden refuseData = new Gson().fromJson(deleteQuestionObj.message, Forbidden.class);
                        Toast.makeText(activity, "删除失败" + (refuseData != null ? " : " + refuseData.message : ""), Toast.LENGTH_SHORT).show();
                    }
                });
            });
            builder.setNegativeButton("取消", (dialog, which) -> {
            });
            builder.create().show();
        });


        id.setText(String.valueOf(askQuestion.id));

        course.setText(askQuestion.course_name == null ? "" : askQuestion.course_name);
        // The decoded text is written back into askQuestion.content, so the question object itself
        // now holds the decoded form.
        try {
            askQuestion.content = emojiDecode(askQuestion.content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        content.setText(askQuestion.content);
        author.setText(askQuestion.author);
        author.setCompoundDrawables(askQuestion.author_role == 3 ? drawable_teacher : drawable_account, null, null, null);
        // pubdate is expected as "yyyy-MM-dd HH:mm:ss" and is split into date and time. The month
        // and day come from characters 5 to 10, and parseInt drops their leading zeros. The year
        // shows as two digits, the hour loses its leading zero, and the minute is padded back to
        // two digits. So month 03, day 07, hour 08 and minute 05 give a line ending in ".3.7
        // 8:05".
        String[] array = askQuestion.pubdate.split(" ");
        String[] timeArray = array[0].substring(5, 10).split("-");
        String[] time1 = array[1].split(":");

        String realMin = Integer.parseInt(time1[1]) < 10 ? "0" + String.valueOf(Integer.parseInt(time1[1])) : String.valueOf(Integer.parseInt(time1[1]));

        time.setText(array[0].substring(2, 4) + "." + String.valueOf(Integer.parseInt(timeArray[0])) + "." + String.valueOf(Integer.parseInt(timeArray[1])) + "  " + String.valueOf(Integer.parseInt(time1[0])) + ":" + realMin);
        String upCountStr = String.valueOf(askQuestion.upcount);
        upCountStr = upCountStr.isEmpty() ? "0" : upCountStr;

        agreeCount.setText(upCountStr + " 支持");
        // Voting on the question follows the comment vote pattern. It sends vote_value 1, and a
        // reply starting with 1 carries the new support count in element 3. A reply starting with
        // 0 triggers a second request with vote_value 0, whose count is applied only when that
        // reply starts with 1.
        agreeCount.setOnClickListener(v -> {
            Map<String, Integer> parts = new HashMap<>();
            parts.put("vote_value", 1);
            questionDetailsViewModel.voteTopic(askQuestion.id, parts).observe(activity, voteTopicObj -> {
                if (voteTopicObj.status == SUCCESS && voteTopicObj.data[0].equals(1)) {
                    askQuestion.upcount = voteTopicObj.data[3];
                    String upCount = String.valueOf(askQuestion.upcount);
                    upCount = upCount.isEmpty() ? "0" : upCount;
                    agreeCount.setText(upCount + " 支持");
                } else if (voteTopicObj.status == SUCCESS && voteTopicObj.data[0].equals(0)) {
                    Map<String, Integer> parts2 = new HashMap<>();
                    parts2.put("vote_value", 0);
                    questionDetailsViewModel.voteTopic(askQuestion.id, parts2).observe(activity, voteTopicObj2 -> {
                        if (voteTopicObj2.status == SUCCESS && voteTopicObj2.data[0].equals(1)) {
                            askQuestion.upcount = voteTopicObj2.data[3];
                            String upCount = String.valueOf(askQuestion.upcount);
                            upCount = upCount.isEmpty() ? "0" : upCount;
                            agreeCount.setText(upCount + " 支持");
                        }
                    });
                }
            });
        });

        // 切换表情面板的显示
        tv_emoji.setOnClickListener(v -> {
            // Each click toggles the emoji panel. Opening it hides the soft keyboard, rebuilds the
            // seven-column grid and reads EmojiList.json from assets again. Clicks on emojis reach
            // onItemClick through this activity.
            if (rvEmoji.getVisibility() == View.VISIBLE) {
                rvEmoji.setVisibility(View.GONE);
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
                }
                rvEmoji.setVisibility(View.VISIBLE);
                GridLayoutManager layout = new GridLayoutManager(this, 7);
                rvEmoji.setLayoutManager(layout);
                EmojiAdapter adapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(FileUtil.readAssetsFile(activity, "EmojiList.json")));
                adapter.onItemClickListener = this;
                rvEmoji.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });

        // A null or empty imageurl hides the image view; otherwise the thumbnail loads with the
        // shared options.
        if (askQuestion.imageurl != null && !askQuestion.imageurl.isEmpty()) {
            if (imageView.getVisibility() == View.GONE) {
                imageView.setVisibility(View.VISIBLE);
            }

            ImageLoader.getInstance().displayImage(askQuestion.getImageurl(), imageView, options);

            // Each click starts a new load of the same URL and shows the dialog at once. The
            // zoomable view receives the bitmap when loading completes, and the caches configured
            // in initView can serve that load.
            imageView.setOnClickListener(v -> {
                ImageLoader.getInstance().loadImage(askQuestion.getImageurl(), options, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        largeImageView.setImage(ImageSource.bitmap(loadedImage));
                    }

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        largeImageView.setImage(ImageSource.resource(0));
                    }
                });
                imageDialog.show();
            });
        } else {
            if (imageView.getVisibility() == View.VISIBLE) {
                imageView.setVisibility(View.GONE);
            }
        }

        // Refreshes the answer count from the question's commentcount, which the send handler
        // raises after each successful comment.
        String commentCountStr = String.valueOf(askQuestion.commentcount);
        commentCountStr = commentCountStr.isEmpty() ? "0" : commentCountStr;
        commentCount.setText(commentCountStr + " 回答");

    }

    /**
     * True from the moment a comment is sent until its reply arrives; while it is set, the send
     * handler refuses new sends.
     */
    private boolean IsSending = false;

    /**
     * Creates the progress dialog on first use and reuses it afterwards, updating its message, and
     * shows it only if it is hidden, so repeated calls do not open a second dialog.
     */
    private void showDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Rebuilds the extras from the intent that started this activity, so the chapter and page
     * index handed back are the original ones. It then opens ActivityHavingClass explicitly and
     * finishes this activity.
     */
    @Override
    public void onBackPressed() {
        Bundle b = new Bundle();
        b.putSerializable("chapter_name", (Chapter) getIntent().getExtras().getSerializable("chapter_name"));
        b.putInt("page_index", getIntent().getExtras().getInt("page_index", 0));

        Intent intent = new Intent(this, ActivityHavingClass.class);
        intent.putExtras(b);
        startActivity(intent);
        finish();

    }

    /**
     * Called by the emoji grid. It inserts the emoji code at the start of the input's current
     * selection, which is the cursor position when nothing is selected.
     */
    @Override
    public void onItemClick(String emojiCode) {
        int index = text.getSelectionStart();
        Editable editable = text.getText();
        editable.insert(index, emojiCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }
}
