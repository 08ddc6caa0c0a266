/*
 * Shows a pull-to-refresh list of help posts, limited to a map rectangle when the arguments ask
 * for one. onCreate turns the two corner points into comma-joined longitude and latitude strings
 * that every request reuses. onCreateView inflates the layout, and initView wires the list, starts
 * the first load and installs the refresh and scroll listeners. getMatchUpNews fetches the newest
 * posts, and getMatchDownNews pages older ones after historyStartId. newsData backs the adapter
 * and is rebuilt from topNews and notTopNews, while downLock, fixScroll, downFlag and loadingData
 * keep refreshing, paging and the initial load apart.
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
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.ArrayList;
import java.util.List;

public class SocialMapAskHelpFragment extends Fragment {
    public SwipeRefreshLayout newsListLay;
    RecyclerView recycleListView;
    private View view;

    NewsAdapter adapter;

    int categoryId;
    /**
     * Passed unchanged as the type of both the newest-posts query and the history query.
     */
    int type = 3;
    /**
     * Read from the "type" argument: 1 bounds the query by the two corner points, and any other
     * value fetches everything.
     */
    int areaType;

    /**
     * Two comma-joined values, left corner first, or both empty when there is no bound.
     */
    String longitudes;
    String latitudes;

    NewsListViewModel newsListViewModel;
    NewsDetailReplyViewModel newsDetailReplyViewModel;

    /**
     * Refreshed by onScrolled on every scroll; after a history page is appended, the list jumps to
     * one past this position.
     */
    int firstItemPosition;

    /**
     * The host activity, cast in onCreate; onStart registers this fragment with it.
     */
    protected BackHandlerInterface backHandlerInterface;
    private ProgressDialog progressDialog;

    // 加载下一页的位置
    int nextPage = 1;
    public int pageIndex = 1;   //历史信息当前页面
    public int pageSize = 10;  //历史信息每次加载条数
    /**
     * Cursor for getMatchDownNews, holding the id of the oldest post loaded so far; it starts at
     * 0.
     */
    public int historyStartId = 0;
    /**
     * Set by a pull refresh; a bottom load already waiting sees it, skips its request and clears
     * it.
     */
    Boolean downFlag = false;
    /**
     * True from the start of a pull refresh until its result arrives, and scroll paging is ignored
     * meanwhile.
     */
    Boolean downLock = false;
    /**
     * True while a bottom load is scheduled or in flight, so further scroll-state changes do not
     * queue a second one.
     */
    Boolean fixScroll = false;
    /**
     * True only between the start of loadData and the end or failure of its request chain.
     */
    boolean loadingData = false;

    // 请求获取的消息信息
    public List<News> newsData = new ArrayList<>();

    /**
     * notTopNews keeps every fetched post in order, and newsData is rebuilt as topNews followed by
     * notTopNews.
     */
    public List<News> notTopNews = new ArrayList<>();
    public List<News> topNews = new ArrayList<>();

    public interface BackHandlerInterface {
        void setSelectedFragment(SocialMapAskHelpFragment backHandledFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host check runs first and throws, so no arguments are read for a host that does not
        // implement the interface.
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getActivity();
            Bundle bundle = getArguments();
            // A missing "type" key defaults to 1, which means a bounded search.
            areaType = bundle.getInt("type", 1);  //1为一定范围内 其他为全部范围内
            if (areaType == 1) {  //一定范围内
                LatLng topLatLng = bundle.getParcelable("left");
                LatLng bottomLatLng = bundle.getParcelable("right");
                if (topLatLng == null || bottomLatLng == null) {
                    longitudes = "";
                    latitudes = "";
                    // With either corner missing, the bound falls back to empty strings, and the
                    // user is told all posts are shown.
                    Toast.makeText(getContext(), "范围获取失败，已获取所有求助！", Toast.LENGTH_SHORT).show();
                } else {
                    // Left longitude 116.3 and right longitude 116.5 give "116.3,116.5"; the
                    // latitudes are joined in the same left-then-right order.
                    longitudes = topLatLng.longitude + "," + bottomLatLng.longitude;
                    latitudes = topLatLng.latitude + "," + bottomLatLng.latitude;
                }
            } else {  //全部范围内
                longitudes = "";
                latitudes = "";
            }
        }
        // Both ViewModels are scoped to this fragment and must exist before onCreateView calls
        // initView, which calls loadData.
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
    }

    /**
     * Needs the inflated view, so it runs from onCreateView once that view exists.
     */
    private void initView() {
        // 初始化RecycleView
        recycleListView = view.findViewById(R.id.newsList);
        newsListLay = view.findViewById(R.id.newsListLay);
        LinearLayoutManager ll = new LinearLayoutManager(getActivity());
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(ll);

        // 绑定加载进度条
        showDialog();

        // The adapter is given newsData itself, so later edits to that list appear after
        // notifyDataSetChanged; the progress dialog shown just above is dismissed by loadData's
        // callbacks.
        adapter = new NewsAdapter(getActivity(), newsData, false);
        recycleListView.setAdapter(adapter);
        loadData();

        newsListLay.setOnRefreshListener(() -> {
            // With nothing loaded yet, a pull runs the full initial load, unless one is still
            // running, instead of a top-only fetch, and the spinner is stopped at once.
            if (newsData == null || newsData.size() == 0) {
                if (!loadingData) loadData();
                newsListLay.setRefreshing(false);
                return;
            }

            // 刷新锁，不执行其他事件
            downFlag = true;
            // downFlag cancels any bottom load already waiting, and downLock blocks new ones until
            // this refresh returns.
            downLock = true;
            newsListLay.setRefreshing(true);

            // 获取新信息
            newsListLay.postDelayed(() -> {
                // After a 1000 ms delay the spinner is stopped first, then the newest pageSize
                // posts for the same area are requested.
                newsListLay.setRefreshing(false);
                newsListViewModel.getMatchUpNews(pageSize, type, categoryId, longitudes, latitudes).observe(SocialMapAskHelpFragment.this, resources -> {
                    // 成功加载最新数据
                    if (resources.status == Status.SUCCESS) {
                        if (resources.data != null && resources.data.data.size() > 0) {
                            // New posts go to the front of notTopNews; with 20 held and 3 new, it
                            // holds 23, and newsData is rebuilt to match.
                            notTopNews.addAll(0, resources.data.data);

                            newsData.clear();
                            newsData.addAll(notTopNews);
                            newsData.addAll(0, topNews);

                            // 适配器更新刷新内容
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getContext(), "暂无新消息", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }

                    // Released on every outcome, failures included, so paging works again
                    // afterwards.
                    downLock = false;
                });
            }, 1000);
        });

        recycleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll on an empty list retries the initial load unless one is still running.
                if (newsData == null || newsData.size() == 0) {
                    if (!loadingData) loadData();
                    return;
                }
                // No paging while a refresh is running or another bottom load is pending.
                if (downLock || fixScroll) {
                    return;
                }
                if (isSlideToBottom(recyclerView)) {
                    // Set before the 800 ms delay, so repeated scroll-state changes at the bottom
                    // schedule just one load.
                    fixScroll = true;

                    newsListLay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!downFlag) {
                                showDialog("加载历史信息，请稍后");
                                newsListViewModel.getMatchDownNews(type, categoryId, pageIndex, pageSize, historyStartId, longitudes, latitudes).observe(SocialMapAskHelpFragment.this, resources -> {
                                    dismissDialog();
                                    if (resources.status == Status.SUCCESS && resources.data != null) {
                                        if (resources.data.size() > 0) {
                                            // Moves the cursor to the oldest post of this page, so
                                            // the next request continues after it.
                                            historyStartId = resources.data.get(resources.data.size() - 1).id;
                                            notTopNews.addAll(resources.data);
                                            newsData.addAll(resources.data);
                                            // pageIndex is sent with each history request and
                                            // counts the pages appended.
                                            pageIndex++;

                                            // 适配器更新刷新内容
                                            adapter.notifyDataSetChanged();
                                            // Keeps the view near where the user was instead of
                                            // leaving it at the new bottom.
                                            ll.scrollToPositionWithOffset(firstItemPosition + 1, 0);
                                        } else {
                                            Toast.makeText(getContext(), "无更多历史消息", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(getContext(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                                    }

                                    fixScroll = false;
                                });
                            } else {
                                // A refresh has taken over, so the bottom load is dropped and
                                // paging is unlocked.
                                fixScroll = false;
                            }
                            // Cleared whether or not this load ran, so the next bottom load is not
                            // skipped.
                            if (downFlag) downFlag = false;
                        }
                    }, 800);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (ll instanceof LinearLayoutManager) {
                    // Recorded for the jump made after a history page is appended.
                    firstItemPosition = ll.findFirstVisibleItemPosition();//第一个可见的item
                }

            }
        });
    }

    /**
     * Chains two requests: the newest posts, then the first history page after the oldest of them.
     * The dialog and loadingData are cleared only when the chain ends or the first request fails.
     */
    final void loadData() {
        loadingData = true;
        newsListViewModel.getMatchUpNews(pageSize, type, categoryId, longitudes, latitudes).observe(this, resources -> {
            if (resources.status == Status.SUCCESS && resources.data != null) {
                // The newest posts go to the front of notTopNews, and newsData is rebuilt from it
                // before any history is added.
                notTopNews.addAll(0, resources.data.data);
                newsData.clear();
                newsData.addAll(notTopNews);
                if (newsData.size() > 0) {
                    // The history cursor starts at the oldest of the newest posts; with none
                    // returned, it keeps its earlier value.
                    historyStartId = newsData.get(newsData.size() - 1).id;
                }
                newsListViewModel.getMatchDownNews(type, categoryId, pageIndex, pageSize, historyStartId, longitudes, latitudes).observe(SocialMapAskHelpFragment.this, data -> {
                    dismissDialog();
                    loadingData = false;
                    if (data.status == Status.SUCCESS && data.data != null) {
                        if (data.data.size() > 0) {
                            historyStartId = data.data.get(data.data.size() - 1).id;
                            notTopNews.addAll(data.data);
                            newsData.addAll(data.data);
                            pageIndex++;
                            // 适配器更新刷新内容
                            adapter.notifyDataSetChanged();
                        } else if (newsData.size() > 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getContext(), "暂无消息", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                dismissDialog();
                loadingData = false;
                Toast.makeText(getContext(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on every start, so the host always holds the fragment that is currently
        // shown.
        backHandlerInterface.setSelectedFragment(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.social_fragment_user_news_list, container, false);

        initView();
        return view;
    }

    /**
     * The bottom is reached when extent plus offset reaches the range; extent 800 and offset 1200
     * against range 2000 gives true. A null view gives false.
     */
    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) return false;
        return recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset() >= recyclerView.computeVerticalScrollRange();
    }

    /**
     * Reuses one ProgressDialog; the default message is set only when the dialog is created here,
     * so a message set earlier by showDialog(String) stays.
     */
    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Unlike the no-argument version, this one replaces the message every time.
     */
    final void showDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never created or is already hidden.
     */
    final void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Always returns false, so the host handles back presses itself.
     */
    public boolean onBackPressed() {
        return false;
    }

}
