/*
 * Lists either the user's own help posts or their replies of one type, chosen by the "listType"
 * argument, and handles deleting posts, toggling likes and withdrawing replies. onStart registers
 * with the host, fetches both ViewModels and calls initView, which turns off pull-to-refresh,
 * shows the progress dialog and calls loadData. loadData builds a new NewsAdapter or
 * SocialReplyAdapter from the result and sets this fragment as its click listener, so the
 * callbacks below edit newsList or replies in place by position. Each network action shows or
 * hides the one shared ProgressDialog around its observed result.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.NewsAdapter;
import com.velvatro.com.classnote.adapter.woke.SocialReplyAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;

import java.util.List;

import org.json.JSONObject;

/**
 * The three listener interfaces let the adapters built in loadData call back into this fragment
 * for delete, like and withdraw clicks.
 */
public class SocialMyRewardFragment extends Fragment implements NewsAdapter.OnDelClickListener, NewsAdapter.OnSupportClickListener, SocialReplyAdapter.OnWithdrawClickListener {
    SwipeRefreshLayout newsListLay;
    RecyclerView recycleListView;
    private NewsListViewModel newsListViewModel;
    private View view;

    NewsAdapter adapter;
    /**
     * Set from getMyPublishNews; deletes remove from it by adapter position.
     */
    List<News> newsList;

    /**
     * Set from getMyReply; withdrawals and addNewReply change it in place.
     */
    List<Reply> replies;
    SocialReplyAdapter ad;

    /**
     * Read from the "type" argument, default 3, and passed as the type of getMyReply.
     */
    int type;
    int listType;

    NewsDetailReplyViewModel newsDetailReplyViewModel;

    // 加载下一页的位置
    int nextPage = 1;
    int pageSize = 10;

    protected BackHandlerInterface backHandlerInterface;
    private ProgressDialog progressDialog;

    /**
     * Set to true once a post delete succeeds.
     */
    boolean removeOccurred = false;

    public interface BackHandlerInterface {
        void setSelectedFragment(SocialMyRewardFragment backHandledFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host check throws before any arguments are read.
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getActivity();
        }

        Bundle bundle = getArguments();
        type = bundle.getInt("type", 3);
        listType = bundle.getInt("listType", 999);  //999为我的发布 其他为我的回复中对应类型的列表
    }

    /**
     * Called from onStart, so each start shows the dialog again and reloads the list.
     */
    private void initView() {
        // 初始化RecycleView
        recycleListView = view.findViewById(R.id.newsList);
        newsListLay = view.findViewById(R.id.newsListLay);

        // 不允许下拉刷新
        newsListLay.setEnabled(false);
        LinearLayoutManager ll = new LinearLayoutManager(getActivity());
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        recycleListView.setLayoutManager(ll);

        // 绑定加载进度条
        showDialog();
        loadData();
    }

