/*
 * Exposes the category, label and user-category endpoints as LiveData<Resource> streams. Each
 * request is wrapped in a NetworkResource whose save and failure hooks are left empty, so nothing
 * is stored locally. Most methods return that stream as is. gettypes and gettags instead feed one
 * or two streams into a MediatorLiveData that publishes a single merged final result. The API
 * comes from WokeRetrofitFactory.getInstance, so it carries the scalar and Gson converters and
 * whichever token was in use when the shared Retrofit was last built.
 */
package com.velvatro.com.classnote.data.woke.remote;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.data.NetworkResource;
import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.BaseCategory;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.CategoryPost;
import com.velvatro.com.classnote.entity.woke.SuperCategory;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class CategoryRepository {

    private API api;

    public CategoryRepository() {
        // Created once per repository; a later WokeRetrofitFactory.reset does not reach this
        // instance, which keeps the old client and token.
        this.api = WokeRetrofitFactory.getInstance().create(API.class);
    }

    /**
     * Loads categories with kind 1, state 1 and an empty name and republishes them as a
     * List<BaseCategory>. The copy into a new list is needed because a List<Category> is not a
     * List<BaseCategory> in Java generics.
     */
    public LiveData<Resource<List<BaseCategory>>> gettypes() {
        MediatorLiveData<Resource<List<BaseCategory>>> result = new MediatorLiveData<>();

        final LiveData<Resource<List<Category>>> sourcecategory = new NetworkResource<List<Category>>() {
            @NonNull
            @Override
            protected Call<List<Category>> createCall() {
                return api.get_categorys(1, 1, "");
            }

            @Override
            protected void saveCallResult(@NonNull List<Category> response) {

            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();

        result.addSource(sourcecategory, listResource -> {
            // Only SUCCESS and ERROR emissions are forwarded; loading updates never reach the
            // result, so it stays empty until success or error.
            if (sourcecategory != null && sourcecategory.getValue().status == Status.SUCCESS) {
                // Detaching after a final value keeps any later emission from the source from
                // replacing it; postValue delivers on the main thread later rather than at once.
                result.removeSource(sourcecategory);
                List<BaseCategory> tmplist = new ArrayList<>();
                tmplist.addAll(sourcecategory.getValue().data);
                result.postValue(Resource.success(tmplist));
            } else if (listResource != null && listResource.status == Status.ERROR) {
                result.removeSource(sourcecategory);
                // Errors carry the source's message and no data.
                result.postValue(Resource.error(listResource.message, null));
            }
        });

        return result;
    }

    /**
     * Fetches labels and categories with kind 0 and state 1 at the same time and publishes them as
     * one list, labels first. For example, if categories [c1, c2] arrive first, the result becomes
     * loading with [c1, c2]; when labels [t1] then arrive, they are inserted at index 0, giving
     * success with [t1, c1, c2]. In the opposite order, [t1] is stored first and [c1, c2]
     * appended, giving the same list.
     */
    public LiveData<Resource<List<BaseCategory>>> gettags() {
        MediatorLiveData<Resource<List<BaseCategory>>> result = new MediatorLiveData<>();
        // check[0]: tags loaded, check[1]: categories loaded
        boolean[] check = new boolean[2];
        final LiveData<Resource<List<SuperCategory>>> sourcetag = new NetworkResource<List<SuperCategory>>() {
            @NonNull
            @Override
            protected Call<List<SuperCategory>> createCall() {
                return api.get_supercategorys();
            }

            @Override
            protected void saveCallResult(@NonNull List<SuperCategory> response) {

            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();

        final LiveData<Resource<List<Category>>> sourcecategory = new NetworkResource<List<Category>>() {
            @NonNull
            @Override
            protected Call<List<Category>> createCall() {
                return api.get_categorys(0, 1, "");
            }

            @Override
            protected void saveCallResult(@NonNull List<Category> response) {

            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();

        result.addSource(sourcetag, listResource -> {
            if (listResource.status == Status.SUCCESS) {
                check[0] = true;
                if (check[1]) {
                    result.removeSource(sourcetag);
                    // Inserting at index 0 keeps labels ahead of the categories already held.
                    result.getValue().data.addAll(0, listResource.data);
                    result.setValue(Resource.success(result.getValue().data));
                } else {
                    // A new list is published with loading status and then filled in place; the
                    // later success from the other source adds to this same list object.
                    result.setValue(Resource.loading(new ArrayList<>()));
                    result.getValue().data.addAll(listResource.data);
                }
            } else if (listResource.status == Status.ERROR) {
                // An error from either request detaches both sources, so a late success from the
                // other one cannot overwrite the error.
                result.removeSource(sourcetag);
                result.removeSource(sourcecategory);
                result.setValue(Resource.error(listResource.message, null));
            }
        });

        result.addSource(sourcecategory, listResource -> {
            if (listResource.status == Status.SUCCESS) {
                check[1] = true;
                if (check[0]) {
                    result.removeSource(sourcecategory);
                    // Appending keeps categories after the labels already held.
                    result.getValue().data.addAll(listResource.data);
                    result.setValue(Resource.success(result.getValue().data));
                } else {
                    result.setValue(Resource.loading(new ArrayList<>()));
                    result.getValue().data.addAll(listResource.data);
                }
            } else if (listResource.status == Status.ERROR) {
                result.removeSource(sourcetag);
                result.removeSource(sourcecategory);
                result.setValue(Resource.error(listResource.message, null));
            }
        });
        return result;
    }

    public LiveData<Resource<List<Category>>> getUserCategoryList() {

        // Returns the NetworkResource stream directly, so loading, success and error states all
        // reach the caller unchanged.
        return new NetworkResource<List<Category>>() {
            @NonNull
            @Override
            protected Call<List<Category>> createCall() {
                return api.getUserCategoryList();
            }

            @Override
            protected void saveCallResult(@NonNull List<Category> response) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();

    }

    public LiveData<Resource<List<Category>>> getCategoryWithName(String name) {

        return new NetworkResource<List<Category>>() {
            @NonNull
            @Override
            protected Call<List<Category>> createCall() {
                return api.getCategoryWithName(name);
            }

            @Override
            protected void saveCallResult(@NonNull List<Category> response) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }


    /**
     * Filters by state and name and sends no kind.
     */
    public LiveData<Resource<List<Category>>> getTemporaryCategoryWithName(int state, String name) {
        return new NetworkResource<List<Category>>() {
            @NonNull
            @Override
            protected Call<List<Category>> createCall() {
                return api.getTemporaryCategoryWithName(state, name);
            }

            @Override
            protected void saveCallResult(@NonNull List<Category> response) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * Filters by kind and state with no name parameter.
     */
    public LiveData<Resource<List<Category>>> getModuleCategory(int kind, int state) {

        return new NetworkResource<List<Category>>() {
            @NonNull
            @Override
            protected Call<List<Category>> createCall() {
                return api.getModuleCategory(kind, state);
            }

            @Override
            protected void saveCallResult(@NonNull List<Category> response) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    /**
     * Posts the selection in the body and returns the category list the server sends back.
     */
    public LiveData<Resource<List<Category>>> setUserCategory(CategoryPost cate) {

        return new NetworkResource<List<Category>>() {
            @NonNull
            @Override
            protected Call<List<Category>> createCall() {
                return api.setUserCategory(cate);
            }

            @Override
            protected void saveCallResult(@NonNull List<Category> response) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();
    }

    public LiveData<Resource<Category>> createCategory(Category cate) {

        return new NetworkResource<Category>() {
            @NonNull
            @Override
            protected Call<Category> createCall() {
                return api.createCategory(cate);
            }

            @Override
            protected void saveCallResult(@NonNull Category response) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();

    }

    /**
     * The response type is String, which the scalars converter, registered first in the shared
     * Retrofit, reads as raw text.
     */
    public LiveData<Resource<String>> modify(CategoryPost modify) {
        return new NetworkResource<String>() {
            @NonNull
            @Override
            protected Call<String> createCall() {
                return api.modify(modify);
            }

            @Override
            protected void saveCallResult(@NonNull String response) {
            }

            @Override
            protected void onFetchFailed() {
            }
        }.getAsLiveData();

    }


    /**
     * Paths resolve under the shared Retrofit's api/ base; four methods call category/list and
     * differ only in which query parameters they send.
     */
    interface API {

        @GET("category/list")
        Call<List<Category>> get_categorys(@Query("kind") int kind, @Query("state") int state, @Query("name") String name);

        @GET("label/list")
        Call<List<SuperCategory>> get_supercategorys();

        @GET("user-category/list")
        Call<List<Category>> getUserCategoryList();

        @GET("category/list")
        Call<List<Category>> getCategoryWithName(@Query("name") String name);

        @GET("category/list")
        Call<List<Category>> getTemporaryCategoryWithName(@Query("state") int state, @Query("name") String name);

        @GET("category/list")
        Call<List<Category>> getModuleCategory(@Query("kind") int kind, @Query("state") int state);

        @POST("user-category/select")
        Call<List<Category>> setUserCategory(@Body CategoryPost post);

        @POST("category/create")
        Call<Category> createCategory(@Body Category category);

        @POST("user-category/modify-category")
        Call<String> modify(@Body CategoryPost modify);
    }

}
