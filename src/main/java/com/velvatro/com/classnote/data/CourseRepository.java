/*
 * Wraps a CourseContract and a CourseDao and turns each course request into LiveData of Resource
 * values for callers to observe. The two paged listings go through NetworkAllCourseResource, whose
 * saveCallResult receives the response headers. They use it to store the total page count in the
 * shared page_count field. Every other method goes through NetworkResource with a body-only
 * saveCallResult. getMyCourse is the only method that writes to the CourseDao, and each call
 * builds a new resource object.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.local.dao.course.CourseDao;
import com.velvatro.com.classnote.data.remote.CourseContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.TulingResult;
import com.velvatro.com.classnote.entity.chapter.Student;
import com.velvatro.com.classnote.entity.chapter.StudentType;
import com.velvatro.com.classnote.entity.course.Course;

import java.util.List;

import okhttp3.Headers;

import retrofit2.Call;

public class CourseRepository {

    /**
     * Total page count from the last paged listing that succeeded. It starts at 1 and is shared by
     * both getCourses overloads, so it reflects whichever of them answered last.
     */
    public int page_count= 1;

    /**
     * Builds the Retrofit Call for every request in this class; each createCall below goes through
     * it.
     */
    private CourseContract cc;
    /**
     * Local course store; getMyCourse is the only method that writes to it.
     */
    private CourseDao cd;

    public CourseRepository(CourseContract cc, CourseDao cd){
        this.cc = cc;
        this.cd = cd;
    }

    /**
     * Requests one page of the full listing, passing page and per_page to the contract unchanged.
     * On success page_count is updated before observers receive the list.
     */
    public LiveData<Resource<List<Course>>> getCourses(int page, int per_page){
        return new NetworkAllCourseResource<List<Course>>(){
            @Override
            public Call<List<Course>> createCall() {
                // Called from the NetworkAllCourseResource constructor, so the request is issued
                // as soon as the anonymous object is created.
                return cc.getCourses(page, per_page);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Headers headers, @NonNull List<Course> body) {
                // Expects the header to hold a whole number; for example "7" sets page_count to 7.
                // A missing header gives null, and a missing or non-numeric value makes parseInt
                // throw.
                String s = headers.get("X-Pagination-Page-Count");
                page_count = Integer.parseInt(s);
            }
        }.getAsLiveData();
    }

    /**
     * Same listing filtered by unit; page_count becomes the unit's page count.
     */
    public LiveData<Resource<List<Course>>> getCourses(int unit_id, int page, int per_page){
        // Same flow as the unfiltered overload with unit_id sent as well. It writes the same
        // page_count field, so the overload that answers last wins.
        return new NetworkAllCourseResource<List<Course>>(){

            @Override
            public Call<List<Course>> createCall() {
                return cc.getCourses(unit_id, page, per_page);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Headers headers, @NonNull List<Course> body) {
                page_count = Integer.parseInt(headers.get("X-Pagination-Page-Count"));
            }

        }.getAsLiveData();
    }

    /**
     * content is forwarded unchanged to the contract's name search, and the matches reach the
     * caller only through the returned LiveData.
     */
    public LiveData<Resource<List<Course>>> searchCoursesByName(String content){
        return new NetworkResource<List<Course>>(){
            @Override
            public Call<List<Course>> createCall() {
                return cc.searchCoursesByName(content);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Course> body) {

            }
        }.getAsLiveData();
    }

    /**
     * Same shape as searchCoursesByName but calls the contract's searchCoursesByUstc with the same
     * content string.
     */
    public LiveData<Resource<List<Course>>> searchCoursesByUstc(String content){
        return new NetworkResource<List<Course>>(){
            @Override
            public Call<List<Course>> createCall() {
                return cc.searchCoursesByUstc(content);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Course> body) {

            }
        }.getAsLiveData();
    }

    /**
     * Same shape again, routed to the contract's teacher search.
     */
    public LiveData<Resource<List<Course>>> searchCoursesByTeacher(String content){
        return new NetworkResource<List<Course>>(){
            @Override
            public Call<List<Course>> createCall() {
                return cc.searchCoursesByTeacher(content);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Course> body) {

            }

        }.getAsLiveData();
    }

    /**
     * Fetches one course by id and stores the returned course through the CourseDao as well as
     * handing it to observers.
     */
    public LiveData<Resource<Course>> getMyCourse(int id){
        return new NetworkResource<Course>(){

            @Override
            public Call<Course> createCall() {
                return cc.getMyCourse(id);
            }

            @Override
            protected void saveCallResult(@NonNull Course body) {
                // The only CourseDao write in this class; the body is the course exactly as the
                // server returned it.
                cd.insert(body);
            }

            @Override
            protected void onFetchFailed() {

            }

        }.getAsLiveData();
    }

    /**
     * Returns a list of Student entries for the given id, straight from the contract.
     */
    public LiveData<Resource<List<Student>>> getStudent(int id){
        return new NetworkResource<List<Student>>(){
            @Override
            public Call<List<Student>> createCall() {
                return cc.getStudent(id);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Student> body) {

            }

        }.getAsLiveData();
    }

    /**
     * type is passed unchanged to the contract; the reply is a list of TulingResult.
     */
    public LiveData<Resource<List<TulingResult>>> getTulingList(int type){
        return new NetworkResource<List<TulingResult>>(){
            @Override
            public Call<List<TulingResult>> createCall() {
                return cc.getTulingList(type);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<TulingResult> body) {

            }
        }.getAsLiveData();
    }

    /**
     * Returns a single StudentType for the id rather than a list.
     */
    public LiveData<Resource<StudentType>> getCourseStudent(int id){
        return new NetworkResource<StudentType>(){
            @Override
            public Call<StudentType> createCall() {
                return cc.getCourseStudent(id);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull StudentType body) {

            }
        }.getAsLiveData();
    }

    /**
     * The body type is Object, so callers receive whatever the contract's converter produced and
     * must inspect it themselves.
     */
    public LiveData<Resource<Object>> getChapterVideo(int chapterId){
        return new NetworkResource<Object>(){
            @Override
            public Call<Object> createCall() {
                return cc.getChapterVideo(chapterId);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Object body) {

            }
        }.getAsLiveData();
    }
}
