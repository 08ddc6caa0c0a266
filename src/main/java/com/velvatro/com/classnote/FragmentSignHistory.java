/*
 * Shows one student's sign-in history for a single course: a header with the avatar, name and
 * number of the user given to setParam, and a ViewPager of history entries below it. setParam must
 * run before the view is created, because onCreateView reads the user's fields to fill the header.
 * onCreate turns the host ActivityHome's menu icon into a back button and hides its search icon,
 * and onDestroyView restores both. onActivityCreated, which runs after onCreateView, observes the
 * course's history in the activity-scoped HomeViewModel and refills the shared list that the
 * adapter already holds.
 */
package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.SignHistoryAdapter;
import com.velvatro.com.classnote.entity.SignInStudent;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.StudentignInfo;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FragmentSignHistory extends Fragment {
    /**
     * Course id passed to getSignedinHistory when the observer is registered.
     */
    private int course;

    ImageView avtar;
    TextView name;
    TextView sno;
    ViewPager viewPager;
    SignHistoryAdapter adapter;

    private SignInStudent user;
    HomeViewModel homeViewModel;
    /**
     * The same list instance is handed to the adapter, so the observer changes it in place and
     * must never replace it with a new list.
     */
    List<StudentignInfo.TheInfo> infos = new ArrayList<>();

    /**
     * Must be called before the fragment reaches onCreateView, since the header is filled from
     * user there and the history query uses course.
     */
    public void setParam(int course, SignInStudent user) {
        this.course = course;
        this.user = user;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ActivityHome) getActivity()).imgSearch.setVisibility(View.GONE);
        ((ActivityHome) getActivity()).imgMenu.setImageResource(R.drawable.back_search);
        ((ActivityHome) getActivity()).imgMenu.setOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, not the fragment, so the same HomeViewModel instance is shared
        // with other fragments of the host.
        homeViewModel = ViewModelProviders.of(getActivity()).get(HomeViewModel.class);
        // Observed with the fragment as owner, so the observer is removed with the fragment.
        homeViewModel.getSignedinHistory(course).observe(this, resource -> {
            if (resource.status == Status.SUCCESS) {
                // Replaces the entries, so a second SUCCESS delivery does not duplicate them.
                infos.clear();
                infos.addAll(resource.data);
                adapter.notifyDataSetChanged();
            } else {
                // Any status other than SUCCESS lands here and only shows a toast; the list keeps
                // what it had.
                Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Undoes the toolbar changes made in onCreate, using the host's own resetMenu for the menu
        // icon.
        super.onDestroyView();
        ((ActivityHome) getActivity()).imgSearch.setVisibility(View.VISIBLE);
        ((ActivityHome) getActivity()).resetMenu();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_history_list, container, false);
        // A clickable root consumes touches, so taps on empty areas do not reach views lying under
        // this fragment.
        view.setClickable(true);
        avtar = view.findViewById(R.id.avatar);
        name = view.findViewById(R.id.name);
        sno = view.findViewById(R.id.sno);
        viewPager = view.findViewById(R.id.viewPager);

        // The photo URL is the build's API endpoint plus a query carrying the user's photo id.
        ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + user.photo, avtar);
        name.setText(user.realName);
        sno.setText(user.salaryNo);
        // The adapter receives infos by reference; it is empty here and filled later by the
        // observer.
        adapter = new SignHistoryAdapter(getContext(), user, infos);
        viewPager.setAdapter(adapter);
        return view;
    }
}
