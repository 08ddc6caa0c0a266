/*
 * Backs a question detail screen: fetching questions and comments, voting, posting and removing
 * comments, and deleting questions all pass through to DiscussionRepository. It also keeps the
 * comment list on display in memory; setComments replaces it and voteComment reads it by position,
 * so the list an index refers to must be set before voting.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.DiscussionRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.remote.DiscussionContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.Comment;
import com.velvatro.com.classnote.entity.chapter.DeleteReturn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionDetailsViewModel extends ViewModel {
    private List<Comment> comments = new ArrayList<>();

    private DiscussionRepository discussionRepository = new DiscussionRepository(RetrofitFactory.getInstance().create(DiscussionContract.class));

    public QuestionDetailsViewModel() {
    }

    /**
     * The held field becomes the caller's own list object, which is also returned, so later
     * changes the caller makes to it show up here.
     */
    public List<Comment> setComments(List<Comment> comments) {
        this.comments = new ArrayList<>();
        this.comments = comments;
        return this.comments;
    }

    public List<Comment> getAllComments() {
        return comments;
    }

    public LiveData<Resource<List<AskQuestion>>> getAskByPptId(String url) {
        return discussionRepository.getQuestionByPptId(url);
    }

    public LiveData<Resource<List<AskQuestion>>> getAskQuestion(String url) {
        return discussionRepository.getAskQuestion(url);
    }

    public LiveData<Resource<List<Comment>>> getComments(int topicId) {
        return discussionRepository.getComments(topicId);
    }

    /**
     * 问题投票
     */
    public LiveData<Resource<Integer[]>> voteTopic(int topic_id, Map<String, Integer> vote_value) {
        return this.discussionRepository.voteTopic(topic_id, vote_value);
    }

    /**
     * index is a position in the held list: index 2 votes on the third comment's id. An index
     * outside the list throws IndexOutOfBoundsException before any request is made.
     */
    public LiveData<Resource<Integer[]>> voteComment(int index, int vote_value) {
        Map<String, Integer> map = new HashMap<>();
        map.put("vote_value", vote_value);
        return this.discussionRepository.voteComment(comments.get(index).id, map);
    }

    public LiveData<Resource<Integer>> newComment(Map<String, String> map) {
        return this.discussionRepository.newComment(map);
    }

    public LiveData<Resource<DeleteReturn>> removeComment(int commentId) {
        return this.discussionRepository.removeComment(commentId);
    }

    /**
     * 删除问题
     */
    public MediatorLiveData<Resource<DeleteReturn>> DeleteQuestion(int topicId) {
        // A new mediator per call relays every emission of the delete request unchanged to the
        // caller.
        MediatorLiveData<Resource<DeleteReturn>> data = new MediatorLiveData<>();
        LiveData<Resource<DeleteReturn>> liveData = discussionRepository.removeTopic(topicId);
        data.addSource(liveData, listResource -> {
            data.setValue(listResource);
        });
        return data;
    }
}
