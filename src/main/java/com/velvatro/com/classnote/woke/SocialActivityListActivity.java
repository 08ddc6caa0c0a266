/*
 * Hosts two map-activity list pages in a ViewPager with custom tabs. One page is limited to the
 * area given by the "left" and "right" coordinates from the launching intent; the other covers all
 * areas. The activity implements the back-handler interfaces of both SocialMapActivityFragment and
 * FragmentUserView, so those fragments register themselves. onBackPressed then offers each press
 * first to an open user view, then to the selected map page, before closing. The toolbar back icon
 * also closes the inline search box.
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

public class SocialActivityListActivity extends BaseActivity implements FragmentUserView.BackHandlerInterface
        , SocialMapActivityFragment.BackHandlerInterface, TabLayout.OnTabSelectedListener {
    private FragmentManager fragmentManager;

    /**
     * Set by the map fragments through setSelectedFragment; currentArea and wholeArea are the two
     * pages themselves.
     */
    public SocialMapActivityFragment selectedFragment;
    public SocialMapActivityFragment currentArea;
    public SocialMapActivityFragment wholeArea;
    private FragmentUserView userViewFragment;
    private ProgressDialog progressDialog;
    ImageView imgBack;
    TextView title;
    ImageView imgSearch;
    EditText editSearch;
    TabLayout tab;
    ViewPager pager;
    PagerAdapter pagerAdapter;

    /**
     * Read from the intent and passed on unchanged, only to the current-area page.
     */
    LatLng left, right;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_activity_activity_list);

        fragmentManager = getSupportFragmentManager();

        // getParcelableExtra returns null when an extra is missing, and null is then forwarded as
        // is.
        left = getIntent().getParcelableExtra("left");
        right = getIntent().getParcelableExtra("right");

        initView();
        initTabs();
    }

    private void initView() {
        // tool is inherited from BaseActivity and made visible again in onBackPressed.
        tool = findViewById(R.id.toolbar);
        imgBack = findViewById(R.id.img_back_menu);
        tab = findViewById(R.id.tab);
        pager = findViewById(R.id.tab_pager);
        title = findViewById(R.id.text_home_app_name);
        editSearch = findViewById(R.id.edit_ask_help);
        editSearch.setVisibility(View.GONE);
        imgSearch = findViewById(R.id.ask_help_search);
        // The search icon opens WokeSearchActivity with isHelp set to true.
        imgSearch.setOnClickListener(v -> {
            Intent intent = new Intent(this, WokeSearchActivity.class);
            intent.putExtra("isHelp", true);
            this.startActivity(intent);
        });
        // With the search box hidden this acts as back. Otherwise it clears and hides the box and
        // shows the title again.
        imgBack.setOnClickListener(v -> {
            if (editSearch.getVisibility() == View.GONE)
                onBackPressed();
            else {
                editSearch.setText("");
                title.setVisibility(View.VISIBLE);
                editSearch.setVisibility(View.GONE);
            }
        });
    }

    private void initTabs() {
        List<Fragment> fragments = new ArrayList<>();

        currentArea = new SocialMapActivityFragment();
        Bundle bundle = new Bundle();
        // Type 1 pages receive the map bounds; type 2 pages receive no bounds.
        bundle.putInt("type", 1);
        bundle.putParcelable("left", left);
        bundle.putParcelable("right", right);
        currentArea.setArguments(bundle);

        wholeArea = new SocialMapActivityFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("type", 2);
        wholeArea.setArguments(bundle2);

        fragments.add(currentArea);
        fragments.add(wholeArea);

        pagerAdapter = new PagerAdapter(this, getSupportFragmentManager(), fragments);
        pager.setAdapter(pagerAdapter);
        // setupWithViewPager builds tabs from the adapter. Those tabs are removed so the custom
        // icon tabs below can take their place.
        tab.setupWithViewPager(pager);
        tab.removeAllTabs();

        // The listener is attached before the tabs are added, so selecting the first tab on add
        // already gives it the white background.
        tab.addOnTabSelectedListener(this);
        tab.addTab(tab.newTab().setCustomView(tab_icon("当前地图区域", R.drawable.current_area)),
                true);
        tab.addTab(tab.newTab().setCustomView(tab_icon("全区域", R.drawable.whole_area)));
    }

    /**
     * Inflated without a parent, then given its label and icon, for use as a tab's custom view.
     */
    private View tab_icon(String text, int id) {
        View v = LayoutInflater.from(this).inflate(R.layout.layout_tab_item, null);
        ((TextView)v.findViewById(R.id.text)).setText(text);
        ((ImageView)v.findViewById(R.id.icon)).setImageResource(id);
        return v;
    }

    /**
     * Selected tabs turn white and unselected tabs light grey; reselecting a tab changes nothing.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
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
    public void setSelectedFragment(SocialMapActivityFragment selectedFragment) {
        this.selectedFragment = selectedFragment;
    }

    @Override
    public void setSelectedFragment(FragmentUserView selectedFragment) {
        this.userViewFragment = selectedFragment;
    }

    /**
     * Order matters. An open user view gets the first chance: its first press returns true, so the
     * back stack pops and the toolbar shows again. The fragment stays registered, but its later
     * presses return false and fall through to the map page, then to default handling plus
     * finish().
     */
    @Override
    public void onBackPressed() {
        if (userViewFragment != null && userViewFragment.onBackPressed()) {
            fragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
        } else if (selectedFragment != null && selectedFragment.onBackPressed()) {
            // 由当前地图片段处理返回
        } else {
            super.onBackPressed();
            finish();
        }
    }


    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
