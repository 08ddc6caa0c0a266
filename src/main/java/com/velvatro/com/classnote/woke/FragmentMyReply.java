/*
 * Lists the current user's replies and lets each one be withdrawn. The fragment needs a host
 * implementing BackHandlerInterface and reads the reply type from its arguments in onCreate; each
 * onStart asks NewsDetailReplyViewModel for the replies with fixed extra arguments and builds a
 * MyReplyAdapter over the result. The adapter reports delete clicks back here, and a confirmed
 * delete calls delReply and removes the row from the replies list in place. showDialog and
 * dismissDialog wrap each network wait in one reused progress dialog.
 */
package com.velvatro.com.classnote.woke;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.MyReplyAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;

import java.util.List;

import org.json.JSONObject;

public class FragmentMyReply extends Fragment implements  MyReplyAdapter.OnDelClickListener{
    /**
     * Defaults to 2 when the arguments have no "type" entry; sent as the first argument of
     * getMyReply.
     */
    int type;
    /**
     * Null until the first successful load in onStart; handed to the adapter then, after which
     * onDelClick and addNewReply change it in place and notify ad.
     */
    List<Reply>replies;
    MyReplyAdapter ad;
    RecyclerView  recycleView;
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    private ProgressDialog progressDialog;

    /**
     * Helper interface to indicate in the hosting activity if this fragment was selected
     */
    protected BackHandlerInterface backHandlerInterface;

    private boolean mHandledPress = false;
    private View view;
    /**
     * Starts at 0 and is not changed in this class; sent as the second argument of getMyReply.
     */
    int newsType = 0 ;


    /* *
     * When creating, read the reply type from the arguments.
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // the hosting activity must implement BackHandlerInterface
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {

            backHandlerInterface = (BackHandlerInterface) getActivity();
        }
        type =  getArguments().getInt("type",2);
    }
    /**
     * Runs from onStart, after onCreateView has stored view, so findViewById has a layout to
     * search.
     */
    private void initView(){

        recycleView = view.findViewById(R.id.replies);
    }

    @Override
    public void onStart() {
        super.onStart();

        // hosting activity notification that this fragment is now visible
        // again
        backHandlerInterface.setSelectedFragment(this);
        // Scoped to this fragment, so later onStart calls get the same view model instance back.
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);
        initView();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleView.setLayoutManager(layoutManager);
        // A new observer is registered on every onStart with this fragment as lifecycle owner; a
        // non-success status or null data shows the connection-failure toast and leaves the list
        // as it was.
        newsDetailReplyViewModel.getMyReply(type, newsType,1,999,"news_title,category_list").observe(this, resource -> {
            if (resource.status == Status.SUCCESS&&resource.data!=null) {
                replies = resource.data;
                // Each successful load builds a fresh adapter over the new list, replacing any
                // earlier one.
                ad = new MyReplyAdapter(getContext(),replies);
                // Routes the adapter's delete clicks to onDelClick below.
                ad.onDelClickListener=this;
                recycleView.setAdapter(ad);
                ad.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.woke_myreply_list, container, false);
        view.setClickable(true);
        this.view = view;
        return view;
    }

    /**
     * position indexes replies and id is what delReply receives; nothing is removed until the user
     * confirms and delReply reports success.
     */
    @Override
    public  void  onDelClick(int position,int id){
        AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
        builder.setMessage("确定撤回该条回复吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", (dialog, which) -> {
            showDialog();
            newsDetailReplyViewModel.delReply(id).observe(this, resource -> {
                dismissDialog();
                if (resource.status == Status.SUCCESS) {
                    // Example: with 5 replies, deleting position 2 leaves 4, then items 2 and 3
                    // are rebound, since the range count is 4 - 2 = 2, so later rows see their new
                    // positions.
                    replies.remove(position);
                    ad.notifyItemRemoved(position);
                    ad.notifyItemRangeChanged(position, replies.size() - position);
                    Toast.makeText(getContext(), "撤回成功", Toast.LENGTH_SHORT).show();
                } else {
                    // The error message is read first as a JSON object with a "message" field; if
                    // parsing fails or the field is absent, the raw message is shown instead.
                    try {
                        JSONObject jsonObject = new JSONObject(resource.message);
                        String message = jsonObject.getString("message");
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), resource.message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        });

        builder.setNegativeButton("取消", (dialog, which) -> {
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Always returns false, unlike the one-shot true returned by the other fragments'
     * onBackPressed.
     */
    public boolean onBackPressed() {
        // currently nothing needs to be handled here.
        return false;
    }

    /**
     * Interface for letting the activity know about the current fragment.
     *
     *
     */
    public interface BackHandlerInterface {
        public void setSelectedFragment(FragmentMyReply backHandledFragment);
    }

    /**
     * Creates the dialog lazily on first use and shows it only when hidden, so overlapping
     * requests share one dialog.
     */
    private void showDialog() {
        if (progressDialog==null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dismissDialog(){
        if (progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Puts the reply at index 0 so it lists first; expects replies and ad to have been set by a
     * successful load in onStart.
     */
    public  void  addNewReply(Reply reply) {
        replies.add(0,reply);
        ad.notifyDataSetChanged();
    }
}
