/*
 * Hosts three FragmentMyReply pages in a ViewPager with a TabLayout, and each page learns its kind
 * from a "type" argument. onCreate reads the select and showRed extras. initTabs then builds the
 * pages, rebuilds the tabs by hand so the second one can carry a red dot, and opens the page given
 * by select. Back presses go first to the fragment registered through setSelectedFragment. The
 * image button finishes the current WokeActivity and starts a new one.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.adapter.woke.WokePagerAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;

import java.util.ArrayList;
import java.util.List;

//此活动包括三个子Fragment全部，AtMe和我的回复
public class WokeMyReplyActivity extends BaseActivity implements FragmentMyReply.BackHandlerInterface, TabLayout.OnTabSelectedListener {

    ImageView imgBack;
    /**
     * Index of the page and tab opened at start, defaulting to 0. It must be 0, 1 or 2, because
     * getTabAt returns null outside that range and select() would then fail.
     */
    int select;
    /**
     * Only the value 1 makes the red dot on the second tab visible.
     */
    int showRed;
    TabLayout tab;
    ViewPager pager;
    WokePagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    public TextView tabRed;
    public NewsDetailReplyViewModel newsDetailReplyViewModel;

    public static WokeMyReplyActivity instance = null;
    public FragmentMyReply selectedFragment;
    /**
     * The fragment with type 0; it sits at page index 1 under the second title.
     */
    public FragmentMyReply atMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.woke_myreply);
        newsDetailReplyViewModel  = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);

        Intent intent = getIntent();
        select = intent.getIntExtra("select", 0);
        showRed = intent.getIntExtra("showRed",0);

        initView();
        initTabs();

    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.img_search_back);
        tab = findViewById(R.id.tab);
        pager = findViewById(R.id.tab_pager);
        imgBack.setOnClickListener(v -> {
            // Finishes the old WokeActivity when it is still alive and starts a new one.
            if (WokeActivity.instance != null)
                WokeActivity.instance.finish();
            startActivity(new Intent(this, WokeActivity.class));
            finish();
        });
    }

    // 初始化Tab的方法
    private void initTabs() {
        List<Fragment> fragments = new ArrayList<>();
        atMe = new FragmentMyReply();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("type", 0);
        atMe.setArguments(bundle1);

         FragmentMyReply fragment2 = new FragmentMyReply();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 1);
        fragment2.setArguments(bundle2);


        FragmentMyReply fragment3 = new FragmentMyReply();
        Bundle bundle3 = new Bundle();
        bundle3.putInt("type", 2);
        fragment3.setArguments(bundle3);

        // Page order differs from creation order: index 0 holds type 2, index 1 holds type 0 and
        // index 2 holds type 1. The titles below are matched by index.
        fragments.add(fragment3);
        fragments.add(atMe);
        fragments.add(fragment2);

        List<String> ss = new ArrayList<>();
        ss.add("全部");
        ss.add("@Me");
        ss.add("我的回复");
        pagerAdapter = new WokePagerAdapter(this, getSupportFragmentManager(), fragments, ss);
        pager.setAdapter(pagerAdapter);

        // Links tab clicks and page swipes, then builds default tabs. Those tabs are removed and
        // re-added so the second can use a custom view. The new tabs must stay three and in page
        // order, because positions tie them to pages.
        tab.setupWithViewPager(pager);

        tab.removeAllTabs();
        // This activity's own tab callbacks are empty, so this registration has no visible effect.
        tab.addOnTabSelectedListener(this);
        tab.addTab(tab.newTab().setText(ss.get(0)));
        final TabLayout.Tab tabHomePage = tab.newTab();
        tabHomePage.setCustomView(R.layout.woke_my_tab);
        final TextView tv_tab_title = tabHomePage.getCustomView().findViewById(R.id.tv_tab_title);
        tabRed = tabHomePage.getCustomView().findViewById(R.id.iv_tab_red);
        if(showRed == 1){
            tabRed.setVisibility(View.VISIBLE);
        }
        tv_tab_title.setText(ss.get(1));
        tab.addTab(tabHomePage);

        tab.addTab(tab.newTab().setText(ss.get(2)));
        // Moves the pager first, then selects the tab at the same index so both show the same
        // page.
        pager.setCurrentItem(this.select);
        this.tab.getTabAt(this.select).select();

        // Added after the initial selection, so it reacts only to later changes. Only the second
        // tab has a custom view, so only that tab is recoloured, and selecting it hides the red
        // dot.
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view != null) {
                    //selected
                    tv_tab_title.setTextColor(getResources().getColor(R.color.colorAccent));
                    tabRed.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                //unselected
                View view = tab.getCustomView();
                if (view != null) {
                    tv_tab_title.setTextColor(Color.parseColor("#555555"));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍后");
        }
        if (progressDialog.isShowing() == false) {
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing() == true) {
            progressDialog.dismiss();
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void setSelectedFragment(FragmentMyReply fragmentMyReply) {
        this.selectedFragment = fragmentMyReply;
    }

    @Override
    public void onBackPressed(){
        // When the fragment handles the event, nothing else happens. Unlike the image button, a
        // plain back press never starts WokeActivity.
        if(this.selectedFragment == null || !selectedFragment.onBackPressed()){
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * Returns the pager position, so 1 means the atMe page.
     */
    public int getCurrentTabIndex(){
        return this.pager.getCurrentItem();
    }
}
