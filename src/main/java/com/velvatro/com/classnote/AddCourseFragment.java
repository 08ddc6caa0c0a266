/*
 * Shows a paged course list that can be filtered by unit, and opens a detail dialog when a course
 * is tapped. onCreate builds the view and the unit spinner, then initView subscribes to the view
 * model's unit and course LiveData and requests page 1. Each course emission sets up the list
 * once, refreshes it afterwards and advances next_page. Load-more and spinner picks call
 * loadCourse with or without the unit id held in theunit. Many steps also send message 1 to the
 * host activity's handler.
 */
package com.velvatro.com.classnote;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.AddCourseAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.course.Unit;
import com.velvatro.com.classnote.model.SpinerAdapter;
import com.velvatro.com.classnote.model.SpinerPopWindow;
import com.velvatro.com.classnote.view.zrc.widget.SimpleFooter;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;

import java.util.ArrayList;
import java.util.List;

public class AddCourseFragment extends Fragment implements SpinerAdapter.IOnItemSelectListener, View.OnClickListener {
    /**
     * Next page number to request; starts at 1, is raised by each non-empty course emission, and
     * is reset to 1 when another unit is picked.
     */
    private int next_page = 1;
    /**
     * Unit id used as the filter; 0 selects the loadCourse overload that takes no unit id.
     */
    private int theunit = 0;
    private final int PAGE_SIZE = 10;
    private View contentView;

    Toast mToast;
    Handler handler;

    RelativeLayout layoutSpinner;
    TextView textSpinnerSelect;
    SpinerAdapter spinnerAdapter;
    SpinerPopWindow spinerPopWindow;

    List<Unit> unitList;
    private HomeViewModel homeViewModel;
    private AddCourseAdapter addCourseAdapter;
    private ZrcListView zrcListView;

    public AddCourseFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // contentView was already inflated in onCreate, which runs before this method, so the same
        // view is returned on each call; making it clickable lets it consume taps on its empty
        // areas instead of passing them to views below.
        contentView.setClickable(true);
        return contentView;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so this fragment shares one view model instance with the
        // activity and anything else scoped to it.
        homeViewModel = ViewModelProviders.of(getActivity()).get(HomeViewModel.class);
        contentView = getLayoutInflater().inflate(R.layout.layout_add_course_view, null);
        unitList = new ArrayList<>();
        // The adapter is handed the same unitList object, so units added to that list later appear
        // in the drop-down.
        spinnerAdapter = new SpinerAdapter(getActivity(), unitList);
        spinerPopWindow = new SpinerPopWindow(getActivity());
        spinerPopWindow.setAdatper(spinnerAdapter);

        // The cast requires the host activity to be ActivityHome; any other host throws
        // ClassCastException here.
        handler = ((ActivityHome) getActivity()).getHandler();

