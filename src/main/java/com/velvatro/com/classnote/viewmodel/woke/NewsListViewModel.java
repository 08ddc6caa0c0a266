/*
 * Serves the news feed and user profile screens. Feed, search, category, favourite and publish
 * queries go to NewsRepository. Signature, user info, score, reward, concern, sign and location
 * calls go to UserRepository. Several methods are overloads that differ only in how many filter
 * arguments reach the repository, and a few fill in fixed arguments themselves. The view model
 * keeps no state besides the two repositories, and every result is the repository's LiveData of
 * Resource.
 */
package com.velvatro.com.classnote.viewmodel.woke;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.woke.remote.NewsRepository;
import com.velvatro.com.classnote.data.woke.remote.UserRepository;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.NewsResponse;
import com.velvatro.com.classnote.entity.woke.ServerMessage;
import com.velvatro.com.classnote.entity.woke.UnitLocation;
import com.velvatro.com.classnote.entity.woke.User;
import com.velvatro.com.classnote.entity.woke.UserScore;
import com.velvatro.com.classnote.entity.woke.auth.Token;

import java.util.List;

public class NewsListViewModel extends ViewModel {
    private NewsRepository newsRepository = new NewsRepository();
    private UserRepository userRepository = new UserRepository();

    /**
     * Short form that sends only the user and the page; the overload below adds feed type, search
     * range and keyword.
     */
    public LiveData<Resource<NewsResponse>> getMatchUpNews(
            int userId,
            int page) {
        return newsRepository.getMatchUpNews(
                userId,
                page);
    }

    public LiveData<Resource<NewsResponse>> getMatchUpNews(
            int userId,
            int feedType,
            int page,
            String searchRange,
            String keyword
    ) {
        return newsRepository.getMatchUpNews(
                userId,
                feedType,
                page,
                searchRange,
                keyword);
    }

    /**
     * Takes no page; the category and module ids go to getMatchUpNewsByNum.
     */
    public LiveData<Resource<NewsResponse>> getMatchUpNewsByNum(
            int userId,
            int categoryId,
            int moduleId) {
        return newsRepository.getMatchUpNewsByNum(
                userId,
                categoryId,
                moduleId);
    }

    /**
     * Returns a plain list of News rather than a NewsResponse. This form adds search range and
     * keyword to the five-argument form below.
     */
    public LiveData<Resource<List<News>>> getMatchDownNews(
            int categoryId,
            int moduleId,
            int pageNum,
            int userId,
            int feedType,
            String searchRange,
            String keyword) {
        return newsRepository.getMatchDownNews(
                categoryId,
                moduleId,
                pageNum,
                userId,
                feedType,
                searchRange,
                keyword);
    }

    public LiveData<Resource<List<News>>> getMatchDownNews(
            int categoryId,
            int moduleId,
            int pageNum,
            int userId,
            int feedType) {
        return newsRepository.getMatchDownNews(
                categoryId,
                moduleId,
                pageNum,
                userId,
                feedType);
    }

    public LiveData<Resource<List<News>>> getTopNews() {
        return newsRepository.getTopNews();
    }

    /**
     * Two search overloads: this one has no category id, and the next one puts a category id
     * first.
     */
    public LiveData<Resource<List<News>>> getSearchNews(String text, int currentPage, int searchRange) {
        return newsRepository.getSearchNews(text, currentPage, searchRange);
    }

    public LiveData<Resource<List<News>>> getSearchNews(int categoryId, String text, int currentPage, int searchRange) {
        return newsRepository.getSearchNews(categoryId, text, currentPage, searchRange);
    }

    public LiveData<Resource<List<News>>> getCategoryNews(int categoryId, int currentPage, int moduleId) {
        return newsRepository.getCategoryNews(categoryId, currentPage, moduleId);
    }

    /**
     * Maps to getFavNews; delMyFavNews likewise maps to delFavNews and returns a ServerMessage.
     */
    public LiveData<Resource<List<News>>> getMyFavNews() {
        return newsRepository.getFavNews();
    }

    public LiveData<Resource<ServerMessage>> delMyFavNews(int id) {
        return newsRepository.delFavNews(id);
    }

    public LiveData<Resource<List<News>>> getTenHot() {
        return newsRepository.getTenHot();
    }

    /**
     * Fixes the first two arguments at 1 and 999 and passes only the page; the overload below also
     * sends an id first.
     */
    public LiveData<Resource<List<News>>> getMyPublishNews(int currentPage) {

        return newsRepository.getPublishNews(1, 999, currentPage);
    }
    public LiveData<Resource<List<News>>> getMyPublishNews(int id, int currentPage) {

        return newsRepository.getPublishNews(id, 1, 999, currentPage);
    }

    /**
     * Unlike getMyPublishNews, the page size comes from the caller, and 0 is appended as a third
     * argument.
     */
    public LiveData<Resource<List<News>>> getMyPublishNews1(int pageSize, int currentPage) {

        return newsRepository.getPublishNews1(pageSize, currentPage, 0);
    }
    public LiveData<Resource<Integer>> delMyPublishNews(int id) {
        return newsRepository.delPublishNews(id);
    }

    public LiveData<Resource<String>> uninsterested(int id) {
        return newsRepository.uninterested(id);
    }

    /**
     * Sends the user id and the new sign text; the result type is Token.
     */
    public LiveData<Resource<Token>> changeSign(int userId, String sign) {
        return userRepository.changeSign(userId, sign);
    }

    public LiveData<Resource<User>> getUserInfo(int userId){
        return userRepository.getUserInfo(userId);
    }

    public LiveData<Resource<UserScore>> getUserScore(int userId){
        return userRepository.getUserScore(userId);
    }

    /**
     * Only the amount is sent; unlike getUserScore, no user id is passed here.
     */
    public LiveData<Resource<Integer>> setRewardScore(int amount){
        return userRepository.setRewardScore(amount);
    }

    public LiveData<Resource<String>> changeConcern( int id) {
        return userRepository.changeConcern(id);
    }

    public LiveData<Resource<String>> sign() {
        return userRepository.sign();
    }

    /**
     * Looks up the unit location for the given id through UserRepository.
     */
    public LiveData<Resource<UnitLocation>> getUnitLocation(int id){
        return userRepository.getUnitLocation(id);
    }
}
