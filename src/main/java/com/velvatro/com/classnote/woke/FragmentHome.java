/*
 * Shows a scrollable feed of News items for one type and categoryId, loaded through
 * NewsListViewModel, with pinned items kept at the head of the list. Three lists share the data:
 * topNews holds pinned items, notTopNews holds all other items, and newsData, which the adapter
 * shows, is rebuilt as topNews followed by notTopNews. The first load runs only once the fragment
 * is visible and its view exists. It chains three requests: newer items, then pinned items, then
 * one page of older items keyed by historyStartId and pageIndex. Pulling down prepends newer
 * items, reaching the bottom appends older pages, and the adapter callbacks hide, report or like
 * single items while keeping the host activity's unread badge in step.
 */
package com.velvatro.com.classnote.woke;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentHome extends Fragment implements NewsAdapter.OnNoneInterestedClickListener,
        NewsAdapter.OnSupportClickListener{
    /**
     * Root view cached across onCreateView calls, so a re-created view hierarchy reuses the same
     * inflated layout and the items already loaded.
     */
    private View view;
    /**
     * Host activity cast in onCreate; onStart tells it that this fragment is the selected one.
     */
    protected BackHandlerInterface backHandlerInterface;
    public FragmentManager fragmentManager;
    /**
     * Read from the fragment arguments, defaulting to 0, and passed to every list request. In
     * initData, type 1 keeps pinned items with is_talking 0 and type 2 keeps those with is_talking
     * 1. A categoryId of 0 selects the badge-count branch of each refresh.
     */
    int type,categoryId;
    //接口
    NewsListViewModel newsListViewModel;
    private NewsDetailReplyViewModel newsDetailReplyViewModel;
    //recycle组件
    RecyclerView recycleView;
    /**
     * Built over newsData, so any change to newsData shows only after notifyDataSetChanged.
     */
    public NewsAdapter adapter;
    /**
     * Backing list of the adapter. Refreshes rebuild it as topNews then notTopNews, while older
     * pages are appended to its end directly.
     */
    public List<News> newsData = new ArrayList<>();
    /**
     * Newer batches are inserted at index 0 and older pages appended at the end, so every rebuild
     * of newsData starts from this list.
     */
    public List<News> notTopNews = new ArrayList<>();
    /**
     * Pinned items chosen by type in initData(), each marked is_top = 1; cleared before each
     * refill.
     */
    public List<News> topNews = new ArrayList<>();
    //当前是第几页
    public int pageIndex=1;
    //每页显示消息的条数
    public int pageSize=10;
    //历史消息开始显示的id
    public int historyStartId = 0;
    //下拉刷新
    public SwipeRefreshLayout newsListLay;
    /**
     * Set by a pull-down. The delayed bottom-load runnable skips its request when this is set,
     * then clears it.
     */
    Boolean downFlag = false;
    /**
     * True while a pull-down request is pending; while set, reaching the bottom schedules no
     * older-page load.
     */
    Boolean downLock = false;
    /**
     * True from the moment a bottom load is scheduled until its result arrives or it is skipped,
     * so repeated scroll-state events at the bottom schedule only one load.
     */
    Boolean fixScroll = false;
    /**
     * Last non-zero unread_num received for categoryId 0. Fragments for other categories subtract
     * from it through resetUnreadNum.
     */
    public int unreadNum=0;
    //加载中
    private ProgressDialog progressDialog;
    private boolean mHandledPress = false;
    /**
     * These three flags gate initData(boolean): the page must be visible, the view built, and the
     * data either not yet loaded or the load forced.
     */
    protected boolean isVisibleToUser = false;
    protected boolean isViewInitiated=false;
    public boolean isDataInitiated=false;
    TextView imageHomeSearch;
    private TextView dislike;
    /**
     * Views of the none-interested dialog, looked up again every time the dialog opens.
     */
    private Button report1,report2,report3,report4,report5;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Resolves the host callback and reads the arguments. A host that does not implement
        // BackHandlerInterface gets a ClassCastException. getArguments() must return a bundle,
        // because getInt is called on it directly.
        super.onCreate(savedInstanceState);
        fragmentManager = this.getChildFragmentManager();
        if (getActivity() instanceof BackHandlerInterface) {
            backHandlerInterface = (BackHandlerInterface) getActivity();
        } else {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        }
        Bundle bundle=this.getArguments();
        type=bundle.getInt("type",0);
        categoryId=bundle.getInt("categoryId",0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the host's selected fragment is whichever FragmentHome started
        // last.
        backHandlerInterface.setSelectedFragment(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A View can have only one parent, so the cached view is detached from its old container
        // before it is returned again. Otherwise adding it would throw IllegalStateException.
        if(view!=null){
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if(viewGroup != null){
                viewGroup.removeView(view);
            }
        }else{
            // Runs only on the first call: it inflates the layout, attaches a vertical
            // LinearLayoutManager and an adapter over newsData, and registers this fragment for
            // both adapter callbacks.
            view = inflater.inflate(R.layout.woke_home_list, container, false);
            view.setClickable(true);
            initView();
            linearLayoutManager = new LinearLayoutManager(this.getContext());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recycleView.setLayoutManager(linearLayoutManager);
            adapter = new NewsAdapter(getContext(),newsData,true);
            //注册监听
            adapter.setOnNoneInterestedClickListener(this);
            adapter.onSupportClickListener = this;
            recycleView.setAdapter(adapter);
            // Must be set before initData(false), which checks this flag before loading.
            isViewInitiated=true;
            initData(false);
        }
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        super.setUserVisibleHint(isVisibleToUser);
        // This may run before onCreateView. initData(false) then loads nothing until the view
        // exists, and onCreateView retries the load.
        this.isVisibleToUser=isVisibleToUser;
        initData(false);
    }

    private void initView(){
        recycleView = (RecyclerView)view.findViewById(R.id.newsList);
        newsListLay=(SwipeRefreshLayout)view.findViewById(R.id.newsListLay);
        // ViewModelProviders.of(this) scopes both ViewModels to this fragment. The search view is
        // looked up in the host activity's layout, so this requires the fragment to be attached.
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        imageHomeSearch = getActivity().findViewById(R.id.img_home_search);
    }
    //页面加载
    private void initData(boolean forced){
        // The dialog shown here is dismissed by the last step of the chain in initData(), or by
        // its first step on failure. setOnRefreshListener replaces any earlier refresh listener,
        // while addOnScrollListener adds one more listener on each call that passes this check.
        if(isVisibleToUser&&isViewInitiated&&(!isDataInitiated||forced)){
            showDialog("加载最新消息");
            initData();
            newsListLay.setOnRefreshListener(()-> {
                //下拉
                if(newsData==null||newsData.size()==0){
                    initData();
                    newsListLay.setRefreshing(false);
                    return;
                }
                // Both flags are set before the delayed request, so a bottom load scheduled in the
                // meantime is skipped.
                downFlag = true;
                downLock = true;
                newsListLay.setRefreshing(true);
                // The request starts 1000 ms later, and the spinner is hidden when the delay ends
                // rather than when the result arrives.
                newsListLay.postDelayed(()-> {
                    newsListLay.setRefreshing(false);
                    newsListViewModel.getMatchUpNews(type, categoryId).observe(FragmentHome.this,newsResouce-> {
                        if(newsResouce.status== Status.SUCCESS) {
                            if (newsResouce.data != null&&newsResouce.data.data.size()>0) {
                                // Newer items go to the front before newsData is rebuilt. Example:
                                // topNews [T] and notTopNews [5,4], after fetching [7,6], give
                                // notTopNews [7,6,5,4] and newsData [T,7,6,5,4].
                                notTopNews.addAll(0,newsResouce.data.data);
                                // For categoryId 0 the badge shows unread_num and is hidden when
                                // it is 0, and unreadNum is updated only when the count is
                                // non-zero. Other categories hide the badge and subtract the
                                // fetched items from the counts of the first two fragments.
                                if(categoryId==0){
                                    if(newsResouce.data.unread_num==0){
                                        WokeActivity.instance.imageHomeSearch.setVisibility(View.GONE);
                                    }else{
                                        WokeActivity.instance.imageHomeSearch.setVisibility(View.VISIBLE);
                                        unreadNum=newsResouce.data.unread_num;
                                    }
                                    WokeActivity.instance.imageHomeSearch.setText(String.valueOf(newsResouce.data.unread_num));
                                }else{
                                    WokeActivity.instance.imageHomeSearch.setVisibility(View.GONE);
                                    resetUnreadNum(newsResouce.data.data);
                                }
                                newsData.clear();
                                newsData.addAll(notTopNews);
                                newsData.addAll(0,topNews);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(getContext(),"暂无新消息", Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                        }
                        // Cleared for every result, success or failure, which lets bottom loading
                        // resume.
                        downLock=false;
                    });
                }, 1000);
            });
            recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // While no items are loaded, any scroll-state change runs the full first load
                    // without showing the dialog.
                    if(newsData==null||newsData.size()==0){
                        initData();
                        return;
                    }
                    // A bottom load starts only when no pull-down is pending, none is already
                    // scheduled, and the visible window has reached the end of the content.
                    if(!downLock && !fixScroll && isSlideToBottom(recyclerView)){
                        //上拉
                        fixScroll = true;
                        newsListLay.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The check runs after 800 ms. If a pull-down set downFlag during
                                // that time, the load is skipped and fixScroll is released at
                                // once.
                                if(!downFlag){
                                    //上拉加载
                                    showDialog("加载历史信息，请稍后");
                                    newsListViewModel
                                            .getMatchDownNews(type, categoryId, pageIndex, pageSize, historyStartId)
                                            .observe(FragmentHome.this,newsResouce->{
                                        dismissDialog();
                                        if(newsResouce.status== Status.SUCCESS&&newsResouce.data!=null){
                                            if(newsResouce.data.size()>0){
                                                // The next page starts after the last item received,
                                                // and pageIndex advances. Example: a page of 10
                                                // ending with id 120 sets historyStartId to 120 and
                                                // moves pageIndex from 2 to 3.
                                                historyStartId = newsResouce.data.get(newsResouce.data.size()-1).id;
                                                notTopNews.addAll(newsResouce.data);
                                                // The page is appended to both lists rather than
                                                // rebuilding newsData, which keeps topNews at the
                                                // head and the older items in order.
                                                newsData.addAll(newsResouce.data);
                                                pageIndex++;
                                                adapter.notifyDataSetChanged();
                                                // Scrolls to one position past the first visible
                                                // item recorded in onScrolled before the load.
                                                linearLayoutManager.scrollToPositionWithOffset(firstItemPosition+1,0);
                                            }else{
                                                Toast.makeText(getContext(),"无更多历史消息", Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(getContext(),"连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                        }
                                        // Cleared for any result, so another bottom load can be
                                        // scheduled.
                                        fixScroll = false;
                                    });
                                }else {
                                    fixScroll=false;
                                }
                                // A pull-down therefore suppresses at most one scheduled bottom
                                // load.
                                if(downFlag)downFlag = false;
                            }
                        },800);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    //如果不是线性管理器，则不处理
                    if(!(linearLayoutManager instanceof LinearLayoutManager))return;
                    firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }
            });
        }
    }

    final void initData(){
        // First-load chain. Step one fetches newer items and rebuilds newsData. Step two fetches
        // pinned items and puts them at the head. Step three fetches one older page starting after
        // historyStartId. Each step starts only from inside the previous step's callback, so their
        // results are applied in order.
        newsListViewModel.getMatchUpNews(type, categoryId).observe(FragmentHome.this,newsResource->{
            if(newsResource.status==Status.SUCCESS&&newsResource.data!=null){
                // Set as soon as the first request succeeds, even with no items, so later
                // visibility changes do not reload.
                isDataInitiated=true;
                if(categoryId==0){
                    if(newsResource.data.unread_num==0){
                        WokeActivity.instance.imageHomeSearch.setVisibility(View.GONE);
                    }else{
                        WokeActivity.instance.imageHomeSearch.setVisibility(View.VISIBLE);
                        unreadNum=newsResource.data.unread_num;
                    }
                    WokeActivity.instance.imageHomeSearch.setText(String.valueOf(newsResource.data.unread_num));
                }else{
                    WokeActivity.instance.imageHomeSearch.setVisibility(View.GONE);
                    resetUnreadNum(newsResource.data.data);
                }
                notTopNews.addAll(0,newsResource.data.data);
                newsData.clear();
                newsData.addAll(notTopNews);
                // Taken before the pinned items are inserted, so this is the id of the last
                // non-pinned item. Example: newsData [9,8,7] gives 7.
                if(newsData.size()>0)
                    historyStartId = newsData.get(newsData.size()-1).id;
                // Emptied before the pinned request, so a repeated load does not duplicate pinned
                // items.
                topNews.clear();
                newsListViewModel.getTopNews().observe(FragmentHome.this,newsTopResource->{
                    if(newsTopResource.status==Status.SUCCESS&&newsTopResource.data!=null&&newsTopResource.data.size()>0){
                        for(News item:newsTopResource.data){
                            // Any other type keeps no pinned items.
                            if((type==1&&item.is_talking==0)||(type==2&&item.is_talking==1)) {
                                item.is_top = 1;
                                topNews.add(item);
                            }
                        }
                    }
                    // Runs even if the pinned request failed; topNews is then empty and newsData
                    // is unchanged.
                    newsData.addAll(0,topNews);
                    newsListViewModel.getMatchDownNews(type,categoryId,pageIndex,pageSize,historyStartId)
                            .observe(FragmentHome.this,newsDownResource->{
                        dismissDialog();
                        if(newsDownResource.status==Status.SUCCESS&&newsDownResource.data!=null){
                            if(newsDownResource.data.size()>0){
                                historyStartId = newsDownResource.data.get(newsDownResource.data.size()-1).id;
                                notTopNews.addAll(newsDownResource.data);
                                newsData.addAll(newsDownResource.data);
                                pageIndex++;
                                adapter.notifyDataSetChanged();
                            }else{
                                // An empty older page still notifies the adapter when steps one
                                // and two produced items, so those items appear; only a feed with
                                // no items at all shows the empty toast.
                                if(newsData.size()>0) {
                                    adapter.notifyDataSetChanged();
                                }else{
                                    Toast.makeText(getContext(),"暂无消息", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }else{
                            Toast.makeText(getContext(),"连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                });
            }else{
                dismissDialog();
                Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void loadNewData(){
        showDialog("加载最新消息");
        // Requests newer items with 999 as the count argument. On success it clears unreadNum,
        // hides the badge, and rebuilds newsData the same way a pull-down does.
        newsListViewModel.getMatchUpNewsByNum(999,type,categoryId).observe(FragmentHome.this,newsResource->{
            dismissDialog();
            if(newsResource.status== Status.SUCCESS&&newsResource.data!=null&&newsResource.data!=null) {
                    unreadNum=0;
                    WokeActivity.instance.imageHomeSearch.setVisibility(View.GONE);
                    notTopNews.addAll(0, newsResource.data.data);
                    newsData.clear();
                    newsData.addAll(notTopNews);
                    newsData.addAll(0,topNews);
                    adapter.notifyDataSetChanged();
            }else{
                dismissDialog();
                Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }
                });
    }

    //刷新最新消息
    public void refreshData(){
        showDialog();
        // Same update as a pull-down, but it runs at once, uses the default dialog message, and
        // shows no toast when the status is not SUCCESS.
        newsListViewModel.getMatchUpNews(type, categoryId).observe(FragmentHome.this,newsResource-> {
            dismissDialog();
            if(newsResource.status==Status.SUCCESS) {
                if (newsResource.data != null&&newsResource.data.data.size()>0) {
                    notTopNews.addAll(0, newsResource.data.data);
                    if(categoryId==0){
                        if(newsResource.data.unread_num==0){
                            WokeActivity.instance.imageHomeSearch.setVisibility(View.GONE);
                        }else{
                            WokeActivity.instance.imageHomeSearch.setVisibility(View.VISIBLE);
                            unreadNum=newsResource.data.unread_num;
                        }
                        WokeActivity.instance.imageHomeSearch.setText(String.valueOf(newsResource.data.unread_num));
                    }else{
                        WokeActivity.instance.imageHomeSearch.setVisibility(View.GONE);
                        resetUnreadNum(newsResource.data.data);
                    }
                    newsData.clear();
                    newsData.addAll(notTopNews);
                    newsData.addAll(0, topNews);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), "暂无新消息", Toast.LENGTH_SHORT).show();
                }
            }
            // Scrolls back to the top for every result, including failures.
            linearLayoutManager.scrollToPositionWithOffset(0, 0);
        });
    }

    private void resetUnreadNum(List<News> newsList){
        // Counts the fetched items by is_talking, 0 versus any other value, and subtracts the
        // counts from fragments 0 and 1 of the host's list, casting both to FragmentHome. Example:
        // is_talking values [0,0,1] lower fragment 0 by 2 and fragment 1 by 1. No lower bound is
        // applied.
        int typeZero=0;
        int typeOne=0;
        for(News item : newsList){
            if(item.is_talking==0){
                typeZero++;
            }else{
                typeOne++;
            }
        }
        if(typeZero>0)
            ((FragmentHome)WokeActivity.instance.fragments.get(0)).unreadNum-=typeZero;
        if(typeOne>0)
            ((FragmentHome)WokeActivity.instance.fragments.get(1)).unreadNum-=typeOne;
    }

    //判断是否滑到底部
    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        // True when the visible extent plus the scroll offset reaches the total range. Example:
        // range 3000, extent 800 and offset 2200 give 3000 >= 3000. A list shorter than the view
        // also counts as at the bottom.
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange())
            return true;
        return false;
    }

    private void showDialog(){
        // One ProgressDialog is shared by both showDialog variants. This variant sets its message
        // only when creating it, so text left by showDialog(String) stays.
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this.getContext());
            progressDialog.setMessage("请稍后");
        }

        if (!progressDialog.isShowing()){
            progressDialog.show();
        }

    }

    final void showDialog(String msg){
        if (progressDialog == null){
            progressDialog = new ProgressDialog(this.getContext());
        }
        // The message is replaced on every call. Because the dialog is shown only when hidden,
        // overlapping loads share one dialog and the first dismissDialog hides it.
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()){
            progressDialog.show();
        }

    }

    final void dismissDialog(){
        // Does nothing if the dialog was never created or is already hidden.
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    //删除某条消息
    @Override
    public void onNoneInterestedClick(final int newsId) {
        //dialog弹出框,不感兴趣和举报,需要使用的xml文件
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Builds a dialog with one dislike option and five report buttons that send feedback
        // reason codes 0 to 4 in button order.
        View viewReply = View.inflate(getContext(), R.layout.dialog_none_interested, null);
        builder.setView(viewReply);
        dislike = viewReply.findViewById(R.id.dislike);
        report1 = viewReply.findViewById(R.id.report1);
        report2=viewReply.findViewById(R.id.report2);
        report3=viewReply.findViewById(R.id.report3);
        report4=viewReply.findViewById(R.id.report4);
        report5=viewReply.findViewById(R.id.report5);
        // The shown dialog is kept so that each result callback can close it.
        final AlertDialog dialog = builder.show();
        //标记不再显示
        dislike.setOnClickListener((v)->{
            // On success the item is removed from the adapter's own list and from the lists a
            // refresh rebuilds it from. The loop stops right after the removal, because changing a
            // list during a for-each and then continuing would throw
            // ConcurrentModificationException.
            newsListViewModel.uninsterested(newsId).observe(this,newsResource->{
                if(newsResource.status==Status.SUCCESS) {
                    //删除id为newsId的消息
                    for(News news: adapter.getNews()) {
                        if(news.id==newsId) {
                            adapter.getNews().remove(news);
                            notTopNews.remove(news);
                            topNews.remove(news);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                  Toast.makeText(getContext(), "反馈成功", Toast.LENGTH_SHORT).show();
                }
                // Closed for any result; the success toast appears only on SUCCESS.
                dialog.dismiss();
            });
        });
        report1.setOnClickListener((v)->{
            newsDetailReplyViewModel.feedback(newsId,0).observe(this,newsResource->{
                if(newsResource.status==Status.SUCCESS) {
                  Toast.makeText(getContext(), "举报成功", Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        // The error text is read as a JSON array, and the "message" field of its
                        // first element is shown. Any failure, such as text that is not JSON, an
                        // empty array, a non-object element or a missing key, is caught, and the
                        // raw message is shown instead.
                        JSONArray jsonArray = new JSONArray(newsResource.message);
                        JSONObject obj = (JSONObject) jsonArray.get(0);
                        String message = obj.getString("message");
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), newsResource.message, Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            });
        });
        // Same handling as report1, with reason code 1; report3, report4 and report5 send 2, 3 and
        // 4.
        report2.setOnClickListener((v)-> {
            newsDetailReplyViewModel.feedback(newsId, 1).observe(this, newsResource -> {
                if (newsResource.status == Status.SUCCESS) {
                    Toast.makeText(getContext(), "举报成功", Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        JSONArray jsonArray = new JSONArray(newsResource.message);
                        JSONObject obj = (JSONObject) jsonArray.get(0);
                        String message = obj.getString("message");
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), newsResource.message, Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            });
        });
        report3.setOnClickListener((v)->{
            newsDetailReplyViewModel.feedback(newsId,2).observe(this,newsResource->{
                if(newsResource.status==Status.SUCCESS) {
                    Toast.makeText(getContext(), "举报成功", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(newsResource.message);
                        JSONObject obj = (JSONObject) jsonArray.get(0);
                        String message = obj.getString("message");
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), newsResource.message, Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            });
        });
        report4.setOnClickListener((v)->{
            newsDetailReplyViewModel.feedback(newsId,3).observe(this,newsResource->{
                if(newsResource.status==Status.SUCCESS) {
                    Toast.makeText(getContext(), "举报成功", Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        JSONArray jsonArray = new JSONArray(newsResource.message);
                        JSONObject obj = (JSONObject) jsonArray.get(0);
                        String message = obj.getString("message");
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), newsResource.message, Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            });
        });
        report5.setOnClickListener((v)->{
            newsDetailReplyViewModel.feedback(newsId,4).observe(this,newsResource->{
                if(newsResource.status==Status.SUCCESS) {
                    Toast.makeText(getContext(), "举报成功", Toast.LENGTH_SHORT).show();
                }else {
                    try {
                        JSONArray jsonArray = new JSONArray(newsResource.message);
                        JSONObject obj = (JSONObject) jsonArray.get(0);
                        String message = obj.getString("message");
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), newsResource.message, Toast.LENGTH_SHORT).show();
                    }
                }
                dialog.dismiss();
            });
        });
    }

    @Override
    public void onSupportClick(final int newsId, TextView textView, boolean isSupport) {
        Drawable[] drawables = textView.getCompoundDrawables();
        // The result data is 1 when the item is now liked and 0 when the like was removed; any
        // other value shows a server-error toast. The icon and count change only when the UI state
        // passed in as isSupport disagrees with the result, and the matching News in newsData is
        // updated to match.
        newsDetailReplyViewModel.addNewsSupport(newsId).observe(this,newsResource->{
            if(newsResource.status==Status.SUCCESS) {

                // 代码设置drawable大小时，单位都需要转换成 px (转成int类型)
                int width = (int) (16 * getResources().getDisplayMetrics().density);  //  16dp
                int height = (int) (16 * getResources().getDisplayMetrics().density);    //  16dp
                // setCompoundDrawables uses the drawables' own bounds, so both get an explicit 16
                // dp square. Example: at density 2.0 the side is 32 px.
                Drawable cancelSupportDrawable = ContextCompat.getDrawable(getContext(), R.drawable.woke_reply_fave);
                cancelSupportDrawable.setBounds(0, 0, width, height);
                Drawable faveDrawable = ContextCompat.getDrawable(getContext(), R.drawable.woke_support);
                faveDrawable.setBounds(0, 0, width, height);
                if(newsResource.data==1) {
                    if (!isSupport) {
                        textView.setCompoundDrawables(cancelSupportDrawable, null, null, null);
                        // The count is read back from the TextView, so parseInt throws
                        // NumberFormatException if the text is not a plain integer. Example: "12"
                        // becomes "13".
                        textView.setText("" + (Integer.parseInt(textView.getText().toString()) + 1));
                        //遍历newsList并把id=newsId的News中的is_support置true
                        for (News news:newsData){
                            if(news.id==newsId) {
                                news.is_support=true;
                                news.support_num+=1;
                                break;
                            }
                        }
                    }
                  Toast.makeText(getContext(), "点赞成功", Toast.LENGTH_SHORT).show();
                }else if(newsResource.data==0){
                    // The unlike branch mirrors the like branch: it runs only if the UI showed the
                    // item as liked, and it lowers the count by one.
                    if(isSupport){
                    textView.setCompoundDrawables(faveDrawable,null,null,null);
                    textView.setText(""+(Integer.parseInt(textView.getText().toString())-1));
                    //遍历newsList并把id=newsId的News中的is_support置false
                    for (News news:newsData){
                        if(news.id==newsId) {
                            news.is_support=false;
                            news.support_num-=1;
                            break;
                        }
                    }
                    }
                    Toast.makeText(getContext(), "取消点赞成功", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getContext(), "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * First visible adapter position, refreshed on every onScrolled call and used to place the
     * list after an older page is appended.
     */
    int firstItemPosition;
    /**
     * Created in onCreateView; the bottom load and refreshData scroll through it.
     */
    LinearLayoutManager linearLayoutManager;
    int lastVisibleItem;

    /**
     * Implemented by the host activity so that this fragment can register itself in onStart.
     */
    public interface BackHandlerInterface {

        void setSelectedFragment(FragmentHome backHandlerFragment);
    }

    public boolean onBackPressed() {
        // Always returns false and changes no state.
        return false;
    }
}
