/*
 * Shows a list of hot news fetched once when the screen opens, and lets the user toggle a like on
 * each item. onCreate finds the views, sets a vertical layout manager, shows a progress dialog and
 * observes getTenHot. The result closes the dialog; when data is present it is stored and shown
 * through a new NewsAdapter, whose like clicks come back to onSupportClick. Back presses go first
 * to the FragmentUserView registered through setSelectedFragment.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.List;

public class WokeTenHotActivity extends BaseActivity implements NewsAdapter.OnSupportClickListener, FragmentUserView.BackHandlerInterface {


    ImageView imgBack;
    RecyclerView recycleListView;
    NewsListViewModel newsListViewModel;
    /**
     * Set only when getTenHot returns data, and null otherwise.
     */
    NewsAdapter adapter;
    List<News> news;

    NewsDetailReplyViewModel newsDetailReplyViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_tenhot);

        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        initView();
        // Must come after initView, which finds recycleListView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(layoutManager);
        showDialog();
        final WokeTenHotActivity activity = this;
        newsListViewModel.getTenHot().observe(activity, tenHotResource -> {

            // The dialog is closed for every result, including one with null data.
            activity.dismissDialog();
            // Null data leaves the list without an adapter and shows no message.
            if (tenHotResource.data == null) {
                return;
            }
            activity.news = tenHotResource.data;
            activity.adapter = new NewsAdapter(activity, activity.news, false);
            activity.adapter.onSupportClickListener = activity;
            activity.recycleListView.setAdapter(activity.adapter);
            activity.adapter.notifyDataSetChanged();
        });
    }

    private void initView() {

        imgBack = findViewById(R.id.img_search_back);
        recycleListView = findViewById(R.id.newsList);
        this.tool = findViewById(R.id.toolbar);
        final WokeTenHotActivity activity = this;

        imgBack.setOnClickListener((View v) -> {
            activity.finish();
        });
    }

    private FragmentUserView userViewFragment;

    @Override
    public void onBackPressed() {

        // If the fragment handles the press, its back stack entry is popped and the toolbar is
        // shown again. Otherwise the default back handling runs and the activity finishes.
        if (!(userViewFragment != null && userViewFragment.onBackPressed())) {
            super.onBackPressed();
            finish();
        } else {
            baseFragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void setSelectedFragment(FragmentUserView selectedFragment) {
        userViewFragment = selectedFragment;
    }

    private ProgressDialog progressDialog;

    /**
     * Creates the dialog once and shows it only when it is hidden.
     */
    private void showDialog() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(WokeTenHotActivity.this);
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSupportClick(int position, TextView view, boolean isChildren) {
        final WokeTenHotActivity activity = this;
        // The position goes to addNewsSupport unchanged; results that are not SUCCESS are ignored.
        newsDetailReplyViewModel.addNewsSupport(position).observe(this, resource -> {
            if (resource.status == Status.SUCCESS) {

                // 16 dp converted to pixels, for example 32 at density 2.0. The bounds are needed
                // because setCompoundDrawables draws with them.
                int size = (int) (this.getResources().getDisplayMetrics().density * 16);
                // 点赞后drawable
                Drawable supportedDrawable = this.getResources().getDrawable(R.drawable.woke_reply_fave);
                supportedDrawable.setBounds(0, 0, size, size);

                // 未点赞的drawable
                Drawable unSupportedDrawable = this.getResources().getDrawable(R.drawable.woke_support);
                unSupportedDrawable.setBounds(0, 0, size, size);

                // A value of 1 means now liked (icon swap, count plus one), 0 means the like was
                // removed (count minus one), and any other value shows a server error. The count
                // text must be a plain integer.
                if (resource.data == 1) {
                    //设置点赞后的图标
                    view.setCompoundDrawables(supportedDrawable, null, null, null);
                    view.setText("" + (Integer.parseInt(view.getText().toString()) + 1));
                    Toast.makeText(activity, "点赞成功", Toast.LENGTH_SHORT).show();



                } else if (resource.data == 0) {
                    //设置未点赞的图标
                    view.setCompoundDrawables(unSupportedDrawable, null, null, null);
                    view.setText("" + (Integer.parseInt(view.getText().toString()) - 1));
                    Toast.makeText(activity, "取消点赞成功", Toast.LENGTH_SHORT).show();


                } else {
                    Toast.makeText(activity, "服务器异常", Toast.LENGTH_SHORT).show();
                }

            }
        });


    }
}
