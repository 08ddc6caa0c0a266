/*
 * Shows one user's profile, fetched by the userId in the fragment arguments, and lets the viewer
 * follow or unfollow that user, open their trace screen, or read an explanation of the bounty
 * score. onCreate checks that the host implements BackHandlerInterface and builds a private
 * Picasso instance, which onDestroy shuts down. onStart registers with the host, binds the views
 * and requests the user info; updateView writes that result into the views. updateView needs the
 * host to be a BaseActivity holding a user token, because it compares ids to hide actions on the
 * viewer's own profile.
 */
package com.velvatro.com.classnote.woke;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.User;
import com.velvatro.com.classnote.viewmodel.woke.NewsListViewModel;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

public class FragmentUserView extends Fragment {
    public interface BackHandlerInterface {
        void setSelectedFragment(FragmentUserView selectedFragment);
    }

    private boolean mHandledPress = false;
    protected BackHandlerInterface backHandlerInterface;

    private View view;
    ImageView avatar;
    TextView nickname;
    TextView username;
    TextView sign;
    TextView dept;
    TextView grade;
    TextView score;
    LinearLayout line_username;
    LinearLayout line_nickName;

    TextView usable_score;
    TextView news_count;
    TextView conversation_count;
    TextView askhelp_count;
    ImageView search_trace;
    ImageView concern;
    ImageView direct_message;

    int userId;
    boolean showNick;
    /**
     * Mirrors the followed state. It is set from user.is_follow in updateView and flipped locally
     * after each successful concern change.
     */
    boolean is_concerned;

