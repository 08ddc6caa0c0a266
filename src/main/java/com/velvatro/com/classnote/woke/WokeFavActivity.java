/*
 * Loads the user's favourited news into a vertical list, with a button that switches the list in
 * and out of delete mode. Deleting or supporting an item first goes to a view model, and only a
 * successful result changes the screen. The `news` list and `adapter` are created together in the
 * first load observer, and the delete callback edits that same list before notifying the adapter.
 * A progress dialog covers each load and delete request. Back presses are first offered to a
 * registered `FragmentUserView`.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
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

import org.json.JSONObject;

public class WokeFavActivity extends BaseActivity     implements NewsAdapter.OnDelClickListener,     NewsAdapter.OnSupportClickListener,        FragmentUserView.BackHandlerInterface {

    NewsListViewModel newsListViewModel;

    NewsDetailReplyViewModel newsDetailReplyViewModel;
    RecyclerView recycleListView;
    NewsAdapter adapter;
    Button btDel;
    ImageView imgBack;
    /**
     * The same list instance is handed to the adapter, so removing an entry here changes what the
     * adapter renders once it is notified.
     */
    List<News> news;
    /**
     * Registered by the fragment through setSelectedFragment and checked by onBackPressed; it
     * stays null until a fragment registers.
     */
    private FragmentUserView userViewFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_myfav);

        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel= ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        // Must run before the layout manager is attached, because it is what assigns
        // `recycleListView`.
        initView();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // Vertical list
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // Attach layout manager to the RecyclerView
        recycleListView.setLayoutManager(layoutManager);
        // Shown before observing so the wait is covered; the first emission dismisses it, whatever
        // its data.
        showDialog();
        newsListViewModel.getMyFavNews().observe(this, (result) -> {
            dismissDialog();
            // With no data the adapter is never created, so the edit button handler must
            // tolerate a null adapter.
            if(result.data==null)return;
            this.news = result.data;
            // A new adapter is built on every non-null emission, so listeners must be set again
            // each time, as the next two lines do.
            adapter = new NewsAdapter(this, this.news,false);
            adapter.onDelClickListener=this;
            adapter.onSupportClickListener=this;
            recycleListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        });
    }

    private void initView() {
        imgBack = findViewById(R.id.img_search_back);
        btDel = findViewById(R.id.next);
        recycleListView = findViewById(R.id.newsList);
        // `tool` is inherited from BaseActivity; onBackPressed makes it visible again after
        // popping the user-view fragment.
        this.tool=findViewById(R.id.toolbar);
        imgBack.setOnClickListener((view) -> {
            finish();
        });
        btDel.setOnClickListener((v -> {
            // The button label is the only record of delete mode, so these label strings must stay
            // in step across both branches. For an empty or unloaded list the label still
            // switches, but delete mode is not turned on.
            if (((Button) v).getText().equals("编辑")) {
                ((Button) v).setText("完成");
                if(adapter!=null&&adapter.getItemCount()>0)
                    adapter.setDelShow(true);
            } else {
                if(adapter!=null)
                    adapter.setDelShow(false);
                ((Button) v).setText("编辑");
            }
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }));

    }




    @Override
    public void onBackPressed() {

        // If the fragment reports that it handled back, only the fragment is popped and the
        // toolbar restored; otherwise the activity closes.
        if(this.userViewFragment!=null&&this.userViewFragment.onBackPressed()){
            this.baseFragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
        }else{
            super.onBackPressed();
            this.finish();
        }

    }

    @Override
    public void setSelectedFragment(FragmentUserView fragment) {
        this.userViewFragment=fragment;
    }

    private ProgressDialog progressDialog;
    /**
     * Creates one dialog lazily and reuses it; the isShowing check stops a second show() while a
     * request is still pending.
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

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDelClick(int pos,int newsId) {
        showDialog();
        newsListViewModel.delMyFavNews(newsId).observe(this,(result)->{
            dismissDialog();
            if (result.status == Status.SUCCESS) {
                //删除
                news.remove(pos);
                adapter.notifyItemRemoved(pos);
                adapter.notifyItemRangeChanged(pos,news.size()-pos);
                Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // An error message may be a JSON body carrying a "message" field; any parse
                    // failure, including a null message, falls back to showing the raw text.
                    JSONObject object = new JSONObject(result.message);
                    Toast.makeText(this, object.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public void onSupportClick(int newsId,TextView v,boolean isReply) {
        // Result 1 means support was added and 0 means it was removed; the count shown in `v` must
        // be a plain integer or parseInt throws. Any status other than SUCCESS leaves the view
        // untouched and shows nothing.
        newsDetailReplyViewModel.addNewsSupport(newsId).observe(this, (result)->{

            if(result.status== Status.SUCCESS) {
                // setCompoundDrawables uses the drawable's own bounds, so both icons are sized to
                // 16dp in pixels first; at density 2.0 that gives 32px.
                int dp16 = (int) (16 * getResources().getDisplayMetrics().density);
                Drawable drawable = getResources().getDrawable(R.drawable.woke_reply_fave);
                drawable.setBounds(0, 0, dp16, dp16);
                Drawable drawable2 = getResources().getDrawable(R.drawable.woke_support);
                drawable2.setBounds(0, 0, dp16, dp16);
                if ((Integer) result.data == 1) {
                    v.setCompoundDrawables(drawable, null, null, null);
                    int i = Integer.parseInt(v.getText().toString());
                    v.setText(i + 1 + "");
                    Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
                } else if ((Integer) result.data == 0) {
                    //取消点赞
                    v.setCompoundDrawables(drawable2, null, null, null);
                    int i = Integer.parseInt(v.getText().toString());
                    v.setText(i - 1 + "");
                    Toast.makeText(this, "取消点赞成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
