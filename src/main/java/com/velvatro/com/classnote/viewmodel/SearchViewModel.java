/*
 * Runs one course search against three remote endpoints at once: by name, by teacher and through
 * searchCoursesByUstc. It merges their results into a single list with no repeated ids. Every
 * reply, successful or not, sets its own slot in loaded, and the merged list is posted only once
 * all three slots are set. The list and the flags are fields shared by every search this view
 * model runs, so a generation counter tags each search, and callbacks from an older search return
 * before touching either.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;

import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.remote.CourseContract;
import com.velvatro.com.classnote.entity.course.Course;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchViewModel extends ViewModel {
    private CourseContract cc = RetrofitFactory.getInstance().create(CourseContract.class);
    private List<Course> courses = new ArrayList<>();
    /**
     * One flag per endpoint: index 0 for the name search, 1 for the teacher search and 2 for
     * searchCoursesByUstc. The length must match the number of requests started below.
     */
    private boolean[] loaded = new boolean[3];
    /**
     * Raised by each search, and each callback compares it with the value it captured. Example: a
     * search for "a" gets 1 and then "ab" gets 2, so a late reply to "a" sees 2 and is dropped.
     */
    private int generation;

    /**
     * True only when every flag is set, that is, when the last of the three callbacks has arrived.
     */
    private boolean allLoaded() {
        for (int i = 0; i < loaded.length; i++) {
            if (!loaded[i]) return false;
        }
        return true;
    }

    /**
     * Each call clears the shared list and flags; a reply to an earlier search that is still in
     * flight is ignored.
     */
    public MutableLiveData<List<Course>> searchCourses(String value) {
        final int gen = ++generation;
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = false;
        }
        courses.clear();
        final MutableLiveData<List<Course>> data = new MutableLiveData<>();
        // An empty or null query starts no request and hands back the now-empty shared list at
        // once.
        if (TextUtils.isEmpty(value)) {
            data.setValue(courses);
            return data;
        }
        cc.searchCoursesByName(value).enqueue(new Callback<List<Course>>() {
            @Override
            public void onResponse(Call<List<Course>> call, Response<List<Course>> response) {
                // A reply for a superseded search leaves the flags and the list alone, so the
                // LiveData returned for that search never receives a value.
                if (gen != generation) return;
                if (response.isSuccessful()) {
                    // A linear scan by id keeps the first copy of each course. Example: name
                    // results with ids 1,2 and teacher results with ids 2,3 give 1,2,3 when the
                    // name reply arrives first.
                    for (Course c : response.body()) {
                        boolean contains = false;
                        for (int i = 0; i < courses.size(); i++) {
                            if (courses.get(i).id == c.id) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            courses.add(c);
                        }
                    }
                }

                // Set even when the response was unsuccessful, so a failing endpoint cannot stop
                // the merged result from being posted.
                loaded[0] = true;
                if (allLoaded()) {
                    // postValue hands the value to the main thread. The posted object is the
                    // shared courses list itself, so the next search clears it.
                    data.postValue(courses);
                }
            }

            @Override
            public void onFailure(Call<List<Course>> call, Throwable t) {
                if (gen != generation) return;
                // A network failure counts as finished, with nothing added.
                loaded[0] = true;
                if (allLoaded()) {
                    data.postValue(courses);
                }
            }
        });
        cc.searchCoursesByTeacher(value).enqueue(new Callback<List<Course>>() {
            @Override
            public void onResponse(Call<List<Course>> call, Response<List<Course>> response) {
                if (gen != generation) return;
                if (response.isSuccessful()) {
                    for (Course c : response.body()) {
                        boolean contains = false;
                        for (int i = 0; i < courses.size(); i++) {
                            if (courses.get(i).id == c.id) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            courses.add(c);
                        }
                    }
                }
                loaded[1] = true;
                if (allLoaded()) {
                    data.postValue(courses);
                }
            }

            @Override
            public void onFailure(Call<List<Course>> call, Throwable t) {
                if (gen != generation) return;
                loaded[1] = true;
                if (allLoaded()) {
                    data.postValue(courses);
                }
            }
        });
        cc.searchCoursesByUstc(value).enqueue(new Callback<List<Course>>() {
            @Override
            public void onResponse(Call<List<Course>> call, Response<List<Course>> response) {
                if (gen != generation) return;
                if (response.isSuccessful()) {
                    for (Course c : response.body()) {
                        boolean contains = false;
                        for (int i = 0; i < courses.size(); i++) {
                            if (courses.get(i).id == c.id) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            courses.add(c);
                        }
                    }
                }
                loaded[2] = true;
                if (allLoaded()) {
                    data.postValue(courses);
                }
            }

            @Override
            public void onFailure(Call<List<Course>> call, Throwable t) {
                if (gen != generation) return;
                loaded[2] = true;
                if (allLoaded()) {
                    data.postValue(courses);
                }
            }
        });
        return data;
    }
}
