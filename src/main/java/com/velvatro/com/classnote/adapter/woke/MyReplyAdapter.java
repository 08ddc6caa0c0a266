/*
 * Lists the current user's replies as rows showing an avatar, a display name, time, signature,
 * news title and content, with taps that open the reply thread, open the news detail or request
 * deletion. Each row's name and avatar come from a rule combining the reply's category flags, the
 * creator's nickname and the reply's is_Anonymous flag. Images load through the Picasso instance
 * obtained from NewsDetailReplyAdapter, and the signed-in user's token store decides which rows
 * show the delete button. Deletion itself is left to OnDelClickListener, which receives the row
 * position and reply id.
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
import com.velvatro.com.classnote.woke.WokeNewsDetailActivity;
import com.velvatro.com.classnote.woke.WokeReplyActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.OkHttpClient;

public class MyReplyAdapter extends RecyclerView.Adapter<MyReplyAdapter.Holder> {
    protected Context context;
    Picasso picasso;
    /**
     * Held as the caller's own list, so the caller must notify the adapter after changing it.
     */
    protected final List<Reply> replies;
    protected LayoutInflater li;

    public MyReplyAdapter(Context context, List<Reply> replies) {
        this.context = context;
        AuthRestInterceptor authRestInterceptor = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        new OkHttpClient.Builder().addInterceptor(authRestInterceptor).build();
        picasso = NewsDetailReplyAdapter.obtainPicasso(context);
        li = LayoutInflater.from(context);
        this.replies = replies;
    }

    @NonNull
    @Override
    public MyReplyAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = li.inflate(R.layout.item_woke_myreply_list, parent, false);
        return new Holder(view);
    }

    /**
     * Called with the adapter position and the reply's id; removing the row and notifying the
     * adapter are left to the listener.
     */
    public interface OnDelClickListener {
        void onDelClick(int position, int id);
    }

    public OnDelClickListener onDelClickListener;

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        int i = position;
        // The avatar URL joins the build's API endpoint, "api/" and the creator's photo path.
        String avatarImage = BuildConfig.WOKE_API_ENDPOINT + "api/" + replies.get(i).creator.photo;
        String nickName = "";
        boolean isAllAnon = true;
        // isAllAnon stays true only if every category with nonzero kind has is_show_nickname other
        // than 0; a reply with no categories, or only kind-0 ones, counts as all anonymous.
        for (int index = 0; index < replies.get(i).category_list.size(); index++) {
            Category category = replies.get(i).category_list.get(index);
            if (category.kind != 0 && category.is_show_nickname == 0) {
                isAllAnon = false;
            }
        }
        boolean isAnonymous = isAllAnon;
        // ifAnon ends true only when isAllAnon holds and the creator has a non-empty nickname; one
        // kind-1 category with is_show_nickname 0 forces the real name.
        boolean ifAnon = isAnonymous;
        //确定了是否聚名了
        if (!isAnonymous
                ||
                (
                        replies.get(i).creator.nickname == null || replies.get(i).creator.nickname.equals(""))) {
            ifAnon = false;
            //便没有聚名
        } else {
            ifAnon = true;
        }
        // Three outcomes: the default picture with the fixed anonymous label, the nickname with
        // the real avatar, or the real name with the real avatar.
        if (ifAnon || replies.get(i).is_Anonymous) {
            // is_Anonymous hides both the name and the avatar, whatever the nickname mode.
            if (replies.get(i).is_Anonymous) {
                picasso.load(R.drawable.default_profile).
                        transform(new PicassoRoundTransform()).
                        into(holder.avatar);
                nickName = "匿名";
            } else {
                nickName = replies.get(i).creator.nickname;
                picasso.load(avatarImage).
                        transform(new PicassoRoundTransform()).
                        into(holder.avatar);
            }
        } else {
            nickName = replies.get(i).creator.name;
            picasso.load(avatarImage).
                    transform(new PicassoRoundTransform()).
                    into(holder.avatar);
        }
        holder.name.setText(nickName);
        // publish_time is turned into a string before it is formatted.
        holder.time.setText(CommonUtils.stampToMD("" + replies.get(i).publish_time));
        holder.signature.setText(replies.get(i).creator.sign);
        if (replies.get(i).news_title != null && !replies.get(i).news_title.equals("")) {
            holder.newsTitle.setText(replies.get(i).news_title);
        } else {
            holder.newsTitle.setText("查看说说详情");
        }
        // If emoji decoding throws, setText is skipped and a reused row keeps the text from its
        // previous bind.
        try {
            String toName = replies.get(i).to_name;
            String contentMM = CommonUtils.emojiDecode(replies.get(i).content);
            // A non-empty to_name prefixes the content with a reply label, the target name and a
            // colon.
            if (toName != null && toName.length() > 0) {
                contentMM = "回复 " + toName + " :" + contentMM;
            }
            holder.replyContent.setText(
                    contentMM
            );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Both branches set visibility because holders are reused across rows.
        if (WokeTokenStore.getInstance().getUserToken().name.equals(replies.get(i).creator.name)) {
            holder.del.setVisibility(View.VISIBLE);
        } else {
            holder.del.setVisibility(View.GONE);
        }
        // These copies are fixed at bind time for the lambdas, while the reply itself is looked up
        // again by position at click time.
        boolean finalIfAnon = ifAnon;
        String finalNickName = nickName;
        holder.replyContent.setOnClickListener(view -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            Intent intent = new Intent(context, WokeReplyActivity.class);
            intent.putExtra("newsId", replies.get(pos).news_id);
            intent.putExtra("showNickname", finalIfAnon);
            // A top-level reply has reply_id 0, so its own id becomes the thread id; thisId always
            // carries the tapped reply.
            int replyId = (replies.get(pos).reply_id == 0 ? replies.get(pos).id : replies.get(pos).reply_id);
            int thisId = replies.get(pos).id;
            intent.putExtra("replyId", replyId);
            intent.putExtra("thisId", thisId);
            intent.putExtra("toId", replies.get(pos).creator.id);
            // Passes the displayed name, which may be the anonymous label or a nickname rather
            // than the account name.
            intent.putExtra("toName", finalNickName);
            context.startActivity(intent);
        });
        holder.lineNewsTitle.setOnClickListener(view -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            Intent intent = new Intent(context, WokeNewsDetailActivity.class);
            intent.putExtra("newsId", replies.get(pos).news_id);
            intent.putExtra("showNickname", finalIfAnon);
            context.startActivity(intent);
        });
        holder.del.setOnClickListener(view -> {
            if (onDelClickListener == null) {
                return;
            }
            // The position is read when the button is tapped, so it follows items inserted or
            // removed without a rebind.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            onDelClickListener.onDelClick(pos, replies.get(pos).id);
        });
    }

    @Override
    public int getItemCount() {
        return this.replies.size();
    }


    /**
     * Finds the row views once, so each bind only fills them in.
     */
    public class Holder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView signature;
        TextView del;
        TextView replyContent;
        TextView newsTitle;
        LinearLayout lineNewsTitle;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            signature = itemView.findViewById(R.id.signature);
            del = itemView.findViewById(R.id.del);
            replyContent = itemView.findViewById(R.id.replyContent);
            newsTitle = itemView.findViewById(R.id.newsTitle);
            avatar = itemView.findViewById(R.id.avatar);
            lineNewsTitle = itemView.findViewById(R.id.lineNewsTitle);
        }
    }

}
