/*
 * Shows a list of replies, each row with a round avatar, a display name, the publish time, the
 * signature, the title of the related help post and the reply text. onBindViewHolder picks the
 * name and avatar from the reply's categories, nickname and anonymity flag. It wires three clicks:
 * the reply text opens WokeReplyActivity, the title row opens SocialNewsDetailActivity, and the
 * withdraw button hands the reply to onWithdrawClickListener. The adapter reads the caller's list
 * by position both at bind time and inside the click handlers, so the owner must notify the
 * adapter after changing that list.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.woke.SocialNewsDetailActivity;
import com.velvatro.com.classnote.woke.WokeReplyActivity;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.OkHttpClient;

public class SocialReplyAdapter extends RecyclerView.Adapter<SocialReplyAdapter.Holder> {
    /**
     * Callback for the withdraw button; it receives the adapter position, the reply's own id and
     * its news id, so the owner can perform the withdrawal and remove the row.
     */
    public interface OnWithdrawClickListener {
        void onWithdrawClick(int pos, int replyId, int newsId);
    }
    /**
     * Set by the owner after construction; while it is null, withdraw clicks are ignored.
     */
    public OnWithdrawClickListener onWithdrawClickListener;
    protected Context context;
    Picasso picasso;
    protected LayoutInflater li;
    protected final List<Reply> replies;

    public SocialReplyAdapter(Context context, List<Reply> replies) {
        this.context = context;
        // Requires a user token in WokeTokenStore when the adapter is built; the token is read
        // once here.
        String credentials = WokeTokenStore.getInstance().getUserToken().accessToken;
        AuthRestInterceptor interceptor = new AuthRestInterceptor(credentials);
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // The shared Picasso has a default OkHttp3Downloader, so the client holding the token
        // interceptor is never passed to it and image requests carry no token.
        picasso = NewsDetailReplyAdapter.obtainPicasso(context);
        li = LayoutInflater.from(context);
        this.replies = replies;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        view = li.inflate(R.layout.item_woke_myreply_list, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final String suffix = replies.get(position).creator.photo;
        // The avatar URL is the endpoint, then "api/", then the creator's photo path; a photo of
        // "u/1.png" gives endpoint + "api/u/1.png".
        String avatar = BuildConfig.WOKE_API_ENDPOINT + "api/" + suffix;
        boolean showNick = true;
        int temp_show = 1;
        // One category with kind != 0 and is_show_nickname == 0 turns nicknames off for the whole
        // reply, and kind-0 group entries are never checked. For categories [kind 0, show 0] and
        // [kind 1, show 1], temp_show stays 1.
        for(int i = 0; i < replies.get(position).category_list.size(); ++i){
            Category cc = replies.get(position).category_list.get(i);
            if(cc.kind != 0 && cc.is_show_nickname == 0){
                //kind 0表示组名，1表示分类名
                //0不显示昵称，1显示昵称
                temp_show = 0;
            }
        }
        // Even with nickname mode on, a null or empty nickname falls back to the real name.
        if (temp_show != 0) {
            if ((!(replies.get(position).creator.nickname == null) && !(replies.get(position).creator.nickname.equals("")))) {
                showNick = true;
            }else {
                showNick = false;
            }
        } else {
            showNick = false;
        }

        String name;
        // Three outcomes: an anonymous reply gets the default photo, the nickname case uses
        // nickname plus avatar, and otherwise the real name plus avatar is used.
        if (showNick || replies.get(position).is_Anonymous) { //showNick
            // An anonymous reply always shows the default photo and "匿名", whatever the
            // nickname mode.
            if(replies.get(position).is_Anonymous){
                //为匿名则使用默认头像，名字为“匿名”
                picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(holder.avatar);
                name = "匿名";
            }else {
                name = replies.get(position).creator.nickname;
                picasso.load(avatar).transform(new PicassoRoundTransform()).into(holder.avatar);
            }
        } else {
            name = replies.get(position).creator.name;
            picasso.load(avatar).transform(new PicassoRoundTransform()).into(holder.avatar);
        }
        holder.name.setText(name);
        // publish_time is turned into a string by concatenation because stampToMD takes a string.
        holder.time.setText(CommonUtils.stampToMD(replies.get(position).publish_time + ""));
        holder.signature.setText(replies.get(position).creator.sign);

        if(replies.get(position).news_title != null && !replies.get(position).news_title.isEmpty()){
            holder.newsTitle.setText(replies.get(position).news_title);
        }else {
            holder.newsTitle.setText("查看求助详情");
        }

        // If emojiDecode throws, the trace is printed and replyContent is not set, so a recycled
        // holder keeps the text it showed before.
        try {
            String nicknameForShow = replies.get(position).to_name;
            String deEmojiContent = CommonUtils.emojiDecode(replies.get(position).content);
            String replyTO;
            // With a target name, the text becomes "回复 " + name + " :" + content; to_name "A" and
            // content "hi" give "回复 A :hi".
            if (nicknameForShow != null && nicknameForShow.length() > 0) {
                replyTO = "回复 " + nicknameForShow + " :" + deEmojiContent;
            } else {
                replyTO = deEmojiContent;
            }
            holder.replyContent.setText(replyTO);
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        //没有撤回权限，隐藏撤回按钮
        if(!WokeTokenStore.getInstance().getUserToken().name.equals(replies.get(position).creator.name)){
            holder.del.setVisibility(View.GONE);
        }else{ //有撤回权限，显示撤回按钮
            holder.del.setVisibility(View.VISIBLE);
        }

        // Final copies let the click lambdas use the name and nickname flag chosen above.
        final String nameForReply = name;
        final boolean showNickname = showNick;
        holder.replyContent.setOnClickListener((View v) -> { //点击回复
            Intent intent = new Intent(context, WokeReplyActivity.class);
            intent.putExtra("newsId", replies.get(position).news_id);
            intent.putExtra("showNickname", showNickname);

            int reply_id;

            // replyId is the thread root and thisId is the clicked reply. For id 42 with reply_id
            // 0, both are 42. For id 50 with reply_id 42, replyId is 42 and thisId is 50.
            if(replies.get(position).reply_id == 0){//新回复的reply_id为0
                reply_id = replies.get(position).id;
            }else {
                reply_id = replies.get(position).reply_id;
            }
            int this_id = replies.get(position).id;

            intent.putExtra("replyId", reply_id);
            intent.putExtra("thisId", this_id);
            intent.putExtra("toId", replies.get(position).creator.id);
            // toName is the displayed name, so replying to an anonymous reply passes the anonymous
            // label, not the creator's name.
            intent.putExtra("toName", nameForReply);
            context.startActivity(intent);
        });
        holder.lineNewsTitle.setOnClickListener((View v) -> { //点击求助标题
            Intent intent = new Intent(context, SocialNewsDetailActivity.class);
            //显示求助详情
            intent.putExtra("newsId", replies.get(position).news_id);
            // The detail screen gets the same nickname flag that this row used.
            intent.putExtra("showNickname", showNickname);
            context.startActivity(intent);

        });

        //点击撤回按钮
        holder.del.setOnClickListener((View v) -> {
            if(onWithdrawClickListener == null)
                return;
            onWithdrawClickListener.onWithdrawClick(position, replies.get(position).id, replies.get(position).news_id);
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    /**
     * Caches the row's views once per inflation so binding does not search the layout again.
     */
    public class Holder extends RecyclerView.ViewHolder {
        TextView name, time, signature, del, replyContent,newsTitle;
        ImageView avatar;
        LinearLayout lineNewsTitle;

        public Holder(View v) {
            super(v);
            name = (TextView)v.findViewById(R.id.name);
            time = (TextView)v.findViewById(R.id.time);
            signature =  (TextView)v.findViewById(R.id.signature);
            del = (TextView)v.findViewById(R.id.del);
            replyContent = (TextView)v.findViewById(R.id.replyContent);
            newsTitle = (TextView)v.findViewById(R.id.newsTitle);
            avatar = (ImageView)v.findViewById(R.id.avatar);
            lineNewsTitle = (LinearLayout)v.findViewById(R.id.lineNewsTitle);
        }
    }
}
