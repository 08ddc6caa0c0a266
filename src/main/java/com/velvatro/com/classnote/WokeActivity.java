/*
 * Main feed screen. It loads the categories the user follows and builds a tab pager: three fixed
 * pages first, then one page per category. It routes the publish button, the bottom-bar buttons
 * and the side drawer to other screens, and checks ban days, new-user status and level before any
 * publish screen opens. The drawer header shows the user's name and photo, and pending reply, ban
 * and notice counters in the user token become badges and dialogs. Click handlers read currentTab
 * and the parallel titles and fragments lists, which exist only after the category list has
 * arrived and initTabs has run.
 */
package com.velvatro.com.classnote;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.woke.CategoryAdapter;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.adapter.woke.WokePagerAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.ForbiddenMessage;
import com.velvatro.com.classnote.entity.woke.Inform;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
import com.velvatro.com.classnote.viewmodel.SelfInfoViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.velvatro.com.classnote.viewmodel.woke.WokePostViewModel;
import com.velvatro.com.classnote.woke.FragmentHome;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.WokeFavActivity;
import com.velvatro.com.classnote.woke.WokeFavSetActivity;
import com.velvatro.com.classnote.woke.WokeMyReplyActivity;
import com.velvatro.com.classnote.woke.WokePublishActivity;
import com.velvatro.com.classnote.woke.WokePublishConversationActivity;
import com.velvatro.com.classnote.woke.WokePublishSubmitActivity;
import com.velvatro.com.classnote.woke.WokeRepublishActivity;
import com.velvatro.com.classnote.woke.WokeSearchActivity;
import com.velvatro.com.classnote.woke.WokeTenHotActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WokeActivity extends BaseActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener, FragmentUserView.BackHandlerInterface, FragmentHome.BackHandlerInterface, TabLayout.OnTabSelectedListener{
    /**
     * Static handle to the running activity, set in onCreate and set back to null in onDestroy.
     */
    public static WokeActivity instance;
    /**
     * Unread-dot views of every tab, stored by tab position, filled by initTabs.
     */
    public List<View> reds = new ArrayList<>();
    /**
     * Dot on the drawer's "at me" menu item; it is shown and hidden together with menuRed, the dot
     * on the toolbar menu icon.
     */
    public TextView atRed;
    public TextView menuRed;
    /**
     * Despite its name, this view serves as the unread-count badge: the tab listener writes the
     * current page's unread number into it, and a tap on it loads new data into the current page.
     */
    public TextView imageHomeSearch;
    ImageView imgHomeMenu;
    public TextView homeTitle;
    public TextView news, publish, asks, classes, society;
    private NewsListViewModel newsListViewModel;
    private WokePostViewModel wokePostViewModel;
    public NewsDetailReplyViewModel newsDetailReplyViewModel;
    private DisplayImageOptions options;
    private SelfInfoViewModel selfInfoViewModel;
    private AlertDialog sexDialog;
    public ImageView head;
    public TextView textUsername;
    public TextView addnews, searchnews;
    private ProgressDialog progressDialog;
    HomeViewModel homeViewModel;

    RecyclerView categoryListView;
    public RecyclerView.Adapter<NewsAdapter.Holder> adapter;
    private FragmentManager fragmentManager;
    private FragmentUserView userViewFragment;
    public TextView tabRed;
    TabLayout tab;
    public ViewPager pager;

    Toolbar toolbar;
    PopupWindow changeStatusPopUp;
    TextView new_post, republish, post_conversation;

    WokePagerAdapter pagerAdapter;
    /**
     * Parallel to fragments: index i of titles, index i of fragments and tab position i all
     * describe the same page, so any insertion must be made in both lists at the same index.
     */
    public List<String> titles = new ArrayList<>();
    public List<Fragment> fragments = new ArrayList<>();
    /**
     * Position of the selected tab, kept in step by the tab listener; click handlers use it as an
     * index into fragments.
     */
    int currentTab = 0;  //从 0 开始
    /**
     * Followed categories that become tabs, collected from the server result in onCreate.
     */
    List<Category> userCateList = new ArrayList<>();
    public FragmentHome selectedFragment;

    /**
     * redIsShow comes from the launching intent and puts a dot on the talk tab; content holds the
     * isTalking extra.
     */
    boolean redIsShow, content;
    /**
     * Set once in onCreate from the woke_help_reply counter of the user token.
     */
    public boolean hasSocialReply = false;

    /**
     * 显示发布状态
     */
    private void showStatusPopup() {
        // The popup and its three entries are built once and then reused, so later calls only
        // position and show it; each entry sends its clicks to onClick, which dispatches by view
        // id.
        if (changeStatusPopUp == null) {
            View weatherLayout = getLayoutInflater().inflate(
                    R.layout.woke_publish_menu, null);

            changeStatusPopUp = new PopupWindow(this);
            changeStatusPopUp.setContentView(weatherLayout);

            new_post = (TextView) weatherLayout.findViewById(R.id.new_post);
            republish = (TextView) weatherLayout.findViewById(R.id.republish);
            post_conversation = (TextView) weatherLayout.findViewById(R.id.post_conversation);
            // For level-1 users two entries are drawn grey, but they stay clickable; onClick shows
            // the level-1 refusal dialog for them.
            if(wTokenStore.getUserToken().current_info.level == 1){
                republish.setBackgroundColor(Color.parseColor("#868686"));
                new_post.setBackgroundColor(Color.parseColor("#868686"));
            }
            changeStatusPopUp.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            changeStatusPopUp.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            changeStatusPopUp.setFocusable(true);
            changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());
            new_post.setOnClickListener(this);
            republish.setOnClickListener(this);
            post_conversation.setOnClickListener(this);
        }
        int[] location = new int[2];
        addnews.getLocationInWindow(location);

        // Placed from the top-right corner of the window; the y offset is the toolbar height plus
        // the button height minus 20 px, e.g. 112 + 48 − 20 = 140 px down from the top.
        changeStatusPopUp.showAtLocation(addnews, Gravity.TOP | Gravity.RIGHT, changeStatusPopUp.getWidth() + 10, tool.getHeight() + addnews.getHeight() - 20);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParaUtils.getInstance().saveFavActivity(true);
        redIsShow = getIntent().getBooleanExtra("redIsShow", false);
        instance = this;
        setContentView(R.layout.activity_woke);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // These view models are scoped to this activity, so they outlive a configuration change
        // and each later lookup returns the same instance.
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        wokePostViewModel = ViewModelProviders.of(this).get(WokePostViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        selfInfoViewModel = ViewModelProviders.of(this).get(SelfInfoViewModel.class);
        if(!isFreshman()) {
            // A positive reward is added to the running score and also stored as the token's score
            // field; e.g. current score 40 and reward 5 give current_info.score 45 and score 5. A
            // zero or failed result changes nothing.
            newsListViewModel.setRewardScore(wTokenStore.getUserToken().id).observe(this, intResource -> {
                if (intResource.status == Status.SUCCESS && intResource.data > 0) {
                    wTokenStore.getUserToken().current_info.score += intResource.data;
                    wTokenStore.getUserToken().score = intResource.data;
                }
            });
        }else{  // 完善用户信息
            // The gender prompt appears only when score is non-zero and sex is the empty string;
            // the dialog cannot be cancelled, so confirming is the only way to close it.
            if (wTokenStore.getUserToken().score != 0 && "".equals(wTokenStore.getUserToken().sex)) {
                View sexView = LayoutInflater.from(WokeActivity.this).inflate(R.layout.sex_radio, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(WokeActivity.this);
                RadioGroup radioGroup = (RadioGroup) sexView.findViewById(R.id.radio_group);
                RadioButton radioButton = (RadioButton) sexView.findViewById(R.id.male);
                TextView textView = (TextView) sexView.findViewById(R.id.tip);
                textView.setText("老用户完善信息专用");
                // Preselecting one button makes getCheckedRadioButtonId return a real id when
                // confirm is pressed, since a radio group cannot be unchecked by the user.
                radioButton.setChecked(true);
                builder.setCancelable(false);
                builder.setTitle("请选择性别").setView(sexView)
                        .setPositiveButton("确定", (dialogInterface, i) -> {
                            RadioButton rb = (RadioButton) sexView.findViewById(radioGroup.getCheckedRadioButtonId());
                            Map<String, String> properties = new HashMap<>();
                            properties.put("sex", rb.getText().toString());
                            // The returned user is written into mTokenStore and saved only on
                            // success; the dialog closes at once, and the result arrives later
                            // through this observer, which is tied to the activity lifecycle.
                            selfInfoViewModel.changeProperty(properties).observe(WokeActivity.this, responseResource -> {
                                if (responseResource.status == Status.SUCCESS) {
                                    mTokenStore.getUserToken().user = responseResource.data;
                                    mTokenStore.saveUserToken(mTokenStore.getUserToken());
                                    Toast.makeText(WokeActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(WokeActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                }
                            });
                            dialogInterface.cancel();
                        });
                sexDialog = builder.create();
                sexDialog.show();
            }
        }
        // showStatusPopup and onBackPressed both read tool, so it must be assigned before the user
        // can press the publish button.
        tool = (Toolbar)findViewById(R.id.toolbar);
        imageHomeSearch = (TextView) findViewById(R.id.img_home_search);
        menuRed = (TextView)findViewById(R.id.menu_at_red);
        imgHomeMenu = (ImageView) findViewById(R.id.img_home_menu);
        homeTitle = (TextView) findViewById(R.id.text_home_app_name);
        addnews = (TextView)findViewById(R.id.publish_item);
        addnews.setOnClickListener(v -> {
            // On the talk tab the publish button opens conversation publishing directly; the
            // ban-day check runs first, then the new-user check. On any other tab the popup with
            // the three publish choices is shown instead.
            if(currentTab == 2){  //吐个槽
                int forbiddenCount = getForbiddenState();
                if(forbiddenCount > 0){
                    Toast.makeText(WokeActivity.this, "因违规积分扣除至0以下，禁言"+forbiddenCount+"天", Toast.LENGTH_SHORT).show();
                }else if (isFreshman()){
                    android.app.AlertDialog.Builder err = new android.app.AlertDialog.Builder(this);
                    err.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    err.setTitle("提示");
                    err.setPositiveButton("知道了", (dialog, which) -> {});
                    err.create().show();
                }else
                    startActivity(new Intent(this, WokePublishConversationActivity.class));
            }else{
                showStatusPopup();
            }
        });
        searchnews = (TextView)findViewById(R.id.img_search);
        searchnews.setOnClickListener(v -> {
            startActivity(new Intent(WokeActivity.this, WokeSearchActivity.class));
        });
        fragmentManager = getSupportFragmentManager();
        tab = (TabLayout)findViewById(R.id.tab);
        pager = (ViewPager)findViewById(R.id.tab_pager);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        atRed = (TextView) navigationView.getMenu().findItem(R.id.line_menu_atMe).getActionView();
        // The progress dialog stays up until the followed-category list arrives and is dismissed
        // on the first result, success or not. Tabs are built only inside this callback, so
        // fragments stays empty until then.
        showDialog("获取用户相关信息，请稍后");
        wokePostViewModel.getUserCategoryList().observe(this, listResource -> {
            dismissDialog();
            if(listResource.status == Status.SUCCESS && listResource.data != null){
                boolean allNull = true;
                for(Category category: listResource.data){
                    // Only categories with selected equal to 1 and kind equal to 1 become tabs;
                    // all others are ignored.
                    if(category.selected == 1 && category.kind == 1){
                        userCateList.add(category);
                        allNull = false;
                    }
                }
                // When no category qualifies, the user is sent to the preference screen with
                // firstSet and initTabs is not called, so the pager gets no pages.
                if(allNull){  //first login
                    android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
                    dialog.setMessage("欢迎体验讯息·话题新功能！在这里，您可以发布和接收校园部落相关信息，请先设定您关注信息的偏好。");
                    dialog.setTitle("提示");
                    dialog.setPositiveButton("进入", (dialog1, which) -> {
                        Intent firstSet = new Intent(WokeActivity.this, WokeFavSetActivity.class);
                        firstSet.putExtra("firstSet", true);
                        startActivity(firstSet);
                    });
                    dialog.create().show();
                }else {
                    initTabs();
                    // The isTalking extra jumps to the talk tab (2).
                    content = getIntent().getBooleanExtra("isTalking", false);
                    if(content){
                        pager.setCurrentItem(2);
                        tab.getTabAt(2).select();
                    }else if(currentTab == 2){
                        pager.setCurrentItem(0);
                        tab.getTabAt(0).select();
                    }
                }
            }
            else
                Toast.makeText(WokeActivity.this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
        });

        publish = (TextView) findViewById(R.id.publish);  //讯息话题
        classes = (TextView) findViewById(R.id.classes);  //选课匹配
        asks = (TextView) findViewById(R.id.asks);  //我的提问
        news = (TextView) findViewById(R.id.news);  //校园资讯
        society = (TextView) findViewById(R.id.society);  //校园部落

        View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(this);
        textUsername = headerView.findViewById(R.id.text_home_menu_nickname);
        // The header shows the nickname, or the real name when the nickname is null or empty.
        if(mTokenStore.getUserToken().user.nickName == null || mTokenStore.getUserToken().user.nickName.equals(""))
            textUsername.setText(mTokenStore.getUserToken().user.realName);
        else
            textUsername.setText(mTokenStore.getUserToken().user.nickName);
        head = headerView.findViewById(R.id.img_menu_head);
        // Images are cached in memory and on disk, turned to match their EXIF orientation, cropped
        // to a circle, and decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).
                considerExifParams(true).
                displayer(new CircleBitmapDisplayer()).
                bitmapConfig(Bitmap.Config.RGB_565).
                build();
        String photo = mTokenStore.getUserToken().user.photo;
        // The stored photo value is an id appended to the photo endpoint; when it is null or empty
        // the header keeps the image from the layout.
        if (photo != null && !TextUtils.isEmpty(photo)) {
            ImageLoader.getInstance().displayImage(
                    BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + photo,
                    head,
                    options);
        }
        // The forbidden and notice extras each show one dialog built from a constant in Info.
        if(getIntent().getBooleanExtra("forbidden", false)){
            showForbiddenDialog(Info.FORBIDDEN);
        }
        if(getIntent().getBooleanExtra("notice", false)){
            showNoticeDialog(Info.INFORM);
        }
        // A positive reply count shows both dots and then sets the counter in the token object to
        // zero, so a later read of the same token shows no dots.
        if(wTokenStore.getUserToken().message.woke_reply > 0){
            atRed.setVisibility(View.VISIBLE);
            menuRed.setVisibility(View.VISIBLE);
            wTokenStore.getUserToken().message.woke_reply = 0;
        }else{
            atRed.setVisibility(View.GONE);
            menuRed.setVisibility(View.GONE);
        }
        if(wTokenStore.getUserToken().message.woke_help_reply > 0){
            hasSocialReply = true;
            wTokenStore.getUserToken().message.woke_help_reply = 0;
        }else{
            hasSocialReply = false;
        }
        // Each pending ban message gets its own dialog, and the list is then cleared so the same
        // messages are not shown again from this token; notifications below follow the same
        // pattern.
        if(wTokenStore.getUserToken().message.woke_forbidden != null
                && wTokenStore.getUserToken().message.woke_forbidden.size() > 0){
            for(ForbiddenMessage fm: wTokenStore.getUserToken().message.woke_forbidden){
                showForbiddenDialog(fm);
            }
            wTokenStore.getUserToken().message.woke_forbidden.clear();
        }
        if(wTokenStore.getUserToken().message.woke_notification != null
                && wTokenStore.getUserToken().message.woke_notification.size() > 0){
            for(Inform n: wTokenStore.getUserToken().message.woke_notification){
                showNoticeDialog(n);
            }
            wTokenStore.getUserToken().message.woke_notification.clear();
        }
        //按钮触发事件
        homeTitle.setOnClickListener(view -> {
                    // The dialog is shown before it has content; its window height is then set to
                    // 60% of the display height (e.g. 1920 px gives 1152 px), and its content is
                    // replaced by the category grid.
                    android.app.AlertDialog.Builder categoryAlert = new android.app.AlertDialog.Builder(this);
                    final View categoryView = View.inflate(this, R.layout.dialog_all_category, null);
                    final android.app.AlertDialog alertDialog = categoryAlert.show();
                    Display display = getWindowManager().getDefaultDisplay();  //取得窗口属性
                    WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();  //取得对话框属性
                    layoutParams.height = (int) (display.getHeight() * 0.6);
                    alertDialog.getWindow().setAttributes(layoutParams);
                    alertDialog.getWindow().setContentView(categoryView);
                    categoryListView = (RecyclerView) categoryView.findViewById(R.id.categoryList);
                    GridLayoutManager mLayoutManager = new GridLayoutManager(WokeActivity.this, 3);
                    categoryListView.setLayoutManager(mLayoutManager);
                    // The full module category list is fetched again on every tap on the title and
                    // shown in three columns.
                    wokePostViewModel.getModuleCategory().observe(this, listResource -> {
                        if(listResource.status == Status.SUCCESS && listResource.data != null){
                            List<Category> cateData = listResource.data;
                            CategoryAdapter categoryAdapter = new CategoryAdapter(WokeActivity.this, listResource.data);
                            categoryListView.setAdapter(categoryAdapter);
                            categoryAdapter.notifyDataSetChanged();
                        }else{
                            Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                });
        // On the talk tab this button refreshes that page; on any other tab it switches to the
        // talk tab, and the null check covers the time before any tabs exist.
        publish.setOnClickListener(v -> {
            if(currentTab == 2){
                FragmentHome selected = (FragmentHome) fragments.get(currentTab);
                selected.refreshData();
            }else if(tab.getTabAt(2) != null){
                tab.getTabAt(2).select();
            }
        });
        classes.setOnClickListener(view14 -> {
            startActivity(new Intent(WokeActivity.this, ActivityHome.class));
        });
        asks.setOnClickListener(view13 -> {
            startActivity(new Intent(WokeActivity.this, ActivityMyAskQuestion.class));
        });
        news.setOnClickListener(v -> {
            // From the 关注 tab (0) or the talk tab (2) this switches to the 资讯 tab (1); on tab 1 or
            // on any category tab it refreshes the current page, e.g. currentTab 4 refreshes the
            // fifth page.
            if(currentTab == 0 || currentTab == 2){
                if(tab.getTabAt(1) != null)
                    tab.getTabAt(1).select();
            }else{
                FragmentHome selected = (FragmentHome) fragments.get(currentTab);
                selected.refreshData();
            }

        });
        society.setOnClickListener(v -> Toast.makeText(WokeActivity.this, "尚未发布", Toast.LENGTH_SHORT).show());
        imageHomeSearch.setOnClickListener(v -> {
            // A tap on the unread badge loads new data into the page now selected.
            FragmentHome selected = (FragmentHome) fragments.get(currentTab);
            selected.loadNewData();
        });

        imgHomeMenu.setOnClickListener(v -> {
            DrawerLayout drawLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawLayout.openDrawer(Gravity.START);
        });
    }

    private void initTabs(){
        // Category pages are added first and the fixed pages are then inserted at index 0 in
        // reverse order, which gives the final order 关注, 资讯, 说说, then the categories; with
        // categories A and B, titles become [关注, 资讯, 说说, A, B] and page types become [99, 1, 2, 0,
        // 0].
        int addNum = 0;
        for(Category cate: userCateList){
            titles.add(cate.name);
            FragmentHome fragmentHome = new FragmentHome();
            Bundle bundle = new Bundle();
            // Category pages get type 0 and their categoryId; the fixed pages get types 99, 1 and
            // 2 and no categoryId.
            bundle.putInt("type", 0);
            bundle.putInt("categoryId", cate.id);
            fragmentHome.setArguments(bundle);
            fragments.add(fragmentHome);
            addNum ++;
        }
        titles.add(0, "说说");  //因为先加category 这里应该add在前
        titles.add(0, "资讯");
        titles.add(0, "关注");
        FragmentHome talkFragment = new FragmentHome();
        Bundle talkBundle = new Bundle();
        talkBundle.putInt("type", 2);
        talkFragment.setArguments(talkBundle);
        fragments.add(0, talkFragment);
        FragmentHome fragmentHome = new FragmentHome();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        fragmentHome.setArguments(bundle);
        fragments.add(0, fragmentHome);
        // 关注 tab
        FragmentHome fragmentCProfile = new FragmentHome();
        Bundle b = new Bundle();
        b.putInt("type", 99);
        fragmentCProfile.setArguments(b);
        fragments.add(0, fragmentCProfile);
        // Tabs scroll only when there are more than three categories: 4 categories give 7 tabs and
        // scroll, 3 give 6 tabs and stay fixed.
        if(addNum > 3){
            tab.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        pagerAdapter = new WokePagerAdapter(this, getSupportFragmentManager(), fragments, titles);
        pager.setAdapter(pagerAdapter);
        // setupWithViewPager links page swipes and tab taps and creates tabs from the adapter
        // titles; removeAllTabs drops those tabs so tabs with the custom layout can be added in
        // the same order, keeping positions matched to pages.
        tab.setupWithViewPager(pager);
        tab.removeAllTabs();
        // The activity's own tab callbacks do nothing; all styling and refresh work is done by the
        // anonymous listener added below.
        tab.addOnTabSelectedListener(this);
        for(int i = 0; i < titles.size(); i ++){
            TabLayout.Tab tabItem = tab.newTab(); //创建Tab按钮
            //通过自定义的布局生成view
            tabItem.setCustomView(R.layout.woke_my_tab);
            TextView tv_tab_title = (TextView)(tabItem.getCustomView().findViewById(R.id.tv_tab_title));
            tv_tab_title.setText(titles.get(i));
            // The first three tabs are set to 19 sp; index 1 is coloured because it becomes the
            // default selection, and category tabs keep the layout's styling.
            if (i == 0) {
                tv_tab_title.setTextColor(Color.parseColor("#000000"));
                tv_tab_title.setTextSize(19);
            }
            if (i == 1) {
                tv_tab_title.setTextColor(Color.parseColor("#01A5A6"));
                tv_tab_title.setTextSize(19);
            }
            if (i == 2) {
                tv_tab_title.setTextColor(Color.parseColor("#000000"));
                tv_tab_title.setTextSize(19);
            }
            // After the loop, tabRed points to the last tab's dot, while reds keeps every tab's
            // dot by position.
            tabRed = (TextView)(tabItem.getCustomView().findViewById(R.id.iv_tab_red));
            if(redIsShow && i == 2){
                tabRed.setVisibility(View.VISIBLE);
            }
            reds.add(tabRed);
            tab.addTab(tabItem);
        }
        // The listener is attached only after this selection, so the colours and the unread
        // badge are not applied until the user changes tab.
        pager.setCurrentItem(1);  //默认选中资讯tab(1)
        tab.getTabAt(1).select();
        currentTab = 1;
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {  //选中
                if (tab.getCustomView()!=null) {
                    // Every click handler that indexes fragments relies on this position being
                    // current.
                    currentTab = tab.getPosition();
                    View tabView = tab.getCustomView();
                    TextView tv_tab_title = (TextView) tabView.findViewById(R.id.tv_tab_title);
                    tv_tab_title.setTextColor(getResources().getColor(R.color.colorAccent));
                    // Only the first three tabs get the forced text size and the unread badge;
                    // selecting a category tab hides the badge.
                    if(currentTab < 3) {
                        tv_tab_title.setTextSize(19);
                    }
                    int unreadNum = ((FragmentHome) fragments.get(currentTab)).unreadNum;
                    if(unreadNum > 0 && currentTab < 3){
                        imageHomeSearch.setVisibility(View.VISIBLE);
                        imageHomeSearch.setText(""+unreadNum);
                    }
                    else
                        imageHomeSearch.setVisibility(View.GONE);
                    TextView iv_tab_red = (TextView) tabView.findViewById(R.id.iv_tab_red);
                    // A visible dot marks unread content: it is hidden, and the page is refreshed
                    // only if its data has already been loaded once; pages not yet loaded are left
                    // to their own first load.
                    if (iv_tab_red.getVisibility() == View.VISIBLE) {
                        iv_tab_red.setVisibility(View.GONE);
                        FragmentHome selected = (FragmentHome) fragments.get(currentTab);
                        if(selected.isDataInitiated)  // 状态是未读，点开打开时刷新
                            selected.refreshData();
                    }
                    // The talk tab switches the toolbar and badge to the green style and
                    // highlights the publish button in the bottom bar; every other tab uses the
                    // teal style and highlights the news button.
                    if(currentTab == 2){
                        toolbar.setBackgroundColor(Color.parseColor("#a9d18e"));
                        imageHomeSearch.setBackground(getDrawable(R.drawable.woke_shape_news_count_2));
                        news.setTextColor(Color.parseColor("#373737"));
                        news.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.ic_woke_menu_2), null, null);
                        publish.setTextColor(Color.parseColor("#ed6c00"));
                        publish.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.ic_woke_menu_1_selected), null, null);
                    }else{
                        toolbar.setBackgroundColor(Color.parseColor("#01a5a6"));
                        imageHomeSearch.setBackground(getDrawable(R.drawable.woke_shape_news_count));
                        news.setTextColor(Color.parseColor("#ed6c00"));
                        news.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.ic_woke_menu_2_selected), null, null);
                        publish.setTextColor(Color.parseColor("#373737"));
                        publish.setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.ic_woke_menu_1), null, null);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {  //不选中
                // TabLayout calls this for the old tab before it calls onTabSelected for the new
                // one, so currentTab still holds the tab being left: fixed tabs go back to black,
                // while category tabs stay grey.
                if (tab.getCustomView()!=null) {
                    TextView tv_tab_title = (TextView)(tab.getCustomView().findViewById(R.id.tv_tab_title));
                    tv_tab_title.setTextColor(Color.parseColor("#555555"));
                    if(currentTab < 3) {
                        tv_tab_title.setTextSize(19);
                        tv_tab_title.setTextColor(Color.parseColor("#000000"));
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {  //再次选中
                // Reselecting a tab that shows a dot always refreshes the page, even if its data
                // was never loaded, unlike the check in onTabSelected.
                if (tab.getCustomView()!=null) {
                    currentTab = tab.getPosition();
                    TextView iv_tab_red = (TextView)(tab.getCustomView().findViewById(R.id.iv_tab_red));
                    if(iv_tab_red.getVisibility() == View.VISIBLE) {
                        iv_tab_red.setVisibility(View.GONE);
                        FragmentHome selected = (FragmentHome) fragments.get(currentTab);
                            selected.refreshData();
                    }
                }
            }

        });
    }
    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView navigationView){
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigationView.getChildAt(0);
        try{
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for(int i = 0; i < menuView.getChildCount(); i ++){
                BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                itemView.setShiftingMode(false);
                // Setting each item's checked state again makes it redraw with shifting turned
                // off.
                itemView.setChecked(itemView.getItemData().isChecked());
            }
        }catch(NoSuchFieldException e){
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        }catch(IllegalAccessException e){
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.new_post :  //新闻评论
                // The checks run in a fixed order, ban days, then new user, then level 1, and the
                // first one that fails shows its message; only a user who passes all three reaches
                // the submit screen, with postKind 0.
                int forbiddenCount = getForbiddenState();
                if(forbiddenCount > 0){
                    Toast.makeText(WokeActivity.this, "因违规积分扣除至0以下，禁言"+forbiddenCount+"天", Toast.LENGTH_SHORT).show();
                }else if (isFreshman()){
                    android.app.AlertDialog.Builder err = new android.app.AlertDialog.Builder(this);
                    err.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    err.setTitle("提示");
                    err.setPositiveButton("知道了", (dialog, which) -> {});
                    err.create().show();
                }else if(wTokenStore.getUserToken().current_info.level == 1){
                    android.app.AlertDialog.Builder err = new android.app.AlertDialog.Builder(this);
                    err.setMessage("Level1用户不能发布资讯，请先提升积分喔，加油:) \n(提示：通过左上角图标进入后点击头像，可以查看积分)");
                    err.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    err.create().show();
                }else{
                    startActivity(new Intent(WokeActivity.this, WokePublishSubmitActivity.class).
                            putExtra("postKind", 0));
                }
                break;
            case R.id.republish:
                // Same checks in the same order as for new posts, before the republish screen
                // opens.
                int forbiddenCount1 = getForbiddenState();
                if(forbiddenCount1 > 0){
                    Toast.makeText(WokeActivity.this, "因违规积分扣除至0以下，禁言"+forbiddenCount1+"天", Toast.LENGTH_SHORT).show();
                }else if (isFreshman()){
                    android.app.AlertDialog.Builder err = new android.app.AlertDialog.Builder(this);
                    err.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    err.setTitle("提示");
                    err.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    err.create().show();
                }else{
                    if(wTokenStore.getUserToken().current_info.level == 1){
                        android.app.AlertDialog.Builder err = new android.app.AlertDialog.Builder(this);
                        err.setMessage("Level1用户不能发布资讯，请先提升积分喔，加油:) \n(提示：通过左上角图标进入后点击头像，可以查看积分)");
                        err.setPositiveButton("知道了", (dialog, which) -> {
                        });
                        err.create().show();
                    }else{
                        startActivity(new Intent(WokeActivity.this, WokeRepublishActivity.class));
                    }
                }
                break;
            case R.id.post_conversation:
                // Conversation posts skip the level check, so level-1 users can still post here.
                int forbiddenCount2 = getForbiddenState();
                if(forbiddenCount2 > 0){
                    Toast.makeText(WokeActivity.this, "因违规积分扣除至0以下，禁言"+forbiddenCount2+"天", Toast.LENGTH_SHORT).show();
                }else if (isFreshman()){
                    android.app.AlertDialog.Builder err = new android.app.AlertDialog.Builder(this);
                    err.setMessage("新用户的初始积分为0，暂不能发布信息，完善个人信息获得积分奖励后将获得权限:)\n（通过主界面左上角图标->点击头像进入个人信息界面）");
                    err.setTitle("提示");
                    err.setPositiveButton("知道了", (dialog, which) -> {
                    });
                    err.create().show();
                }else
                    startActivity(new Intent(WokeActivity.this, WokePublishConversationActivity.class));
                break;
            case R.id.self_info:
                DrawerLayout drawLayout1 = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawLayout1.closeDrawer(Gravity.START);
                // Opens the profile screen with request code 4 after closing the drawer.
                startActivityForResult(new Intent(WokeActivity.this, ActivitySelfInfo.class), 4);
                break;
        }
    }
    private void showDialog(String title) {
        // One ProgressDialog is shared by both showDialog overloads; this one changes the message
        // on each call and calls show only when the dialog is hidden, so repeated calls never
        // stack.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(title);

        if (!progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    private void dismissDialog(){
        // Does nothing when no dialog has been created or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    @Override
    /* 侧面菜单 */
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Every item falls through to closing the drawer below and reports the selection as
        // handled.
        switch (item.getItemId()){
            case R.id.line_menu_myPub:   //我的发布
                startActivity(new Intent(WokeActivity.this, WokePublishActivity.class));
                break;
            case R.id.line_menu_atMe:  //评论我的
                Intent intent = new Intent(WokeActivity.this, WokeMyReplyActivity.class);
                // Opening the reply list clears both dots, and showRed=1 tells that screen there
                // were unread replies.
                if(atRed.getVisibility() == View.VISIBLE){
                    intent.putExtra("showRed", 1);
                    atRed.setVisibility(View.GONE);
                    menuRed.setVisibility(View.GONE);
                }
                startActivity(intent);
                break;
            case R.id.line_menu_myLove: //偏好设置
                startActivity(new Intent(WokeActivity.this, WokeFavSetActivity.class));
                break;
            case R.id.line_menu_myFav: //我的喜欢
                startActivity(new Intent(WokeActivity.this, WokeFavActivity.class));
                break;
            case R.id.line_menu_tenHot: //今日十大
                startActivity(new Intent(WokeActivity.this, WokeTenHotActivity.class));
                break;
            case R.id.line_menu_quit:  //退出登录
                quit();
                break;
            case R.id.line_menu_advice: //求助反馈
                // Feedback needs an email address: without one, the email dialog is shown first,
                // and it opens the advice dialog only after the server accepts the address.
                if(mTokenStore.getUserToken().user.email == null || mTokenStore.getUserToken().user.email.isEmpty())
                    show_email_dialog();
                else
                    show_advice_dialog();
                break;
            case R.id.line_menu_setup:  //设置
                Toast.makeText(WokeActivity.this, "设置", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(WokeActivity.this, ActivitySetup.class));
                break;
        }
        DrawerLayout drawLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawLayout.closeDrawer(Gravity.START);
        return true;
    }

    private void show_email_dialog(){
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        EditText text = (EditText)textEntryView.findViewById(R.id.text);
        TextView tip = textEntryView.findViewById(R.id.tip);
        tip.setText("管理员将答复信息发送到您的邮箱");
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WokeActivity.this);
        builder.setTitle("请完善您的邮箱地址")
                .setView(textEntryView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String t = text.getText().toString();
                    // An empty entry only shows a toast; the dialog still closes, because an
                    // AlertDialog button dismisses its dialog after the listener returns.
                    if(t.equals("")){
                        Toast.makeText(WokeActivity.this, "输入不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Map<String, String> properties = new HashMap<>();
                    properties.put("email", t);
                    // The email is written into the token and saved only after the server reports
                    // success, and the advice dialog opens only in that case.
                    homeViewModel.changeProperty(properties).observe(WokeActivity.this, responseResource -> {
                        if(responseResource.status == Status.SUCCESS){
                            mTokenStore.getUserToken().user.email = t;
                            mTokenStore.saveUserToken(mTokenStore.getUserToken());
                            show_advice_dialog();
                        }else{
                            Toast.makeText(WokeActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Cancelling runs at once; the server result arrives later through the
                    // observer above.
                    dialog.cancel();
                })
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    private void show_advice_dialog(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(WokeActivity.this).setTitle("求助&意见建议");
        View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
        EditText text = (EditText)textEntryView.findViewById(R.id.text);
        TextView tip = textEntryView.findViewById(R.id.tip);
        tip.setText(Html.fromHtml("您也可加入QQ交流群<font color='#73b1ab'>123456789</font>，或发邮件至邮箱<font color='#73b1ab'>help@notes.example</font>，更及时获得帮助和反馈"));
        builder.setView(textEntryView)
                .setPositiveButton("确定", (dialog, which) -> {
                    String t = text.getText().toString();
                    // Empty advice is dropped without any message.
                    if(TextUtils.isEmpty(t))  return;
                    homeViewModel.advice(t).observe(WokeActivity.this, responseMessageResource -> {
                        // Success needs non-null data with its success flag set; the resource
                        // status is not checked here.
                        if (responseMessageResource.data != null && responseMessageResource.data.success) {
                            View infoView = LayoutInflater.from(WokeActivity.this).inflate(R.layout.dialog_info, null);
                            TextView defaultInfoText = infoView.findViewById(R.id.text);
                            defaultInfoText.setText(Html.fromHtml("<u>修改<u/>"));
                            // The underlined text in the confirmation opens the profile screen
                            // with the email field shown, so the user can change the address
                            // replies go to.
                            defaultInfoText.setOnClickListener(new SelfInfoEmailClickListener(WokeActivity.this));
                            new android.app.AlertDialog.Builder(WokeActivity.this).setView(infoView)
                                    .setPositiveButton("确定", (dialog1, which1) -> {}).create().show();
                        } else {
                            Toast.makeText(WokeActivity.this, "上传建议失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialog.dismiss();
                })
                .setNegativeButton("取消", (dialog, which) -> {}).create().show();
    }

    private void quit(){
        // Marks the stored login as quit, then, on API levels above 7, opens the login screen in a
        // new task and finishes this activity; on older levels it restarts the package through
        // ActivityManager.
        ParaUtils.setIsQuit(this, true);  //用户信息变为未记录状态
        if (Build.VERSION.SDK_INT > 7) {
            Intent intent = new Intent(
                    this, ActivityLogin.class);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
        } else {
            ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
            am.restartPackage(getPackageName());
        }
    }
    /**
     * exitFlag counts back presses, and mHandler resets it 1500 ms after the first press. For
     * example, a press at 0 s sets it to 1 and shows the toast, and a press at 1 s exits; a press
     * at 2 s instead counts as a new first press, because the flag was reset at 1.5 s.
     */
    int exitFlag = 0;  //退出
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            exitFlag = 0;
        }
    };
    @Override
    public void onBackPressed() {
        // The user-view fragment gets the back press first; if it consumes it, its back-stack
        // entry is popped and the toolbar is shown again, and only an unconsumed press reaches the
        // exit logic.
        boolean handledly = false;
        if (userViewFragment != null) {
            handledly = userViewFragment.onBackPressed();
            if (handledly) {
                fragmentManager.popBackStack();
                tool = findViewById(R.id.toolbar);
                tool.setVisibility(View.VISIBLE);
            }
        }
        if (!handledly) {
            switch (exitFlag) {
                case 0:
                    exitFlag ++;
                    mHandler.sendEmptyMessageDelayed(0, 1500);
                    Toast.makeText(WokeActivity.this, "再按一次，退出软件", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    exitFlag = 0;
                    finishAffinity();
                    break;
            }
        }
    }
    private void showDialog() {
        // This overload sets the message only when it creates the dialog, so a dialog first made
        // by the other overload keeps whatever message was set last; it calls show on every call.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在上传");
        }
        progressDialog.show();
    }
    @Override
    public void setSelectedFragment(FragmentHome fragmentHome) {
        // Stored for the fragment interface; onBackPressed reads only userViewFragment.
        this.selectedFragment = fragmentHome;
    }
    @Override
    public void setSelectedFragment(FragmentUserView fragmentUserView) {
        this.userViewFragment = fragmentUserView;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static handle so code that reads instance sees null once this activity is
        // destroyed.
        instance = null;
    }
    @Override
    public void onTabSelected(TabLayout.Tab tab) {}
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}
    @Override
    public void onTabReselected(TabLayout.Tab tab) {}
    @Override
    protected void onPause() {
        super.onPause();
        // The gender dialog is dismissed when the activity pauses, unless the activity is already
        // finishing.
        if(sexDialog != null && !this.isFinishing()){
            sexDialog.dismiss();
        }
    }
}
