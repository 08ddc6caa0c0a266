/*
 * Searches news by keyword, lists the results, and lets the user toggle a like on any listed item.
 * A search starts either from the keyboard's search action or from the confirm icon. Both paths
 * run the same logic: pick a getSearchNews overload by the isHelp intent extra, filter the
 * returned items, and replace the RecyclerView adapter with a new NewsAdapter. Like clicks come
 * back through OnSupportClickListener and call addNewsSupport, which updates the clicked count
 * view in place. Back presses go first to the FragmentUserView registered through
 * setSelectedFragment.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.ArrayList;
import java.util.List;

public class WokeSearchActivity extends BaseActivity implements NewsAdapter.OnSupportClickListener, FragmentUserView.BackHandlerInterface {

    EditText editContent;
    ImageView imgBack;
    ZrcListView listContent;
    ImageView imgConfirm;
    RecyclerView recycleListView;
    NewsListViewModel newsListViewModel;
    /**
     * Read from the intent in onCreate; it picks the search overload and the toolbar background.
     */
    private boolean isHelp;
    NewsDetailReplyViewModel newsDetailReplyViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_search);
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        Intent intent = getIntent();
        // Must be read before initView, because initView uses it to choose the toolbar background.
        isHelp = intent.getBooleanExtra("isHelp", false);
        initView();
        // Set up after initView, because recycleListView is only found there.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(layoutManager);
    }

    private void initView() {
        this.imgBack = (ImageView) findViewById(R.id.img_search_back);
        this.editContent = (EditText) findViewById(R.id.edit_search);
        this.listContent = (ZrcListView) findViewById(R.id.listview_search_content);
        this.imgConfirm = (ImageView) findViewById(R.id.img_search_confirm);

        // 找到RecyclerView
        recycleListView = findViewById(R.id.newsList);
        tool = findViewById(R.id.toolbar);
        final WokeSearchActivity activity = this;
        // Here help mode only changes the toolbar background; the search calls below branch on it
        // as well.
        if (isHelp) {
            tool.setBackground(getDrawable(R.drawable.help_tool));
        }
        imgBack.setOnClickListener((View v) -> {
            activity.finish();
        });
        //编辑文本框 回车事件
        editContent.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts both a custom action id and the standard search action. The listener returns
            // true for every action id, so the editor treats any action as handled.
            if (actionId == R.id.search || actionId == EditorInfo.IME_ACTION_SEARCH) {
                final String keyword = activity.editContent.getText().toString();
                // An empty keyword stops here with a hint, and no request is sent.
                if (keyword == null || keyword.length() == 0) {
                    Toast.makeText(activity, "请输入关键词", Toast.LENGTH_SHORT).show();
                    return true;
                }
                activity.showDialog();
                if (isHelp) {
                    // Help mode passes 3 as an extra leading argument; both modes pass 1 and 999
                    // after the keyword.
                    newsListViewModel.getSearchNews(3, keyword, 1, 999).observe(activity, searchResource -> {
                        activity.dismissDialog();
                        // Null or empty results leave the previous list on screen and show no
                        // message.
                        if (searchResource.data != null && searchResource.data.size() > 0) {
                            List<News> tempNews = new ArrayList<>();
                            for (News tempItem : searchResource.data) {
                                // Items whose creator_type is not 1 are always kept. Items with
                                // creator_type 1 are kept only when the keyword is a substring of
                                // the literal below, for example the whole literal or one of its
                                // characters.
                                if (tempItem.creator_type != 1) {
                                    tempNews.add(tempItem);
                                } else if (tempItem.creator_type == 1 && "匿名".contains(keyword)) {
                                    tempNews.add(tempItem);
                                }
                            }
                            // 实例化Adapter
                            NewsAdapter adapter = new NewsAdapter(activity, tempNews, false);
                            adapter.onSupportClickListener = activity;
                            recycleListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    });
                } else {
                    // Same filtering and display as the help branch, but using the overload
                    // without the leading 3.
                    newsListViewModel.getSearchNews(keyword, 1, 999).observe(activity, searchResource -> {
                        activity.dismissDialog();
                        if (searchResource.data != null && searchResource.data.size() > 0) {
                            List<News> tempNews = new ArrayList<>();
                            for (News tempItem : searchResource.data) {
                                if (tempItem.creator_type != 1) {
                                    tempNews.add(tempItem);
                                } else if (tempItem.creator_type == 1 && "匿名".contains(keyword)) {
                                    tempNews.add(tempItem);
                                }
                            }
                            // 实例化Adapter
                            NewsAdapter adapter = new NewsAdapter(activity, tempNews, false);
                            adapter.onSupportClickListener = activity;
                            recycleListView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    });
                }
            }
            return true;
        });

        // Repeats the editor's search logic for the confirm icon, without the action id check.
        imgConfirm.setOnClickListener((View v) -> {
            final String keyword = activity.editContent.getText().toString();
            if (keyword == null || keyword.length() == 0) {
                Toast.makeText(activity, "请输入关键词", Toast.LENGTH_SHORT).show();
                return;
            }
            activity.showDialog();

            if (isHelp) {
                newsListViewModel.getSearchNews(3, keyword, 1, 999).observe(activity, searchResource -> {
                    activity.dismissDialog();
                    if (searchResource.data != null && searchResource.data.size() > 0) {
                        List<News> tempNews = new ArrayList<>();
                        for (News tempItem : searchResource.data) {
                            if (tempItem.creator_type != 1) {
                                tempNews.add(tempItem);
                            } else if (tempItem.creator_type == 1 && "匿名".contains(keyword)) {
                                tempNews.add(tempItem);
                            }
                        }
                        // 实例化Adapter
                        NewsAdapter adapter = new NewsAdapter(activity, tempNews, false);
                        adapter.onSupportClickListener = activity;
                        recycleListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                });
            } else {
                newsListViewModel.getSearchNews(keyword, 1, 999).observe(activity, searchResource -> {
                    activity.dismissDialog();
                    if (searchResource.data != null && searchResource.data.size() > 0) {
                        List<News> tempNews = new ArrayList<>();
                        for (News tempItem : searchResource.data) {
                            if (tempItem.creator_type != 1) {
                                tempNews.add(tempItem);
                            } else if (tempItem.creator_type == 1 && "匿名".contains(keyword)) {
                                tempNews.add(tempItem);
                            }
                        }
                        // 实例化Adapter
                        NewsAdapter adapter = new NewsAdapter(activity, tempNews, false);
                        adapter.onSupportClickListener = activity;
                        recycleListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                });
            }
        });
    }


    /**
     * Set by the fragment through setSelectedFragment; it is null until then.
     */
    private FragmentUserView userViewFragment;

    @Override
    public void onBackPressed() {
        // If the fragment handles the back press, its back stack entry is popped and the toolbar
        // is shown again. Otherwise the default back handling runs and the activity finishes.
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
        this.userViewFragment = selectedFragment;
    }

    private ProgressDialog progressDialog;

    /**
     * Builds one dialog lazily and reuses it; showing is skipped when it is already visible.
     */
    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(WokeSearchActivity.this);
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }


    /**
     * Has no effect when the dialog was never created or is hidden.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onSupportClick(int position, TextView view, boolean isChildren) {

        WokeSearchActivity activity = this;
        // The position argument is passed unchanged to addNewsSupport; nothing happens unless the
        // result status is SUCCESS.
        newsDetailReplyViewModel.addNewsSupport(position).observe(this, resource -> {
            if (resource.status == Status.SUCCESS) {

                // 16 dp converted to pixels, for example 48 at density 3.0. setCompoundDrawables
                // draws with each drawable's own bounds, so both icons get these bounds first.
                int size = (int) (this.getResources().getDisplayMetrics().density * 16);
                // 点赞后drawable
                Drawable supportedDrawable = this.getResources().getDrawable(R.drawable.woke_reply_fave);
                supportedDrawable.setBounds(0, 0, size, size);

                // 未点赞的drawable
                Drawable unSupportedDrawable = this.getResources().getDrawable(R.drawable.woke_support);
                unSupportedDrawable.setBounds(0, 0, size, size);

                // A value of 1 means liked: show the liked icon and add one to the count, so "12"
                // becomes "13". A value of 0 means unliked and subtracts one. Any other value
                // shows a server error toast. The count text must parse as an integer.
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