        initView();
    }

    private void initView() {
        layoutSpinner = (RelativeLayout) contentView.findViewById(R.id.include_add_course_spinner);
        layoutSpinner.setBackgroundResource(R.drawable.shape_pop_window_my_ppts);
        textSpinnerSelect = (TextView) layoutSpinner.findViewById(R.id.text_spiner_select);
        AddCourseFragment thisOne = this;
        layoutSpinner.setOnClickListener((view) -> thisOne.initSpinnder());

        // Entry with id 0 heads the list; picking it sets theunit to 0, which selects the
        // loadCourse call without a unit id.
        Unit allUnit = new Unit();
        allUnit.id = 0;
        allUnit.name = "全部学院";
        unitList.add(allUnit);

        // Observed against the activity's lifecycle; fetched units are appended after the id-0
        // entry, and only on SUCCESS.
        homeViewModel.getUnits().observe(getActivity(), (res) -> {
            if (res.status == Status.SUCCESS) {
                thisOne.unitList.addAll(res.data);
            }
        });
        textSpinnerSelect.setText("全部学院");

        homeViewModel.getCourses().observe(this, res -> {
            if (thisOne.handler != null)
                thisOne.handler.sendEmptyMessage(1);
            // An empty page returns early, so next_page is not advanced and setLoadMoreSuccess is
            // not called for it.
            if (res.data.size() == 0) {
                showToast("没有更多课程了");
                return;
            }

            // The list view and all its listeners are set up only on the first non-empty emission;
            // later emissions just notify the existing adapter.
            if (thisOne.addCourseAdapter == null) {
                zrcListView = (ZrcListView) contentView.findViewById(R.id.listview_add_course);

                // 设置Footer
                SimpleFooter footer = new SimpleFooter(thisOne.getContext());
                footer.setCircleColor(0xff33bbee);
                thisOne.zrcListView.setFootable(footer);

                // 设置列表项出现动画
                thisOne.zrcListView.setItemAnimForTopIn(R.anim.topitem_in);
                thisOne.zrcListView.setItemAnimForBottomIn(R.anim.bottomitem_in);

                // 下拉刷新事件回调（可选）
                thisOne.zrcListView.setOnRefreshStartListener(() -> {
                    thisOne.zrcListView.setRefreshSuccess("刷新成功");
                });

                // 上拉加载更多事件回调（可选）
                thisOne.zrcListView.startLoadMore();
                thisOne.zrcListView.setOnLoadMoreStartListener(() -> {
                    thisOne.handler.sendEmptyMessage(1);
                    // Stops once every page has been requested: with coursePageCount 3, three
                    // emissions leave next_page at 4, and 4 > 3 shows the no-more toast instead of
                    // loading.
                    if (thisOne.next_page > thisOne.homeViewModel.coursePageCount.getValue()) {
                        thisOne.showToast("没有更多课程了");
                        thisOne.zrcListView.setLoadMoreSuccess();
                    } else {
                        // Uses the unit chosen in the spinner, so load-more keeps the current
                        // filter.
                        if (thisOne.theunit == 0) {
                            thisOne.homeViewModel.loadCourse(thisOne.next_page, PAGE_SIZE);
                        } else {
                            thisOne.homeViewModel.loadCourse(thisOne.theunit, thisOne.next_page, PAGE_SIZE);
                        }
                    }
                });

                // 列表项点击事件回调（可选）
                thisOne.zrcListView.setOnItemClickListener((listView, view, position, id) -> {
                    if (thisOne.handler != null)
                        thisOne.handler.sendEmptyMessage(1);
                    final View layoutView = LayoutInflater.from(view.getContext()).inflate(R.layout.dialog_add_course_item, null);

                    TextView course_name = (TextView) layoutView.findViewById(R.id.course_name);
                    TextView credit = (TextView) layoutView.findViewById(R.id.credit);
                    TextView unitcode = (TextView) layoutView.findViewById(R.id.unit_code);
                    TextView teacher = (TextView) layoutView.findViewById(R.id.teacher);
                    TextView unitname = (TextView) layoutView.findViewById(R.id.unit_name);
                    TextView term = (TextView) layoutView.findViewById(R.id.term);
                    TextView weekly = (TextView) layoutView.findViewById(R.id.weekly);
                    TextView weeklyday = (TextView) layoutView.findViewById(R.id.weeklyday);
                    TextView students = (TextView) layoutView.findViewById(R.id.students);
                    TextView descrip = (TextView) layoutView.findViewById(R.id.descrip);

                    course_name.setText(thisOne.addCourseAdapter.getItem(position).name);
                    unitcode.setText("编号:" + thisOne.addCourseAdapter.getItem(position).ustc_id);

                    // Long teacher lists are cut after the third space-separated word: "Aa Bb Cc
                    // Dd" splits into 4 parts, endIndex is indexOf("Cc") 6 plus 2 = 8, giving "Aa
                    // Bb Cc..".
                    String teacher_name = thisOne.addCourseAdapter.getItem(position).teacher.trim();
                    String[] abc = teacher_name.split(" ");
                    if (abc.length > 3) {
                        int endIndex = teacher_name.indexOf(abc[2]) + abc[2].length();
                        teacher_name = teacher_name.substring(0, endIndex) + "..";
                    }
                    teacher.setText("主讲:" + teacher_name);

                    unitname.setText("开课单位:" + thisOne.addCourseAdapter.getItem(position).unit.name);
                    term.setText(thisOne.addCourseAdapter.getItem(position).term.name);
                    weekly.setText("起止周:" + thisOne.addCourseAdapter.getItem(position).start_week
                            + "-" + thisOne.addCourseAdapter.getItem(position).end_week);
                    weeklyday.setText(thisOne.addCourseAdapter.getItem(position).schedule);

                    float floatCredit = thisOne.addCourseAdapter.getItem(position).credit;
                    // Whole credits drop the decimal: 3.0 shows as "3", while 2.5 stays "2.5".
                    if ((floatCredit % 1) == 0)
                        credit.setText("学分:" + String.valueOf((int) floatCredit));
                    else
                        credit.setText("学分:" + String.valueOf(floatCredit));

                    String text = thisOne.addCourseAdapter.getItem(position).content;
                    // With no description the field keeps its layout default; otherwise the text
                    // gets two full-width spaces in front as an indent.
                    if (text != null)
                        descrip.setText("　　".concat(text));

                    students.setText(String.valueOf(thisOne.addCourseAdapter.getItem(position).student_count + "人已选"));

                    final Dialog commentTypeDialog = new Dialog(thisOne.getActivity());

                    commentTypeDialog.setContentView(layoutView);

                    commentTypeDialog.show();
                });

                thisOne.addCourseAdapter = new AddCourseAdapter(res.data, thisOne.getActivity());
                thisOne.zrcListView.setAdapter(thisOne.addCourseAdapter);
            } else {
                thisOne.addCourseAdapter.notifyDataSetChanged();
            }
            thisOne.zrcListView.setLoadMoreSuccess();
            // Advancing only after the page has been shown means the next load-more asks for the
            // following page.
            thisOne.next_page += 1;
        });
        homeViewModel.loadCourse(next_page, PAGE_SIZE);
    }

    void initSpinnder() {
        // Matches the pop window's width to the selection text's measured width, which is only
        // known after layout.
        spinerPopWindow.setWidth(textSpinnerSelect.getMeasuredWidth());
        spinerPopWindow.showAsDropDown(textSpinnerSelect);
        spinerPopWindow.setItemListener(this);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onItemClick(int pos) {
        handler.sendEmptyMessage(1);
        // Reset before refreshCourse, which reads next_page, so the newly chosen unit starts at
        // page 1.
        next_page = 1;
        refreshCourse(unitList.get(pos).id);
        textSpinnerSelect.setText(unitList.get(pos).name);
    }

    private void refreshCourse(int id) {
        // Stored before loading so later load-more calls keep using the same unit.
        theunit = id;
        // Clears the current course list in place and notifies the adapter, so old entries vanish
        // before the new unit's first page arrives.
        if (homeViewModel.getCoursesLiveData().getValue() != null)
            homeViewModel.getCoursesLiveData().getValue().data.clear();
        if (addCourseAdapter != null)
            addCourseAdapter.notifyDataSetChanged();
        if (this.theunit == 0) {
            homeViewModel.loadCourse(next_page, PAGE_SIZE);
        } else {
            homeViewModel.loadCourse(id, next_page, PAGE_SIZE);
        }
    }

    public void showToast(String s) {
        // One Toast is reused, so a new message replaces the shown text instead of queueing behind
        // it.
        if (mToast == null) {
            mToast = Toast.makeText(getContext(), s, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(s);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }

        mToast.show();
    }

    public void cancelToast() {
        if (mToast != null)
            mToast.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any toast still showing once the fragment is destroyed.
        cancelToast();
    }
}
