/*
 * Displays a paged list of News items fetched through NewsListViewModel. More pages load when the
 * list is scrolled to the bottom, and a refresh path reloads from page one. Items can be deleted
 * after confirmation, and a support toggle updates a counter in place. Every request shows one
 * shared progress dialog, and results arrive as Resource values observed against this activity's
 * lifecycle. The list, the paging counter and three Boolean flags are shared between the refresh
 * listener, the scroll listener and the adapter callbacks, so the order in which they are updated
 * matters.
 */
package com.velvatro.com.classnote.woke;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WokePublishActivity extends BaseActivity implements NewsAdapter.OnDelClickListener,
        NewsAdapter.OnSupportClickListener, FragmentUserView.BackHandlerInterface {
    RecyclerView recycleListView;
    ImageView imgBack;
    Button btDel;
    SwipeRefreshLayout newsListLay;
    private FragmentUserView userViewFragment;
    NewsAdapter adapter;
    NewsListViewModel newsListViewModel;
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    /**
     * Backing list given to every NewsAdapter created here; appends, clears and removals change it
     * in place and are followed by adapter notifications.
     */
    List<News> newsData=new ArrayList<>();
    /**
     * downFlag marks that a refresh just happened so the next pending bottom-load is skipped;
     * downLock blocks bottom-loads while the refresh request is running; fixScroll blocks
     * overlapping bottom-loads until the current one answers.
     */
    Boolean downFlag=false;
    Boolean downLock=false;
    Boolean fixScroll=false;
    /**
     * Next page to request on scroll; page one is loaded in onCreate, so this becomes 2 once that
     * request is issued.
     */
    int pageIndex=1;
    int pageSize=10;
    int historyStartId=0;
    int userId;
    /**
     * Most recent first-visible position recorded in onScrolled, used to put the view back near
     * where the user was after a page is appended.
     */
    int firstItemPosition;
    /**
     * Set after any successful deletion; both back paths then start WokeActivity with the
     * backFromSet extra before finishing.
     */
    boolean removeOccurred=false;
    private ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_mypublish);
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        initView();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(layoutManager);
        initData(1,pageSize);
        // Set right after the first request so that a later bottom scroll asks for page 2 rather
        // than page 1 again.
        pageIndex=2;

        newsListLay.setEnabled(false);
        newsListLay.setOnRefreshListener(() -> {
            // Paging resets to page 2 because the refresh reloads page one, and both flags are
            // raised so a scroll-triggered load cannot interleave with this reload.
            pageIndex=2;
            downFlag=true;
            downLock=true;
            newsListLay.setRefreshing(true);
            // After one second the spinner stops, the list is emptied and page one of 10 items is
            // requested again; the adapter is rebuilt on success, and downLock is released whether
            // or not the call succeeded.
            newsListLay.postDelayed(() -> {
                newsListLay.setRefreshing(false);
                newsData.clear();
                showDialog();
                newsListViewModel.getMyPublishNews1(1,10).observe(this,
                        (Resource<List<News>> res) -> {
                    dismissDialog();
                    if (res.status == Status.SUCCESS && res.data != null) {
                        newsData.addAll(res.data);
                        adapter = new NewsAdapter(this,newsData,false);
                        adapter.onDelClickListener=this;
                        adapter.onSupportClickListener=this;
                        recycleListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        dismissDialog();
                        Toast.makeText(this, res.message, Toast.LENGTH_SHORT).show();
                    }
                    downLock=false;
                });
            }, 1000);
        });
        // Loads the next page once the list is scrolled to the bottom
        recycleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // An empty list reloads page one on any scroll state change instead of paging.
                if (newsData==null || newsData.size()==0){
                    initData(1,pageSize);
                    return;
                }
                // Loads only when no refresh or earlier load is in progress and the content has
                // reached its end.
                if(downLock || fixScroll || !isSlideToBottom(recyclerView)){
                    return;
                }
                // Claimed before the 800 ms delay so further scroll events during the wait do not
                // queue a second request.
                fixScroll=true;
                newsListLay.postDelayed(() -> {
                    // If a refresh started since the scroll, this load is skipped; fixScroll is
                    // released at once and downFlag cleared so the next bottom scroll pages
                    // normally.
                    if(!downFlag){
                        showDialog();
                        newsListViewModel.getMyPublishNews1(pageIndex,pageSize).observe(WokePublishActivity.this,
                                (Resource<List<News>> res) -> {
                            dismissDialog();
                            if (res.status == Status.SUCCESS && res.data != null) {
                                if(res.data.size()>0){
                                    // A non-empty page keeps the last item's id, appends the items
                                    // and advances pageIndex; an empty page leaves pageIndex
                                    // unchanged, so the same page is asked for again next time.
                                    historyStartId=res.data.get(res.data.size()-1).id;
                                    newsData.addAll(res.data);
                                    pageIndex+=1;
                                    adapter.notifyDataSetChanged();
                                    // For example, if item 7 was first visible, the list is moved
                                    // to put item 8 at the top edge after the append.
                                    layoutManager.scrollToPositionWithOffset(firstItemPosition+1,0);
                                }else{
                                    Toast.makeText(WokePublishActivity.this, "无更多历史消息", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                dismissDialog();
                                Toast.makeText(WokePublishActivity.this, res.message, Toast.LENGTH_SHORT).show();
                            }
                            // Released on both success and failure so later bottom scrolls can
                            // load again.
                            fixScroll=false;
                        });
                    }else{
                        fixScroll=false;
                    }
                    if(downFlag){
                        downFlag=false;
                    }
                },800);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager instanceof LinearLayoutManager) {
                    // Tracks the first visible row on every scroll so the append above can restore
                    // the position.
                    firstItemPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                }
            }
        });
    }

    /**
     * Requests one page and appends it to newsData, then builds a fresh adapter over the same list
     * and rewires both click callbacks to this activity. On failure, only the message is shown and
     * the list is unchanged.
     */
    final void initData(int pageIndex, int pageSize){
        showDialog();
        newsListViewModel.getMyPublishNews1(pageIndex,pageSize).observe(this,
                (Resource<List<News>> res) -> {
                    dismissDialog();
                    if (res.status == Status.SUCCESS && res.data != null) {
                        newsData.addAll(res.data);
                        adapter = new NewsAdapter(this,newsData,false);
                        adapter.onDelClickListener=this;
                        adapter.onSupportClickListener=this;
                        recycleListView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        dismissDialog();
                        Toast.makeText(this, res.message, Toast.LENGTH_SHORT).show();
                    }
                });
    }
    /**
     * Treats the view as at the bottom when visible extent plus scroll offset reaches the total
     * range. For example, extent 1000, offset 2000 and range 3000 give true, while offset 1999
     * gives false. A null view returns false.
     */
    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange())
            return true;
        return false;
    }

    private void initView(){
        imgBack = (ImageView) findViewById(R.id.img_search_back);
        btDel=(Button) findViewById(R.id.next);
        recycleListView=(RecyclerView) findViewById(R.id.newsList);
        tool=(Toolbar)findViewById(R.id.toolbar);
        newsListLay=findViewById(R.id.newsListLay);
        imgBack.setOnClickListener(view -> {
            if(removeOccurred){
                Intent it=new Intent(this, WokeActivity.class);
                it.putExtra("backFromSet",true);
                startActivity(it);
            }
            finish();
        });
        // Toggles the adapter's delete mode by reading the button's own text. From 编辑 it switches
        // to 完成 and shows delete controls only if the list has items; otherwise it hides them and
        // restores 编辑. Nothing happens before a page has created an adapter.
        btDel.setOnClickListener(view -> {
            if (adapter == null) {
                return;
            }
            if (btDel.getText().equals("编辑")) {
                btDel.setText("完成");
                if (recycleListView.getAdapter().getItemCount() > 0) {
                    adapter.setDelShow(true);
                }
            } else {
                adapter.setDelShow(false);
                btDel.setText("编辑");
            }
            adapter.notifyDataSetChanged();
        });
    }
    @Override
    public void onBackPressed() {
        // A registered user-view fragment gets the back press first; if it consumes it, the back
        // stack is popped and the toolbar is shown again instead of leaving.
        if (userViewFragment == null || !userViewFragment.onBackPressed()) {
            super.onBackPressed();
            if(removeOccurred){
                Intent it=new Intent(this, WokeActivity.class);
                it.putExtra("backFromSet",true);
                startActivity(it);
            }
            finish();
        } else {
            baseFragmentManager.popBackStack();
            tool.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Creates the progress dialog once and reuses it; the isShowing check stops a second show when
     * requests overlap, so one dismiss hides it for all of them.
     */
    final void showDialog(){
        if(progressDialog==null){
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍后");
        }
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    final void dismissDialog(){
        if(progressDialog!=null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
    @Override
    public void onDelClick(int position,int newsId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确认删除么？");
        builder.setTitle("提示");
        builder.setCancelable(false);
        builder.setPositiveButton("确认", (dialog, which) -> {
            showDialog();
            newsListViewModel.delMyPublishNews(newsId).observe(WokePublishActivity.this,
                    (Resource<Integer> res) -> {
                        dismissDialog();
                        if (res.status == Status.SUCCESS) {
                            removeOccurred=true;
                            // After removal, the items from position onward are re-bound so their
                            // positions match the list. For example, with 5 items, deleting
                            // position 2 leaves 4 and re-binds 2 items starting at 2.
                            newsData.remove(position);
                            adapter.notifyItemRemoved(position);
                            adapter.notifyItemRangeChanged(position, newsData.size()-position);
                            Toast.makeText(WokePublishActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // An error message is first read as a JSON object with a message
                                // field; text that fails to parse is shown as it is.
                                JSONObject j=new JSONObject(res.message);
                                Toast.makeText(WokePublishActivity.this, j.getString("message"), Toast.LENGTH_SHORT).show();
                            }catch (Exception e){
                                Toast.makeText(WokePublishActivity.this, res.message, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }).setNegativeButton("取消", (dialog, which) -> {
        });
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    @Override
    public void onSupportClick(int newsId, TextView textView, boolean isSupport) {
        newsDetailReplyViewModel.addNewsSupport(newsId).observe(this, resource -> {
            if (resource.status == Status.SUCCESS) {
                // Icons are sized to 16 dp; at density 2.0 that is 32 by 32 pixels.
                float scale = getResources().getDisplayMetrics().density;
                int pixels = (int) (16 * scale);
                Drawable iconSupport = getResources().getDrawable(R.drawable.woke_reply_fave);
                iconSupport.setBounds(0, 0, pixels, pixels);
                Drawable iconSupportNo = getResources().getDrawable(R.drawable.woke_support);
                iconSupportNo.setBounds(0, 0, pixels, pixels);
                // A result of 1 means support was added and 0 means it was removed. The count
                // shown in textView is parsed as an integer and moved by one, so that text must
                // hold a plain number. A non-success status shows nothing.
                if(resource.data==1){
                    textView.setCompoundDrawables(iconSupport, null, null, null);
                    String curVal = textView.getText().toString();
                    textView.setText("" + (Integer.parseInt(curVal) + 1));
                    Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show();
                }else if(resource.data==0){
                    textView.setCompoundDrawables(iconSupportNo, null, null, null);
                    String curVal = textView.getText().toString();
                    textView.setText("" + (Integer.parseInt(curVal) - 1));
                    Toast.makeText(this, "取消点赞成功", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void setSelectedFragment(FragmentUserView fragmentUserView) {
        // Called with the user-view fragment so onBackPressed can hand the press to it.
        this.userViewFragment=fragmentUserView;
    }
}
