/*
 * Exposes discussion requests as LiveData of Resource values. These cover reading questions,
 * sorted question lists and comments, approving and voting on topics and comments, posting them,
 * and removing them. Every method builds an anonymous NetworkResource whose createCall forwards
 * its arguments unchanged to a DiscussionContract, and returns that resource's getAsLiveData. No
 * saveCallResult here writes anything locally, and the contract reference is the only state kept,
 * so the methods can be called in any order.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.remote.DiscussionContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.Comment;
import com.velvatro.com.classnote.entity.chapter.DeleteReturn;
import com.velvatro.com.classnote.entity.chapter.NewTopic;
import com.velvatro.com.classnote.entity.chapter.QuestionSort;

import java.io.File;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class DiscussionRepository {

    /**
     * The only collaborator; every createCall below builds its request through it.
     */
    private DiscussionContract dc;

    public DiscussionRepository(DiscussionContract dc){
        this.dc = dc;
    }

    /**
     * ids arrives as one String and is passed through unchanged, so its format is whatever the
     * contract's getAskQuestion accepts.
     */
    public LiveData<Resource<List<AskQuestion>>> getAskQuestion(String ids){
        return new NetworkResource<List<AskQuestion>>(){
            @NonNull
            @Override
            protected Call<List<AskQuestion>> createCall() {
                return dc.getAskQuestion(ids);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<AskQuestion> body) {

            }
        }.getAsLiveData();
    }

    /**
     * Looks questions up by a single string id and returns the same AskQuestion list type as
     * getAskQuestion.
     */
    public LiveData<Resource<List<AskQuestion>>> getQuestionByPptId(String id){
        return new NetworkResource<List<AskQuestion>>(){
            @NonNull
            @Override
            protected Call<List<AskQuestion>> createCall() {
                return dc.getQuestionByPptId(id);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<AskQuestion> body) {

            }
        }.getAsLiveData();
    }

    /**
     * Takes the same kind of id string as getAskQuestion but yields QuestionSort entries instead
     * of AskQuestion.
     */
    public LiveData<Resource<List<QuestionSort>>> getCoursesAsk(String ids){
        return new NetworkResource<List<QuestionSort>>(){
            @NonNull
            @Override
            protected Call<List<QuestionSort>> createCall() {
                return dc.getCoursesAsk(ids);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<QuestionSort> body) {

            }
        }.getAsLiveData();
    }

    /**
     * getMyAsk, getAskByChapter and getAskMe share this signature and result type and differ only
     * in the contract method they call. Here chapter and type are forwarded in that order.
     */
    public LiveData<Resource<List<QuestionSort>>> getMyAsk(int chapter, int type){
        return new NetworkResource<List<QuestionSort>>(){
            @NonNull
            @Override
            protected Call<List<QuestionSort>> createCall() {
                return dc.getMyAsk(chapter, type);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<QuestionSort> body) {

            }
        }.getAsLiveData();
    }

    /**
     * Same pattern as getMyAsk, routed to the contract's getAskByChapter.
     */
    public LiveData<Resource<List<QuestionSort>>> getAskByChapter(int chapter, int type){
        return new NetworkResource<List<QuestionSort>>(){
            @NonNull
            @Override
            protected Call<List<QuestionSort>> createCall() {
                return dc.getAskByChapter(chapter, type);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<QuestionSort> body) {

            }
        }.getAsLiveData();
    }

    /**
     * Same pattern as getMyAsk, routed to the contract's getAskMe.
     */
    public LiveData<Resource<List<QuestionSort>>> getAskMe(int chapter, int type){
        return new NetworkResource<List<QuestionSort>>(){
            @NonNull
            @Override
            protected Call<List<QuestionSort>> createCall() {
                return dc.getAskMe(chapter, type);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<QuestionSort> body) {

            }
        }.getAsLiveData();
    }

    /**
     * question is the id whose comments are requested; the list comes back as Comment entries.
     */
    public LiveData<Resource<List<Comment>>> getComments(int question){
        return new NetworkResource<List<Comment>>(){
            @NonNull
            @Override
            protected Call<List<Comment>> createCall() {
                return dc.getComments(question);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull List<Comment> body) {

            }
        }.getAsLiveData();
    }

    /**
     * The reply is a single Integer whose meaning is set by the contract; nothing here interprets
     * it.
     */
    public LiveData<Resource<Integer>> approveTopic(int question){
        return new NetworkResource<Integer>(){
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return dc.approveTopic(question);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer body) {

            }
        }.getAsLiveData();
    }
    /**
     * The vote_value map is forwarded with its keys and values unchanged, and the reply is an
     * Integer array.
     */
    public LiveData<Resource<Integer[]>> voteTopic(int question, Map<String, Integer> vote_value){
        return new NetworkResource<Integer[]>(){
            @NonNull
            @Override
            protected Call<Integer[]> createCall() {
                return dc.voteTopic(question, vote_value);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer[] body) {

            }
        }.getAsLiveData();
    }

    /**
     * comment and agree are both forwarded as plain ints; the reply is one Integer, like
     * approveTopic.
     */
    public LiveData<Resource<Integer>> approveComment(int comment, int agree){
        return new NetworkResource<Integer>(){
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return dc.approveComment(comment, agree);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer body) {

            }
        }.getAsLiveData();
    }

    /**
     * Comment-level counterpart of voteTopic, with the same map argument and Integer array reply.
     */
    public LiveData<Resource<Integer[]>> voteComment(int comment, Map<String, Integer> vote_value){
        return new NetworkResource<Integer[]>(){
            @NonNull
            @Override
            protected Call<Integer[]> createCall() {
                return dc.voteComment(comment, vote_value);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer[] body) {

            }
        }.getAsLiveData();
    }

    /**
     * Posts the fields in the map and returns an Integer. Unlike addTopic it takes no file and
     * yields no NewTopic.
     */
    public LiveData<Resource<Integer>> newTopic(Map<String, String> askQuestion){
        return new NetworkResource<Integer>(){
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return dc.newTopic(askQuestion);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer body) {

            }
        }.getAsLiveData();
    }

    /**
     * Chooses between two contract overloads when the call is created, depending on whether a file
     * was given.
     */
    public LiveData<Resource<NewTopic>> addTopic(Map<String, String> askQuestion, File file){
        return new NetworkResource<NewTopic>(){
            @NonNull
            @Override
            protected Call<NewTopic> createCall() {
                // A null file selects the overload without an attachment; for example
                // addTopic(fields, null) calls dc.addTopic(fields). Any non-null File goes to the
                // two-argument overload, with no check that it exists.
                if (file==null)
                    return dc.addTopic(askQuestion);
                else
                    return dc.addTopic(askQuestion, file);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull NewTopic body) {

            }
        }.getAsLiveData();
    }

    /**
     * Calls the contract's addVideoTopic with the topic string and returns a NewTopic, like
     * addTopic.
     */
    public LiveData<Resource<NewTopic>> addVideoWork(String topic){
        return new NetworkResource<NewTopic>(){
            @NonNull
            @Override
            protected Call<NewTopic> createCall() {
                return dc.addVideoTopic(topic);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull NewTopic body) {

            }
        }.getAsLiveData();
    }

    /**
     * Posts a comment from the field map and returns an Integer, mirroring newTopic.
     */
    public LiveData<Resource<Integer>> newComment(Map<String, String> comment){
        return new NetworkResource<Integer>(){
            @NonNull
            @Override
            protected Call<Integer> createCall() {
                return dc.newComment(comment);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull Integer body) {

            }
        }.getAsLiveData();
    }

    /**
     * Removes a question by id; the reply is a DeleteReturn, the same type removeComment returns.
     */
    public LiveData<Resource<DeleteReturn>> removeTopic(int question_id){
        return new NetworkResource<DeleteReturn>(){
            @NonNull
            @Override
            protected Call<DeleteReturn> createCall() {
                return dc.removeTopic(question_id);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull DeleteReturn body) {

            }
        }.getAsLiveData();
    }

    /**
     * Removes a comment by id, mirroring removeTopic.
     */
    public LiveData<Resource<DeleteReturn>> removeComment(int comment_id){
        return new NetworkResource<DeleteReturn>(){
            @NonNull
            @Override
            protected Call<DeleteReturn> createCall() {
                return dc.removeComment(comment_id);
            }

            @Override
            protected void onFetchFailed() {

            }

            @Override
            protected void saveCallResult(@NonNull DeleteReturn body) {

            }
        }.getAsLiveData();
    }
}
