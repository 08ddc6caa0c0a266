/*
 * Groups the calls a news detail screen makes. Replies, reply support and scoring go to
 * ReplyRepository. The news item, favourite, support, support list, feedback and URL content go to
 * NewsRepository. Each method returns the repository's LiveData of Resource unchanged, and the
 * view model keeps no other state.
 */
package com.velvatro.com.classnote.viewmodel.woke;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.woke.remote.NewsRepository;
import com.velvatro.com.classnote.data.woke.remote.ReplyRepository;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.entity.woke.SocialPostResult;
import com.velvatro.com.classnote.entity.woke.User;

import java.util.List;

public class NewsDetailReplyViewModel extends ViewModel {
    private ReplyRepository replyRepository = new ReplyRepository();
    private NewsRepository newsRepository =new NewsRepository();

    public LiveData<Resource<String>> updateScore(SocialPostResult body) {
        return replyRepository.updateScore(body);
    }

    public LiveData<Resource<News>> getNewsDetail(int newsId){
        return newsRepository.getNewsDetail(newsId);
    }

    /**
     * Arguments are forwarded in the order news id, page, user id; getMyReply below also adds
     * type, search range and keyword.
     */
    public LiveData<Resource<List<Reply>>> getReplyListByNewsId(int newsId,int page,int userId){
        return replyRepository.getReplyListByNewsId(newsId,page,userId);
    }

    public LiveData<Resource<Integer>> addNewsFav(int newsId){
        return newsRepository.addNewsFav(newsId);
    }

    public LiveData<Resource<Integer>> addNewsSupport(int newsId){
        return newsRepository.addNewsSupport(newsId);
    }

    public LiveData<Resource<Reply>> createReply(Reply reply){
        return replyRepository.createReply(reply);
    }

    public LiveData<Resource<Integer>> delReply(int replyId){
        return replyRepository.delReply(replyId);
    }

    /**
     * The support list comes from NewsRepository, with typeId, id and page passed straight
     * through.
     */
    public LiveData<Resource<List<User>>> GetSupportList(int typeId, int id, int page){
        return newsRepository.GetSupportList(typeId, id, page);
    }

    public LiveData<Resource<Integer>> addReplySupport(int replyId){
        return replyRepository.addReplySupport(replyId);
    }

    /**
     * potType is forwarded unchanged as the second argument.
     */
    public LiveData<Resource<String>> feedback(int newsId, int potType){
        return newsRepository.feedback(newsId,potType);
    }
    public LiveData<Resource<List<Reply>>> getMyReply(int userId, int page, int typeId, int searchRange, String keyword){
        return replyRepository.getMyReply(userId, page, typeId, searchRange, keyword);
    }

    /**
     * Takes a URL string and returns its content as a News value.
     */
    public LiveData<Resource<News>> getUrlContent(String url){
        return newsRepository.getUrlContent(url);
    }
}
