/*
 * Shows one user's posts under three text tabs, using SocialUserPublishFragment with types 1, 2
 * and 3 and the intent's userID. Back presses close an open user card first, then go to the
 * registered publish fragment, and then to the default behaviour. The back image takes the same
 * path, and the toolbar is shown again when a card is popped.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.WokePagerAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SocialUserTraceActivity extends BaseActivity implements FragmentUserView.BackHandlerInterface, SocialUserPublishFragment.BackHandlerInterface, TabLayout.OnTabSelectedListener {
    TabLayout tab;
    ViewPager pager;
    ImageView imgBack;
    WokePagerAdapter pagerAdapter;
    public SocialUserPublishFragment newsTab;
    public SocialUserPublishFragment conversationTab;
    public SocialUserPublishFragment askhelpTab;
    public SocialUserPublishFragment selectedFragment;
    int userId;
    int select;
    private FragmentManager fragmentManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity_user_trace);

        Intent intent = getIntent();
        userId = intent.getIntExtra("userID",0);
        // Kept for onBackPressed, which pops the user card from this manager.
        fragmentManager = getSupportFragmentManager();
        initView();
        initTabs();
    }

    private void initView() {
        // tool is not declared in this class; onBackPressed makes it visible again after closing a
        // user card.
        tool = (Toolbar) findViewById(R.id.toolbar);
        imgBack = (ImageView) findViewById(R.id.img_search_back);
        tab = (TabLayout) findViewById(R.id.tab);
        pager = (ViewPager) findViewById(R.id.tab_pager);

        // Calls onBackPressed rather than finish, so an open user card closes before the activity
        // does.
        imgBack.setOnClickListener(view -> SocialUserTraceActivity.this.onBackPressed());
    }

    private void initTabs() {
        List<Fragment> fragmentList = new ArrayList<>();
        newsTab = new SocialUserPublishFragment();
        Bundle data1 = new Bundle();
        data1.putInt("userID", userId);
        data1.putInt("type", 1);
        newsTab.setArguments(data1);

        conversationTab = new SocialUserPublishFragment();
        Bundle data2 = new Bundle();
        data2.putInt("userID", userId);
        data2.putInt("type", 2);
        conversationTab.setArguments(data2);

        askhelpTab = new SocialUserPublishFragment();
        Bundle data3 = new Bundle();
        data3.putInt("userID", userId);
        data3.putInt("type", 3);
        askhelpTab.setArguments(data3);

        fragmentList.add(newsTab);
        fragmentList.add(conversationTab);
        fragmentList.add(askhelpTab);

        List<String> titles = new ArrayList<>();
        titles.add("资讯");
        titles.add("说说");
        titles.add("求助");
        pagerAdapter = new WokePagerAdapter(this,
                getSupportFragmentManager(),
                fragmentList,
                titles);
        pager.setAdapter(pagerAdapter);
        tab.setupWithViewPager(pager);
        // Drops the tabs made by setupWithViewPager; the three added below keep pages and
        // positions aligned.
        tab.removeAllTabs();
        tab.addOnTabSelectedListener(this);

        // These tabs have text only and no custom view.
        tab.addTab(tab.newTab().setText(titles.get(0)));
        tab.addTab(tab.newTab().setText(titles.get(1)));
        tab.addTab(tab.newTab().setText(titles.get(2)));

        pager.setCurrentItem(select);
        tab.getTabAt(select).select();

        // Every branch needs a custom view, and the tabs above have none, so this listener changes
        // no colours. It is also added after the initial selection.
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    final TextView tv_tab_title = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                    tv_tab_title.setTextColor(getResources().getColor(R.color.colorAccent));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    final TextView tv_tab_title = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                    tv_tab_title.setTextColor(Color.parseColor("#555555"));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    private ProgressDialog progressDialog;
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Meets SocialUserPublishFragment.BackHandlerInterface; each publish fragment registers itself
     * here in onStart.
     */
    public void setSelectedFragment(SocialUserPublishFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    private FragmentUserView userViewFragment;
    @Override
    public void setSelectedFragment(FragmentUserView selectedFragment) {
        userViewFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // A card that reports it handled the back press is popped, and the toolbar comes back.
        if (userViewFragment != null && userViewFragment.onBackPressed()) {
            fragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
            return;
        }
        // Returns only when a publish fragment is registered and its onBackPressed returns true.
        if (!(selectedFragment == null || !selectedFragment.onBackPressed()))
            return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
