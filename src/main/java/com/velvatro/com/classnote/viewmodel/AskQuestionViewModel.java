/*
 * Keeps one shared list of a discussion's comments in a MediatorLiveData and sends comment actions
 * through DiscussionRepository. getComments(int) must run and deliver a list before
 * approveComment, voteComment or DeleteComment are called. Those three read that cached list by
 * position or id and, on success, edit the matching Comment object in place. Topic-level actions
 * return the repository LiveData unchanged.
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
import com.velvatro.com.classnote.entity.chapter.Comment;
import com.velvatro.com.classnote.entity.chapter.DeleteReturn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AskQuestionViewModel extends ViewModel {
    private DiscussionRepository discussionRepository;
    /**
     * Filled only by getComments(int). The action methods also attach their sources here, so their
     * callbacks run only while this mediator has an active observer.
     */
    private MediatorLiveData<Resource<List<Comment>>> comments = new MediatorLiveData<>();
    public AskQuestionViewModel() {
        discussionRepository = new DiscussionRepository(RetrofitFactory.getInstance().create(DiscussionContract.class));
    }

    public MediatorLiveData<Resource<List<Comment>>> getComments() {
        return comments;
    }

    /**
     * Each call attaches another source and earlier ones are never removed, so every id loaded so
     * far keeps forwarding into the same list.
     */
    public void getComments(int id) {
        LiveData<Resource<List<Comment>>> source=discussionRepository.getComments(id);
        comments.addSource(source,response->{
            comments.setValue(response);
        });
    }
    public void setUnReadIsFalse(int id) {
        discussionRepository.getComments(id);
    }

    public LiveData<Resource<Integer>> approveTopic(int id) {
        return discussionRepository.approveTopic(id);
    }

    public LiveData<Resource<Integer[]>> voteTopic(int id, Map<String,Integer> params) {
        return discussionRepository.voteTopic(id, params);
    }

    public LiveData<Resource<Integer>> approveComment(int index, int up) {
        // index is a position in the currently cached list, so comments must already hold data and
        // index must be in range; otherwise this throws before any request is made.
        LiveData<Resource<Integer>> source =discussionRepository.approveComment(comments.getValue().data.get(index).id,up);
        comments.addSource(source,response->{
            // Counts change only on SUCCESS with data 0: up==1 adds one to upcount and any other
            // value adds one to downcount. The object is edited in place without setValue, so
            // observers are not notified by this change.
            if (response.status== Status.SUCCESS&&response.data==0){
                if (up==1)
                    comments.getValue().data.get(index).upcount+=1;
                else comments.getValue().data.get(index).downcount+=1;
            }
        });
        return source;
    }
    public LiveData<Resource<Integer[]>> voteComment(int index,int vote) {
        Map<String,Integer> params=new HashMap<>();
        params.put("vote_value",vote);
        LiveData<Resource<Integer[]>> source =discussionRepository.voteComment(comments.getValue().data.get(index).id,params);
        comments.addSource(source,response->{
            // The returned array is read by position. With data {1, _, _, 7, 2}, the comment gets
            // vote_up_count 7 and vote_down_count 2.
            if (response.status== Status.SUCCESS&&response.data[0]==1){
                comments.getValue().data.get(index).vote_up_count=response.data[3];
                comments.getValue().data.get(index).vote_down_count=response.data[4];
            }
        });
        return source;
    }

    public LiveData<Resource<Integer>> newComment(Map<String, String> params) {
        return discussionRepository.newComment(params);
    }

    public LiveData<Resource<DeleteReturn>> DeleteComment(int id) {
        LiveData<Resource<DeleteReturn>> source=discussionRepository.removeComment(id);
        // The comment is matched by id rather than index. Only the first comment with that id has
        // its content swapped for a fixed placeholder, and the list keeps its size.
        comments.addSource(source,response->{
            if (response.status== Status.SUCCESS&&response.data.success){
                for(int i=0;i<comments.getValue().data.size();i++){
                    if (comments.getValue().data.get(i).id==id){
                        comments.getValue().data.get(i).content="[内容已删除]";
                        break;
                    }
                }
            }
        });
        return source;
    }
}
