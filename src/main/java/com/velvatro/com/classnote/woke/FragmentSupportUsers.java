/*
 * Shows the users returned by the view model's support list for one news item in a six-column
 * grid; the item's id comes from the fragment arguments. The hosting activity must implement
 * BackHandlerInterface. The fragment registers itself with the host on each start, so the activity
 * can route back presses to onBackPressed. The close button also goes through the activity's back
 * handling.
 */
package com.velvatro.com.classnote.woke;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.UsersAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.User;
import com.velvatro.com.classnote.viewmodel.woke.NewsDetailReplyViewModel;

import java.util.List;

public class FragmentSupportUsers extends Fragment {
    public interface BackHandlerInterface {
        void setSelectedFragment(FragmentSupportUsers selectedFragment);
    }

    private View view;
    private boolean mHandledPress = false;

    protected BackHandlerInterface backHandlerInterface;
    NewsDetailReplyViewModel newsDetailReplyViewModel;
    RecyclerView recycleView;
    int newsId;
    boolean showNick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked in onCreate so that a host without the interface fails at once with
        // ClassCastException, instead of failing later when onStart calls backHandlerInterface.
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getActivity();
        }

        // Arguments must be set before the fragment is created. A missing newsId reads as 0, and
        // showNick defaults to false.
        Bundle bundle = getArguments();
        newsId = bundle.getInt("newsId");
        showNick = bundle.getBoolean("showNick", false);
    }

    private void initView() {
        recycleView = view.findViewById(R.id.users);

        view.findViewById(R.id.img_closed).setOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-registers on every start, so the host's back handling points at this fragment
        // whenever it is visible.
        backHandlerInterface.setSelectedFragment(this);
        newsDetailReplyViewModel = ViewModelProviders.of(this).get(NewsDetailReplyViewModel.class);

        initView();

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 6);
        recycleView.setLayoutManager(layoutManager);

        // Runs after initView because recycleView must already be found. On SUCCESS with data, a
        // new adapter replaces any earlier one. Any other status, or null data, shows a
        // connection-failure toast instead.
        newsDetailReplyViewModel.GetSupportList(1, 999, newsId).observe(this, resource -> {
            if (resource.status == Status.SUCCESS && resource.data != null) {
                List<User> users = resource.data;
                UsersAdapter adapter = new UsersAdapter(getContext(), users, showNick);
                recycleView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_support_users, container, false);

        // A clickable root consumes touches, so taps do not fall through to views beneath the
        // fragment.
        view.setClickable(true);

        return view;
    }

    /**
     * Returns true only on the first call, which the host treats as handled. The flag is never
     * reset, so later calls return false and the host falls back to its other back handling.
     */
    public boolean onBackPressed() {
        if (!mHandledPress) {
            mHandledPress = true;
            return true;
        } else {
            return false;
        }
    }
}
