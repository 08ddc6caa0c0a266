/*
 * Lists users with a round avatar and a name. The showNick flag, fixed at construction, decides
 * for every row whether the nickname or the real name is shown. Avatars load through the shared
 * Picasso from NewsDetailReplyAdapter.obtainPicasso, using URLs built from the API endpoint and
 * each user's photo path. The list is kept by reference, so the owner must notify the adapter
 * after changing it.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.woke.User;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.util.List;

import okhttp3.OkHttpClient;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.Holder> {
    Picasso picasso;
    protected LayoutInflater li;
    protected final List<User> users;
    /**
     * Applies to all rows alike; unlike SocialReplyAdapter, there is no per-user fallback.
     */
    private boolean showNick;

    public UsersAdapter(Context context, List<User> users, boolean showNick){
        this.showNick = showNick;
        // Requires a user token in WokeTokenStore when the adapter is built.
        String credentials = WokeTokenStore.getInstance().getUserToken().accessToken;
        AuthRestInterceptor interceptor = new AuthRestInterceptor(credentials);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
        picasso = NewsDetailReplyAdapter.obtainPicasso(context);
        li = LayoutInflater.from(context);
        this.users = users;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = li.inflate(R.layout.item_woke_support, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The URL is the endpoint, then "api/", then the photo path, the same way
        // SocialReplyAdapter builds avatar URLs.
        String avatar = BuildConfig.WOKE_API_ENDPOINT + "api/" + users.get(position).photo;
        picasso.load(avatar).transform(new PicassoRoundTransform()).into(holder.avatar);
        // A null or empty nickname is shown as it is, with no fallback to the real name.
        if(showNick){
            holder.name.setText(users.get(position).nickname);
        }else {
            holder.name.setText(users.get(position).name);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Caches the name and avatar views once per inflated row.
     */
    public class Holder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView avatar;

        public Holder(View v) {
            super(v);
            name = (TextView)v.findViewById(R.id.name);
            avatar = (ImageView)v.findViewById(R.id.avatar);
        }
    }
}
