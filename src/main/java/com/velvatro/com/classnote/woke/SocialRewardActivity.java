/*
 * Shows three lists of the same fragment class in a swipeable tab strip; each list is built with
 * type 3 and a different listType (999, 1, 0). A button switches the first list's adapter into and
 * out of delete mode. The intent extras select and showRed choose the opening tab and whether the
 * red marker on the third tab is shown. An anonymous tab listener colours the titles and shows or
 * hides the button for each position, while the activity's own listener methods do nothing. Back
 * presses go first to an open user card, then to the fragment last registered through
 * setSelectedFragment, and only then to the default behaviour.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.adapter.woke.WokePagerAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SocialRewardActivity extends BaseActivity implements TabLayout.OnTabSelectedListener, SocialMyRewardFragment.BackHandlerInterface, FragmentUserView.BackHandlerInterface {
    TabLayout tab;
    ViewPager pager;
    ImageView imgBack;
    Button btDel;
    WokePagerAdapter pagerAdapter;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null before the activity is created and
     * after it is destroyed.
     */
    public static SocialRewardActivity instance;
    SocialMyRewardFragment myPublish;
    SocialMyRewardFragment myReply;
    public SocialMyRewardFragment replyMe;
    /**
     * Index of the opening tab, from the intent extra (default 0). It must be 0, 1 or 2, because
     * getTabAt returns null for any other index and the select() call at the end of initTabs would
     * then throw.
     */
    int select;
    public TextView tabRedAtMe;
    /**
     * 0 hides the red marker on the third tab; any other value shows it until that tab is
     * selected.
     */
    int showRed;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity_my_reward);
        instance = this;
        Intent intent = getIntent();
        select = intent.getIntExtra("select",0);
        showRed = intent.getIntExtra("showRed", 0);
        // initView must run first, because the tab listener built in initTabs changes btDel, which
        // initView looks up.
        initView();
        initTabs();
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.img_back_menu);
        tab = (TabLayout) findViewById(R.id.tab);
        btDel = (Button) findViewById(R.id.next);
        pager = (ViewPager) findViewById(R.id.tab_pager);

        imgBack.setOnClickListener(view -> SocialRewardActivity.this.finish());
        // The click acts only on the first list's adapter. myPublish is created in initTabs, which
        // runs during onCreate, so it exists before any click. Each click ends with a full refresh
        // of that list.
        btDel.setOnClickListener(view -> {
            // adapter is null until that fragment has set one; a click before then does nothing.
            NewsAdapter adapter = myPublish.adapter;
            if (adapter == null) {
                return;
            }
            if (btDel.getText().equals("编辑")){
                btDel.setText("完成");
                // With an empty list the label still changes to 完成, but no delete marks are turned
                // on; the next click then turns them off and puts 编辑 back.
                if(adapter.getItemCount()>0)
                    adapter.setDelShow(true);
            }else{
                adapter.setDelShow(false);
                btDel.setText("编辑");
            }
            adapter.notifyDataSetChanged();
        });
    }

    private void initTabs() {
        List<Fragment> fragmentList = new ArrayList<>();
        myPublish = new SocialMyRewardFragment();
        Bundle data1 = new Bundle();
        // All three lists share type 3; only listType tells them apart.
        data1.putInt("type", 3);
        data1.putInt("listType", 999);
        myPublish.setArguments(data1);

        myReply = new SocialMyRewardFragment();
        Bundle data2 = new Bundle();
        data2.putInt("type", 3);
        data2.putInt("listType", 1);
        myReply.setArguments(data2);

        replyMe = new SocialMyRewardFragment();
        Bundle data3 = new Bundle();
        data3.putInt("type", 3);
        data3.putInt("listType", 0);
        replyMe.setArguments(data3);

        fragmentList.add(myPublish);
        fragmentList.add(myReply);
        fragmentList.add(replyMe);

        List<String> titles = new ArrayList<>();
        titles.add("我发布的");
        titles.add("我回答的");
        titles.add("回答我的");
        // Titles and fragments are paired by index, so page i shows titles.get(i).
        pagerAdapter = new WokePagerAdapter(this,
                getSupportFragmentManager(),
                fragmentList,
                titles);
        pager.setAdapter(pagerAdapter);
        // setupWithViewPager makes tabs from the adapter's titles. removeAllTabs drops them, and
        // the three custom-view tabs added below take positions 0 to 2 in the same order as the
        // pages.
        tab.setupWithViewPager(pager);
        tab.removeAllTabs();
        // The activity's own listener methods are empty, so this registration has no visible
        // effect.
        tab.addOnTabSelectedListener(this);

        TabLayout.Tab myPub_tab = tab.newTab();
        myPub_tab.setCustomView(R.layout.woke_my_tab);
        final TextView myPub_tab_title = (TextView) myPub_tab.getCustomView().findViewById(R.id.tv_tab_title);
        myPub_tab_title.setText(titles.get(0));
        tab.addTab(myPub_tab);

        TabLayout.Tab myReply_tab = tab.newTab();
        myReply_tab.setCustomView(R.layout.woke_my_tab);
        final TextView myReply_tab_title = (TextView) myReply_tab.getCustomView().findViewById(R.id.tv_tab_title);
        myReply_tab_title.setText(titles.get(1));
        tab.addTab(myReply_tab);

        TabLayout.Tab replyToMe_tab = tab.newTab();
        replyToMe_tab.setCustomView(R.layout.woke_my_tab);
        final TextView atMe_tab_title = (TextView) replyToMe_tab.getCustomView().findViewById(R.id.tv_tab_title);
        // The red marker is public and is hidden again when the third tab is selected.
        tabRedAtMe = (TextView) replyToMe_tab.getCustomView().findViewById(R.id.iv_tab_red);
        if (showRed == 0)
            tabRedAtMe.setVisibility(View.GONE);
        else
            tabRedAtMe.setVisibility(View.VISIBLE);
        atMe_tab_title.setText(titles.get(2));
        tab.addTab(replyToMe_tab);

        // Tab 0, selected as the first tab added, is coloured by hand; the listener below then
        // colours the tab that select picks.
        myPub_tab_title.setTextColor(getResources().getColor(R.color.social_orange));
        tab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    if (tab.getPosition() == 0) {
                        myPub_tab_title.setTextColor(getResources().getColor(R.color.social_orange));
                        btDel.setVisibility(View.VISIBLE);
                    }
                    if (tab.getPosition() == 1) {
                        myReply_tab_title.setTextColor(getResources().getColor(R.color.social_orange));
                        btDel.setVisibility(View.INVISIBLE);
                    }
                    if (tab.getPosition() == 2){
                        atMe_tab_title.setTextColor(getResources().getColor(R.color.social_orange));
                        tabRedAtMe.setVisibility(View.GONE);
                        btDel.setText("编辑");
                        btDel.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                if (tab.getCustomView() != null) {
                    if (tab.getPosition() == 0) {
                        myPub_tab_title.setTextColor(Color.parseColor("#555555"));
                    }
                    if (tab.getPosition() == 1) {
                        myReply_tab_title.setTextColor(Color.parseColor("#555555"));
                    }
                    if (tab.getPosition() == 2) {
                        atMe_tab_title.setTextColor(Color.parseColor("#555555"));
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The pager moves first, then the tab is selected so the listener runs. For example,
        // select = 2 colours the third title, greys the first, hides the marker and hides the
        // button. With select = 0 the first tab is already selected, so select() counts as a
        // reselection, and the first tab keeps the colour it was given by hand above.
        pager.setCurrentItem(select);
        tab.getTabAt(select).select();
    }


    /**
     * The page index follows tab selection because the tab strip was linked to the pager.
     */
    public int getCurrentTabIndex() {
        return pager.getCurrentItem();
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    private ProgressDialog progressDialog;
    /**
     * One dialog is created lazily and reused; show is skipped while it is already showing.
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
    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    // Record the currently selected fragment in order to
    // redirect the 'onBackPressed' to the correct fragment.
    SocialMyRewardFragment selectedFragment;
    /**
     * The last fragment to register is the one that receives back presses.
     */
    @Override
    public void setSelectedFragment(SocialMyRewardFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    // The user card a post's avatar opens over the tabs.
    private FragmentUserView userViewFragment;
    @Override
    public void setSelectedFragment(FragmentUserView selectedFragment) {
        userViewFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // An open user card takes the back key first: it is popped and the toolbar it hid shown
        // again.
        if (userViewFragment != null && userViewFragment.onBackPressed()) {
            getSupportFragmentManager().popBackStack();
            tool.setVisibility(View.VISIBLE);
            return;
        }
        // Returns only when a fragment is registered and its onBackPressed returns true; in every
        // other case the default back behaviour runs.
        if (!(selectedFragment == null || !selectedFragment.onBackPressed()))
            return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
