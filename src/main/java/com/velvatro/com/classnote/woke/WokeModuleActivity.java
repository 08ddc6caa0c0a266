/*
 * Shows the news of one category as a vertical list and lets the user like or unlike an item.
 * onCreate reads categoryId and categoryName from the launching intent, wires the views, shows a
 * progress dialog and observes the list view model. Each result closes the dialog and, when it
 * carries data, installs a new adapter. Like clicks come back through onSupportClick, which calls
 * the reply view model and updates the label's icon and count. Both back paths restart
 * WokeActivity with backFromSet set, unless a registered FragmentUserView takes the back press.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.List;

public class WokeModuleActivity extends BaseActivity implements NewsAdapter.OnSupportClickListener, FragmentUserView.BackHandlerInterface {

    RecyclerView recycleListView;
    List<News> news;
    ImageView imgBack;
    TextView title;
    int categoryId;
    String categoryName;
    NewsAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Static handle that other screens can reach; it is set in onCreate and cleared in onDestroy.
     */
    public static WokeModuleActivity instance = null;
    /**
     * The fragment last registered through setSelectedFragment; while it is null, back always
     * leaves the screen.
     */
    private FragmentUserView userViewFragment;
    NewsListViewModel newsListViewModel;
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_module_news);

        instance = this;

        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel  = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);


        Intent intent = getIntent();
        categoryId = intent.getIntExtra("categoryId", 0);
        categoryName = intent.getStringExtra("categoryName");

        // Must run after categoryName is read, because initView copies it into the title.
        initView();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(linearLayoutManager);
        showDialog();
        // The dialog closes before the null check, so it also goes away when a result has no data.
        // Each emission builds a fresh adapter over the new list rather than updating the old one.
        newsListViewModel.getCategoryNews(categoryId,1,999).observe(this,dataResource ->{
            dismissDialog();
            if (dataResource.data == null)
                return;
            news = dataResource.data;
            adapter = new NewsAdapter(this, news,false);
            adapter.onSupportClickListener = this;
            recycleListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        });

    }



    private void initView() {
        imgBack = findViewById(R.id.img_search_back);
        title = (TextView) findViewById(R.id.text_home_app_name);
        recycleListView = (RecyclerView) findViewById(R.id.newsList);
        tool = findViewById(R.id.toolbar);
        title.setText(categoryName);

        imgBack.setOnClickListener(v -> {
            // WokeActivity is finished only when it is still alive. A fresh WokeActivity is then
            // started with backFromSet set to true.
            if (WokeActivity.instance != null)
                WokeActivity.instance.finish();
            Intent intent = new Intent(WokeModuleActivity.this, WokeActivity.class);
            intent.putExtra("backFromSet",true);
            startActivity(intent);
            finish();
        });

    }

    @Override
    public void onBackPressed() {
        // Back leaves the screen when no fragment is registered or the fragment declines the
        // event. Otherwise the fragment back stack is popped and the toolbar is shown again.
        if (userViewFragment == null || !userViewFragment.onBackPressed()) {
            // super.onBackPressed finishes this activity, but the following lines still run and
            // open a new WokeActivity.
            super.onBackPressed();
            if (WokeActivity.instance != null)
                WokeActivity.instance.finish();
            Intent intent = new Intent(WokeModuleActivity.this, WokeActivity.class);
            intent.putExtra("backFromSet",true);
            startActivity(intent);
            finish();
        } else {
            baseFragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setSelectedFragment(FragmentUserView fragmentUserView) {
        this.userViewFragment = fragmentUserView;
    }

    /**
     * Creates the dialog once and reuses it; calling this while the dialog is showing does
     * nothing.
     */
    private void showDialog(){
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍后");
        }
        if (progressDialog.isShowing() == false){
            progressDialog.show();
        }
    }

    private void dismissDialog(){
        if (progressDialog != null && progressDialog.isShowing() == true){
            progressDialog.dismiss();
        }
    }

    @Override
    public void onSupportClick(int newsId, TextView text, boolean supported) {
        // Nothing changes on screen unless the status is SUCCESS. The returned value then gives
        // the new state: 1 means liked, 0 means unliked, and anything else shows an error toast.
        newsDetailReplyViewModel.addNewsSupport(newsId).observe(this,dataResource ->{
            if(dataResource.status == Status.SUCCESS){
                // Converts 16 dp to pixels; for example, density 2.0 gives 32. Bounds are set by
                // hand because setCompoundDrawables draws each drawable at its own bounds.
                int drawableSize = (int) (16f * getResources().getDisplayMetrics().density);
                Drawable supportPressDrawable = getResources().getDrawable(R.drawable.woke_reply_fave);
                supportPressDrawable.setBounds(0, 0, drawableSize, drawableSize);
                Drawable supportDefDrawable = getResources().getDrawable(R.drawable.woke_support);
                supportDefDrawable.setBounds(0, 0, drawableSize, drawableSize);
                if(dataResource.data == 1){
                    text.setCompoundDrawables(supportPressDrawable, null, null, null);
                    String value = text.getText().toString();
                    // The label must hold a plain integer, or parseInt throws. For example, "12"
                    // becomes "13" here and "11" in the unlike branch.
                    value = (Integer.parseInt(value) + 1) + "";
                    text.setText(value);
                    Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
                }else if(dataResource.data == 0){
                    text.setCompoundDrawables(supportDefDrawable, null, null, null);
                    String value = text.getText().toString();
                    value = (Integer.parseInt(value)-1) + "";
                    text.setText(value);
                    Toast.makeText(this, "取消点赞成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
}
