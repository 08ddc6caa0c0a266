/*
 * Lets a user post a question to one of their active courses, either as a plain text post through
 * the class view model or, when a video path has been picked, by compressing the video, uploading
 * it over HTTP and then posting the question with the name the server returns. Courses loaded from
 * the home view model feed a drop-down whose selection sets courseID. Three radio buttons set who
 * may see the question, and the third opens a student picker whose choice becomes the addressee. A
 * picked video comes back through onActivityResult into tv_input, and whether that field is empty
 * decides which route publish takes; on success either route clears the form and calls aListener.
 */
package com.velvatro.com.classnote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.StudentAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.emoji.EmojiAdapter;
import com.velvatro.com.classnote.emoji.FileUtil;
import com.velvatro.com.classnote.emoji.JsonParseUtil;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.QuestionToPost;
import com.velvatro.com.classnote.entity.chapter.Student;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Unit;
import com.velvatro.com.classnote.model.SpinerAdapter;
import com.velvatro.com.classnote.model.SpinerPopWindow;
import com.velvatro.com.classnote.ui.pop.PopWindowStudents;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.utils.VideoUtils;
import com.velvatro.com.classnote.videocompressor.VideoCompress;
import com.velvatro.com.classnote.viewmodel.HavingClassViewModel;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PublishQuestionFragment extends Fragment implements SpinerAdapter.IOnItemSelectListener
        , EmojiAdapter.OnItemClickListener, View.OnClickListener, StudentAdapter.OnStudentChangedListener {

    /**
     * Holds only courses with status 1, in the same order as the drop-down rows, so a row position
     * indexes straight into this list.
     */
    List<Course> courseList;
    /**
     * Display rows built one per course at the same index as courseList; the drop-down adapter is
     * built over this list.
     */
    List<Unit> courseStringList;
    HavingClassViewModel havingClassViewModel;
    RelativeLayout askTypeLayout;
    public EditText question_content;
    Button publish_question;
    public HomeViewModel homeViewModel;
    RelativeLayout layoutSpinner;
    SpinerPopWindow spinerPopWindow;
    TextView textSpinnerSelect;
    SpinerAdapter spinnerAdapter;
    TextView mEmojiBtn;
    RecyclerView mEmojiRecyclerView;
    /**
     * Set by onActivityResult from the request code: false for 1001 and true for any other code.
     */
    boolean isVideo = true;
    /**
     * 0 means no course is chosen; publish refuses to post while it is 0, and showStudents and
     * uploadFile send whatever value it holds at call time.
     */
    int courseID = 0;
    /**
     * Prefill text taken from the hosting activity's intent extra "content"; it may be null when
     * the extra is absent.
     */
    String content;
    /**
     * Both success paths call onTopicAdded on this without a null check, so the host assigns it
     * before the user can publish.
     */
    public OnAddTopicSuccessListener aListener;

    /**
     * rbA, rbB and rbC; publish maps them to the whosee values 0, 1 and 2.
     */
    private RadioButton r1, r2, r3;
    LinearLayout path;
    TextView tv_input, progress;
    Button btn_select;
    /**
     * Visibility code sent as whosee, recomputed on every publish click from the radio buttons.
     */
    int type = 0;
    /**
     * Created anew by each successful showStudents call; publish reads its current selection as
     * the addressee.
     */
    private PopWindowStudents popStudents;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the same view model instance is shared with the host and any
        // other fragment of that activity.
        havingClassViewModel = ViewModelProviders.of(getActivity()).get(HavingClassViewModel.class);
        content = getActivity().getIntent().getStringExtra("content");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_publish_question, container, false);
        // A clickable root consumes touches, so taps on empty parts of this form don't reach views
        // stacked beneath it.
        v.setClickable(true);
        layoutSpinner = v.findViewById(R.id.include_my_hot_areas_spinner);

        askTypeLayout = v.findViewById(R.id.ask_type);

        question_content = v.findViewById(R.id.question_content);
        if (content != null) {
            question_content.setText(content);
            // Places the cursor after the prefilled text.
            question_content.setSelection(content.length());
        }
        publish_question = v.findViewById(R.id.publish);
        mEmojiBtn = v.findViewById(R.id.tv_emoji);
        mEmojiRecyclerView = v.findViewById(R.id.rv_emoji);

        mEmojiBtn.getBackground().setTint(Color.parseColor("#FFAAAAAA"));
        r1 = v.findViewById(R.id.rbA);
        r1.setOnClickListener(this);
        r2 = v.findViewById(R.id.rbB);
        r2.setOnClickListener(this);
        r3 = v.findViewById(R.id.rbC);
        r3.setOnClickListener(this);

        path = v.findViewById(R.id.path);
        tv_input = (TextView) v.findViewById(R.id.tv_input);

        progress = v.findViewById(R.id.progress);
        btn_select = v.findViewById(R.id.btn_select);
        btn_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLoacalVideo();
            }
        });

        // Scoped to this fragment, unlike havingClassViewModel.
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);

        // Runs on every emission; any status other than SUCCESS is ignored, so the lists and
        // drop-down are rebuilt only when course data has arrived.
        homeViewModel.loadMyCourse().observe(this, resource -> {
            if (resource.status != Status.SUCCESS) {
                return;
            }
            courseList = new ArrayList<>();

            // Reads the data from getMyCoursesLiveData rather than from resource, and keeps only
            // courses whose status is 1.
            for (Course c : homeViewModel.getMyCoursesLiveData().getValue().data) {
                if (c.status == 1) {
                    courseList.add(c);
                }
            }

            courseStringList = new ArrayList<>();

            // Trace of flag: it starts true and each pass resets courseID to 0 while it stays
            // true, so with a non-empty list courseID survives only when the first course has that
            // non-zero id. Example: courseID 7 with ids [7, 9] stays 7; with ids [3, 7] it becomes
            // 0 on the first pass and no later id can match 0. An empty list leaves courseID
            // unchanged.
            boolean flag = true;
            for (int i = 0; i < courseList.size(); i++) {
                Unit courseStr = new Unit();
                courseStr.id = courseList.get(i).id;
                // An id-0 entry shows its bare name; any other shows the name with ustc_id in
                // parentheses, e.g. name "Algebra" and ustc_id 42 give "Algebra(42)".
                if (courseList.get(i).id == 0)
                    courseStr.name = courseList.get(i).name;
                else {
                    if (courseID == courseList.get(i).id)
                        flag = false;
                    courseStr.name = courseList.get(i).name + "(" + courseList.get(i).ustc_id + ")";
                }
                if (flag)
                    courseID = 0;
                courseStringList.add(courseStr);
            }

            layoutSpinner.setBackgroundResource(R.drawable.shape_pop_window_my_ppts);
            textSpinnerSelect = layoutSpinner.findViewById(R.id.text_spiner_select);
            // Anchors the drop-down below the title view.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutSpinner.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.include_my_hot_areas_title);
            layoutSpinner.setLayoutParams(lp);
            layoutSpinner.setOnClickListener(v1 -> {
                initSpinnder();
            });

            // A fresh adapter and popup are made on each emission, replacing earlier ones.
            spinnerAdapter = new SpinerAdapter(getContext(), courseStringList);
            spinerPopWindow = new SpinerPopWindow(getContext());
            spinerPopWindow.setAdatper(spinnerAdapter);
            // Restores the shown text for the current courseID; when courseID is 0 it shows an
            // id-0 course's name if one exists, otherwise the text is left as it was.
            for (Course course : courseList) {
                if (course.id == courseID) {
                    if (course.id == 0) {
                        textSpinnerSelect.setText(course.name);
                    } else {
                        textSpinnerSelect.setText(course.name + "(" + course.ustc_id + ")");
                    }
                }
            }
        });


        publish_question.setOnClickListener(v12 -> {
            // Keyboard and emoji panel are hidden before any check, whatever the check's outcome.
            hideSoftKeyboard();
            mEmojiRecyclerView.setVisibility(View.GONE);
            // Checks run in order course, content, addressee; each failure shows a toast and
            // returns before anything is sent or disabled.
            if (courseID == 0) {
                Toast.makeText(getContext(), "请先选择课程！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (question_content.getText().toString().trim().length() == 0) {
                Toast.makeText(getContext(), "请输入提问内容！", Toast.LENGTH_SHORT).show();
                return;
            }
            // r3 wins over r2, and r2 over r1: the second line overrides the first when r3 is
            // checked, and 0 results when neither r2 nor r3 is.
            type = r2.isChecked() ? 1 : 0;
            type = r3.isChecked() ? 2 : type;


            // popStudents is null when the picker was never opened, so choosing r3 without picking
            // anyone fails the next check.
            Student student = popStudents == null ? null : popStudents.getSelected();
            if (type == 2 && student == null) {
                Toast.makeText(getContext(), "请选择提问指定的人", Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty tv_input means no video path was chosen, so the question goes out as a text
            // post; otherwise the video route below runs.
            if (tv_input.getText().toString().trim().length() == 0) {
                final QuestionToPost post = new QuestionToPost();
                post.course_id = courseID;
                post.is_anonymous = false;
                post.content = question_content.getText().toString().trim();
                try {
                    // On an encoding failure content keeps the trimmed unencoded text.
                    post.content = CommonUtils.emojiEncode(post.content);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // asktoid stays 0 unless the question is addressed; type 2 fills in the picked
                // student's id and realName.
                post.asktoid = 0;
                post.whosee = type;
                if (type == 2) {
                    post.asktoid = student.id;
                    post.askto = student.realName;
                }
                if (tv_input.getText().toString().trim().length() != 0) {
                    Bitmap bitmap = localImageToBitmap(tv_input.getText().toString());
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] bytes = baos.toByteArray();
                    post.imageurl = android.util.Base64.encodeToString(bytes, 0);
                }

                // The whole post is serialized to JSON and sent as the single form value under the
                // key "topic".
                String info = gson.toJson(post);
                // The button stays disabled until the response arrives, and both outcome branches
                // re-enable it, so a second tap can't send a duplicate meanwhile.
                publish_question.setClickable(false);
                Map<String, String> map = new HashMap<>();
                map.put("topic", info);
                // Observed with the activity as lifecycle owner.
                havingClassViewModel.AddQuestion(map, null).observe(getActivity(), resource -> {
                    if (resource != null && resource.status == Status.SUCCESS && resource.data != null) {
                        question_content.setText("");
                        tv_input.setText("");
                        publish_question.setClickable(true);
                        Toast.makeText(getContext(), "发布成功", Toast.LENGTH_SHORT).show();
                        // Called after the form is cleared and before the host title bar is reset.
                        aListener.onTopicAdded();
                        // Only the board has this title bar; PublishQuestionActivity has finished.
                        if (getActivity() instanceof ActivityMyAskQuestion) {
                            ((ActivityMyAskQuestion) getActivity()).textTitleContent.setText("问答·课程交流");
                            ((ActivityMyAskQuestion) getActivity()).imgTitleRight.setVisibility(View.VISIBLE);
                            ((ActivityMyAskQuestion) getActivity()).imgBack.setVisibility(View.GONE);
                            ((ActivityMyAskQuestion) getActivity()).imgHomeMenu.setVisibility(View.VISIBLE);
                            ((ActivityMyAskQuestion) getActivity()).try_ai_text.setVisibility(View.GONE);
                        }
                    } else {
                        publish_question.setClickable(true);
                        Toast.makeText(getContext(), "发布失败", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // Creates the wokevideowork folder under Downloads only when Downloads itself
                // exists.
                if (outputDir.exists()) {
                    String fileOut = outputDir + "/wokevideowork";
                    File file = new File(fileOut);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }
                // A fixed output name, so each compression writes to the same file as the last
                // one.
                destPath = outputDir.getAbsolutePath() + "/wokevideowork/" + File.separator + "out_" + "VID_video_work.mp4";

                // Compression progress and outcome are reported to the listener below; onStart
                // shows a non-cancelable dialog that onSuccess or onFail closes.
                VideoCompress.compressVideoLow(tv_input.getText().toString(), destPath, new VideoCompress.CompressListener() {
                    @Override
                    public void onStart() {
                        progress.setVisibility(View.VISIBLE);
                        showDialog("正在压缩");
                    }

                    @Override
                    public void onSuccess() {
                        dismissDialog();
                        // Shows 100% once compression ends, before the upload starts.
                        progress.setText("压缩进度：" + String.valueOf(100) + "%，正在上传，请耐心等待...");
                        // Built with the same fields as the text route, but only after
                        // compression; videourl is filled in by uploadFile from the server reply.
                        final QuestionToPost post = new QuestionToPost();
                        post.course_id = courseID;
                        post.is_anonymous = false;
                        post.content = question_content.getText().toString().trim();
                        try {
                            post.content = CommonUtils.emojiEncode(post.content);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        post.asktoid = 0;
                        post.whosee = type;
                        if (type == 2) {
                            post.asktoid = student.id;
                            post.askto = student.realName;
                        }

                        final File file = new File(destPath);
                        // The size is compared in KiB against 150 * 1024 = 153600 KiB (150 MiB).
                        // Example: 157286400 bytes gives 153600 + 1 = 153601, which is over and
                        // rejected; 100 MiB gives 102401 and is uploaded. The message shows whole
                        // MiB, truncated.
                        if ((file.length() / 1024) + 1 > 150 * 1024) {
                            progress.setText("视频最大限制为150M，压缩后视频大小为：" + file.length() / 1024 / 1024 + "M");
                            Toast.makeText(getContext(), "上传文件过大，请选择相对较小的视频文件上传!", Toast.LENGTH_SHORT).show();
                        } else {
                            // uploadFile makes a blocking network call, so it runs on its own
                            // thread rather than this callback's.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    uploadFile(file, post);
                                }
                            }).start();
                        }
                    }

                    @Override
                    public void onFail() {
                        dismissDialog();
                        progress.setText("压缩失败");
                    }

                    @Override
                    public void onProgress(float percent) {
                        // Shows the raw float percent reported by the compressor.
                        progress.setText("压缩进度：" + String.valueOf(percent) + "%");
                    }
                });
            }
        });

        // The emoji panel closes when the text field gains or loses focus, and also on a tap in
        // it.
        question_content.setOnFocusChangeListener((v13, hasFocus) -> {
            if (mEmojiRecyclerView.getVisibility() == View.VISIBLE) {
                mEmojiRecyclerView.setVisibility(View.GONE);
            }
        });
        question_content.setOnClickListener(v14 -> {
            if (mEmojiRecyclerView.getVisibility() == View.VISIBLE) {
                mEmojiRecyclerView.setVisibility(View.GONE);
            }
        });

        // Toggles the emoji panel, hiding the soft keyboard first so the two don't show together.
        mEmojiBtn.setOnClickListener(v15 -> {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null) {
                imm.hideSoftInputFromWindow(question_content.getWindowToken(), 0);
            }
            if (mEmojiRecyclerView.getVisibility() == View.GONE) {
                mEmojiRecyclerView.setVisibility(View.VISIBLE);
                // Seven emoji per row.
                GridLayoutManager manager = new GridLayoutManager(getContext(), 7);
                mEmojiRecyclerView.setLayoutManager(manager);

                // Each opening reads and parses the EmojiList.json asset again and builds a new
                // adapter.
                EmojiAdapter mEmojiAdapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(
                        FileUtil.readAssetsFile(getContext(), "EmojiList.json")));
                mEmojiAdapter.onItemClickListener = this;
                mEmojiRecyclerView.setAdapter(mEmojiAdapter);
                mEmojiAdapter.notifyDataSetChanged();
            } else {
                mEmojiRecyclerView.setVisibility(View.GONE);
            }
        });
        return v;
    }

    /**
     * The popup is sized to the measured width of the selected-text view, and this fragment is set
     * as row listener on every opening.
     */
    private void initSpinnder() {
        spinerPopWindow.setWidth(textSpinnerSelect.getMeasuredWidth());
        spinerPopWindow.showAsDropDown(textSpinnerSelect);
        spinerPopWindow.setItemListener(this);
    }

    /**
     * Inserts at the selection start; when text is selected the emoji goes before it and the
     * selection is kept, not replaced.
     */
    @Override
    public void onItemClick(String emoji) {//取输入表情
        int index = question_content.getSelectionStart();
        Editable editable = question_content.getText();
        editable.insert(index, emoji);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rbC) {
            showStudents();
        }
    }

    /**
     * pos indexes courseList; the shown text is the plain name without the ustc_id suffix the rows
     * carry. For a non-zero course, r3's label reverts and r1 is checked, so publish sends whosee
     * 0 until r3 is chosen again.
     */
    @Override
    public void onItemClick(int pos) {
        Course sel = courseList.get(pos);
        textSpinnerSelect.setText(sel.name);
        courseID = sel.id;
        if (courseID != 0) {
            r3.setText("向指定的人提问");
            r1.setChecked(true);
        }
    }

    /**
     * Moves focus to the fragment's root before hiding; any exception, such as no focused view in
     * the activity, is printed and ignored.
     */
    public void hideSoftKeyboard() {
        try {
            if (getActivity() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive(question_content)) {
                    View view = getView();
                    view.requestFocus();
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first child of the activity's content frame; its size sets the student window's
     * size.
     */
    private View getRootView() {
        Activity activity = (Activity) getContext();
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public void showStudents() {
        // The host context must be a BaseActivity, which serves as lifecycle owner. Every emission
        // whose status isn't SUCCESS shows the query-error toast, and an empty list shows the
        // no-students toast.
        havingClassViewModel.loadStudentsData(courseID).observe((BaseActivity) getContext(), listResource -> {
            if (listResource.status == Status.SUCCESS) {
                if (listResource.data.size() == 0) {
                    Toast.makeText(getContext(), "该课程无学生信息", Toast.LENGTH_SHORT).show();
                } else {
                    View v = getRootView();
                    int width = v.getWidth();
                    int height = v.getHeight();
                    popStudents = new PopWindowStudents(getContext(), listResource.data);
                    Window window = popStudents.getWindow();
                    WindowManager.LayoutParams wl = window.getAttributes();
                    // The window takes the root view's full width and height, sits against the
                    // right edge, is drawn at 0.8 alpha and doesn't dim what lies behind.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setGravity(Gravity.FILL_VERTICAL | Gravity.RIGHT);//设置靠右对齐
                    window.setBackgroundDrawableResource(android.R.color.white);
                    wl.width = width;
                    wl.height = height;
                    wl.alpha = 0.8f;
                    window.setAttributes(wl);

                    // Picks come back to this fragment through Selected.
                    popStudents.setOnSelectedListener(this);
                    popStudents.show();

                }
            } else {
                Toast.makeText(getContext(), "查询学生信息异常", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only r3's label shows the pick; the selection itself stays inside popStudents, where publish
     * reads it.
     */
    @Override
    public void Selected(Student student) {
        r3.setText(student.realName);
        if (popStudents != null) {
            popStudents.dismiss();
        }
    }

    // 添加本地视频
    private void addLoacalVideo() {
        // Before API 19 GET_CONTENT is used, otherwise OPEN_DOCUMENT with CATEGORY_OPENABLE. The
        // activity starts the picker, so the result reaches this fragment only if the activity
        // passes request code 1000 on to onActivityResult here.
        Intent videoIntent = new Intent();
        if (Build.VERSION.SDK_INT < 19) {
            videoIntent.setAction(Intent.ACTION_GET_CONTENT);
            videoIntent.setType("video/*");
        } else {
            videoIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            videoIntent.addCategory(Intent.CATEGORY_OPENABLE);
            videoIntent.setType("video/*");
        }
        getActivity().startActivityForResult(Intent.createChooser(videoIntent, "视频"), 1000);
    }

    private void addLoacalImage() {
        // Same as addLoacalVideo but for images, with request code 1001.
        Intent imageIntent = new Intent();
        if (Build.VERSION.SDK_INT < 19) {
            imageIntent.setAction(Intent.ACTION_GET_CONTENT);
            imageIntent.setType("image/*");
        } else {
            imageIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            imageIntent.setType("image/*");
        }
        getActivity().startActivityForResult(Intent.createChooser(imageIntent, "图片"), 1001);
    }

    // 从本地选择
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one without a Uri leaves the form unchanged.
        if (data == null || data.getData() == null) {
            return;
        }
        try {
            if (1001 == requestCode) {// 图片文件
                isVideo = false;
            } else {
                isVideo = true;
            }
            // The extension is everything after the last dot, e.g. "/sdcard/a.MP4" gives "MP4",
            // accepted since the match ignores case. A path with no dot gives the whole path,
            // which fails the check; a null path throws and shows the pick-from-video-list toast.
            inputPath = VideoUtils.getFilePath(getContext(), data.getData());
            String fileName = inputPath.substring(inputPath.lastIndexOf(".") + 1);
            if (!"3gp".equalsIgnoreCase(fileName) && !"mp4".equalsIgnoreCase(fileName)) {
                tv_input.setText("");
                Toast.makeText(getContext(), "请选择手机能支持的mp4或者3gp格式的视频", Toast.LENGTH_SHORT).show();
            } else {
                tv_input.setText(inputPath);
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "请选择手机视频列表中的文件", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * For devices before API 24, where Configuration exposes a single locale field.
     */
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * Returns the first entry of the locale list, the user's top preference.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    /**
     * The dialog from the latest showDialog call; dismissDialog acts only on this one.
     */
    private ProgressDialog progressDialog;

    /**
     * The dialog can't be cancelled by the user, so it stays until dismissDialog is called.
     */
    final void showDialog(String message) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog was shown or it is no longer showing.
     */
    final void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private static final String TAG = "uploadFile";
    private String inputPath;
    /**
     * The public Downloads directory, looked up once when the fragment is created.
     */
    private File outputDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Set by each video publish and read back in the compression onSuccess callback.
     */
    String destPath = "";

    /**
     * Runs on a worker thread and blocks on the HTTP call; every UI change is posted with
     * runOnUiThread. It sends a multipart form with courseId and the file, and returns the server
     * body on acceptance, "" when the body is rejected, and "error" otherwise.
     */
    final String uploadFile(final File file, final QuestionToPost post) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog("正在上传");
            }
        });
        // 参数分别为， 请求key ，文件名称 ， RequestBody
        //创建OkHttpClient
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody;
        //创建上传的MultipartBody.Builder对象
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // courseID is read when the upload starts, not when publish was tapped.
        builder.addFormDataPart("courseId", "" + courseID);
        builder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));

        //创建RequestBody
        requestBody = builder.build();
        //创建Request
        Request.Builder request = new Request.Builder();
        try {
            // The upload URL comes from the build configuration.
            Request req = request.url(BuildConfig.WOKE_UPLOAD_WORK)
                    .post(requestBody)
                    .build();
            Log.d(TAG, "请求地址 " + BuildConfig.WOKE_UPLOAD_WORK);
            Response response = client.newCall(req).execute();
            Log.d(TAG, "响应码 " + response.code());

            if (response.isSuccessful()) {
                // The body can be read only once, so its text is kept in resultValue.
                String resultValue = response.body().string();
                // The reply is accepted only if it contains ".mp4" and is at most 36 characters
                // long; e.g. "abc.mp4" passes, while any longer or differently named reply is
                // shown to the user as the failure text.
                if (!resultValue.contains(".mp4") || resultValue.length() > 36) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                            Toast.makeText(getContext(), "上传失败," + resultValue, Toast.LENGTH_SHORT).show();
                            progress.setText(resultValue);
                        }
                    });
                    return "";
                }
                // The server's reply becomes the post's video reference before the question is
                // posted.
                post.videourl = resultValue;

                Log.d(TAG, "响应体 " + resultValue);

                // When this second request reports back, the compressed file is deleted and the
                // dialog closed whatever the outcome.
                havingClassViewModel.addVideoWork(gson.toJson(post)).observe(getActivity(), resource -> {
                    file.delete();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    });
                    if (resource != null && resource.status == Status.SUCCESS && resource.data != null) {
                        question_content.setText("");
                        publish_question.setClickable(true);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "上传成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Called after the question text is cleared; tv_input keeps the video
                        // path.
                        aListener.onTopicAdded();
                        // Only the board has this title bar; PublishQuestionActivity has finished.
                        if (getActivity() instanceof ActivityMyAskQuestion) {
                            ((ActivityMyAskQuestion) getActivity()).textTitleContent.setText("问答·课程交流");
                            ((ActivityMyAskQuestion) getActivity()).imgTitleRight.setVisibility(View.VISIBLE);
                            ((ActivityMyAskQuestion) getActivity()).imgBack.setVisibility(View.GONE);
                            ((ActivityMyAskQuestion) getActivity()).imgHomeMenu.setVisibility(View.VISIBLE);
                            ((ActivityMyAskQuestion) getActivity()).try_ai_text.setVisibility(View.GONE);
                        }
                    } else {
                        publish_question.setClickable(true);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getContext(), "上传失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                });
                // Returns as soon as the second request is started, before its result arrives.
                return resultValue;
            } else {
                // A non-2xx response closes the dialog and shows a generic failure toast.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                        Toast.makeText(getContext(), "上传失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (Exception e) {
            // Network or I/O errors close the dialog and show the exception message.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
            return "error";
        }
        return "error";
    }

    /**
     * Returns null when the file can't be opened or BitmapFactory can't decode its contents.
     */
    public static Bitmap localImageToBitmap(String filePath) {
        BufferedInputStream bis = null;
        Bitmap bitmap = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(filePath));
            bitmap = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * Implemented by the host to learn that a question was posted.
     */
    public interface OnAddTopicSuccessListener {
        void onTopicAdded();
    }

    /**
     * One Gson instance serializes QuestionToPost for both the text and the video routes.
     */
    private Gson gson = new Gson();
}
