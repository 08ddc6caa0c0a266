/*
 * Serves a chapter's slide list, slide image downloads and remind-state calls, combining
 * PptContract for the network with PptItemDao for stored slides. The slide list is reconciled with
 * stored rows before it is published. Each downloaded slide image is written under Info.PPT_PATH
 * and recorded through the DAO. The remind calls are plain requests with no local storage.
 */
package com.velvatro.com.classnote.data;

import android.arch.lifecycle.LiveData;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;

import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.local.dao.chapter.PptItemDao;
import com.velvatro.com.classnote.data.remote.PptContract;
import com.velvatro.com.classnote.entity.Resource;
import com.velvatro.com.classnote.entity.chapter.Ppt_Item;
import com.velvatro.com.classnote.entity.chapter.ReMindState;
import com.velvatro.com.classnote.utils.BitmapUtils;
import com.velvatro.com.classnote.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class PptRepository {
    private PptContract pc;
    private PptItemDao pd;

    public PptRepository(PptContract pc, PptItemDao pd) {
        this.pc = pc;
        this.pd = pd;
    }

    public LiveData<Resource<List<Ppt_Item>>> getPptItem(final int id) {
        return new NetworkResource<List<Ppt_Item>>() {
            @Override
            protected void saveCallResult(@NonNull List<Ppt_Item> pptItems) {
                // Reconciles the server list with stored rows for chapter id. Stored slides the
                // server no longer lists are deleted, and slides present in both take over the
                // stored size and file name and are marked downloaded. For example, stored A and B
                // with server B and C deletes A, fills B from its row and leaves C undownloaded.
                // The server list itself is not inserted, but because NetworkResource publishes
                // this same list object, these changes reach observers.
                List<String> deletedItems = new ArrayList<>();
                List<Ppt_Item> localItems = pd.getPptItems(id);
                for (Ppt_Item item : pptItems) {
                    item.chapter_id = id;
                }
                for (Ppt_Item item : localItems) {
                    // Matching uses Ppt_Item.equals through contains and indexOf; indexOf picks
                    // the first match, so only one of several equal server items is filled.
                    if (!pptItems.contains(item)) {
                        deletedItems.add(item._id);
                    } else {
                        int oldIndex = pptItems.indexOf(item);
                        pptItems.get(oldIndex).width = item.width;
                        pptItems.get(oldIndex).height = item.height;
                        pptItems.get(oldIndex).file_name = item.file_name;
                        pptItems.get(oldIndex).downloaded = true;
                    }
                }
                if (deletedItems.size() > 0) {
                    pd.delete(id, deletedItems);
                }

            }

            @NonNull
            @Override
            protected Call<List<Ppt_Item>> createCall() {
                return pc.getPptItem(id);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    public LiveData<Resource<Ppt_Item>> downloadPPT(final Ppt_Item ppt_item) {
        return new RemoteResource<Ppt_Item, ResponseBody>() {
            @Override
            protected void saveCallResult(@NonNull ResponseBody body) {
                // The file name is chapter_id, an underscore and page_num, so chapter 3 page 5
                // becomes 3_5 under Info.PPT_PATH.
                String file_name = ppt_item.chapter_id + "_" + ppt_item.page_num;
                if (FileUtils.writeResponseBodyToDisk(Info.PPT_PATH + "/" + file_name, body)) {
                    // The stored size comes from options decoded from the written file, and the
                    // row is inserted only when the write reported success.
                    BitmapFactory.Options options = BitmapUtils.decodeBitmapSize(Info.PPT_PATH + "/" + file_name);
                    ppt_item.width = options.outWidth;
                    ppt_item.height = options.outHeight;
                    ppt_item.file_name = file_name;
                    ppt_item.downloaded = true;
                    pd.insert(ppt_item);
                }
            }

            @NonNull
            @Override
            protected Ppt_Item loadFromDb() {
                // Returns the same ppt_item the background save mutated, so success carries the
                // new fields. If the write failed, success still arrives with the item unchanged.
                return ppt_item;
            }

            @NonNull
            @Override
            protected Call<ResponseBody> createCall() {
                return pc.downloadPPT(ppt_item._id);
            }
        }.getAsLiveData();
    }

    public LiveData<Resource<ReMindState>> getReMindState(final int id){
        return new NetworkResource<ReMindState>(){

            @Override
            protected void saveCallResult(@NonNull ReMindState item) {

            }

            @NonNull
            @Override
            protected Call<ReMindState> createCall() {
                return pc.getReMindState(id);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

    public LiveData<Resource<ReMindState>> remind(final int id, final String entity){
        return new NetworkResource<ReMindState>() {
            @Override
            protected void saveCallResult(@NonNull ReMindState item) {

            }

            @NonNull
            @Override
            protected Call<ReMindState> createCall() {
                return pc.remind(id,entity);
            }

            @Override
            protected void onFetchFailed() {

            }
        }.getAsLiveData();
    }

}
