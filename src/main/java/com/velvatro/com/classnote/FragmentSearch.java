package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatro.com.classnote.adapter.AddCourseAdapter;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.viewmodel.SearchViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程搜索：a key is looked up as course name, teacher and course number at once, and the merged
 * courses are listed with their join / quit button. An empty key lists nothing.
 */
public class FragmentSearch extends Fragment implements View.OnClickListener {
    private View contentView;
    EditText editSearch;
    ImageView imgSearchBack, imgSearchConfirm;
    ListView listSearch;
    TextView textSearchEmpty;

    private SearchViewModel searchViewModel;
    private AddCourseAdapter addCourseAdapter;
    /**
     * The rows shown. The view model hands back one list that it clears on the next search, so
     * its courses are copied in here.
     */
    private List<Course> courseList = new ArrayList<>();

    /**
     * The system recreates fragments through this public no-argument constructor.
     */
    public FragmentSearch() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_course_search, container, false);
        // Keeps touches from falling through to the course tabs beneath this fragment.
        contentView.setClickable(true);
        // Scoped to this fragment, so the view model lives as long as the fragment does.
        searchViewModel = ViewModelProviders.of(this).get(SearchViewModel.class);
        initView();
        return contentView;
    }

    private void initView() {
        editSearch = (EditText) contentView.findViewById(R.id.edit_search);
        imgSearchBack = (ImageView) contentView.findViewById(R.id.img_search_back);
        imgSearchConfirm = (ImageView) contentView.findViewById(R.id.img_search_confirm);
        listSearch = (ListView) contentView.findViewById(R.id.list_search_course);
        textSearchEmpty = (TextView) contentView.findViewById(R.id.text_search_empty);

        // The adapter needs the hosting BaseActivity for its join and quit requests.
        addCourseAdapter = new AddCourseAdapter(courseList, getActivity());
        // The adapter holds courseList itself. Rows change only through that list followed by
        // notifyDataSetChanged.
        listSearch.setAdapter(addCourseAdapter);

        imgSearchBack.setOnClickListener(this);
        imgSearchConfirm.setOnClickListener(this);
        // The keyboard's search key runs the same search as the confirm icon. Other actions return
        // false and keep their default handling.
        editSearch.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search();
                return true;
            }
            return false;
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_search_back:
                hideKeyboard();
                // Closes the search the same way the system back key does.
                getActivity().onBackPressed();
                break;
            case R.id.img_search_confirm:
                search();
                break;
        }
    }

    private void search() {
        // The keyboard is hidden before the results arrive so it does not cover the list.
        hideKeyboard();
        String key = editSearch.getText().toString().trim();
        // The empty message stays hidden until this search's answer comes back.
        textSearchEmpty.setVisibility(View.GONE);
        // Every search adds a new observer bound to this fragment. key is captured per search, so
        // the empty message is decided by the key that was searched.
        searchViewModel.searchCourses(key).observe(this, courses -> {
            // Cleared and refilled rather than replaced, because the adapter keeps this list
            // object. Null results leave the list empty.
            courseList.clear();
            if (courses != null)
                courseList.addAll(courses);
            addCourseAdapter.notifyDataSetChanged();
            // Only a real search that found nothing says so; an empty key just clears the list.
            if (courseList.size() == 0 && key.length() > 0)
                textSearchEmpty.setVisibility(View.VISIBLE);
            else
                textSearchEmpty.setVisibility(View.GONE);
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, in which case the keyboard is left as it is.
        if (imm != null)
            imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
    }
}
