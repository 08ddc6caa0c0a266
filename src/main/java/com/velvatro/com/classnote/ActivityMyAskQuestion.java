/*
 * Shows the signed-in user's course question-and-answer list, with tabs, a course filter, a side
 * drawer and bottom navigation. onCreate loads the user's courses through HomeViewModel; only
 * after that succeeds does it build the course filter, wire the drawer and call initView and
 * refreshData. refreshData picks a MyAskQuestionViewModel query from the selected tab (status) and
 * course (courseID). The question-sorts observer set up in initView fills the list, and LoadMore
 * then requests question details ten ids at a time, with onQuestionBack ending each page. Detail
 * and publish screens are fragments pushed on one back stack, and the drawer also starts a
 * face-check flow: scan a QR code, read its examId, take a photo and upload it.
 */
package com.velvatro.com.classnote;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.media.ExifInterface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.AskQuestionAdapter;
import com.velvatro.com.classnote.cnote.ActivityCourseNotice;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.entity.FaceEntity;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Unit;
import com.velvatro.com.classnote.model.SpinerAdapter;
import com.velvatro.com.classnote.model.SpinerPopWindow;
import com.velvatro.com.classnote.utils.FileUtils;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.view.zrc.widget.SimpleFooter;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
import com.velvatro.com.classnote.viewmodel.MyAskQuestionViewModel;
import com.velvatro.com.classnote.viewmodel.SelfInfoViewModel;
import com.velvatro.com.classnote.woke.WokePublishConversationActivity;
import com.velvatro.com.classnote.woke.WokePublishSubmitActivity;
import com.velvatro.com.classnote.woke.WokeRepublishActivity;
import com.google.gson.Gson;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static com.velvatro.com.classnote.entity.Status.SUCCESS;

/**
 * The activity registers itself as the listener for spinner picks, view clicks, fragment
 * callbacks, the view model's page-loaded callback, topic publishing and drawer menu items, so all
 * of these arrive at methods of this class.
 */
public class ActivityMyAskQuestion extends BaseActivity implements SpinerAdapter.IOnItemSelectListener, View.OnClickListener, AdapterView.OnItemClickListener, AskQuestionFragment.OnFragmentInteractionListener, AskQuestionFragment.OnQuestionDeletedListener, MyAskQuestionViewModel.OnQuestionBackListener, PublishQuestionFragment.OnAddTopicSuccessListener, NavigationView.OnNavigationItemSelectedListener {


    RelativeLayout layoutTitle;
    ImageView imgBack;
    TextView textTitleContent;
    TextView textUnderstand, textNotUnderstand, textImportant;
    TextView post_conversation;

    AskQuestionFragment askQuestionFragment;
    PublishQuestionFragment publishQuestionFragment;
    /**
     * Every fragment push and pop in this class goes through this manager. Its back stack count
     * decides whether back or refreshData closes a detail or publish fragment before doing
     * anything else.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    private MyAskQuestionViewModel myAskQuestionViewModel;
    private SelfInfoViewModel selfInfoViewModel;
    ZrcListView listView;
    AskQuestionAdapter questionAdapter;
    /**
     * Guards against overlapping page requests. It is set true right before LoadMore runs and
     * cleared by onQuestionBack, or by LoadMore itself when every sorted id is already loaded.
     */
    public boolean loading = false;
    RelativeLayout layoutSpinner;
    TextView textSpinnerSelect;
    SharedPreferences.Editor editor;
    PopupWindow changeStatusPopUp;
    /**
     * Selects the query in refreshData: 0 runs getMyAsk, 1 runs getCoursesAsk or getAskByChapter,
     * and 2 runs getAskMe. The three tabs in onClick set it, and it starts at 1 to match the tab
     * that initView highlights first.
     */
    int status = 1;
    /**
     * Passed unchanged as the type argument to the getMyAsk, getAskByChapter and getAskMe queries.
     */
    int qType = 1;
    /**
     * Course filter for the queries. 0 means the "all courses" placeholder that onCreate inserts
     * with id 0. It starts from the intent extra course_id (default 0) and changes when a spinner
     * item is picked.
     */
    int courseID;

    Intent it;
    List<Course> courseList;

    SpinerPopWindow spinerPopWindow;
    SpinerAdapter spinnerAdapter;
    public HomeViewModel homeViewModel;
    /**
     * Maps each course id in courseList to its student_count, filled while onCreate builds the
     * course list.
     */
    Hashtable<Integer, Integer> course_student_count;
    TextView new_post;
    TextView republish;
    ImageView imgHomeMenu;
    private ProgressDialog progressDialog;
    public TextView try_ai_text;
    /**
     * Counts, per course id, how many unread questions were opened on this screen. onBackPressed
     * returns it as JSON under "courses"; for example, opening two unread questions of course 7
     * yields {7:2}.
     */
    private Map<Integer, Integer> course_read_count = new Hashtable<>();
    /**
     * Public static reference to the live activity, assigned in onCreate.
     */
    public static ActivityMyAskQuestion instance;
    public TextView textUsername;
    /**
     * Spinner labels kept in the same order as courseList, so a spinner position also indexes
     * courseList in onItemClick(int).
     */
    List<Unit> courseStringList;
    public ImageView head;
    private DisplayImageOptions options;
    private Gson gson = new Gson();
    /**
     * Request code 0x20 (32) for the scan screen; onActivityResult tells it apart from the other
     * codes it handles (1, 1000 and 1001).
     */
    private static final int REQUEST_CODE_SCAN = 0X20;
    private TextView news, classes, society, publish;