    Picasso picasso;
    NewsListViewModel newsListViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (BackHandlerInterface) getActivity();
        }

        // One Picasso instance per fragment, backed by an OkHttp3 downloader and released in
        // onDestroy.
        picasso = new Picasso.Builder(getContext()).downloader(new OkHttp3Downloader(getContext())).build();
        Bundle bundle = getArguments();
        userId = bundle.getInt("userId");
        // No default is given here, so a missing showNick reads as false; a missing userId reads
        // as 0.
        showNick = bundle.getBoolean("showNick");
    }

    @Override
    public void onDestroy() {
        if (picasso != null) {
            picasso.shutdown();
        }
        super.onDestroy();
    }

    private void initView() {
        avatar = view.findViewById(R.id.avatar);
        nickname = view.findViewById(R.id.nickname);
        username = view.findViewById(R.id.username);
        sign = view.findViewById(R.id.sign);
        dept = view.findViewById(R.id.dept);
        grade = view.findViewById(R.id.grade);
        score = view.findViewById(R.id.score);
        line_username = view.findViewById(R.id.line_username);
        line_nickName = view.findViewById(R.id.line_nickName);

        usable_score = view.findViewById(R.id.usable_score);
        // Tapping the usable score opens a dialog that explains how bounty points are offered,
        // shared out and fixed after a period. Its only button just dismisses it.
        usable_score.setOnClickListener( v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("悬赏分是一种新的奖励分类型，发布求助讯息时，可以加入一定的悬赏分作为奖励，鼓励小伙伴们积极回答问题，或给出有意义的意见。发布者发布求助后，可以自由分配和调整给回答的哪些小伙伴奖励分，7天后，系统将不允许再调整。除了发布者的悬赏分，系统也会按照点赞数排名高的回复，给予这些小伙伴一定的悬赏分。");
            builder.setTitle("悬赏分机制");
            builder.setPositiveButton("知道了", (dialog, which) -> {});
            builder.create().show();
        });

        news_count = view.findViewById(R.id.news_count);
        conversation_count = view.findViewById(R.id.conversation_count);
        askhelp_count = view.findViewById(R.id.askhelp_count);
        search_trace = view.findViewById(R.id.search_trace);
        search_trace.setOnClickListener( v -> {
            // The trace screen receives the id under the key "userID".
            // overridePendingTransition(0, 0) turns off the switch animation.
            Intent intent = new Intent(getActivity(), SocialUserTraceActivity.class);
            intent.putExtra("userID", userId);
            startActivity(intent);
            getActivity().overridePendingTransition(0, 0);
        });

        concern = view.findViewById(R.id.concern);
        concern.setOnClickListener( v -> {
            // The server toggles the follow state. On success the local flag and icon flip: a
            // followed user (is_concerned true) becomes unfollowed and shows the concern icon. Any
            // other status only shows a failure toast.
            newsListViewModel.changeConcern(userId).observe(this, resource -> {
                if (resource.status == Status.SUCCESS) {
                    if (is_concerned) {
                        is_concerned = false;
                        concern.setImageResource(R.drawable.concern);
                        Toast.makeText(getActivity(),"取消关注成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        is_concerned = true;
                        concern.setImageResource(R.drawable.remove_concern);
                        Toast.makeText(getActivity(), "关注成功！", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "连接服务器失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                }
            });
        });

        direct_message = view.findViewById(R.id.direct_msg);
        direct_message.setOnClickListener( v -> {

        });


        //关闭按钮
        view.findViewById(R.id.img_closed).setOnClickListener(v -> getActivity().onBackPressed());
    }

    private void updateView(User user) {
        // The avatar URL is the configured API endpoint, then "api/", then the user's photo path.
        String url = BuildConfig.WOKE_API_ENDPOINT + "api/" + user.photo;
        picasso.load(url).into(avatar);
        nickname.setText(user.nickname);
        username.setText(user.name);
        sign.setText(user.sign);
        // For example, score 120 at level 3 renders as "120 (level 3)".
        score.setText(user.current_info.score + " (level " + user.current_info.level + ")");
        // A null or empty year leaves only the degree. Otherwise the year, the grade suffix and
        // the degree are joined.
        if (user.year != null && !user.year.equals(""))
            grade.setText(user.year + "级" + user.degree);
        else
            grade.setText(user.degree);

        // Only one of the two name rows is made visible here; the other keeps whatever visibility
        // the layout gives it.
        if (showNick)
            line_nickName.setVisibility(View.VISIBLE);
        else
            line_username.setVisibility(View.VISIBLE);
        // Usable bounty score is currentScore plus scores_get minus scores_used; for example, 50 +
        // 20 - 5 gives 65.
        usable_score.setText(String.valueOf(user.currentScore +
                user.scores_get - user.scores_used));
        is_concerned = user.is_follow;
        if (user.is_follow)
            concern.setImageResource(R.drawable.remove_concern);
        else
            concern.setImageResource(R.drawable.concern);
        // When the shown user's id equals the logged-in token's user id, the trace, follow and
        // message buttons are hidden.
        if (user.id == ((BaseActivity)getActivity()).mTokenStore.getUserToken().user.id) {
            search_trace.setVisibility(View.GONE);
            concern.setVisibility(View.GONE);
            direct_message.setVisibility(View.GONE);
        } else {
            search_trace.setVisibility(View.VISIBLE);
            concern.setVisibility(View.VISIBLE);
            direct_message.setVisibility(View.GONE);
        }
        news_count.setText(String.valueOf(user.news_num));
        conversation_count.setText(String.valueOf(user.talking_num));
        askhelp_count.setText(String.valueOf(user.help_num));
    }

    @Override
    public void onStart() {
        super.onStart();
        backHandlerInterface.setSelectedFragment(this);
        // The ViewModel is scoped to this fragment and is created before initView, whose concern
        // listener calls it.
        newsListViewModel = ViewModelProviders.of(this).get(NewsListViewModel.class);

        // Runs on every start, after onCreateView has set view, so the fields always refer to the
        // current layout.
        initView();

        // Any non-SUCCESS status or null data shows a connection-failure toast and leaves the
        // views unchanged.
        newsListViewModel.getUserInfo(userId).observe(this, resource -> {
            if (resource.status == Status.SUCCESS && resource.data != null) {
                User user = resource.data;
                updateView(user);
            } else {
                Toast.makeText(getActivity(), "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_view, container, false);

        // A clickable root consumes touches, so they do not reach views underneath the fragment.
        view.setClickable(true);

        return view;
    }

    /**
     * Only the first call returns true, which makes the host pop the back stack. Later calls
     * return false.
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
