/*
 * Shows one course's hot areas, filtered by one of three status tabs, as a fully expanded list,
 * with the course picked from a popup selector fed by the course table. The course id comes from
 * the "course_id" extra, or else from the "hotarea_course_id" preference, and is kept with the
 * status in static fields that every instance shares. Picking a course or a tab calls
 * refreshHotAreas, which swaps the observed hot-area source so only the newest course and status
 * feed the list. Tapping a child looks up its chapter once and opens ActivityHavingClass at that
 * child's page.
 */
package com.velvatro.com.classnote;

import android.app.ProgressDialog;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.adapter.MyHotAreaAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.entity.chapter.MyHotArea;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Unit;
import com.velvatro.com.classnote.model.SpinerAdapter;
import com.velvatro.com.classnote.model.SpinerPopWindow;
import com.velvatro.com.classnote.viewmodel.MyHotAreaViewModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityMyHotAreas extends BaseActivity implements SpinerAdapter.IOnItemSelectListener, View.OnClickListener, ExpandableListView.OnChildClickListener {


    Set<Integer> ids = new HashSet<>();

    List<Course> courseList;
    List<Unit> courseStringList;
    SpinerAdapter spinnerAdapter;
    SpinerPopWindow spinerPopWindow;
    MyHotAreaAdapter myHotAreaAdapter;
    MyHotAreaViewModel myHotAreaViewModel;
    /**
     * The hot-area source observed now, kept so the next refresh can detach this activity's
     * observers from it before observing a new one.
     */
    private LiveData<?> hotAreasLiveData;
    /**
     * Static, so the last chosen course and tab outlive this activity and are shared by every
     * instance; a courseID of 0 means no course is chosen.
     */
    private static int courseID;
    private static int status;

    ExpandableListView exListHotAreas;
    SharedPreferences.Editor editor;

    private ProgressDialog progressDialog;

    RelativeLayout layoutTitle, layoutSpinner;
    ImageView imgBack, imgDragLeft, imgDragRight, imgTitleRight;

    TextView textTitleContent, textNotUnderstand, textUnderstand, textImportant;

    private final Gson gson = new Gson();
    private final Type t = new TypeToken<List<MyHotArea>>() {
    }.getType();

    TextView textSpinnerSelect;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activity_my_hot_areas);
        myHotAreaViewModel = ViewModelProviders.of(this).get(MyHotAreaViewModel.class);

        SharedPreferences sharedPreferences = getSharedPreferences("para_setup", MODE_PRIVATE);

        // A nonzero extra wins. On 0 it falls back to the preference that onItemClick stages; if
        // both are 0, nothing loads until the user picks a course.
        courseID = getIntent().getIntExtra("course_id", 0);
        if (courseID == 0) {
            courseID = sharedPreferences.getInt("hotarea_course_id", 0);
        }

        courseList = new ArrayList<>();
        courseStringList = new ArrayList<>();

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("请稍候");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // Must run before exListHotAreas gets its listener below and before the course observer
        // writes to textSpinnerSelect.
        initView();

        // The course observer clears and refills this same list object rather than assigning a new
        // one.
        spinnerAdapter = new SpinerAdapter(this, courseStringList);
        spinerPopWindow = new SpinerPopWindow(this);
        spinerPopWindow.setAdatper(spinnerAdapter);

        exListHotAreas.setOnChildClickListener(this);
        editor = sharedPreferences.edit();

        // Each creation restarts on status 1, matching the not-understand tab that initView
        // highlights.
        status = 1;


        // The observer runs again each time the course table changes, and each run rebuilds
        // courseStringList from the current courses.
        AppDataBase.getInstance().courseDao().getCourses().observe(this, courses -> {
            courseList = courses;
            courseStringList.clear();

            for (int i = 0; i < courseList.size(); i++) {
                Unit unit = new Unit();
                unit.id = courseList.get(i).id;
                // A course with id 0 is labelled by its name alone; any other gets its ustc_id in
                // parentheses, so name "Algebra" with ustc_id "MA01" reads "Algebra(MA01)".
                if (courseList.get(i).id == 0) {
                    unit.name = courseList.get(i).name;
                } else {
                    unit.name = courseList.get(i).name + "(" + courseList.get(i).ustc_id + ")";
                }
                courseStringList.add(unit);
            }
            // Auto-selects the stored course on the first match and stops. If no course has that
            // id, the selector text stays unchanged and no hot areas load; each later table change
            // reloads the matched course.
            if (courseID != 0) {
                for (Course item : courseList) {
                    if (item.id == courseID) {
                        textSpinnerSelect.setText(item.name);
                        courseID = item.id;
                        refreshHotAreas(item.id);
                        return;
                    }
                }
            }
        });
    }

    void initSpinnder() {
        // The popup is as wide as the selector's measured text view, and it drops down beneath it.
        spinerPopWindow.setWidth(textSpinnerSelect.getMeasuredWidth());
        spinerPopWindow.showAsDropDown(textSpinnerSelect);
        spinerPopWindow.setItemListener(this);
    }

    /**
     * The parameter hides the static field, so callers pass the course explicitly. Each call
     * replaces the observer left by the previous call.
     */
    void refreshHotAreas(int courseID) {

        myHotAreaViewModel.getChapters(courseID);

        // Each emission builds a fresh adapter from listResource.data and expands every group, so
        // the list always shows all children at once.
        replaceHotAreasSource(myHotAreaViewModel.getMyHotAreas(courseID, status)).observe(this, listResource -> {
            myHotAreaAdapter = new MyHotAreaAdapter(this, listResource.data);
            exListHotAreas.setAdapter(myHotAreaAdapter);
            for (int i = 0; i < myHotAreaAdapter.getGroupCount(); i++) {
                exListHotAreas.expandGroup(i);
            }
        });
    }

    /**
     * Removes every observer this activity put on the previous source, then stores and returns the
     * new one. Without this, switching tab or course would leave the old observer live, and a late
     * update from the old course or status could overwrite the list.
     */
    private <T> LiveData<T> replaceHotAreasSource(LiveData<T> liveData) {
        if (hotAreasLiveData != null) {
            hotAreasLiveData.removeObservers(this);
        }
        hotAreasLiveData = liveData;
        return liveData;
    }

    /**
     * The wrapper removes itself before forwarding, so only the first value reaches the callback
     * and later database changes do not fire it again.
     */
    private <T> void observeOnce(LiveData<T> liveData, Observer<T> observer) {
        liveData.observe(this, new Observer<T>() {
            @Override
            public void onChanged(T value) {
                liveData.removeObserver(this);
                observer.onChanged(value);
            }
        });
    }

    void initView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_my_hot_areas_title);
        imgBack = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleContent = (TextView) layoutTitle.findViewById(R.id.text_title_title);

        textNotUnderstand = (TextView) findViewById(R.id.text_my_hot_area_not_understand);
        textUnderstand = (TextView) findViewById(R.id.text_my_hot_area_understand);
        textImportant = (TextView) findViewById(R.id.text_my_hot_area_important);

        imgDragLeft = (ImageView) findViewById(R.id.img_my_hot_areas_drag_left);
        imgDragRight = (ImageView) findViewById(R.id.img_my_hot_areas_drag_right);

        // Teal marks the selected tab and white the others. This first highlight matches the
        // status of 1 set in onCreate.
        textNotUnderstand.setBackgroundColor(Color.parseColor("#01A5A6"));

        textImportant.setOnClickListener(this);
        textNotUnderstand.setOnClickListener(this);
        textUnderstand.setOnClickListener(this);

        imgTitleRight.setVisibility(View.GONE);
        textTitleContent.setText("我的热区");

        imgBack.setImageResource(R.drawable.img_title_back);
        imgBack.setOnClickListener(v -> finish());

        layoutSpinner = findViewById(R.id.include_my_hot_areas_spinner);
        layoutSpinner.setBackgroundResource(R.drawable.shape_pop_window_my_ppts);
        textSpinnerSelect = layoutSpinner.findViewById(R.id.text_spiner_select);
        // Puts the selector below the title bar. The cast requires the selector's parent to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutSpinner.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.include_my_hot_areas_title);
        layoutSpinner.setLayoutParams(params);

        exListHotAreas = (ExpandableListView) findViewById(R.id.ex_list_my_hot_areas);
        layoutSpinner.setOnClickListener(v -> initSpinnder());
    }

    @Override
    public void onItemClick(int pos) {
        // pos indexes courseList directly; this works because the observer builds courseStringList
        // in the same order.
        Course course = courseList.get(pos);
        textSpinnerSelect.setText(course.name);
        // Updating the static id makes later tab clicks reload this course.
        ActivityMyHotAreas.courseID = course.id;

        refreshHotAreas(course.id);

        if (editor != null) {
            // Only staged here; onDestroy commits it.
            editor.putInt("hotarea_course_id", course.id);
        }
    }

    @Override
    public void onClick(View v) {
        // Each tab sets status before calling refreshHotAreas, since the refresh reads the static
        // field. The tabs map to status values as follows: important is 3, not-understand is 1,
        // understand is 2.
        switch (v.getId()) {
            case R.id.text_my_hot_area_important:
                status = 3;
                refreshHotAreas(courseID);

                textImportant.setBackgroundColor(Color.parseColor("#01A5A6"));

                textUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));

                textNotUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));
                break;

            case R.id.text_my_hot_area_not_understand:
                status = 1;
                refreshHotAreas(courseID);

                textNotUnderstand.setBackgroundColor(Color.parseColor("#01A5A6"));
                textUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textImportant.setBackgroundColor(Color.parseColor("#FFFFFF"));
                break;

            case R.id.text_my_hot_area_understand:
                status = 2;
                textUnderstand.setBackgroundColor(Color.parseColor("#01A5A6"));
                textImportant.setBackgroundColor(Color.parseColor("#FFFFFF"));
                textNotUnderstand.setBackgroundColor(Color.parseColor("#FFFFFF"));
                refreshHotAreas(courseID);
                break;
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The lookup is asynchronous. The observer starts one ActivityHavingClass per click and
        // then stops observing.
        int pageIndex = myHotAreaAdapter.getGroup(groupPosition).key_areas.get(childPosition).page_num;
        // The group's id selects the chapter; pageIndex was captured above from the tapped child's
        // page_num.
        observeOnce(AppDataBase.getInstance().chapterDao().getChapter(myHotAreaAdapter.getGroup(groupPosition).id), chapter -> {
            Bundle bundle = new Bundle();
            bundle.putSerializable("chapter_name", chapter);
            // The page index is read at click time, from the adapter the user tapped.
            bundle.putInt("page_index", pageIndex);
            Intent intent = new Intent(this, ActivityHavingClass.class);
            intent.putExtras(bundle);
            startActivity(intent);
        });

        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editor != null) {
            // Writes the staged course choice synchronously. Until this runs, a picked course
            // lives only in the static field.
            editor.commit();
        }
    }
}