    public ImageView imgTitleRight;
    String imagePath = "";
    /**
     * Exam id read from a scanned QR code. It is kept in a field because the scan result and the
     * later photo result arrive in separate onActivityResult calls.
     */
    String examId = "";
    /**
     * List position of the last tapped question; refreshDataFromVideo uses it to fetch that item
     * again.
     */
    public int clickPosition = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_activity_my_question_home);
        // The view models are scoped to this activity, so they survive configuration changes.
        // Setting onQuestionBackListener lets the question view model call onQuestionBack when a
        // page of questions has been fetched.
        myAskQuestionViewModel = ViewModelProviders.of(this).get(MyAskQuestionViewModel.class);
        selfInfoViewModel = ViewModelProviders.of(this).get(SelfInfoViewModel.class);
        myAskQuestionViewModel.onQuestionBackListener = this;

        it = this.getIntent();

        // Opened here but edited only once courses load; the editor built from it is committed in
        // onDestroy.
        SharedPreferences setupPara = getSharedPreferences("para_setup",
                Context.MODE_PRIVATE);
        courseID = this.getIntent().getIntExtra("course_id", 0);
        course_student_count = new Hashtable<Integer, Integer>();
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        // Everything that needs the course list runs inside this observer: drawer setup, initView,
        // notices, spinner and the first refreshData. On a non-success status the block returns at
        // once, so none of that UI is wired until a later emission succeeds.
        homeViewModel.loadMyCourse().observe(ActivityMyAskQuestion.this, resource -> {
            if (resource.status == SUCCESS) {
                courseList = new ArrayList<>();
                // Reads the list from getMyCoursesLiveData rather than from the resource argument,
                // and keeps only courses whose status is 1.
                for (Course course : homeViewModel.getMyCoursesLiveData().getValue().data) {
                    if (course.status == 1)
                        courseList.add(course);
                }
                courseStringList = new ArrayList<>();
                Course course0 = new Course();
                course0.id = 0;
                course0.name = "全部课程";
                // The placeholder with id 0 goes to index 0, so spinner position 0 is "all
                // courses". For example, active courses 12 and 15 become ids [0, 12, 15], with
                // labels of the form name(ustc_id) for every entry except the placeholder.
                courseList.add(0, course0);
                for (int i = 0; i < courseList.size(); i++) {
                    Unit unit = new Unit();
                    unit.id = courseList.get(i).id;
                    if (courseList.get(i).id == 0) {
                        unit.name = courseList.get(i).name;
                    } else {
                        unit.name = courseList.get(i).name + "(" + courseList.get(i).ustc_id + ")";
                    }
                    courseStringList.add(unit);
                    course_student_count.put(courseList.get(i).id, courseList.get(i).student_count);
                }
            } else return;


            // Avatar options: the image is cached in memory and on disk, EXIF orientation is
            // respected, and it is drawn as a circle. RGB_565 uses 2 bytes per pixel instead of
            // the 4 that ARGB_8888 needs.
            options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).considerExifParams(true).displayer(new CircleBitmapDisplayer())
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
            NavigationView navigationView = (NavigationView) ActivityMyAskQuestion.this.findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(ActivityMyAskQuestion.this);
            View view = navigationView.getHeaderView(0);

            // A click on the drawer header goes to onClick, which acts on the clicked view's id.
            view.setOnClickListener(ActivityMyAskQuestion.this);

            textUsername = view.findViewById(R.id.text_home_menu_nickname);
            // Shows the nickname when it is non-null and non-empty, and falls back to the real
            // name otherwise.
            if (mTokenStore.getUserToken().user.nickName != null && !mTokenStore.getUserToken().user.nickName.equals("")) {
                textUsername.setText(mTokenStore.getUserToken().user.nickName);
            } else {
                textUsername.setText(mTokenStore.getUserToken().user.realName);
            }

            head = (ImageView) view.findViewById(R.id.img_menu_head);
            // Must run before the spinner text is set below and before refreshData, because it
            // finds textSpinnerSelect and registers the question-sorts observer that fills the
            // list.
            initView();

            // On failure, shows the server message in one dialog. On success, shows a separate
            // dialog for each notice, so several notices stack on screen.
            homeViewModel.getNotices().observe(this, noticeResource -> {
                if (noticeResource.status != SUCCESS) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyAskQuestion.this);
                    builder.setMessage(noticeResource.message);
                    builder.setTitle("提示");
                    builder.setPositiveButton("关闭", (dialog, which) -> {
                    });
                    builder.create().show();
                    return;
                }
                List<Notice> notices = noticeResource.data;
                android.support.v7.app.AlertDialog.Builder builder;
                for (Notice notice : notices) {
                    View vv = LayoutInflater.from(ActivityMyAskQuestion.this).inflate(R.layout.dialog_notice, null);
                    TextView courseName = vv.findViewById(R.id.tvCourseName);
                    TextView teacherName = vv.findViewById(R.id.tvTeacherName);
                    TextView tvNoticeTime = vv.findViewById(R.id.tvNoticeTime);
                    TextView tvContent = vv.findViewById(R.id.tvContent);
                    //设置TextView粗体
                    courseName.getPaint().setFakeBoldText(true);
                    courseName.setText(" " + notice.course_name);
                    teacherName.setText(notice.sender);
                    // created_at is in seconds (timeStampToStr multiplies it by 1000); a value of
                    // 0 or less leaves the time field blank.
                    if (notice.created_at > 0L) {
                        tvNoticeTime.setText(timeStampToStr(notice.created_at));
                    }
                    tvContent.setText("　　" + notice.content);
                    builder = new android.support.v7.app.AlertDialog.Builder(ActivityMyAskQuestion.this);
                    builder.setTitle("通知").setView(vv).setPositiveButton("确定", (dialog, which) -> {
                    });
                    builder.create().show();
                }
            });
            // Notices can come from two places: the has_notice intent flag, and course_notices
            // carried in the stored user token. Each one is shown through the inherited
            // showCourseNoticeDialog.
            if (getIntent().getBooleanExtra("has_notice", false)) {
                showCourseNoticeDialog(Info.NOTICE);
            }
            if (mTokenStore.getUserToken().message != null
                    && mTokenStore.getUserToken().message.course_notices != null
                    && mTokenStore.getUserToken().message.course_notices.size() > 0) {
                for (Notice notice : mTokenStore.getUserToken().message.course_notices) {
                    showCourseNoticeDialog(notice);
                }
            }
            // The avatar URL is the API endpoint plus the get-photo path and the stored photo id;
            // nothing is loaded when the id is null or empty.
            if (mTokenStore.getUserToken().user.photo != null && !TextUtils.isEmpty(mTokenStore.getUserToken().user.photo)) {
                ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id="
                        + mTokenStore.getUserToken().user.photo, head, options);
            }
            spinnerAdapter = new SpinerAdapter(ActivityMyAskQuestion.this, courseStringList);
            spinerPopWindow = new SpinerPopWindow(ActivityMyAskQuestion.this);


            spinerPopWindow.setAdatper(spinnerAdapter);
            // Sets the spinner text to the label of the course matching courseID. If no course
            // matches, the text is left as the layout defines it.
            for (Course course : courseList) {
                if (course.id == courseID) {
                    if (course.id == 0) {
                        textSpinnerSelect.setText(course.name);
                    } else {
                        textSpinnerSelect.setText(course.name + "(" + course.ustc_id + ")");
                    }
                }
            }

            // The first query runs only after courseList exists, because status 1 with courseID 0
            // joins ids from courseList.
            refreshData();

            // The editor is created only here, so onItemClick and onDestroy check it for null in
            // case courses never loaded.
            editor = setupPara.edit();
        });

        publish = findViewById(R.id.publish);
        news = findViewById(R.id.news);
        classes = findViewById(R.id.classes);
        society = findViewById(R.id.society);
        newsRed = findViewById(R.id.tab_red);
        // Publish and news both finish any live WokeActivity before starting a new one, then
        // finish this screen. Publish also passes isTalking true, and both pass the inherited
        // isTalkRed as redIsShow.
        publish.setOnClickListener(v -> {
            if (WokeActivity.instance != null) {
                WokeActivity.instance.finish();
            }
            Intent intent = new Intent(ActivityMyAskQuestion.this, WokeActivity.class);
            intent.putExtra("isTalking", true);
            intent.putExtra("redIsShow", isTalkRed);
            startActivity(intent);
            ActivityMyAskQuestion.this.finish();
        });/*end setOnClickListener*/

        news.setOnClickListener(v -> {
            if (WokeActivity.instance != null) {
                WokeActivity.instance.finish();
            }
            Intent intent = new Intent(ActivityMyAskQuestion.this, WokeActivity.class);
            intent.putExtra("redIsShow", isTalkRed);
            startActivity(intent);
            ActivityMyAskQuestion.this.finish();
        });/*end setOnClickListener*/

        // The classes tab swaps this screen for ActivityHome.
        classes.setOnClickListener(v -> {
            startActivity(new Intent(ActivityMyAskQuestion.this, ActivityHome.class));
            ActivityMyAskQuestion.this.finish();
        });/*end setOnClickListener*/
        society.setOnClickListener(v -> {
            Toast.makeText(ActivityMyAskQuestion.this, "尚未发布", Toast.LENGTH_SHORT).show();
        });/*end setOnClickListener*/

        instance = this;
    }

    /**
     * Compares how many questions are loaded with the full sorted id list and requests the next
     * slice of up to 10 ids as a comma-joined string. For example, with 25 loaded and 32 sorted,
     * indices 25 to 31 give 7 ids. When the counts are equal, or no sorted ids exist, it clears
     * loading and tells the list that loading has finished.
     */
    private void LoadMore() {

        int count = myAskQuestionViewModel.getQuestions().getValue().data.size();

        if ((myAskQuestionViewModel.getQuestionSorts() == null ||
                myAskQuestionViewModel.getQuestionSorts().getValue().data.size() == 0) ||
                count == myAskQuestionViewModel.getQuestionSorts().getValue().data.size()) {
            loading = false;
            listView.setLoadMoreSuccess();
            return;
        }
        String questionSorts = "";
        for (int i = count; i < count + 10 && i < myAskQuestionViewModel.getQuestionSorts().getValue().data.size(); i++) {
            questionSorts += (questionSorts.isEmpty() ? String.valueOf(myAskQuestionViewModel.getQuestionSorts().getValue().data.get(i).id)
                    : "," + String.valueOf(myAskQuestionViewModel.getQuestionSorts().getValue().data.get(i).id));
        }

        // When count is past the end of the sorted list, no ids are collected and no request is
        // made.
        if (questionSorts.equals("")) {
            return;
        }

        // The view model fetches these questions. The list adapter reflects them through the
        // questions observer, and onQuestionBack then ends the load-more state.
        myAskQuestionViewModel.getAskQuestion(questionSorts);

    }

    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在查询");
        }
        progressDialog.show();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    private TextView newsRed;

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the activity resumes, points the inherited tabRed field at this screen's
        // tab_red view.
        tabRed = newsRed;
    }

    /**
     * Passes the question to the detail fragment as JSON and registers this activity for delete
     * callbacks. The fragment is added to the back stack, so back or refreshData removes it.
     */
    private void initFragment(AskQuestion askQuestion) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        askQuestionFragment = AskQuestionFragment.newInstance(gson.toJson(askQuestion));
        askQuestionFragment.delListener = this;
        fragmentTransaction.add(R.id.container, askQuestionFragment).
                addToBackStack(null).commit();
    }

    /**
     * Sizes the popup to the measured width of the selection text and anchors it below that text.
     * Picks come back to onItemClick(int).
     */
    void initSpinnder() {
        spinerPopWindow.setWidth(textSpinnerSelect.getMeasuredWidth());
        spinerPopWindow.showAsDropDown(textSpinnerSelect);
        spinerPopWindow.setItemListener(this);
    }

    void initView() {

        layoutTitle = (RelativeLayout) findViewById(R.id.include_my_hot_areas_title);
        imgBack = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgHomeMenu = (ImageView) layoutTitle.findViewById(R.id.img_home_menu);
        imgTitleRight = layoutTitle.findViewById(R.id.img_title_right);
        try_ai_text = layoutTitle.findViewById(R.id.try_ai_text);
        textTitleContent = (TextView) layoutTitle.findViewById(R.id.text_title_title);
        textUnderstand = (TextView) findViewById(R.id.text_my_hot_area_understand);
        textNotUnderstand = (TextView) findViewById(R.id.text_my_hot_area_not_understand);
        textImportant = (TextView) findViewById(R.id.text_my_hot_area_important);
        try_ai_text.setOnClickListener(view -> {
            startActivity(new Intent(ActivityMyAskQuestion.this, ChatActivity.class));
        });

        // The first tab starts highlighted, to match the initial status of 1.
        textUnderstand.setBackgroundColor(Color.parseColor("#01A5A6"));

        textImportant.setOnClickListener(this);
        textNotUnderstand.setOnClickListener(this);
        textUnderstand.setOnClickListener(this);
        imgTitleRight.setVisibility(View.VISIBLE);
        imgTitleRight.setImageResource(R.drawable.add_question);
        textTitleContent.setText("问答·课程交流");
        imgBack.setVisibility(View.GONE);
        imgHomeMenu.setVisibility(View.VISIBLE);
        imgBack.setImageResource(R.drawable.back_course);
        // Pushes the publish fragment and switches the title bar to detail mode: back arrow and AI
        // link shown, add button and menu hidden. The back arrow, onBackPressed and
        // onQuestionDeleted switch it back.
        imgTitleRight.setOnClickListener(view -> {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            publishQuestionFragment = new PublishQuestionFragment();
            publishQuestionFragment.aListener = this;
            fragmentTransaction.add(R.id.container, publishQuestionFragment).
                    addToBackStack(null).commit();
            textTitleContent.setText("发布交流");
            imgTitleRight.setVisibility(View.GONE);
            imgBack.setVisibility(View.VISIBLE);
            try_ai_text.setVisibility(View.VISIBLE);
            imgHomeMenu.setVisibility(View.GONE);
        });
        // Pops one fragment if any is stacked, then restores the list-mode title bar whether or
        // not anything was popped.
        imgBack.setOnClickListener(view -> {
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
            }
            textTitleContent.setText("问答·课程交流");
            imgTitleRight.setVisibility(View.VISIBLE);
            imgBack.setVisibility(View.GONE);
            try_ai_text.setVisibility(View.GONE);
            imgHomeMenu.setVisibility(View.VISIBLE);
        });
        imgHomeMenu.setOnClickListener(view -> {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START);
        });

        layoutSpinner = (RelativeLayout) findViewById(R.id.include_my_hot_areas_spinner);
        layoutSpinner.setBackgroundResource(R.drawable.shape_pop_window_my_ppts);
        textSpinnerSelect = (TextView) layoutSpinner.findViewById(R.id.text_spiner_select);
        // Places the course spinner directly below the title bar.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutSpinner.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.include_my_hot_areas_title);
        layoutSpinner.setLayoutParams(layoutParams);
        listView = findViewById(R.id.list_questions);


        // On its first emission, this observer builds the adapter over the data list held by the
        // questions LiveData, sets up the footer, animations and listeners, and starts observing
        // questions. Later emissions only notify the adapter. Every emission then sets loading and
        // calls LoadMore to fetch the first slice for the new sort list. Any exception, such as a
        // null value, is printed and the list stays as it was.
        myAskQuestionViewModel.getQuestionSorts().observe(this, questionSortsResource -> {
            try {

                if (questionAdapter == null) {
                    questionAdapter = new AskQuestionAdapter(this, R.layout.item_askquestion, myAskQuestionViewModel.getQuestions().getValue().data);
                    SimpleFooter footer = new SimpleFooter(this);
                    footer.setCircleColor(0xff33bbee);
                    listView.setFootable(footer);
                    listView.setItemAnimForTopIn(R.anim.topitem_in);
                    listView.setItemAnimForBottomIn(R.anim.bottomitem_in);
                    listView.setAdapter(questionAdapter);
                    listView.startLoadMore();    //初始化的时候启动加载更多

                    // Pull-to-refresh only reports success and restarts load-more; it does not run
                    // refreshData again.
                    listView.setOnRefreshStartListener(() -> {
                        listView.setRefreshSuccess("刷新成功"); // 添加回调后，必须调用setRefreshSuccess()，方法会自动停止刷新
                        listView.startLoadMore();
                    });

                    // The list fires this whenever it reaches its end. The loading flag drops
                    // repeat triggers until onQuestionBack or LoadMore clears it.
                    listView.setOnLoadMoreStartListener(() -> {
                        if (!loading) {
                            loading = true;
                            LoadMore();
                        }
                    });

                    // Records the tapped position. The first open of an unread question clears its
                    // unread mark and adds one to its course's entry in course_read_count. A
                    // question with a video_url opens the video screen with the question as a
                    // Serializable extra; any other question opens the detail fragment in
                    // detail-mode title.
                    listView.setOnItemClickListener(((parent, view, position, id) -> {
                        AskQuestion askQuestion = questionAdapter.getItem(position);
                        clickPosition = position;
                        if (askQuestion.unread) {
                            askQuestion.unread = false;
                            questionAdapter.notifyDataSetChanged();
                            if (course_read_count.containsKey(askQuestion.courseid)) {
                                int count = course_read_count.get(askQuestion.courseid);
                                course_read_count.put(askQuestion.courseid, ++count);
                            } else {
                                course_read_count.put(askQuestion.courseid, 1);
                            }
                        }
                        if (askQuestion.video_url != null && !"".equals(askQuestion.video_url)) {
                            Intent intent = new Intent(ActivityMyAskQuestion.this, VideoDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("askQuestion", askQuestion);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else {
                            initFragment(askQuestion);
                            textTitleContent.setText("讨论交流");
                            imgBack.setVisibility(View.VISIBLE);
                            imgHomeMenu.setVisibility(View.GONE);
                            imgTitleRight.setVisibility(View.GONE);
                        }
                    }));

                    layoutSpinner.setOnClickListener(view -> initSpinnder());

                    // The adapter was built over the same data list, so notifying it is enough to
                    // show items that the view model adds.
                    myAskQuestionViewModel.getQuestions().observe(ActivityMyAskQuestion.this, askQuestions -> questionAdapter.notifyDataSetChanged());
                } else {
                    questionAdapter.notifyDataSetChanged();
                }
                // Set before calling LoadMore so a load-more trigger from the list during the call
                // does not start a second request.
                loading = true;
                LoadMore();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });
    }

    /**
     * Spinner pick: pos indexes courseList, because the labels were built in the same order. The
     * text is set to the bare course name. The id is written to the editor, to be committed in
     * onDestroy, and the list is reloaded.
     */
    @Override
    public void onItemClick(int pos) {
        Course course = courseList.get(pos);
        textSpinnerSelect.setText(course.name);
        courseID = course.id;
        if (editor != null) {
            editor.putInt("ask_question_course_id", courseID);
        }
        refreshData();
    }

    /**
     * Fetches the question at clickPosition again by id and merges its up and comment counts into
     * the loaded list.
     */
    public void refreshDataFromVideo() {
        myAskQuestionViewModel.getQuestionsById(String.valueOf(questionAdapter.getItem(clickPosition).id)).observe(this, resource -> {
            if (resource.status == SUCCESS && resource.data != null && resource.data.size() != 0) {
                refreshClickData(resource.data.get(0));
            }
        });
    }

    /**
     * Finds the first loaded question with the same id. It copies upcount and commentcount only if
     * either one differs, notifies the adapter only in that case, and returns at that first match
     * either way.
     */
    public void refreshClickData(AskQuestion askQuestion) {
        for (AskQuestion item : myAskQuestionViewModel.getQuestions().getValue().data) {
            if (item.id == askQuestion.id) {
                //修改item更新数量
                if (item.upcount != askQuestion.upcount || item.commentcount != askQuestion.commentcount) {
                    item.upcount = askQuestion.upcount;
                    item.commentcount = askQuestion.commentcount;
                    questionAdapter.notifyDataSetChanged();
                    return;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Pops one stacked fragment first, so an open detail or publish view closes before the list
     * reloads. With status 1 and courseID 0, every real course id is joined; for example,
     * courseList ids [0, 12, 15] give "12,15".
     */
    public void refreshData() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
        if (status == 0) {
            myAskQuestionViewModel.getMyAsk(courseID, qType);
            return;
        }
        if (status == 1) {
            if (courseID == 0) {
                String couses = "";
                for (int i = 0; i < courseList.size(); i++) {
                    if (courseList.get(i).id != 0) {
                        couses += (couses.isEmpty() ? String.valueOf(courseList.get(i).id)
                                : "," + String.valueOf(courseList.get(i).id));
                    }
                }
                myAskQuestionViewModel.getCoursesAsk(couses);
                return;
            } else {
                myAskQuestionViewModel.getAskByChapter(courseID, qType);
                return;
            }
        }
        if (status == 2) {
            myAskQuestionViewModel.getAskMe(courseID, qType);
            return;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.self_info:
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                //显示学生信息
                drawer.closeDrawer(Gravity.START);
                startActivityForResult(new Intent(ActivityMyAskQuestion.this, ActivitySelfInfo.class), 4);
                break;
            // Each tab sets status, recolours the three tabs so only the chosen one has the teal
            // background, and reloads the list.
            case R.id.text_my_hot_area_understand:
                status = 1;
                textUnderstand.setBackgroundColor(Color.parseColor("#01A5A6"));
                textUnderstand.setTextColor(Color.parseColor("#ffffff"));
                textImportant.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textImportant.setTextColor(Color.parseColor("#666666"));
                textNotUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textNotUnderstand.setTextColor(Color.parseColor("#666666"));
                refreshData();
                break;
            case R.id.text_my_hot_area_not_understand:
                status = 0;
                refreshData();
                textNotUnderstand.setBackgroundColor(Color.parseColor("#01A5A6"));
                textNotUnderstand.setTextColor(Color.parseColor("#FFFFFF"));
                textUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textUnderstand.setTextColor(Color.parseColor("#666666"));
                textImportant.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textImportant.setTextColor(Color.parseColor("#666666"));
                break;
            case R.id.text_my_hot_area_important:
                status = 2;
                refreshData();
                textImportant.setBackgroundColor(Color.parseColor("#01A5A6"));
                textImportant.setTextColor(Color.parseColor("#FFFFFF"));
                textUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textUnderstand.setTextColor(Color.parseColor("#666666"));
                textNotUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textNotUnderstand.setTextColor(Color.parseColor("#666666"));
                break;
            // The three posting actions share the same checks. A positive value from
            // getForbiddenState is shown as the remaining days of the ban. Otherwise, isFreshman
            // shows the new-user dialog. Republish and new post also refuse users whose current
            // level is 1, while a conversation post does not check the level.
            case R.id.post_conversation:
                int restDays = getForbiddenState();
                if (restDays > 0) {
                    Toast.makeText(ActivityMyAskQuestion.this, "因违规积分扣除至0以下，禁言" + restDays + "天", Toast.LENGTH_SHORT).show();
                } else if (isFreshman()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyAskQuestion.this);
                    builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)" +
                            "\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    builder.create().show();
                } else {
                    Intent intent = new Intent(ActivityMyAskQuestion.this, WokePublishConversationActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.republish:
                int restDays1 = getForbiddenState();
                if (restDays1 > 0) {
                    Toast.makeText(ActivityMyAskQuestion.this, "因违规积分扣除至0以下，禁言" + restDays1 + "天", Toast.LENGTH_SHORT).show();
                } else if (isFreshman()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyAskQuestion.this);
                    builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)" +
                            "\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    builder.create().show();
                } else {
                    if (wTokenStore.getUserToken().current_info.level == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyAskQuestion.this);
                        builder.setMessage("Level1用户不能发布资讯，请先提升积分喔，加油:) \n(" +
                                "提示：通过左上角图标进入后点击头像，可以查看积分)");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    } else {
                        Intent intent = new Intent(ActivityMyAskQuestion.this, WokeRepublishActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.new_post:
                int restDays2 = getForbiddenState();
                if (restDays2 > 0) {
                    Toast.makeText(ActivityMyAskQuestion.this, "因违规积分扣除至0以下，禁言" + restDays2 + "天", Toast.LENGTH_SHORT).show();
                } else if (isFreshman()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyAskQuestion.this);
                    builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)" +
                            "\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    builder.create().show();
                } else {
                    if (wTokenStore.getUserToken().current_info.level == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyAskQuestion.this);
                        builder.setMessage("Level1用户不能发布资讯，请先提升积分喔，加油:) \n(" +
                                "提示：通过左上角图标进入后点击头像，可以查看积分)");
                        builder.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        builder.create().show();
                    } else {
                        Intent intent = new Intent(ActivityMyAskQuestion.this, WokePublishSubmitActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * With fragments stacked, hides the publish fragment's keyboard and pops one. Otherwise
     * returns the per-course read counts as JSON under "courses" with result code 2 and finishes.
     * The title bar is reset to list mode in both cases, once initView has run.
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            if (publishQuestionFragment != null) {
                publishQuestionFragment.hideSoftKeyboard();
            }
            fragmentManager.popBackStack();
        } else {
            it.putExtra("courses", gson.toJson(course_read_count));
            setResult(2, it);
            super.onBackPressed();
        }
        if (textTitleContent != null) {
            textTitleContent.setText("问答·课程交流");
            try_ai_text.setVisibility(View.GONE);
            imgBack.setVisibility(View.GONE);
            imgHomeMenu.setVisibility(View.VISIBLE);
            imgTitleRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A detail fragment reports a changed question. Its fresh copy is fetched by id, and its
     * counts are merged through refreshClickData.
     */
    @Override
    public void onFragmentInteraction(AskQuestion askQuestion) {
        myAskQuestionViewModel.getQuestionsById(String.valueOf(askQuestion.id)).observe(ActivityMyAskQuestion.this, resource -> {
            if (resource.status == SUCCESS && resource.data != null && resource.data.size() != 0) {
                refreshClickData(resource.data.get(0));
            }
        });
    }

    /**
     * Restores the list-mode title bar; refreshData then pops the detail fragment and reloads the
     * current query.
     */
    @Override
    public void onQuestionDeleted() {
        textTitleContent.setText("问答·课程交流");
        imgTitleRight.setVisibility(View.VISIBLE);
        imgBack.setVisibility(View.GONE);
        imgHomeMenu.setVisibility(View.VISIBLE);
        refreshData();
    }

    @Override
    public void onTopicAdded() {
        //添加后刷新一下界面;
        refreshData();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        int x = adapterView.getId();


    }

    /**
     * Commits the course id saved by onItemClick; commit writes synchronously.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editor != null) {
            editor.commit();
        }
    }


    /**
     * Called by the question view model once a page request finishes. It reopens load-more and
     * stops the footer spinner.
     */
    @Override
    public void onQuestionBack() {
        loading = false;
        listView.setLoadMoreSuccess();
    }

    private void showStatusPopup() {

        //create and set status
        if (changeStatusPopUp == null) {
            View popupView = getLayoutInflater().inflate(R.layout.woke_publish_menu, null);
            changeStatusPopUp = new PopupWindow(this);
            changeStatusPopUp.setContentView(popupView);

            new_post = (TextView) popupView.findViewById(R.id.new_post);
            republish = (TextView) popupView.findViewById(R.id.republish);
            post_conversation = (TextView) popupView.findViewById(R.id.post_conversation);
            if (wTokenStore.getUserToken().current_info.level == 1) {
                republish.setBackgroundColor(Color.parseColor("#868686"));
                new_post.setBackgroundColor(Color.parseColor("#868686"));
            }

            changeStatusPopUp.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            changeStatusPopUp.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            changeStatusPopUp.setFocusable(true);
            changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());

            new_post.setOnClickListener(this);
            republish.setOnClickListener(this);
            post_conversation.setOnClickListener(this);

        }
        int popupX[] = new int[2];
        publish.getLocationInWindow(popupX);
        changeStatusPopUp.showAtLocation(publish, Gravity.BOTTOM | Gravity.LEFT, popupX[0], publish.getHeight() + 15);
    }


    /**
     * Every branch ends by closing the drawer and returning true, which marks the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent it = new Intent();

        if (id == R.id.robot) {
            startActivity(new Intent(this, ChatActivity.class));
        } else if (id == R.id.line_menu_hot_areas) {
            startActivity(new Intent(this, ActivityMyHotAreas.class));
        } else if (id == R.id.line_menu_ppts) {
            startActivity(new Intent(this, ActivityMyPPTs.class));
        } else if (id == R.id.line_menu_setup) {
            it = new Intent(this, ActivitySetup.class);
            startActivity(it);

        } else if (id == R.id.line_menu_advice) {
            // Feedback needs an email for replies. With none stored, the email dialog runs first
            // and opens the feedback dialog after the email is saved.
            if (mTokenStore.getUserToken().user.email == null || mTokenStore.getUserToken().user.email.isEmpty())
                show_email_dialog();
            else show_advice_dialog();

        } else if (id == R.id.line_menu_quit) {
            quit();
        } else if (id == R.id.course_notice) {
            Intent courseIntent = new Intent(this, ActivityCourseNotice.class);
            courseIntent.putExtra("ask", true);
            startActivity(courseIntent);
        } else if (id == R.id.line_face_check) {
            // Face check depends on the stored photo status. "1" starts the QR scan once the
            // camera permission is held; "0" means the photo is not yet reviewed; any other value
            // does nothing.
            selfInfoViewModel.getStutentsPhotoStatus().observe(this, photoResource -> {
                if (photoResource.status != SUCCESS) {
                    Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                } else {
                    FaceEntity faceEntity = photoResource.data;
                    if (faceEntity == null) {
                        Toast.makeText(this, "未上传图片，无法验证", Toast.LENGTH_SHORT).show();
                    } else {
                        switch (faceEntity.statu) {
                            case "1":
                                // When the permission still has to be requested, this returns, and
                                // onRequestPermissionsResult starts the scan after it is granted.
                                if (!checkPermissionsNeeded(REQ_CAMERA_PERMISSION_CODE)) {
                                    return;
                                }
                                ScanUtil.startScan(this, REQUEST_CODE_SCAN, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create());
                                break;
                            case "0":
                                Toast.makeText(this, "图片未审核，请联系管理员审核图片", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }
            });
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Empty input shows a toast and saves nothing. Otherwise the email is sent to the server and
     * written into the stored token only after success, then the feedback dialog opens. The input
     * dialog is cancelled right away without waiting for the server reply.
     */
    private void show_email_dialog() {
        View vv = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        EditText text = vv.findViewById(R.id.text);
        TextView textView = vv.findViewById(R.id.tip);
        textView.setText("管理员将答复信息发送到您的邮箱");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请完善您的邮箱地址").setView(vv).setPositiveButton("确定", (dialog, which) -> {
            String content = text.getText().toString();
            if (content.equals("")) {
                Toast.makeText(ActivityMyAskQuestion.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                return;
            }
            Map<String, String> modifyList = new HashMap<>();
            modifyList.put("email", content);
            homeViewModel.changeProperty(modifyList).observe(ActivityMyAskQuestion.this, modifyResource -> {
                if (modifyResource.status == SUCCESS) {
                    mTokenStore.getUserToken().user.email = content;
                    mTokenStore.saveUserToken(mTokenStore.getUserToken());
                    show_advice_dialog();
                } else {
                    Toast.makeText(ActivityMyAskQuestion.this, "修改失败", Toast.LENGTH_SHORT).show();
                }
            });
            dialog.cancel();
        }).setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Empty feedback is dropped silently. On a successful upload, an info dialog shows an
     * underlined link that opens ActivitySelfInfo with show_email set, so the user can edit the
     * reply address.
     */
    private void show_advice_dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("求助&意见建议");
        View vv = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        EditText text = vv.findViewById(R.id.text);
        TextView textView = vv.findViewById(R.id.tip);
        textView.setText("您也可加入QQ交流群123456789，或发邮件至邮箱support@app.example，更及时获得帮助和反馈");
        builder.setView(vv)
                .setPositiveButton("确定", (dialog, which) -> {
                    String content = text.getText().toString();
                    if (TextUtils.isEmpty(content)) {
                        return;
                    }
                    homeViewModel.advice(content).observe(ActivityMyAskQuestion.this, adviceResource -> {
                        if (adviceResource.data != null && adviceResource.data.success) {
                            View v = LayoutInflater.from(this).inflate(R.layout.dialog_info, null);
                            TextView textView1 = v.findViewById(R.id.text);
                            textView1.setText(Html.fromHtml("<u>修改<u/>"));
                            textView1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ActivityMyAskQuestion.this, ActivitySelfInfo.class);
                                    intent.putExtra("show_email", true);
                                    startActivity(intent);
                                }
                            });
                            new AlertDialog.Builder(this).setView(v)
                                    .setPositiveButton("确定", (dialog2, which2) -> {
                                    }).create().show();
                        } else {
                            Toast.makeText(ActivityMyAskQuestion.this, "上传建议失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                })
                .create().show();
    }

    /**
     * Takes seconds, converts them to milliseconds and formats them as month-day, two spaces, then
     * 24-hour time in the device time zone. For example, 86400 in UTC gives "01-02  00:00".
     */
    public static String timeStampToStr(long timeStamp) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd  HH:mm");
        return simpleDateFormat.format(timeStamp * 1000);
    }

    /**
     * Clears the shared signRequest and sets the quit flag, then starts the login screen in a new
     * task and finishes this activity.
     */
    private void quit() {
        CnoteApplication.signRequest = null;
        ParaUtils.setIsQuit(ActivityMyAskQuestion.this, true);
        Intent intent;
        if (Build.VERSION.SDK_INT > 7) {
            intent = new Intent(ActivityMyAskQuestion.this, ActivityLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            mActivityManager.restartPackage(getPackageName());
            return;
        }
    }

    /**
     * Resumes the face-check flow only when the camera permission was granted on this request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 相机权限，继续扫码
        if (requestCode == REQ_CAMERA_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ScanUtil.startScan(this, REQUEST_CODE_SCAN, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1000 and 1001 are forwarded to the publish fragment whatever the result code,
        // before the RESULT_OK check below.
        switch (requestCode) {
            case 1000:
            case 1001:
                publishQuestionFragment.onActivityResult(requestCode, resultCode, data);
                break;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        // A scan counts only if its text contains "/faceRecognize.html?" and its examId parses as
        // an int. Integer.parseInt also rejects the null that getParamByUrl returns when no match
        // is found. On success the id stays in examId for the photo step, and takePhoto is called.
        if (requestCode == REQUEST_CODE_SCAN && data != null) {
            Object obj = data.getParcelableExtra("SCAN_RESULT");
            if (obj instanceof HmsScan) {
                HmsScan hmsScan = ((HmsScan) obj);
                if (!TextUtils.isEmpty(hmsScan.getOriginalValue())) {
                    String path = hmsScan.getOriginalValue();
                    if (path.contains("/faceRecognize.html?")) {
                        examId = getParamByUrl(path, "examId");
                        boolean validExamId;
                        try {
                            Integer.parseInt(examId);
                            validExamId = true;
                        } catch (NumberFormatException e) {
                            validExamId = false;
                        }
                        if (!validExamId) {
                            Toast.makeText(this, "该二维码非机考验证二维码！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(this, "扫码成功，请录入本人人脸照片", Toast.LENGTH_LONG).show();
                        takePhoto();
                    } else {
                        Toast.makeText(this, "该二维码非机考验证二维码！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        // Request code 1 is handled as the face photo at newFilePath. Its EXIF orientation is
        // reset, it is sent as multipart part "file" together with the scanned examId, and a
        // progress dialog stays up until the server replies. The reply's data is parsed as a
        // FaceEntity and its msg is shown.
        if (requestCode == 1) {
            imagePath = newFilePath;
            setPictureDegreeZero(newFilePath);
            File file = new File(imagePath);
            RequestBody photoRequestBody = RequestBody.create(MediaType.parse(FileUtils.getMimeType(file.getAbsolutePath())), file);
            MultipartBody.Part photo = MultipartBody.Part.createFormData("file", newfile.getName(), photoRequestBody);
            FaceEntity faceEntity = new FaceEntity();
            faceEntity.examId = Integer.valueOf(examId);
            faceEntity.file = file;
            showDialog("正在验证");
            selfInfoViewModel.checkFacePhoto(Integer.valueOf(examId), photo).observe(this, facePhotoResource -> {
                dismissDialog();
                if (facePhotoResource.status == SUCCESS && facePhotoResource.data != null) {
                    FaceEntity fEntity = new Gson().fromJson(facePhotoResource.data.toString(), FaceEntity.class);
                    Toast.makeText(this, fEntity.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "验证失败！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Writes orientation "0" into the photo's EXIF data and saves it in place. An IOException is
     * only printed, and the upload goes ahead with the file unchanged.
     */
    private void setPictureDegreeZero(String path) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // 修正图片的旋转角度，设置其不旋转。这里也可以设置其旋转的角度，可以传值过去，
            // 例如旋转90度，传值ExifInterface.ORIENTATION_ROTATE_90，需要将这个值转换为String类型的
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends "&" so the last parameter can match too. The pattern needs "?" or "&" before the
     * name, allows an optional "#", takes an alphanumeric value and needs a closing "&". For
     * example, "x/faceRecognize.html?examId=305" matches "?examId=305&" and returns "305";
     * "examId=30-5" finds no match and returns null; "examId=&" returns "".
     */
    public static String getParamByUrl(String url, String name) {
        url += "&";
        String pattern = "(\\?|&){1}#{0,1}" + name + "=[a-zA-Z0-9]*(&{1})";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(url);
        if (m.find()) {
            return m.group(0).split("=")[1].replace("&", "");
        } else {
            return null;
        }
    }

    /**
     * Reuses one non-cancellable progress dialog, updating only its message and showing it only if
     * it is not already visible.
     */
    private void showDialog(String text) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(text);
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Safe to call when no dialog was ever created or it is already hidden.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
