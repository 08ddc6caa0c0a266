/*
 * Activity that shows two ask-for-help map lists as tabs over a ViewPager. The first tab's
 * fragment gets type 1 plus the map bounds "left" and "right" taken from the launching intent; the
 * second gets type 2 and no bounds. The fragments report themselves through the
 * BackHandlerInterface callbacks, and onBackPressed uses what they stored to decide who handles
 * the back key: the user-view fragment first, then the selected map fragment, then the activity.
 * The search icon opens WokeSearchActivity with the "isHelp" flag set.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.PagerAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SocialAskHelpActivity extends BaseActivity implements FragmentUserView.BackHandlerInterface, SocialMapAskHelpFragment.BackHandlerInterface, TabLayout.OnTabSelectedListener {
    ViewPager pager;
    PagerAdapter pagerAdapter;
    TabLayout tab;
    public SocialMapAskHelpFragment currentArea, wholeArea;
    ImageView imgBack, imgSearch;
    EditText editSearch;
    TextView title;
    /**
     * Read from the intent extras in onCreate and passed only to the current-area fragment. They
     * are null if the caller sent no such extras.
     */
    LatLng left, right;

    private ProgressDialog progressDialog;

    /**
     * Filled in by the map fragments through setSelectedFragment and read only in onBackPressed.
     */
    public SocialMapAskHelpFragment selectedFragment;
    private FragmentUserView userViewFragment;
    private FragmentManager fragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity_ask_help_list);
        // Kept in a field so onBackPressed can pop the back stack when the user-view fragment
        // handles the back key.
        fragmentManager=getSupportFragmentManager();
        left = getIntent().getParcelableExtra("left");
        right = getIntent().getParcelableExtra("right");
        // initView must run before initTabs, because initTabs uses the pager and tab views looked
        // up here.
        initView();
        initTabs();
    }

    private void initView() {
        // tool is reused in onBackPressed to show the toolbar again after the user-view fragment
        // is popped.
        tool = findViewById(R.id.toolbar);
        imgBack = findViewById(R.id.img_back_menu);
        tab = findViewById(R.id.tab);
        pager = findViewById(R.id.tab_pager);
        title = findViewById(R.id.text_home_app_name);
        editSearch = findViewById(R.id.edit_ask_help);
        // The search field starts hidden, and the back button's behaviour depends on whether it is
        // visible.
        editSearch.setVisibility(View.GONE);
        imgSearch = findViewById(R.id.ask_help_search);
        imgSearch.setOnClickListener(view -> {
            Intent intent = new Intent(SocialAskHelpActivity.this, WokeSearchActivity.class);
            intent.putExtra("isHelp", true);
            startActivity(intent);
        });

        // With the search field hidden, this acts as a normal back press. Otherwise it clears and
        // hides the field and shows the title again.
        imgBack.setOnClickListener(view -> {
            if (editSearch.getVisibility() == View.GONE) {
                onBackPressed();
            } else {
                editSearch.setText("");
                title.setVisibility(View.VISIBLE);
                editSearch.setVisibility(View.GONE);
            }
        });

    }

    //初始化tab
    private void initTabs() {
        List<Fragment> fragmentslist = new ArrayList<Fragment>();
        currentArea = new SocialMapAskHelpFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putParcelable("left", left);
        bundle.putParcelable("right", right);
        currentArea.setArguments(bundle);

        wholeArea = new SocialMapAskHelpFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 2);
        wholeArea.setArguments(bundle2);

        fragmentslist.add(currentArea);
        fragmentslist.add(wholeArea);
        pagerAdapter = new PagerAdapter(this,getSupportFragmentManager(), fragmentslist);
        pager.setAdapter(pagerAdapter);
        tab.setupWithViewPager(pager);
        // setupWithViewPager builds tabs from the adapter; they are removed so that tabs with
        // custom icon views can be added instead.
        tab.removeAllTabs();
        // The listener is registered before the tabs are added so that adding the first tab as
        // selected triggers onTabSelected and gives it the white background.
        tab.addOnTabSelectedListener(this);
        tab.addTab(tab.newTab().setCustomView(tab_icon("当前地图区域", R.drawable.current_area)), true);
        tab.addTab(tab.newTab().setCustomView(tab_icon("全区域", R.drawable.whole_area)));
    }

    private View tab_icon(String text, int icon) {
        View view = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
        TextView tv = view.findViewById(R.id.text);
        tv.setText(text);
        ImageView iv = view.findViewById(R.id.icon);
        iv.setImageResource(icon);
        return view;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Every tab added in initTabs has a custom view, so getCustomView is not null here.
        tab.getCustomView().setBackgroundColor(Color.parseColor("#ffffff"));
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        tab.getCustomView().setBackgroundColor(Color.parseColor("#E6E6E6"));
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    @Override
    public void setSelectedFragment(SocialMapAskHelpFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    @Override
    public void setSelectedFragment(FragmentUserView fragmentUserView) {
        this.userViewFragment = fragmentUserView;
    }

    @Override
    public void onBackPressed() {
        // The order matters: the user-view fragment gets the back key first, then the selected map
        // fragment, and only if neither handles it does the activity close.
        if (userViewFragment != null && userViewFragment.onBackPressed()) {
            // FragmentUserView这个添加到 Activity 中的 Fragment 处理了返回事件。
            fragmentManager.popBackStack();
            // Shows the toolbar again once the user-view fragment has been popped off the back
            // stack.
            tool.setVisibility(View.VISIBLE);
        } else if (selectedFragment != null && selectedFragment.onBackPressed()) {
            // 选中的 SocialMapAskHelpFragment 在 ViewPager 处理了返回事件。

        } else {
            // 这里交给 activity 处理。
            super.onBackPressed();

            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
