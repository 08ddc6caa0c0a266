/*
 * Shows the home page's list of the user's courses. onCreate inflates the content view once and
 * builds the list, and onCreateView returns that same view each time. The list observes
 * HomeViewModel.loadMyCourse(); on SUCCESS it keeps the courses whose status is 1, reading them
 * from getMyCoursesLiveData() rather than from the delivered resource. A tap on a row sends
 * messages 0 and 1 to ActivityHome's handler, and the adapter's callbacks open
 * ActivityMyAskQuestion for request 2 or a course-detail dialog. refreshData repeats the load and
 * rebuilds the adapter on every SUCCESS, while the first observer builds it only once.
 */
package com.velvatro.com.classnote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.MyCourseAdapter;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.view.zrc.widget.SimpleFooter;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页 我的课程
 */
public class MyCourseFragment extends Fragment {

    /**
     * Inflated in onCreate with no parent, before any onCreateView call, and kept for the
     * fragment's whole life.
     */
    private View contentView;
    private ZrcListView zrcListView;

    private MyCourseAdapter myCourseAdapter;

    private HomeViewModel homeViewModel;

    private ProgressDialog progressDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is ignored; the view built in onCreate is returned instead of
        // inflating a new one.
        super.onCreateView(inflater, container, savedInstanceState);

