/*
 * Loads one user's posts of one type through NewsListViewModel.getMyPublishNews and shows them in
 * a vertical list. onCreate requires the host activity to implement BackHandlerInterface and reads
 * the userID and type arguments. onStart registers with the host, fetches the view models and then
 * builds the list, which starts a load behind a progress dialog. Pull-to-refresh is off; a scroll
 * while the list is empty starts the load again. Each successful result replaces the list contents
 * and the adapter.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.ArrayList;
import java.util.List;

public class SocialUserPublishFragment extends Fragment {
    public interface BackHandlerInterface {
        void setSelectedFragment(SocialUserPublishFragment selectedFragment);
    }

    protected BackHandlerInterface backHandlerInterface;
    public SwipeRefreshLayout newsListLay;
    RecyclerView recycleListView;
    NewsAdapter adapter;
    private View view;
    /**
     * 1 news;
     * 2 small talks;
     * 3 help requests
     */
    int type;
    /**
     * latest_news_id holds the id of the last item from the most recent successful load; it stays
     * 0 until one arrives.
     */
    int nextPage = 1;
    int latest_news_id = 0;
    List<News> newsList = new ArrayList<>();
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    private NewsListViewModel newsListViewModel;
    private LiveData<?> publishNewsLiveData;

    int userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checking here makes a host of the wrong type fail when the fragment is created, before
        // onStart uses the field.
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getActivity();
        }
        Bundle bundle = getArguments();
        // Arguments must have been set, since getArguments() would otherwise return null. Missing
        // keys fall back to type 1 and userId 0.
        type = bundle.getInt("type",1);
        userId = bundle.getInt("userID",0);
    }

    private void initView() {
        newsListLay = (SwipeRefreshLayout) view.findViewById(R.id.newsListLay);
        recycleListView = (RecyclerView) view.findViewById(R.id.newsList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(OrientationHelper.VERTICAL);
        recycleListView.setLayoutManager(layoutManager);

        // The dialog is dismissed on the first result that arrives, whatever its status.
        showDialog();
        loadData();

        newsListLay.setEnabled(false);
        recycleListView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state while nothing is loaded starts a new load.
                // trackPublishNews drops the observers of the previous request, so earlier
                // requests no longer update the list.
                if (newsList == null || newsList.size() == 0)
                    loadData();
            }
        });
    }

    private void loadData() {
        // The observer is bound to the fragment's lifecycle, and each call replaces the previous
        // one, so an update is handled once.
        trackPublishNews(newsListViewModel.getMyPublishNews(userId,type)).observe(this, newsListLiveResource -> {
            // The dialog is dismissed for every update, including failures.
            dismissDialog();

            // A failed, null or empty result leaves the current list and adapter unchanged. If no
            // load has succeeded yet, the adapter stays null.
            if (newsListLiveResource.status != Status.SUCCESS || newsListLiveResource.data == null || newsListLiveResource.data.size() <= 0) {
                return;
            }
            newsList.clear();
            newsList.addAll(newsListLiveResource.data);
            adapter = new NewsAdapter(getActivity(), newsList, false);
            recycleListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // The check above guarantees at least one item, so size() - 1 is a valid index.
            latest_news_id = newsList.get(newsList.size() - 1).id;
        });
    }

    /**
     * Removes this fragment's observers from the previous LiveData and keeps the new one,
     * returning it with the caller's type.
     */
    private <T> LiveData<T> trackPublishNews(LiveData<T> data) {
        if (publishNewsLiveData != null) {
            publishNewsLiveData.removeObservers(this);
        }
        publishNewsLiveData = data;
        return data;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Registers on every start, so the host sends back presses to the fragment that started
        // most recently.
        backHandlerInterface.setSelectedFragment(this);

        // The view models must exist before initView, because initView calls loadData, which uses
        // newsListViewModel.
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);

        // Runs on every onStart, so each return to the started state shows the dialog and loads
        // again.
        initView();
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.social_fragment_user_news_list, container, false);
        return view;
    }

    /**
     * Always false, so the host falls through to its default back handling.
     */
    public boolean onBackPressed() {
        return false;
    }

    ///////////////////////////////progressbar/////////////////////////////
    private ProgressDialog progressDialog;
    private void showDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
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
}
