/*
 * Holds two discussion lists for the question screens: questionSorts, a list of question groups
 * from one of several listing queries, and questions, a running list that getAskQuestion appends
 * to. Each listing load clears questions in place before publishing its groups, so question lists
 * built for earlier groups do not carry over. After a successful append, getAskQuestion calls
 * onQuestionBackListener without a null check, so the listener must be set before any question
 * load returns.
 */
package com.velvatro.com.classnote.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.DiscussionRepository;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.remote.DiscussionContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.DeleteReturn;
import com.velvatro.com.classnote.entity.chapter.QuestionSort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyAskQuestionViewModel extends ViewModel {
    private MediatorLiveData<Resource<List<QuestionSort>>> questionSorts = new MediatorLiveData<>();
    private MediatorLiveData<Resource<List<AskQuestion>>> questions = new MediatorLiveData<>();
    private DiscussionRepository discussionRepository = new DiscussionRepository(RetrofitFactory.getInstance().create(DiscussionContract.class));
    public OnQuestionBackListener onQuestionBackListener;

    public MyAskQuestionViewModel() {
        // Seeds questions with an empty success list so the append path in getAskQuestion and the
        // clear() calls in the listing loads always have a list to work on.
        questions.setValue(Resource.success(new ArrayList<>()));
    }

    public MediatorLiveData<Resource<List<AskQuestion>>> getQuestions() {
        return questions;
    }

    public MediatorLiveData<Resource<List<QuestionSort>>> getQuestionSorts() {
        // Sorts the held groups by descending id, in place, each time the getter runs; e.g. ids 3,
        // 7, 5 become 7, 5, 3. The mediator is not re-notified, so only readers of the value see
        // the new order.
        if (questionSorts != null && questionSorts.getValue() != null && questionSorts.getValue().data != null) {
            Collections.sort(questionSorts.getValue().data, (t1, t2) -> {
                if (t1.id > t2.id) {
                    return -1;
                } else {
                    return 1;
                }
            });
        }
        return questionSorts;
    }

    /**
     * 查看问题
     */
    public void getAskQuestion(String path) {
        LiveData<Resource<List<AskQuestion>>> liveData = discussionRepository.getAskQuestion(path);
        questions.addSource(liveData, listResource -> {
            // The branch depends on the status of the held value, not the incoming one. While it
            // is SUCCESS, incoming data is appended, and emissions with null data append nothing.
            // Once the else branch has posted a non-success resource, later emissions replace the
            // value outright.
            if (questions.getValue().status == Status.SUCCESS) {
                boolean yes = false;
                // Same first-id check as the course catalogue: the page is skipped only if its
                // first question's id is already held.
                if (listResource.data != null && listResource.data.size() > 0) {
                    List<AskQuestion> temp = new ArrayList<>();
                    for (AskQuestion askQuestion : questions.getValue().data) {
                        if (askQuestion.id == listResource.data.get(0).id) {
                            yes = true;
                            break;
                        }
                    }
                }
                if (!yes && listResource.data != null) {
                    questions.getValue().data.addAll(listResource.data);
                }
                // postValue delivers later on the main thread, so the listener below runs before
                // observers receive the updated list.
                questions.postValue(questions.getValue());
                onQuestionBackListener.onQuestionBack();
            } else {
                questions.postValue(listResource);
            }
        });
    }

    /**
     * Every emission, loading included, empties the held question list in place without notifying
     * its observers, then replaces the group list.
     */
    public void getCoursesAsk(String url) {
        LiveData<Resource<List<QuestionSort>>> liveData = discussionRepository.getCoursesAsk(url);
        this.questionSorts.addSource(liveData, listResource -> {
            questions.getValue().data.clear();
            questionSorts.setValue(listResource);
        });
    }

    /**
     * 获取我的提问
     */
    public void getMyAsk(int number, int range) {
        // getMyAsk, getAskByChapter and getAskMe follow the same pattern and differ only in the
        // repository query they call.
        LiveData<Resource<List<QuestionSort>>> liveData = discussionRepository.getMyAsk(number, range);
        this.questionSorts.addSource(liveData, listResource -> {
            questions.getValue().data.clear();
            questionSorts.setValue(listResource);
        });
    }

    /**
     * 获取本章的提问
     */
    public void getAskByChapter(int number, int range) {
        LiveData<Resource<List<QuestionSort>>> liveData = discussionRepository.getAskByChapter(number, range);
        this.questionSorts.addSource(liveData, listResource -> {
            questions.getValue().data.clear();
            questionSorts.setValue(listResource);
        });
    }

    public void getAskMe(int number, int range) {
        LiveData<Resource<List<QuestionSort>>> liveData = discussionRepository.getAskMe(number, range);
        this.questionSorts.addSource(liveData, listResource -> {
            questions.getValue().data.clear();
            questionSorts.setValue(listResource);
        });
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

    /**
     * Unlike getAskQuestion, returns the repository stream directly and leaves the held questions
     * list untouched.
     */
    public LiveData<Resource<List<AskQuestion>>> getQuestionsById(String path) {
        return this.discussionRepository.getAskQuestion(path);
    }


    public interface OnQuestionBackListener {
        void onQuestionBack();
    }
}
