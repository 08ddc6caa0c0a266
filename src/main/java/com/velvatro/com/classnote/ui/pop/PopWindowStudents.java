package com.velvatro.com.classnote.ui.pop;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.EditText;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.StudentAdapter;
import com.velvatro.com.classnote.entity.chapter.Student;

import java.util.List;

/**
 * 选择学生：the students of a course in a list that the text box narrows (by number, name or
 * unit); one can be picked. The caller sizes and places the window before show().
 */
public class PopWindowStudents extends Dialog {

    private StudentAdapter studentAdapter;
    EditText editSearch;
    RecyclerView recyclerStudents;

    public PopWindowStudents(@NonNull Context context, List<Student> students) {
        super(context);
        // Made here so a listener can be set before the dialog is first shown.
        studentAdapter = new StudentAdapter(context, students);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pop_students);
        editSearch = (EditText) findViewById(R.id.edit_students_search);
        recyclerStudents = (RecyclerView) findViewById(R.id.recycler_students);
        recyclerStudents.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerStudents.setAdapter(studentAdapter);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filter runs in the background and updates the list when it is done, so fast
                // typing can leave results briefly behind the text.
                studentAdapter.getFilter().filter(s.toString());
            }
        });
    }

    public void setOnSelectedListener(StudentAdapter.OnStudentChangedListener listener) {
        // Safe to call before show(), since the adapter already exists.
        studentAdapter.setOnStudentChangedListener(listener);
    }

    /**
     * The picked student, or null when none is picked.
     */
    public Student getSelected() {
        // Answers from the adapter, so it also works when the dialog was never shown.
        return studentAdapter.getSelected();
    }
}
