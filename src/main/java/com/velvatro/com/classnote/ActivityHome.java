/*
 * Runs the home screen: a two-tab pager of course fragments, a navigation drawer, a bottom bar
 * that leads to other screens, and a Handler through which other classes reach this activity (via
 * the static instance and getHandler) to push fragments. During onCreate it loads notices from
 * HomeViewModel and shows one dialog per notice, plus dialogs for a pushed notice and for notices
 * stored in the user token. The drawer's face-check entry checks the photo status, starts a QR
 * scan once camera permission is granted, takes examId from the scanned URL, and when request code
 * 1 returns, uploads the captured photo for verification. Back presses first pop fragments and
 * otherwise need two presses within 1.5 s, with the exit flag cleared by a delayed
 * MSG_RESET_EXIT_FLAG. Several of the posting actions are gated by the user's ban days, new-user
 * state and level.
 */
package com.velvatro.com.classnote;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.PagerAdapter;
import com.velvatro.com.classnote.cnote.ActivityCourseNotice;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.entity.FaceEntity;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.SignInStudent;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.utils.FileUtils;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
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
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Also serves as the click, drawer-item and tab-selection listener, so those callbacks dispatch on
 * view or item ids in one place.
 */
public class ActivityHome extends BaseActivity
        implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, TabLayout.OnTabSelectedListener {

    /**
     * Request code for the scan screen, 32 in decimal; it must stay distinct from 1 and 2, which
     * onActivityResult handles, and from 4, used for the self-info screen.
     */
    private static final int REQUEST_CODE_SCAN = 0X20;

    /**
     * The handler switch in initHandler branches on these values, so senders must pass matching
     * msg.obj types.
     */
    public static final int MSG_SWITCH_COURSE_CONTENT = 0;//切换当前课程内容
    /**
     * onBackPressed and onTabSelected send the literal 1, so changing this value would break the
     * double-press exit reset.
     */
    public static final int MSG_RESET_EXIT_FLAG = 1;//提示发送取消exitFlag消息，取消连按两次退出
    public static final int MSG_SIGN_IN_STUDENT_HISTORY = 3;//查看签到历史记录

    /**
     * Built on first use by showDialog and reused afterwards.
     */
    private ProgressDialog progressDialog;

    public WifiManager wifiManager;
    public LocationManager locationManager;
    BroadcastReceiver bb;
    public boolean isSigning = false;
    /**
     * examId is set when a scan is read and read again when the later photo result arrives, so it
     * carries state between two separate activity results.
     */
    String imagePath="", examId = "";
    private SelfInfoViewModel selfInfoViewModel;
    private DisplayImageOptions options;
    ViewPager pager;
    TabLayout tab;
    PagerAdapter pagerAdapter;
    private FragmentManager fragmentManager;
    HomeViewModel homeViewModel;
    /**
     * 控件
     */
    public ImageView imgMenu;
    public ImageView imgSearch;
    private EditText editSearch;
    public TextView textUsername;
    public ImageView head;

    /**
     * 消息处理器,用于其他类调用更新UI
     */
    private Handler handler;
    /**
     * Set in onCreate and cleared in onDestroy, so outside callers see null once this screen is
     * gone.
     */
    public static ActivityHome instance;
    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        instance = this;
        ParaUtils.getInstance().saveFavActivity(false);

        // Scoped to this activity, so both view models outlive configuration changes and keep
        // their LiveData.
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        selfInfoViewModel = ViewModelProviders.of(this).get(SelfInfoViewModel.class);

        fragmentManager = getSupportFragmentManager();//由activity获取片段管理器，用于管理其中片段
        // 设置 toolbar 为 action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tab = findViewById(R.id.tab);
        pager = findViewById(R.id.tab_pager);
        // Needs tab and pager assigned first; it also selects tab 0, which calls onTabSelected
        // before initHandler has run.
        initTabs();
        // A click listener makes the custom view clickable, so it takes the touch; the lambda
        // therefore runs the selection callbacks itself, which repaints both tabs, pops any pushed
        // fragment and refreshes the course list even when tab 0 is already selected.
        tab.getTabAt(0).getCustomView().setOnClickListener((v)->{
            onTabSelected(tab.getTabAt(0));
            onTabUnselected(tab.getTabAt(1));
            tab.getTabAt(0).select();
        });

        // Avatar options: cached in memory and on disk, rotated from EXIF, drawn as a circle, with
        // the 16-bit RGB_565 format to save memory.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)//内存缓存
                .cacheOnDisk(true)//磁盘缓存
                .considerExifParams(true)//根据Exif信息调整图片方向
                .displayer(new CircleBitmapDisplayer())//圆形显示
                .bitmapConfig(Bitmap.Config.RGB_565)//色彩模式
                .build();//ImageLoader显示头像的选项

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // 设置用户名
        View headerView = navigationView.getHeaderView(0);
        // Header taps go to onClick like the other menu views.
        headerView.setOnClickListener(this);
        textUsername = headerView.findViewById(R.id.text_home_menu_nickname);
        // Falls back to the real name when the nickname is null or empty.
        if (mTokenStore.getUserToken().user.nickName == null || mTokenStore.getUserToken().user.nickName.equals(""))
            textUsername.setText(mTokenStore.getUserToken().user.realName);
        else
            textUsername.setText(mTokenStore.getUserToken().user.nickName);

        head = headerView.findViewById(R.id.img_menu_head);

        initHandler();
        initView();

        //获取通知
        homeViewModel.getNotices().observe(this, resource -> {
            // On any status other than SUCCESS only the error dialog is shown and no notice
            // dialogs are built.
            if (resource.status != Status.SUCCESS) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
                builder.setMessage(resource.message);
                builder.setTitle("提示");
                builder.setPositiveButton("关闭", (dialog, which) -> { });

                builder.create().show();
                return;
            }

            // Each notice gets its own dialog, so several notices stack as several dialogs.
            for (Notice n : resource.data) {
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_notice, null);

                TextView tvCourseName = view.findViewById(R.id.tvCourseName);
                TextView tvTeacherName = view.findViewById(R.id.tvTeacherName);
                TextView tvNoticeTime = view.findViewById(R.id.tvNoticeTime);
                TextView tvContent = view.findViewById(R.id.tvContent);

                tvCourseName.getPaint().setFakeBoldText(true);
                tvCourseName.setText(" " + n.course_name);
                tvTeacherName.setText(n.sender);
                // created_at is in seconds, because timeStampToStr multiplies by 1000; a value of
                // zero or less leaves the time view as inflated.
                if (n.created_at > 0)
                    tvNoticeTime.setText(timeStampToStr(n.created_at));
                tvContent.setText("　　" + n.content);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(ActivityHome.this);
                builder.setTitle("通知")
                        .setView(view)
                        .setPositiveButton("确定", (dialog, which) -> {});
                builder.create().show();
            }
        });

        //收到课程通知推送
        if (getIntent().getBooleanExtra("has_notice", false)) {
            showCourseNoticeDialog(Info.NOTICE);
        }

        // 显示在首页点开的消息通知
        if (mTokenStore.getUserToken().message != null && mTokenStore.getUserToken().message.course_notices != null && mTokenStore.getUserToken().message.course_notices.size() > 0) {
            for (Notice notice : mTokenStore.getUserToken().message.course_notices) {
                showCourseNoticeDialog(notice);
            }
        }

        //加载头像
        String photo = mTokenStore.getUserToken().user.photo;
        // The photo value is used as the id query parameter of the avatar URL on the API endpoint;
        // without it the default header image stays.
        if (photo != null && !TextUtils.isEmpty(photo)) {
            ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + photo, head, options);
        }


        Log.i(Info.LOG_TAG, getLocalClassName() + " onCreate");
        publish = findViewById(R.id.publish);
        news = findViewById(R.id.news);
        asks = findViewById(R.id.asks);
        society = findViewById(R.id.society);
        newsRed = findViewById(R.id.tab_red);
        // Any running WokeActivity is finished first so only one copy remains; this screen then
        // finishes too. isTalking opens it in the talking view, and the red-dot state travels with
        // the intent.
        publish.setOnClickListener(v -> {

            if (WokeActivity.instance != null) {
                WokeActivity.instance.finish();
            }
            Intent intent = new Intent(this, WokeActivity.class);
            intent.putExtra("isTalking",true);
            intent.putExtra("redIsShow",isTalkRed);
            startActivity(intent);
            finish();
        });
        // Same as publish but without isTalking, so WokeActivity opens in its default view.
        news.setOnClickListener(v -> {
            if (WokeActivity.instance != null) {
                WokeActivity.instance.finish();
            }
                Intent intent = new Intent(this, WokeActivity.class);
            intent.putExtra("redIsShow",isTalkRed);
                startActivity(intent);
            finish();
        });
        asks.setOnClickListener(v -> {
            startActivity(new Intent(this, ActivityMyAskQuestion.class));
            finish();
        });
        // Placeholder entry that only shows a toast.
        society.setOnClickListener(v -> Toast.makeText(this, "尚未发布", Toast.LENGTH_SHORT).show());

    }

    /**
     * Hides the search box, sends search-icon clicks to onClick and makes the menu icon open the
     * drawer.
     */
    private void initView() {
        imgMenu = findViewById(R.id.img_home_menu);
        imgSearch = findViewById(R.id.img_home_search);
        editSearch = findViewById(R.id.edit_home_search);

        editSearch.setVisibility(View.GONE);

        imgSearch.setOnClickListener(this);
        imgMenu.setOnClickListener(view -> {
            // Opening the drawer cancels a pending first back press.
            exitFlag = 0;
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
        });
    }


    /**
     * Restores the search icon and sends its clicks back to onClick, for callers that replaced
     * them.
     */
    public void resetSearch() {
        imgSearch.setImageResource(R.drawable.home_search);
        imgSearch.setOnClickListener(this);
    }

    /**
     * Restores the menu icon and the same drawer-opening listener that initView sets.
     */
    public void resetMenu() {
        imgMenu.setImageResource(R.drawable.home_menu);
        imgMenu.setOnClickListener(view -> {
            exitFlag = 0;
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START);
        });
    }

    /**
     * 权限请求结果的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Location and wifi permissions are requested as a chain; when both are granted, the
        // search click is replayed.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQ_LOCATION_PERMISSION_CODE: // 定位权限
                // Both location results must be granted; fewer than two results counts as a
                // denial.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // 用户同意请求,继续检查wifi权限
                    if (checkPermissionsNeeded(REQ_WIFI_PERMISSION_CODE)) {
                        dismissWaitingDialog();
                        imgSearch.performClick();
                    }
                } else {
                    // 用户拒绝了请求
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    // After a denial, a false rationale means "don't ask again" was chosen, so
                    // only a settings hint can help; if a rationale would still be shown, nothing
                    // happens and the user can try again.
                    if (!showRationale) {
                        // 用户点击了"不再提示", 显示引导用户去设置界面开启权限的 UI
                        dismissWaitingDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统定位，相关功能将无法正常使用。" +
                                "请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {});
                        builder.create().show();
                    }
                }
                break;

            // REQ_WIFI_PERMISSION_CODE is issued from the location branch above. When it is
            // granted, the search click that started the permission flow is replayed.
            case REQ_WIFI_PERMISSION_CODE: // wifi权限
                // Same two-result rule as the location branch.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // 用户同意请求,装配相关组件
                    dismissWaitingDialog();
                    imgSearch.performClick();
                } else {
                    // 用户拒绝了请求
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_WIFI_STATE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CHANGE_WIFI_STATE);
                    if (!showRationale) {
                        // 用户点击了"不再提示", 显示引导用户去设置界面开启权限的 UI
                        dismissWaitingDialog();
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("您已禁用蜗壳访问系统wifi，相关功能将无法正常使用。" +
                                "请前往设置界面开启，并重新登录蜗壳。");
                        builder.setTitle("提示");
                        builder.setPositiveButton("知道了", (dialog, which) -> {});
                        builder.create().show();
                    }
                }
                break;
            // Only camera access is needed, so one granted result restarts the scan with the same
            // options as the drawer's face-check path.
            case REQ_CAMERA_PERMISSION_CODE: // 相机权限，继续扫码
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ScanUtil.startScan(this, REQUEST_CODE_SCAN, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create());
                }
                break;
            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time this screen resumes, the inherited tabRed is pointed at this screen's red-dot
        // view, so code using tabRed updates this screen's badge.
        tabRed = newsRed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        instance = null;
    }

    /**
     * controller与view交互
     */
    private void initHandler() {
        // Created on the main thread in onCreate, so it handles messages on that thread and other
        // classes can update the UI through it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //switch 依据消息类型更新UI
                switch (msg.what) {
                    // msg.obj must be an Integer course id, or the cast fails; the course view is
                    // added over the list in R.id.container.
                    case MSG_SWITCH_COURSE_CONTENT:
                        //显示课程内容，onBackPressed可返回课程列表
                        FragmentTransaction transaction = fragmentManager.beginTransaction();//通过fragmentManager开启事务，可对fragment进行附加、移除操作
                        CourseInfoFragment courseInfoFragment = new CourseInfoFragment();
                        transaction.add(R.id.container, courseInfoFragment).commit();
                        transaction.addToBackStack(null);//加入回退栈，按返回键回到课程列表
                        courseInfoFragment.showCourse((Integer) msg.obj);
                        break;
                    case MSG_RESET_EXIT_FLAG:
                        exitFlag = 0;//重置连按退出的判断值，用以恢复“按一次”的状态
                        break;
                    case MSG_SIGN_IN_STUDENT_HISTORY:
                        //切换到查看签到历史记录的情景
                        FragmentTransaction transaction1 = fragmentManager.beginTransaction();
                        FragmentSignHistory fragmentSignHistory = new FragmentSignHistory();
                        // msg.obj must be a HashMap of Integer keys to SignInStudent records; each
                        // key and its record are passed to setParam on the one fragment created
                        // above.
                        HashMap<Integer, SignInStudent> SignInList = (HashMap<Integer, SignInStudent>) msg.obj;
                        Iterator iter = SignInList.keySet().iterator();
                        while (iter.hasNext()) {
                            int key = (int) iter.next();
                            //设置列表内容
                            fragmentSignHistory.setParam(key, SignInList.get(key));
                            transaction1.add(R.id.tool, fragmentSignHistory).commit();
                            transaction1.addToBackStack(null);
                        }

                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 提供Handler实例
     */
    public Handler getHandler() {
        // Used by outside classes, through the static instance, to post the MSG_ constants above.
        return this.handler;
    }


    @Override
    public void onClick(View v) {
        exitFlag = 0;
        //设置了按"返回"建退出程序，但是其他界面翻阅后返回主界面，需要恢复"按一次"状态
        //否则可能出现之间按"返回"后，退出运行
        switch (v.getId()) {
            case R.id.line_menu_quit:
                quit();
                break;
            case R.id.line_menu_setup:
                Toast.makeText(getApplicationContext(), "设置", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, ActivitySetup.class));
                break;
            // The search fragment goes onto the back stack, so Back removes it before the exit
            // logic in onBackPressed runs.
            case R.id.img_home_search:
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                FragmentSearch fragmentSearch = new FragmentSearch();
                transaction.add(R.id.frag, fragmentSearch).commit();
                transaction.addToBackStack(null);
                break;
            // Three checks run in order and the first to fail stops the action: a positive ban-day
            // count shows a toast with the days (3 gives "禁言3天"), a new user gets the points hint,
            // and a level-1 user is told to raise their points.
            case R.id.new_post:{
                int forbiddenState = getForbiddenState();
                if (forbiddenState > 0) {
                    Toast.makeText(this, "因违规积分扣除至0以下，禁言" + forbiddenState + "天", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFreshman()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {});

                    builder.create().show();
                    return ;
                }
                if (wTokenStore.getUserToken().current_info.level == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Level1用户不能发布资讯，请先提升积分喔，加油:) \n(提示：通过左上角图标进入后点击头像，可以查看积分)");
                    builder.setPositiveButton("知道了", (dialog, which) -> {});
                    builder.create().show();
                    return;
                }
                startActivity(new Intent(this, WokePublishSubmitActivity.class));
                break;
            }
            // Only the ban and new-user checks apply here; level-1 users may still start a
            // conversation.
            case R.id.post_conversation :{
                int forbiddenState = getForbiddenState();
                if (forbiddenState > 0) {
                    Toast.makeText(this, "因违规积分扣除至0以下，禁言" + forbiddenState + "天", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFreshman()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {});

                    builder.create().show();
                    return ;
                }
                startActivity(new Intent(this,WokePublishConversationActivity.class));
                break;
            }
            // Same three checks as new_post.
            case R.id.republish : {
                int forbiddenState = getForbiddenState();
                if (forbiddenState > 0) {
                    Toast.makeText(this, "因违规积分扣除至0以下，禁言" + forbiddenState + "天", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFreshman()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    builder.setTitle("提示");
                    builder.setPositiveButton("知道了", (dialog, which) -> {});

                    builder.create().show();
                    return ;
                }
                if (wTokenStore.getUserToken().current_info.level == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Level1用户不能发布资讯，请先提升积分喔，加油:) \n(提示：通过左上角图标进入后点击头像，可以查看积分)");
                    builder.setPositiveButton("知道了", (dialog, which) -> {});
                    builder.create().show();
                    return;
                }
                startActivity(new Intent(this, WokeRepublishActivity.class));
                break;
            }
            // Closes the drawer first so it is not left open behind the self-info screen.
            case R.id.self_info: {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                startActivityForResult(new Intent(this, ActivitySelfInfo.class), 4);
            }
        }
    }


    /**
     * Clears the stored sign request, sets the quit flag, then opens the login screen in a new
     * task and finishes this one.
     */
    private void quit() {
        CnoteApplication.signRequest = null;
        ParaUtils.setIsQuit(this, true);

        //返回登录界面
        if (Build.VERSION.SDK_INT > 7) {
            Intent startMain = new Intent(this, ActivityLogin.class);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            finish();
        } else {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(getPackageName());
        }
    }

    private TextView publish;
    private TextView news;
    private TextView asks;
    private TextView society;
    TextView new_post;
    TextView republish;
    TextView post_conversation;
    private  TextView newsRed;
    /**
     * Order matters: index 0 must stay MyCourseFragment, because onActivityResult and
     * onTabSelected cast fragments.get(0) to it.
     */
    List<Fragment> fragments = new ArrayList<>();

    /**
     * setupWithViewPager builds its own tabs from the adapter; they are removed and replaced with
     * custom icon tabs. The listener is added before the tabs, so adding the first tab as selected
     * already calls onTabSelected.
     */
    private void initTabs() {
        fragments.add(new MyCourseFragment());
        fragments.add(new AddCourseFragment());
        pagerAdapter = new PagerAdapter(this, getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        tab.setupWithViewPager(pager);
        tab.removeAllTabs();
        tab.addOnTabSelectedListener(this);//changeColor
        tab.addTab(tab.newTab().setCustomView(tab_icon("我的课程", R.drawable.my_course)), true);
        tab.addTab(tab.newTab().setCustomView(tab_icon("课程管理", R.drawable.add_course)));
    }

    /**
     * Inflates the custom tab view: a label and an icon. Its background is repainted on selection
     * changes.
     */
    private View tab_icon(String text, int icon) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(text);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(icon);
        return view;
    }

    /**
     * Every item, handled or not, closes the drawer and returns true, so the item is shown as
     * selected.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.course_notice:
                startActivity(new Intent(this, ActivityCourseNotice.class));
                break;
            case R.id.robot:
                startActivity(new Intent(this, ChatActivity.class));
                break;
            case R.id.line_menu_hot_areas:
                startActivity(new Intent(this, ActivityMyHotAreas.class));
                break;
            case R.id.line_menu_ppts:
                startActivity(new Intent(this, ActivityMyPPTs.class));
                break;
            case R.id.line_menu_setup:
                startActivity(new Intent(this, ActivitySetup.class));//跳转设置
                break;
            case R.id.line_menu_advice:
                // Feedback needs an email for replies: without one the email dialog comes first
                // and, once saved, opens the advice dialog.
                if (mTokenStore.getUserToken().user.email == null || mTokenStore.getUserToken().user.email.isEmpty())
                    show_email_dialog();
                else
                    show_advice_dialog();
                break;
            case R.id.line_menu_quit:
                quit();
                break;
            case R.id.line_face_check: {
                ActivityHome activity = this;
                // A null entity means no photo has been uploaded; statu "1" continues to camera
                // permission and the scan, "0" means the photo is still awaiting review, and any
                // other value does nothing.
                selfInfoViewModel.getStutentsPhotoStatus().observe(this, resource -> {
                    if(resource.status == Status.SUCCESS) {
                        FaceEntity entity = resource.data;
                        if(entity == null) {
                            Toast.makeText(activity, "未上传图片，无法进行考试验证", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        switch (entity.statu) {
                            case "1":
                                if (checkPermissionsNeeded(REQ_CAMERA_PERMISSION_CODE)) {
                                    ScanUtil.startScan(activity, REQUEST_CODE_SCAN, new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(0).create());
                                }
                                break;
                            case "0":
                                Toast.makeText(activity, "图片未审核，请联系管理员审核图片", Toast.LENGTH_SHORT).show();
                                break;

                        }

                    } else {
                        Toast.makeText(activity, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();

                    }
                });
                break;
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles three results: the Q&A board refresh (2), the QR scan, and the captured face photo
     * (1).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Q&A board (request 2) closes with result code 2; the course list is loaded again
        // for the unread counts of its badges.
        if (requestCode == 2)
            ((MyCourseFragment) fragments.get(0)).refreshData();

        // Past here any result other than RESULT_OK, including a cancelled scan or capture, is
        // ignored for every request code.
        if (resultCode != Activity.RESULT_OK)
            return;

        // A scan counts only if it contains the faceRecognize page path and an all-digit examId;
        // an empty scan value is dropped silently.
        if (requestCode == REQUEST_CODE_SCAN && data != null) {
            //解析成功，返回HmsScan的对象
            Object obj = data.getParcelableExtra(ScanUtil.RESULT);
            if (obj instanceof HmsScan) {
                HmsScan scanResult = (HmsScan) obj;
                if (!TextUtils.isEmpty(scanResult.getOriginalValue())) {
                    String content = scanResult.getOriginalValue();
                    if(content.contains("/faceRecognize.html?")) {
                        // For example "x.html?examId=123" gives "123"; a missing or
                        // non-alphanumeric value gives null, which the next check rejects.
                        examId = getParamByUrl(content, "examId");
                        if (TextUtils.isEmpty(examId) || !TextUtils.isDigitsOnly(examId)) {
                            Toast.makeText(this, "该二维码非机考验证二维码！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(this, "扫码成功，请录入本人人脸照片", Toast.LENGTH_LONG).show();
                        // The capture result comes back here as request code 1.
                        takePhoto();
                    } else {
                        Toast.makeText(this, "该二维码非机考验证二维码！", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        }

        // 拍照完成，上传人脸照片进行验证
        if (requestCode == 1) {
            // newFilePath is the inherited path of the photo just taken; its EXIF rotation is
            // reset before upload so the server sees the pixels as stored.
            imagePath = newFilePath;
            setPictureDegreeZero(newFilePath);

            File imgFile = new File(imagePath);
            String fileType = FileUtils.getMimeType(imgFile.getAbsolutePath());
            RequestBody photoRequestBody = RequestBody.create(MediaType.parse(fileType), imgFile);
            // The file is sent as the multipart field "file", with its MIME type taken from the
            // path.
            MultipartBody.Part photo = MultipartBody.Part.createFormData("file", newfile.getName(), photoRequestBody);
            FaceEntity faceEntity = new FaceEntity();
            // examId comes from the scanned URL and was checked to be numeric when it was scanned.
            faceEntity.examId = Integer.valueOf(examId);
            faceEntity.file = imgFile;
            ActivityHome activity = this;
            // The progress dialog cannot be cancelled and stays until the verification response
            // arrives.
            showDialog("正在验证");
            selfInfoViewModel.checkFacePhoto(Integer.valueOf(examId), photo).observe(this, resource -> {
                dismissDialog();
                if(resource.status == Status.SUCCESS && resource.data != null) {
                    // The response data is read again as a FaceEntity, and its msg field is shown
                    // as the verification result.
                    FaceEntity result = new Gson().fromJson(resource.data.toString(), FaceEntity.class);
                    Toast.makeText(activity, result.msg, Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(activity, "验证失败！", Toast.LENGTH_SHORT).show();

                }
            });

        }
    }

    /**
     * Appending "&" lets the last parameter match the same pattern as the others. The parameter
     * must follow "?" or "&", may be preceded by "#", and its value may contain only letters and
     * digits. Example: "a?examId=42" becomes "a?examId=42&", the match is "?examId=42&", splitting
     * on "=" gives "42&", and removing "&" gives "42". An empty value gives "", and no match gives
     * null.
     */
    public static String getParamByUrl(String url, String paramName) {
        url += "&";
        String regeString = "(\\?|&){1}#{0,1}" + paramName + "=[a-zA-Z0-9]*(&{1})";

        Pattern pattern = Pattern.compile(regeString);

        Matcher mater = pattern.matcher(url);
        if (mater.find()) {
            String result = mater.group(0);
            String[] item = result.split("=");
            return item[1].replace("&", "");
        }
        return null;
    }

    /**
     * Writes orientation 0, the EXIF value for undefined, so viewers stop rotating the image; on
     * an IOException the trace is printed and the upload still goes ahead.
     */
    private void setPictureDegreeZero(String newFilePath) {
        try {
            ExifInterface exifInterface = new ExifInterface(newFilePath);
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Email prompt shown before feedback. Empty input only shows a toast, and the dialog still
     * closes because AlertDialog buttons dismiss it.
     */
    private void show_email_dialog() {
        View view1 = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);

        EditText editText = view1.findViewById(R.id.text);
        TextView textView = view1.findViewById(R.id.tip);
        textView.setText("管理员将答复信息发送到您的邮箱");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请完善您的邮箱地址")
                .setView(view1)
                .setPositiveButton("确定", (dialog, which) -> {
                    String email = editText.getText().toString();
                    if (email.equals("")) {
                        Toast.makeText(this,"输入不能为空",Toast.LENGTH_SHORT).show();
                        return;
                    }

                    HashMap<String, String> uploadString = new HashMap<>();
                    uploadString.put("email", email);
                    // On success the email is written into the stored token and saved, so the next
                    // feedback attempt skips this prompt.
                    homeViewModel.changeProperty(uploadString).observe(this, tResource -> {
                        if (tResource.status == Status.SUCCESS) {
                            mTokenStore.getUserToken().user.email = email;
                            mTokenStore.saveUserToken(mTokenStore.getUserToken());
                            show_advice_dialog();
                        } else {
                            Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Closes right away, before the request result arrives; the observer above
                    // still runs later.
                    dialog.cancel();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                });
        builder.create().show();
    }

    /**
     * Feedback dialog; blank text closes it without sending anything.
     */
    private void show_advice_dialog() {

        // 建议
        AlertDialog.Builder advice = new AlertDialog.Builder(this).setTitle("求助&意见建议");
        View view2 = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);

        EditText advice1 = (EditText) view2.findViewById(R.id.text);

        TextView textView = view2.findViewById(R.id.tip);
        // The tip is HTML so the contact details render in the accent color.
        textView.setText(Html.fromHtml("您也可加入QQ交流群<font color='#73b1ab'>100000000</font>，或发邮件至邮箱<font color='#73b1ab'>support@cnote.example</font>，更及时获得帮助和反馈"));

        advice.setView(view2).setPositiveButton("确定", (dialog, which) -> {
            String a = advice1.getText().toString();
            if (TextUtils.isEmpty(a))
                return;
            homeViewModel.advice(a).observe(this, resource -> {
                // A failed request that leaves data null is treated as a failure.
                if (resource.data != null && resource.data.success) {
                    // After a successful send, a confirmation dialog with an underlined link opens
                    // the self-info screen with show_email set, so the reply address can be
                    // changed.
                    View view = LayoutInflater.from(ActivityHome.this).inflate(R.layout.dialog_info, null);

                    TextView textView1 = view.findViewById(R.id.text);
                    textView1.setText(Html.fromHtml("<u>修改<u/>"));
                    textView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ActivityHome.this, ActivitySelfInfo.class);
                            intent.putExtra("show_email", true);
                            startActivity(intent);
                        }
                    });

                    new AlertDialog.Builder(ActivityHome.this)
                            .setView(view)
                            .setPositiveButton("确定", (dialog1, which1) -> {})
                            .create()
                            .show();
                }  else {
                    Toast.makeText(this, "上传建议失败", Toast.LENGTH_SHORT).show();
                }
            });

            dialog.dismiss();
        }).setNegativeButton("取消", (dialog, which) -> {

        }).create().show();
    }

    /**
     * 将时间戳转换为时间
     */
    public static String timeStampToStr(long s) {
        String res;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd  HH:mm");
        res = simpleDateFormat.format(s * 1000);
        return res;
    }


    /**
     * 0 means no pending first back press; 1 means one press happened in the last 1.5 s.
     */
    int exitFlag = 0;

    /**
     * With fragments on the back stack, Back pops one of them. Otherwise the first press sets the
     * flag and schedules a reset after 1500 ms, and a second press before the reset closes every
     * activity in the task.
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 0)
            super.onBackPressed();//父类方法抽取出下一层状态
        else if (exitFlag == 0) {
            exitFlag++;
            handler.sendEmptyMessageDelayed(1, 1500);
            Toast.makeText(this, "再按一次，退出软件", Toast.LENGTH_SHORT).show();
        } else if (exitFlag == 1) {
            exitFlag = 0;
            finishAffinity();
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Handled as MSG_RESET_EXIT_FLAG; the null check covers the first selection made during
        // initTabs, before initHandler.
        if (handler != null)
            handler.sendEmptyMessage(1); // 重置连按退出的状态，防止在别的fragment按返回键误退
        // Pops at most one pushed fragment, such as search or course content, so the pager shows
        // through.
        if (fragmentManager.getBackStackEntryCount() > 0)
            onBackPressed();

        // Selected tabs are white and unselected ones grey, which is the only selection marker on
        // the custom views.
        tab.getCustomView().setBackgroundColor(Color.parseColor("#ffffff"));
        if (tab.getPosition() == 0) // 可能会更新课程，刷新一下
             ((MyCourseFragment) fragments.get(0)).refreshData();

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tab.getCustomView().setBackgroundColor(Color.parseColor("#E6E6E6"));
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Built once and then reused; a level-1 user's greyed buttons are set only when it is first
     * built.
     */
    PopupWindow changeStatusPopUp;
    private void showStatusPopup() {

        if(changeStatusPopUp==null){
            LayoutInflater layoutInflater = getLayoutInflater();
            View layout = layoutInflater.inflate( R.layout.woke_publish_menu,null);
            changeStatusPopUp = new PopupWindow(this);
            changeStatusPopUp.setContentView(layout);
            new_post = layout.findViewById(R.id.new_post);
            republish = layout.findViewById(R.id.republish);
            post_conversation = layout.findViewById(R.id.post_conversation);
            changeStatusPopUp.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);//使不要忽略popup的width和height
            changeStatusPopUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            changeStatusPopUp.setFocusable(true);
            if (wTokenStore.getUserToken().current_info.level == 1) {
                republish.setBackgroundColor(Color.parseColor("#868686"));
                new_post.setBackgroundColor(Color.parseColor("#868686"));
            }

            // Its three buttons send clicks to onClick, where the ban, new-user and level checks
            // are applied.
            changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());//either set a background or leave it out, otherwise setFocusable(true) will not work the way it should

            new_post.setOnClickListener(this);
            republish.setOnClickListener(this);
            post_conversation.setOnClickListener(this);
        }

        int[] location = new int[2];
        publish.getLocationInWindow(location);
        // Placed relative to the bottom-left of the window at the publish view's x position,
        // raised by its height plus 15 pixels.
        changeStatusPopUp.showAtLocation(publish, Gravity.BOTTOM | Gravity.LEFT, location[0], publish.getHeight() + 15);
    }
    /**
     * Builds one non-cancellable progress dialog on first use, then only changes its message and
     * shows it if it is not already visible.
     */
    private void showDialog(String content) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(content);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    /**
     * Safe to call when the dialog was never built or is already hidden.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
