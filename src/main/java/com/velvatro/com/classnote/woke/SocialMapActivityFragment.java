/*
 * Shows a vertical list of news items loaded through NewsListViewModel, optionally limited to a
 * map rectangle passed in the fragment arguments. onCreate turns that rectangle into comma-joined
 * longitude and latitude strings, and onCreateView runs initView, which binds the adapter to
 * newsData and calls loadData. loadData fetches newer items and then one page of older ones. After
 * that, a pull-to-refresh prepends newer items and reaching the bottom appends the next older
 * page. The flags downFlag, downLock, fixScroll and loadingData decide which of these requests may
 * start, and one shared ProgressDialog shows while loading.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.ArrayList;
import java.util.List;

public class SocialMapActivityFragment extends Fragment {
    private View view;
    RecyclerView recycleListView;
    public SwipeRefreshLayout newsListLay;
    /**
     * Category type sent as the first filter to both the newer and the older request.
     */
    int type = 4;
    NewsListViewModel newsListViewModel;
    int nextPage = 1;
    NewsAdapter adapter;
    /**
     * Page number for older-item requests; starts at 1 and rises by one only after a page returns
     * items, so an empty page is asked for again next time.
     */
    public int pageIndex = 1;
    public int pageSize = 10;
    /**
     * Id of the last item loaded, sent as the cursor with each older-page request and updated from
     * the last item of every non-empty result.
     */
    public int historyStartId = 0;
    /**
     * Set by a pull-to-refresh so the next bottom check skips one history fetch; that check's
     * delayed task clears it.
     */
    Boolean downFlag = false;
    /**
     * True from the start of a refresh until its response arrives; while set, reaching the bottom
     * starts no history fetch.
     */
    Boolean downLock = false;
    /**
     * True while a bottom load is queued or in flight, so further scroll-state changes don't queue
     * another.
     */
    Boolean fixScroll = false;
    /**
     * Stops refresh or scroll from starting loadData again while the initial load is still
     * running.
     */
    boolean loadingData = false;
    public interface BackHandlerInterface {
        void setSelectedFragment(SocialMapActivityFragment backHandledFragment);
    }
    /**
     * Handed to the adapter and only mutated in place here, each change followed by
     * notifyDataSetChanged.
     */
    public List<News> newsData = new ArrayList<>();
    /**
     * Newer items are prepended and older pages appended; refresh rebuilds newsData from it.
     */
    public List<News> notTopNews = new ArrayList<>();
    public List<News> topNews = new ArrayList<>();
    int categoryId;
    /**
     * First visible row, kept by onScrolled and used to place the view after an older page is
     * appended.
     */
    int firstItemPosition;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStart calls the host through this reference, so a host that does not implement the
        // interface fails here with ClassCastException.
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getActivity();
        }
        Bundle bundle = getArguments();
        // Area type defaults to 1 when absent, and only 1 limits requests to a rectangle. Example:
        // left (116.3, 39.9) and right (116.5, 40.0) give longitudes "116.3,116.5" and latitudes
        // "39.9,40.0".
        areaType = bundle.getInt("type",1);
        if (areaType == 1){
            LatLng left = bundle.getParcelable("left");
            LatLng right = bundle.getParcelable("right");
            if (left != null && right != null) {
                longitudes = left.longitude + "," + right.longitude;
                latitudes = left.latitude + "," + right.latitude;
            } else{
                // Missing corners fall back to the same empty strings as a non-area type, with a
                // toast to the user.
                longitudes = "";
                latitudes = "";
                Toast.makeText(getContext(),"范围获取失败，已获取所有求助！",Toast.LENGTH_SHORT).show();
            }
        } else{
            longitudes = "";
            latitudes = "";
        }

        //实例化viewModel
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
    }

    int areaType;
    String longitudes;
    String latitudes;
    protected BackHandlerInterface backHandlerInterface;

    /**
     * Needs view to be inflated already; it shows the dialog and starts the first load before any
     * listener is attached.
     */
    private void initView(){
        recycleListView = view.findViewById(R.id.newsList);
        newsListLay = view.findViewById(R.id.newsListLay);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(linearLayoutManager);
        showDialog();
        adapter = new NewsAdapter(getActivity(),newsData,false);
        recycleListView.setAdapter(adapter);
        loadData();

        //下拉刷新事件
        newsListLay.setOnRefreshListener(() -> {
            // With nothing loaded yet, a pull performs the full initial load, unless one is still
            // running, instead of fetching only newer items.
            if(newsData==null || newsData.size()==0){
                if(!loadingData) loadData();
                newsListLay.setRefreshing(false);
                return;
            }
            // downFlag makes the next bottom check skip one history fetch, and downLock blocks new
            // ones until the response below clears it.
            downFlag = true;
            downLock = true;
            newsListLay.setRefreshing(true);
            // The spinner stops after a fixed 1000 ms, before the request is sent, so it does not
            // track the request.
            newsListLay.postDelayed(() -> {
                newsListLay.setRefreshing(false);
                newsListViewModel.getMatchUpNews(pageSize, type,categoryId,longitudes,latitudes).observe(this, resource -> {
                    if(resource.status == Status.SUCCESS){
                        if(null!=resource.data && resource.data.data.size()>0){
                            // New items go to the front of notTopNews, then newsData is rebuilt
                            // with topNews ahead of them.
                            notTopNews.addAll(0,resource.data.data);
                            newsData.clear();
                            newsData.addAll(notTopNews);
                            newsData.addAll(0,topNews);
                            adapter.notifyDataSetChanged();
                        } else{
                            Toast.makeText(getContext(),"暂无新消息",Toast.LENGTH_SHORT).show();
                        }
                    } else{
                        Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                    }
                    // Cleared on success, empty result and failure alike, so bottom loads resume
                    // whatever the outcome.
                    downLock = false;
                });
            }, 1000);
        });

        //滑动事件
        recycleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // An empty list at any scroll state change retries the initial load, unless one is
                // still running.
                if(newsData==null || newsData.size()==0){
                    if(!loadingData) loadData();
                    return;
                }
                //超出底部才加载数据
                if(!downLock && !fixScroll && isSlideToBottom(recyclerView)){
                    fixScroll = true;
                    newsListLay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If a refresh happened since the last check, this round fetches
                            // nothing and only releases fixScroll.
                            if(!downFlag){
                                showDialog("加载历史信息，请稍后");
                                newsListViewModel.getMatchDownNews(type, categoryId, pageIndex, pageSize, historyStartId, longitudes,latitudes).observe(SocialMapActivityFragment.this, resource -> {
                                    dismissDialog();
                                    if(resource.status == Status.SUCCESS && resource.data!=null){
                                        if(resource.data.size()>0){
                                            historyStartId =  resource.data.get(resource.data.size()-1).id;
                                            notTopNews.addAll(resource.data);
                                            newsData.addAll(resource.data);
                                            pageIndex ++;
                                            adapter.notifyDataSetChanged();
                                            // Puts the row after the previously first visible one
                                            // at the top of the list.
                                            linearLayoutManager.scrollToPositionWithOffset(firstItemPosition+1,0);
                                        }else{
                                            Toast.makeText(getContext(),"无更多历史消息",Toast.LENGTH_SHORT).show();
                                        }
                                    }else{
                                        Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                                    }
                                    fixScroll = false;
                                });
                            } else{
                                fixScroll = false;
                            }
                            // downFlag is used up here, so only the first bottom check after a
                            // refresh is skipped.
                            if(downFlag){
                                downFlag = false;
                            }
                        }
                    }, 800);

                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(linearLayoutManager instanceof LinearLayoutManager){
                    firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                }

            }
        });
    }

    /**
     * Sets loadingData before the first request and clears it only when the second response, or
     * the first one's failure, arrives. Example: newer items ending with id 41 set historyStartId
     * to 41 for the older request; if that returns items ending with id 31, historyStartId becomes
     * 31 and pageIndex becomes 2.
     */
    final void loadData(){
        loadingData = true;
        newsListViewModel.getMatchUpNews(pageSize, type,categoryId,longitudes,latitudes).observe(this, resource -> {
            if(resource.status == Status.SUCCESS && resource.data!=null){
                notTopNews.addAll(0,resource.data.data);
                newsData.clear();
                newsData.addAll(notTopNews);
                if(newsData.size()>0){
                    historyStartId =  newsData.get(newsData.size()-1).id;
                }
                // The older page is requested only after the newer one succeeds, because it needs
                // the cursor taken from that result.
                newsListViewModel.getMatchDownNews(type, categoryId, pageIndex, pageSize, historyStartId,longitudes,latitudes).observe(this, resource1 -> {
                    dismissDialog();
                    loadingData = false;
                    if(resource1.status == Status.SUCCESS && resource1.data!=null){
                        if(resource1.data.size()>0){
                            historyStartId =  resource1.data.get(resource1.data.size()-1).id;
                            notTopNews.addAll(resource1.data);
                            newsData.addAll(resource1.data);
                            pageIndex ++;
                            adapter.notifyDataSetChanged();
                        }else if(newsData.size()>0){
                            adapter.notifyDataSetChanged();
                        } else{
                            Toast.makeText(getContext(),"暂无消息",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // The second request never starts on this path, so the dialog and loadingData are
                // reset here.
                dismissDialog();
                loadingData = false;
                Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers this fragment with the host again on every start.
        backHandlerInterface.setSelectedFragment(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.social_fragment_user_news_list, container,false);
        // A clickable root consumes touches, so they don't reach views underneath.
        view.setClickable(true);
        initView();
        return view;
    }
    /**
     * Returns false in every case.
     */
    public boolean onBackPressed() {
        return false;
    }


    /**
     * Example: range 2000, extent 800 and offset 1200 give 2000 >= 2000, so true. Content shorter
     * than the view has extent equal to range at offset 0, so it also counts as the bottom.
     */
    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        if (recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange())
            return true;
        return false;
    }

    private ProgressDialog progressDialog;
    /**
     * Creates the shared dialog lazily with a default message; the message is set only on
     * creation, so text from an earlier showDialog(String) stays.
     */
    private void showDialog(){
        if(progressDialog==null){
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("请稍后");
        }
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    final void showDialog(String msg){
        if(progressDialog==null){
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setMessage(msg);
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }
    /**
     * Does nothing when no dialog exists or it is hidden, so every response path can call it.
     */
    final void dismissDialog(){
        if(progressDialog!=null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

}