    /**
     * listType 999 loads the user's posts, and any other value loads the replies of that type,
     * asking for page 1 with up to 999 items.
     */
    private void loadData() {
        // 拉取数据
        if (listType == 999) {
            // Observed with the fragment as owner, like the other calls here, so this observer
            // follows the fragment's lifecycle.
            newsListViewModel.getMyPublishNews(3).observe(SocialMyRewardFragment.this, resources -> {
                // 获取资源完成，隐藏进度
                dismissDialog();
                // This branch checks only for null data, not the status; the dialog is already
                // hidden, and an earlier adapter stays in place.
                if (resources.data == null) {
                    return;
                }

                newsList = resources.data;
                // A new adapter is built on each load and given newsList, the same list that
                // deletes later edit.
                adapter = new NewsAdapter(getActivity(), newsList, false);
                adapter.onDelClickListener = SocialMyRewardFragment.this;
                adapter.onSupportClickListener = SocialMyRewardFragment.this;
                recycleListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            });
        } else {
            // 拉取数据
            newsDetailReplyViewModel.getMyReply(listType, type, 1, 999, "news_title,category_list").observe(SocialMyRewardFragment.this, resources -> {
                // 获取资源完成，隐藏进度
                dismissDialog();
                // 成功加载最新数据
                if (resources.status == Status.SUCCESS && resources.data != null) {
                    // On failure, replies keeps its previous value and the toast is the only
                    // feedback.
                    replies = resources.data;

                    // Withdraw clicks from this adapter come back to onWithdrawClick.
                    ad = new SocialReplyAdapter(getContext(), replies);
                    ad.onWithdrawClickListener = SocialMyRewardFragment.this;

                    recycleListView.setAdapter(ad);
                    ad.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        backHandlerInterface.setSelectedFragment(this);

        // Obtained here and not in onCreate, but before initView, because loadData uses both.
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);

        initView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is only inflated here; initView runs later, from onStart.
        view = inflater.inflate(R.layout.social_fragment_user_news_list, container, false);

        // 阻止事件穿透
        view.setClickable(true);

        // The view is set clickable so touches do not pass through to views beneath it.
        return view;
    }

    /**
     * Reuses one ProgressDialog and shows it only if it is not already showing.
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
     * Does nothing when the dialog was never created or is not showing.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Puts the reply first and redraws; replies and ad must already be set by a successful reply
     * load.
     */
    public void addNewReply(Reply r) {
        replies.add(0, r);
        ad.notifyDataSetChanged();
    }

    /**
     * Deletes the post on the server, and removes it from the list only after success.
     */
    @Override
    public void onDelClick(int position, int id) {
        // 显示进度先
        showDialog();

        // 拉取数据
        newsListViewModel.delMyPublishNews(id).observe(SocialMyRewardFragment.this, resources -> {
            // 获取资源完成，隐藏进度
            dismissDialog();
            // 成功加载最新数据
            if (resources.status == Status.SUCCESS) {
                removeOccurred = true;
                //显示成功删除信息
                newsList.remove(position);
                // Removal is announced, then the items after it rebind with their new positions;
                // with 5 posts, deleting at 1 leaves 4 and rebinds positions 1 to 3.
                adapter.notifyItemRemoved(position);
                int itemCount = newsList.size();
                adapter.notifyItemRangeChanged(position, itemCount - position);
                Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // The error text may be JSON with a "message" field; when parsing fails, the
                    // raw text is shown.
                    JSONObject jsonObj = new JSONObject(resources.message);
                    String message = jsonObj.getString("message");
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getActivity(), resources.message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onSupportClick(int id, TextView sender, boolean flag) {
        newsDetailReplyViewModel.addNewsSupport(id).observe(SocialMyRewardFragment.this, resources -> {
            // 成功获取资源
            if (resources.status == Status.SUCCESS) {
                // 点赞
                final float scale = getResources().getDisplayMetrics().density;
                // The like icon is 16dp in pixels; a density of 2.0 gives 32.
                int size = (int) (scale * 16f);

                // 已点赞设置为实心
                Drawable supported = getResources().getDrawable(R.drawable.woke_reply_fave);
                supported.setBounds(0, 0, size, size);

                // 未点赞设置为空心
                Drawable support = getResources().getDrawable(R.drawable.woke_support);
                support.setBounds(0, 0, size, size);

                // 1 means the post is now liked and 0 means unliked; the count is read back from
                // the sender's own text, so that text must hold an integer.
                if (resources.data == 1) {
                    sender.setCompoundDrawables(supported, null, null, null);
                    sender.setText("" + (Integer.parseInt(sender.getText().toString()) + 1));
                    Toast.makeText(getActivity(), "点赞成功", Toast.LENGTH_SHORT).show();
                } else if (resources.data == 0) {
                    sender.setCompoundDrawables(support, null, null, null);
                    sender.setText("" + (Integer.parseInt(sender.getText().toString()) - 1));
                    Toast.makeText(getActivity(), "取消点赞成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "服务器异常", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * First fetches the help post; a nonzero help_end_time means it is closed, and the reply
     * cannot be withdrawn.
     */
    @Override
    public void onWithdrawClick(int position, int id, int helpId) {
        // 显示进度先
        showDialog();

        // 拉取数据
        newsDetailReplyViewModel.getNewsDetail(helpId).observe(SocialMyRewardFragment.this, resources -> {
            // 成功获取资源
            if (resources.status == Status.SUCCESS && resources.data.help_end_time != 0) {
                // 取消进度
                dismissDialog();

                // Closed post: the dialog is hidden and nothing is deleted.
                Toast.makeText(getContext(), "求助已结贴，无法撤回回复！", Toast.LENGTH_SHORT).show();
            } else if (resources.status != Status.SUCCESS) {
                // Request failure: the dialog is hidden, and no confirmation is shown.
                dismissDialog();
                Toast.makeText(getContext(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            } else {
                // 弹出提示框
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                // The progress dialog stays up while this confirmation is open, and each button
                // path hides it.
                builder.setMessage("确定撤回该条回复吗？");
                builder.setTitle("提示");
                // Confirm deletes the reply, and its result callback hides the progress dialog.
                builder.setPositiveButton("确认",
                        (dialog, which) -> {
                            newsDetailReplyViewModel.delReply(id).observe(SocialMyRewardFragment.this, r -> {
                                // 获取资源完成，隐藏进度
                                dismissDialog();
                                // 成功加载最新数据
                                if (r.status == Status.SUCCESS) {
                                    //显示成功删除信息
                                    replies.remove(position);
                                    // Same removal-then-rebind order as onDelClick, so later
                                    // replies keep correct positions.
                                    ad.notifyItemRemoved(position);
                                    int itemCount = replies.size();
                                    ad.notifyItemRangeChanged(position, itemCount - position);
                                    Toast.makeText(getContext(), "撤回成功", Toast.LENGTH_SHORT).show();
                                } else {
                                    try {
                                        // The error text may be JSON with a "message" field, with
                                        // the raw text as the fallback.
                                        JSONObject jsonObj = new JSONObject(r.message);
                                        String message = jsonObj.getString("message");
                                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                                    } catch (Exception e) {
                                        Toast.makeText(getContext(), r.message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        });
                // Cancel closes the confirmation and hides the progress dialog without deleting
                // anything.
                builder.setNegativeButton("取消",
                        (dialog, which) -> {
                            dialog.dismiss();
                            dismissDialog();
                        });
                AlertDialog dialog = builder.create();
                // Touching outside does not close the dialog, so one of the two buttons must run
                // and hide the progress dialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });


    }

    /**
     * Always returns false, so the host handles back presses itself.
     */
    public boolean onBackPressed() {
        return false;
    }

}
