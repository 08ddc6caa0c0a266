/*
 * Backs the home screens with course, notice, sign-in and account data, mostly by passing calls
 * straight through to repositories built from the shared Retrofit and database singletons. Two
 * long-lived mediators hold state: mycourses for the user's own courses and courses for the paged
 * catalogue, which loadCourse grows page by page while coursePageCount follows the server's page
 * count. The join, quit and cancel calls return a fresh LiveData per request and, on success, edit
 * the mycourses list in place and re-emit it. They only make that edit after loadMyCourse has
 * delivered a list with data, so observers of mycourses see the change without a reload.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.ActionRepository;
import com.velvatro.com.classnote.data.CourseRepository;
import com.velvatro.com.classnote.data.MessageRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.SignInRepository;
import com.velvatro.com.classnote.data.auth.ResponseMessage;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.remote.ActionContract;
import com.velvatro.com.classnote.data.remote.CourseContract;
import com.velvatro.com.classnote.data.remote.MessageContract;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.StudentignInfo;
import com.velvatro.com.classnote.entity.TulingResult;
import com.velvatro.com.classnote.entity.auth.User;
import com.velvatro.com.classnote.entity.chapter.StudentType;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.entity.course.Unit;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

public class HomeViewModel extends ViewModel {

    /**
     * Starts at 1 from the constructor; each successful catalogue page overwrites it with the
     * repository's page_count, so the UI can tell how many pages exist.
     */
    public MediatorLiveData<Integer> coursePageCount = new MediatorLiveData<>();

    /**
     * 我的课程
     */
    private MediatorLiveData<Resource<List<Course>>> mycourses = new MediatorLiveData<>();
    /**
     * 全部课程
     */
    private MediatorLiveData<Resource<List<Course>>> courses = new MediatorLiveData<>();

    /**
     * Each repository is built per ViewModel instance from the Retrofit and database singletons;
     * the action and course repositories share the same course DAO.
     */
    private ActionRepository actionRepository = new ActionRepository(RetrofitFactory.getInstance().create(ActionContract.class), AppDataBase.getInstance().courseDao());
    //课程数据仓库
    private CourseRepository courseRepository = new CourseRepository(RetrofitFactory.getInstance().create(CourseContract.class), AppDataBase.getInstance().courseDao());
    private MessageRepository messageRepository=new MessageRepository(RetrofitFactory.getInstance().create(MessageContract.class));
    //签到
    private SignInRepository signInRepository;

    public HomeViewModel() {
        // Set before any load so observers of the page count read 1 rather than null.
        coursePageCount.setValue(1);
        this.signInRepository = new SignInRepository();
    }

    public LiveData<Resource<ResponseMessage>> advice(String advice) {
        return actionRepository.advice(advice);
    }

    public LiveData<Resource<List<Notice>>> getNotices(){
        return messageRepository.getNotices();
    }

    public LiveData<Resource<List<Notice>>> getAllNotices(int page){
        return messageRepository.getAllNotices(page);
    }

    /**
     * 加载我的课程
     */
    public MediatorLiveData<Resource<List<Course>>> loadMyCourse() {
        // Every emission from the repository, including loading and error states, replaces the
        // value of mycourses, so observers get the whole Resource and must check its status before
        // reading data.
        LiveData<Resource<List<Course>>> mycoursesSource = actionRepository.getMyCourse();
        mycourses.addSource(mycoursesSource, listResource -> mycourses.setValue(listResource));
        return mycourses;
    }

    /**
     * True once my courses have loaded with a list that joins and quits can change in place.
     */
    private boolean myCoursesLoaded() {
        return mycourses.getValue() != null && mycourses.getValue().data != null;
    }

    //获取签到历史
    public LiveData<Resource<List<StudentignInfo.TheInfo>>> getSignedinHistory(int id){
        return signInRepository.getSignedinHistory(id);
    }

    /**
     * Returns the same mediator that loadMyCourse fills and that join, quit and cancel edit, so
     * observers can subscribe before the first load.
     */
    public MediatorLiveData<Resource<List<Course>>> getMyCoursesLiveData() {
        return mycourses;
    }

    /**
     * Same object as getCoursesLiveData returns; both expose the catalogue that loadCourse appends
     * to.
     */
    public MediatorLiveData<Resource<List<Course>>> getCourses() {
        return this.courses;
    }

    /**
     * 加载全部课程
     */

    public void loadCourse(int category_id, int page) {
        // Only SUCCESS emissions are handled, so loading and error states leave both the held
        // catalogue and coursePageCount unchanged.
        LiveData<Resource<List<Course>>> coursesSource = courseRepository.getCourses(category_id, page);
        courses.addSource(coursesSource, listResource -> {
            if (listResource.status == Status.SUCCESS) {
                coursePageCount.setValue(courseRepository.page_count);
                // The first successful page becomes the value as delivered; its list object is the
                // one that later pages are appended to.
                if (courses.getValue() == null) {
                    courses.setValue(listResource);
                } else {
                    // A page is appended unless its first course's id already appears in the held
                    // list. Example: the list holds ids 1 to 10 and page 2 arrives starting with
                    // id 11, so nothing matches and its courses are added; if page 1 is delivered
                    // again, its first id 1 matches and nothing is added. An empty page leaves yes
                    // false, but addAll then adds nothing.
                    boolean yes = false;
                    if (listResource.data.size() > 0) {
                        List<Course> temp = new ArrayList<>();
                        for (Course course : courses.getValue().data) {
                            if (course.id == listResource.data.get(0).id) {
                                yes = true;
                                break;
                            }
                        }
                    }
                    if (!yes) {
                        courses.getValue().data.addAll(listResource.data);
                    }
                    // Setting the same object again is what notifies observers after the in-place
                    // append.
                    courses.setValue(courses.getValue());
                }

            }
        });
    }

    /**
     * Same merge as the two-argument overload, with sort_type passed to the repository and the
     * merge done while holding the lock on courses. Nothing here clears courses, so results for
     * another category or sort are appended to the list already held unless their first id is
     * already in it.
     */
    public void loadCourse(int category_id, int page, int sort_type) {
        LiveData<Resource<List<Course>>> coursesSource = courseRepository.getCourses(category_id, page, sort_type);
        courses.addSource(coursesSource, listResource -> {
            if (listResource.status == Status.SUCCESS) {
                synchronized (courses){
                    coursePageCount.setValue(courseRepository.page_count);
                    if (courses.getValue() == null) {
                        courses.setValue(listResource);
                    } else {
                        boolean yes = false;
                        if (listResource.data.size() > 0) {
                            List<Course> temp = new ArrayList<>();
                            for (Course course : courses.getValue().data) {
                                if (course.id == listResource.data.get(0).id) {
                                    yes = true;
                                    break;
                                }
                            }
                        }
                        if (!yes) {
                            courses.getValue().data.addAll(listResource.data);
                        }
                        courses.setValue(courses.getValue());
                    }
                }
            }
        });
    }

    public MediatorLiveData<Resource<List<Course>>> getCoursesLiveData() {
        return courses;
    }

    /**
     * Gson target for join replies: the reply's JSON fields course and status map onto these, and
     * status decides how joinCourse reacts.
     */
    public static class Course_Select_Status {
        public Course course;
        public int status;
    }

    /**
     * 取消加入课程
     */
    public LiveData<Resource<String>> quitCourse(Course course) {
        // A new mediator per call, so each quit request has its own result stream for the caller.
        MediatorLiveData<Resource<String>> t = new MediatorLiveData<>();
        LiveData<Resource<String>> liveData = actionRepository.quitCourse(course.id);
        t.addSource(liveData, new Observer<Resource<String>>() {
            @Override
            public void onChanged(Resource<String> stringResource) {
                if (stringResource.status == Status.SUCCESS) {
                    // Any successful reply sets the caller's Course object to status 0; the list
                    // removal below also needs the payload "true" and a loaded mycourses.
                    course.status = 0;
                    if (stringResource != null && (stringResource.data).equals("true") && myCoursesLoaded()) {
                        // Index-based removal with an immediate break avoids skipping elements;
                        // skipped when mycourses has not been loaded.
                        for (int i = 0; i < mycourses.getValue().data.size(); i++) {
                            if (mycourses.getValue().data.get(i).id == course.id) {
                                mycourses.getValue().data.remove(i);
                                mycourses.setValue(mycourses.getValue());
                                break;
                            }
                        }

                    }
                }
                // Forwards the source's current value for every emission, so loading, error and
                // unauthorized results reach the caller as well as success.
                t.setValue(liveData.getValue());
            }
        });
        return t;
    }

    /**
     * 取消报名
     */
    public LiveData<Resource<String>> cancelJoinCourse(Course course) {
        MediatorLiveData<Resource<String>> t = new MediatorLiveData<>();
        // Unlike quitCourse, this leaves course.status unchanged; it only removes the course from
        // mycourses when the reply data is "true".
        LiveData<Resource<String>> liveData = actionRepository.cancelJoinCourse(course.id);
        t.addSource(liveData, new Observer<Resource<String>>() {
            @Override
            public void onChanged(Resource<String> stringResource) {
                if (stringResource.status == Status.SUCCESS) {
                    if (stringResource.data.equals("true") && myCoursesLoaded()) {
                        // Removing inside a for-each is safe only because the loop breaks right
                        // after it.
                        for (Course course1 : mycourses.getValue().data) {
                            if (course1.id == course.id) {
                                mycourses.getValue().data.remove(course1);
                                mycourses.setValue(mycourses.getValue());
                                break;
                            }
                        }
                    }
                }
                t.setValue(liveData.getValue());
            }
        });
        return t;
    }

    /**
     * 报名
     */
    public LiveData<Resource<Course_Select_Status>> joinCourse(Course course) {
        MediatorLiveData<Resource<Course_Select_Status>> t = new MediatorLiveData<>();
        LiveData<Resource<String>> liveDataSource = actionRepository.joinCourse(course.id);
        t.addSource(liveDataSource, new android.arch.lifecycle.Observer<Resource<String>>() {
            @Override
            public void onChanged(Resource<String> stringResource) {

                // Loading states fall to the default branch and are not forwarded, so t has no
                // value until a final reply arrives.
                switch (stringResource.status) {
                    case SUCCESS:
                        Gson gson = new Gson();
                        // The reply data is JSON text, decoded into the course and status fields.
                        Course_Select_Status course_select_status = gson.fromJson(stringResource.data, Course_Select_Status.class);
                        // Status 1 updates the course, fetches its full record and appends it to
                        // mycourses; status 0 emits nothing on t; every other status only copies
                        // the status onto the course and reports success.
                        switch (course_select_status.status) {
                            case 1:
                                course.status = course_select_status.status;
                                // The fetch runs alongside the reply to the caller: t is set to
                                // success right away, and the course appears in mycourses only
                                // once this second request succeeds.
                                LiveData<Resource<Course>> liveData = courseRepository.getMyCourse(course.id);
                                mycourses.addSource(liveData, new Observer<Resource<Course>>() {
                                    @Override
                                    public void onChanged(Resource<Course> courseResource) {
                                        // Only successful fetches are appended, once mycourses has
                                        // loaded; the list is changed in place and then
                                        // re-emitted.
                                        if (liveData.getValue().status == Status.SUCCESS && myCoursesLoaded()) {
                                            mycourses.getValue().data.add(liveData.getValue().data);
                                            mycourses.setValue(mycourses.getValue());
                                        }
                                    }
                                });
                                t.setValue(Resource.success(course_select_status));
                                break;
                            // No value is set on t here, so a caller waiting on the returned
                            // LiveData gets nothing for a status-0 reply.
                            case 0:
                                break;
                            default:
                                course.status = course_select_status.status;
                                t.setValue(Resource.success(course_select_status));
                                break;
                        }
                        break;
                    // Unauthorized and error replies become new Resources with no data; the error
                    // keeps the repository's message.
                    case UNAUTHORIZATION:
                        t.setValue(Resource.unauthorized(null));
                        break;
                    case ERROR:
                        t.setValue(Resource.error(stringResource.message, null));
                        break;
                    default:
                        break;
                }
            }
        });
        return t;
    }

    /**
     * 输入加课码报名
     */
    public LiveData<Resource<Course_Select_Status>> joinCourseWithCode(Course course, String secret) {
        // Same flow as joinCourse, except that the request also carries the join code secret;
        // status handling and the append to mycourses are identical.
        MediatorLiveData<Resource<Course_Select_Status>> t = new MediatorLiveData<>();
        LiveData<Resource<String>> liveDataSource = actionRepository.joinCourseWithCode(course.id, secret);
        t.addSource(liveDataSource, new android.arch.lifecycle.Observer<Resource<String>>() {
            @Override
            public void onChanged(Resource<String> stringResource) {

                switch (stringResource.status) {
                    case SUCCESS:
                        Gson gson = new Gson();
                        Course_Select_Status course_select_status = gson.fromJson(stringResource.data, Course_Select_Status.class);
                        switch (course_select_status.status) {
                            case 1:
                                course.status = course_select_status.status;
                                LiveData<Resource<Course>> liveData = courseRepository.getMyCourse(course.id);
                                mycourses.addSource(liveData, new Observer<Resource<Course>>() {
                                    @Override
                                    public void onChanged(Resource<Course> courseResource) {
                                        if (liveData.getValue().status == Status.SUCCESS && myCoursesLoaded()) {
                                            mycourses.getValue().data.add(liveData.getValue().data);
                                            mycourses.setValue(mycourses.getValue());
                                        }
                                    }
                                });
                                t.setValue(Resource.success(course_select_status));
                                break;
                            case 0:
                                break;
                            default:
                                course.status = course_select_status.status;
                                t.setValue(Resource.success(course_select_status));
                                break;
                        }
                        break;
                    case UNAUTHORIZATION:
                        t.setValue(Resource.unauthorized(null));
                        break;
                    case ERROR:
                        t.setValue(Resource.error(stringResource.message, null));
                        break;
                    default:
                        break;
                }
            }
        });
        return t;
    }

    /**
     * 更改用户属性
     */
    public LiveData<Resource<User>> changeProperty(Map<String, String> map) {
        // The map of property names to values goes to the repository unchanged and its LiveData is
        // returned as is.
        return actionRepository.changeProperty(map);
    }

    public LiveData<Resource<String>> uploadAvatar(MultipartBody.Part body) {
        return actionRepository.uploadAvatar(body);
    }

    public LiveData<Resource<List<Unit>>> getUnits() {
        return actionRepository.getUnits();
    }

    //切换课程时查询看是老师还是学生
    public LiveData<Resource<StudentType>> getCourseStudent(int courseId) {
        // Passes the course id to the course repository and returns its result unchanged; no state
        // is kept here.
        return courseRepository.getCourseStudent(courseId);
    }

    public LiveData<Resource<List<TulingResult>>> getTulingList(int courseId) {
        return courseRepository.getTulingList(courseId);
    }

    public LiveData<Resource<Object>> getChapterVideo(int id) {
        return courseRepository.getChapterVideo(id);
    }
}
