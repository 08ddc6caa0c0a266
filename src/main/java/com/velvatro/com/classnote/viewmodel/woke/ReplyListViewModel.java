/*
 * Reads reply content and reply lists through one ReplyRepository and returns its LiveData
 * unchanged.
 */
package com.velvatro.com.classnote.viewmodel.woke;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.woke.remote.ReplyRepository;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.Reply;

import java.util.List;

public class ReplyListViewModel extends ViewModel {
    private ReplyRepository repository = new ReplyRepository();

    /**
     * Fetches a single reply by its id.
     */
    public LiveData<Resource<Reply>> getReplyContent(int replyId) {
        return repository.getReplyContent(replyId);
    }

    //根据楼层Id获取评论列表
    public LiveData<Resource<List<Reply>>> getReplyListByRid(int floorId) {
        return repository.getReplyListByRid(floorId);
    }

    /**
     * The value named replyId is forwarded as the first argument, followed by the page and the
     * user id.
     */
    public LiveData<Resource<List<Reply>>> getAllReplyListByNid(int replyId, int page, int userId) {
        return repository.getAllReplyListByNid(replyId, page, userId);
    }

}
