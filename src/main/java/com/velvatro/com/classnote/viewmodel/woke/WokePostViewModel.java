/*
 * Serves the posting screens. Category tags, types and user categories go through
 * CategoryRepository, and new news and help posts go through NewsRepository. Each method returns
 * the repository's LiveData of Resource, with a few fixed arguments filled in here.
 */
package com.velvatro.com.classnote.viewmodel.woke;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import com.velvatro.com.classnote.data.woke.remote.CategoryRepository;
import com.velvatro.com.classnote.data.woke.remote.NewsRepository;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.woke.BaseCategory;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.CategoryPost;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.NewsPost;
import com.velvatro.com.classnote.entity.woke.SocialNewsPost;

import java.util.List;

import retrofit2.http.Body;

public class WokePostViewModel extends ViewModel {
    private CategoryRepository categoryRepository = new CategoryRepository();
    private NewsRepository newsRepository = new NewsRepository();

    /**
     * Maps to the lowercase repository methods gettags and gettypes.
     */
    public LiveData<Resource<List<BaseCategory>>> getTags() {
        return categoryRepository.gettags();
    }

    public LiveData<Resource<List<BaseCategory>>> getTypes() {
        return categoryRepository.gettypes();
    }

    public LiveData<Resource<List<Category>>> getUserCategoryList() {
        return categoryRepository.getUserCategoryList();
    }

    /**
     * modify and setUserCategory both take a CategoryPost; modify yields a String, while
     * setUserCategory yields the resulting category list.
     */
    public LiveData<Resource<String>> modify(@Body CategoryPost category_id_list) {
        return categoryRepository.modify(category_id_list);
    }

    public LiveData<Resource<List<Category>>> getCategoryWithName(String name) {
        return categoryRepository.getCategoryWithName(name);
    }

    /**
     * Same name lookup as getCategoryWithName, but through the temporary-category call, with 0
     * passed ahead of the name.
     */
    public LiveData<Resource<List<Category>>> getTemporaryCategoryWithName(String name) {
        return categoryRepository.getTemporaryCategoryWithName(0, name);
    }

    //模块显示顺序
    public LiveData<Resource<List<Category>>> getModuleCategory() {
        // Both arguments are fixed at 1 here.
        return categoryRepository.getModuleCategory(1, 1);
    }

    public LiveData<Resource<News>> createNews(NewsPost body) {
        return newsRepository.createNews(body);
    }

    /**
     * Help posts use SocialNewsPost and createHelp, plain news uses NewsPost and createNews, and
     * both return the created News.
     */
    public LiveData<Resource<News>> createHelp(SocialNewsPost body) {
        return newsRepository.createHelp(body);
    }


    public LiveData<Resource<List<Category>>> setUserCategory(CategoryPost category_id_list) {
        return categoryRepository.setUserCategory(category_id_list);
    }

    /**
     * Sends a Category and returns the created Category.
     */
    public LiveData<Resource<Category>> createCategory(Category body) {
        return categoryRepository.createCategory(body);
    }

}