        return contentView;
    }

    public void onResume(){
        super.onResume();

        // Only redraws the existing adapter with its current list; no new data is requested, and
        // nothing happens before the first load has a value.
        if(homeViewModel.getMyCoursesLiveData().getValue() != null && myCourseAdapter != null){
            myCourseAdapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must happen before initView, which looks the list up inside this view.
        contentView = getLayoutInflater().inflate(R.layout.layout_mycourse_view, null);
        // The activity is the owner, so this HomeViewModel is the one shared with ActivityHome's
        // other fragments.
        homeViewModel = ViewModelProviders.of(this.getActivity()).get(HomeViewModel.class);

        initView();
    }

    private void initView() {
        zrcListView = contentView.findViewById(R.id.listview_home_my_course_content);

        SimpleFooter footer = new SimpleFooter(getContext());
        // An opaque color in ARGB form for the footer's loading circle.
        footer.setCircleColor(0xff33bbee);
        zrcListView.setFootable(footer);
        zrcListView.setItemAnimForTopIn(R.anim.topitem_in);
        zrcListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

        // The position is passed straight to the adapter's getItem.
        zrcListView.setOnItemClickListener((parent, view, position, id) -> {
            Course item = myCourseAdapter.getItem(position);
            Handler handler = ((ActivityHome) getActivity()).getHandler();
            // Message 0 carries the course id in obj and is sent before the empty message 1, so
            // the handler sees them in that order.
            Message message = handler.obtainMessage(0);
            message.obj = item.id;
            handler.sendMessage(message);
            handler.sendEmptyMessage(1);
        });

        // Starts the loading indicator before data arrives; the ERROR branch ends it with
        // setLoadMoreSuccess.
        zrcListView.startLoadMore();

        // Registered with the fragment as lifecycle owner, so the observer is dropped when the
        // fragment is destroyed.
        homeViewModel.loadMyCourse().observe(this, resource -> {
            switch (resource.status) {
                case SUCCESS:
                    //加载成功
                    if (myCourseAdapter == null) {
                        List<Course> myCourseList = new ArrayList<>();
                        List<Course> courses = homeViewModel.getMyCoursesLiveData().getValue().data;

                        // Only courses with status 1 are shown, in their original order; for
                        // statuses 1, 0, 1 the list gets the first and third course.
                        for (Course course : courses) {
                            if (course.status == 1)
                                myCourseList.add(course);
                        }

                        myCourseAdapter = new MyCourseAdapter(myCourseList, getContext());
                        myCourseAdapter.setOnShowQuestionsListener(course -> {
                            Intent intent = new Intent(getActivity(), ActivityMyAskQuestion.class);
                            intent.putExtra("course_id", course.id);
                            // Started through the activity, so the result for request 2 arrives at
                            // the activity's onActivityResult, not at this fragment.
                            getActivity().startActivityForResult(intent, 2);
                        });
                        myCourseAdapter.setOnShowDetailListener(course -> {
                            ((ActivityHome) getActivity()).getHandler().sendEmptyMessage(1);
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            View view = inflater.inflate(R.layout.dialog_my_course_item, null);

                            TextView course_name = view.findViewById(R.id.course_name);
                            TextView unit_code = view.findViewById(R.id.unit_code);
                            TextView teacher = view.findViewById(R.id.teacher);
                            TextView unit_name = view.findViewById(R.id.unit_name);
                            TextView term = view
                                    .findViewById(R.id.term);
                            TextView weekly = view
                                    .findViewById(R.id.weekly);
                            TextView weeklyday = view
                                    .findViewById(R.id.weeklyday);
                            TextView students = view
                                    .findViewById(R.id.students);

                            course_name.setText(course.name);
                            // Each detail is prefixed with its Chinese label; the field values are
                            // shown as stored in the course.
                            unit_code.setText("编号:" + course.ustc_id);
                            teacher.setText("主讲:" + course.teacher);
                            unit_name.setText("开课单位:" + course.unit.name);
                            term.setText(course.term.name);
                            students.setText("选课人数:" + String.valueOf(course.student_count));
                            weeklyday.setText(course.schedule);
                            // Shows the week range as start-end, for example start 1 and end 16
                            // give 起止周:1-16.
                            weekly.setText("起止周:" + String.valueOf(course.start_week) + "-" + String.valueOf(course.end_week));


                            // A new dialog is built on every tap, with no reference kept.
                            Dialog dialog = new Dialog(getActivity());
                            dialog.setContentView(view);
                            dialog.show();
                        });
                        // An error status is handled in its own case below.
                        zrcListView.setAdapter(myCourseAdapter);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    break;
                case ERROR:
                    //加载失败
                    zrcListView.setLoadMoreSuccess();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Goes through showToast, which reuses one Toast object.
                    showToast("加载失败");
                    break;
            }
        });
    }

    /**
     * zrcListView is set by initView during onCreate, so before that this returns without loading.
     */
    public void refreshData() {
        if (zrcListView == null){
            return;
        }

        zrcListView.startLoadMore();
        // Only SUCCESS is handled in this observer; each success builds a new adapter from the
        // shared live data and sets it on the list.
        homeViewModel.loadMyCourse().observe(this, resource -> {
            switch (resource.status) {
                case SUCCESS:
                    //加载成功
                    List<Course> myCourseList = new ArrayList<>();
                    List<Course> courses = homeViewModel.getMyCoursesLiveData().getValue().data;

                    for (Course course : courses) {
                        if (course.status == 1)
                            myCourseList.add(course);
                    }

                    myCourseAdapter = new MyCourseAdapter(myCourseList, getContext());

                    myCourseAdapter.setOnShowQuestionsListener(course -> {
                        Intent intent = new Intent(getActivity(), ActivityMyAskQuestion.class);
                        intent.putExtra("course_id", course.id);
                        getActivity().startActivityForResult(intent, 2);
                    });
                    myCourseAdapter.setOnShowDetailListener(course -> {
                        ((ActivityHome) getActivity()).getHandler().sendEmptyMessage(1);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        View view = inflater.inflate(R.layout.dialog_my_course_item, null);

                        TextView course_name = view.findViewById(R.id.course_name);
                        TextView unit_code = view.findViewById(R.id.unit_code);
                        TextView teacher = view.findViewById(R.id.teacher);
                        TextView unit_name = view.findViewById(R.id.unit_name);
                        TextView term = view
                                .findViewById(R.id.term);
                        TextView weekly = view
                                .findViewById(R.id.weekly);
                        TextView weeklyday = view
                                .findViewById(R.id.weeklyday);
                        TextView students = view
                                .findViewById(R.id.students);

                        course_name.setText(course.name);
                        unit_code.setText("编号:" + course.ustc_id);
                        teacher.setText("主讲:" + course.teacher);
                        unit_name.setText("开课单位:" + course.unit.name);
                        term.setText(course.term.name);
                        students.setText("选课人数:" + String.valueOf(course.student_count));
                        weeklyday.setText(course.schedule);
                        weekly.setText("起止周:" + String.valueOf(course.start_week) + "-" + String.valueOf(course.end_week));


                        Dialog dialog = new Dialog(getActivity());
                        dialog.setContentView(view);
                        dialog.show();
                    });
                    zrcListView.setAdapter(myCourseAdapter);

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed and released before the superclass teardown, and the toast is
        // cancelled after it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        super.onDestroy();
        cancelToast();
    }

    Toast mToast;

    /**
     * One Toast is reused, so quick repeated calls change the visible text instead of queueing
     * several toasts.
     */
    public void showToast(String text) {
        if (mToast == null) {
            mToast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    public void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
