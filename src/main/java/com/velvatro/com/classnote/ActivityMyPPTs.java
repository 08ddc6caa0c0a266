/*
 * The course selector is built once, on the first resume, from an observed course table; picking a
 * course asks MyHotAreaViewModel for its chapters. The chapters list and the row labels in the
 * adapter are built together, so a row position indexes chapters directly when a row is tapped.
 * The chapterRequest counter lets only the newest selection's result fill the list.
 */
package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Unit;
import com.velvatro.com.classnote.model.SpinerAdapter;
import com.velvatro.com.classnote.model.SpinerPopWindow;
import com.velvatro.com.classnote.viewmodel.MyHotAreaViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen that lists the user's courseware under a course selector: the chapters with slides of the
 * course picked among the saved courses, each opening its class session.
 */
public class ActivityMyPPTs extends BaseActivity implements SpinerAdapter.IOnItemSelectListener {
    private RelativeLayout layoutTitle;
    ImageView imgSetupTitleLeft, imgSetTitleRight;
    TextView textTitleMiddle;

    ListView listChapters;

    TextView textCourseName;

    RelativeLayout layoutSpinner, layoutSpinnerTitle;

    List<Course> courseList = new ArrayList<>();
    List<Unit> courseStringList = new ArrayList<>();
    /**
     * Kept index-aligned with the rows of the list adapter; the item click relies on this.
     */
    List<Chapter> chapters = new ArrayList<>();
    SpinerPopWindow spinerPopWindow;
    /**
     * Incremented on each course pick; observers tagged with an older value ignore their results.
     */
    private int chapterRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_my_ppts);

        iniView();


    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs on every resume, but initSpinner's null check means the popup and
        // course observer are created only once.
        initSpinner();
    }

    private void iniView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_my_ppts_title);
        imgSetupTitleLeft = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgSetTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleMiddle = (TextView) layoutTitle.findViewById(R.id.text_title_title);

        listChapters = findViewById(R.id.list_my_ppts);

        layoutSpinner = findViewById(R.id.rela_my_ppts_spinner);

        layoutSpinnerTitle = findViewById(R.id.include_my_ppts_spinner);
        layoutSpinnerTitle.setBackgroundResource(R.drawable.shape_pop_window_my_ppts);
        textCourseName = layoutSpinnerTitle.findViewById(R.id.text_spiner_select);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutSpinnerTitle.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.include_my_ppts_title);
        layoutSpinnerTitle.setLayoutParams(params);

        // Places the chapter list below the selector container; both casts require RelativeLayout
        // parents.
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) listChapters.getLayoutParams();
        params2.addRule(RelativeLayout.BELOW, R.id.rela_my_ppts_spinner);
        listChapters.setLayoutParams(params2);

        imgSetTitleRight.setVisibility(View.GONE);
        textTitleMiddle.setText("我的课件");
        imgSetupTitleLeft.setImageResource(R.drawable.img_title_back);
        imgSetupTitleLeft.setOnClickListener(v -> finish());

        layoutSpinnerTitle.setOnClickListener(v -> showSpinnerPopWindow());
        listChapters.setOnItemClickListener((parent, view, position, id) -> {
            // Without a page_index the session opens on the page last read.
            Intent intent = new Intent(this, ActivityHavingClass.class);
            intent.putExtra("chapter_name", chapters.get(position));
            startActivity(intent);
        });
    }

    /**
     * The selector of the saved courses, labelled as in ActivityMyHotAreas; built on the first
     * resume only.
     */
    private void initSpinner() {
        if (spinerPopWindow != null) return;
        spinerPopWindow = new SpinerPopWindow(this);
        spinerPopWindow.setAdatper(new SpinerAdapter(this, courseStringList));
        spinerPopWindow.setItemListener(this);
        // Refills the label list in place on every course table change, keeping it aligned with
        // courseList for onItemClick.
        AppDataBase.getInstance().courseDao().getCourses().observe(this, courses -> {
            courseList = courses;
            courseStringList.clear();
            for (Course course : courses) {
                Unit unit = new Unit();
                unit.id = course.id;
                // Every label is the course name followed by its ustc_id in parentheses.
                unit.name = course.name + "(" + course.ustc_id + ")";
                courseStringList.add(unit);
            }
        });
    }

    private void showSpinnerPopWindow() {
        spinerPopWindow.setWidth(textCourseName.getMeasuredWidth());
        spinerPopWindow.showAsDropDown(textCourseName);
    }

    /**
     * Lists the chosen course's chapters that have slides.
     */
    @Override
    public void onItemClick(int pos) {
        // pos indexes courseList, which is valid because the labels follow the same order.
        Course course = courseList.get(pos);
        textCourseName.setText(course.name);
        final int request = ++chapterRequest;
        ViewModelProviders.of(this).get(MyHotAreaViewModel.class).getChapters(course.id).observe(this, resource -> {
            // Picking course A (request 1) and then B (request 2) leaves A's observer attached,
            // but it returns early because 1 is no longer chapterRequest. Non-success states also
            // leave the shown list untouched.
            if (request != chapterRequest || resource.status != Status.SUCCESS) return;
            // A new list is built rather than cleared in place, so chapters always matches the
            // adapter set just below.
            chapters = new ArrayList<>();
            List<String> names = new ArrayList<>();
            for (Chapter chapter : resource.data) {
                if (chapter.has_ppt) {
                    chapters.add(chapter);
                    names.add(chapter.name);
                }
            }
            listChapters.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        });
    }
}
