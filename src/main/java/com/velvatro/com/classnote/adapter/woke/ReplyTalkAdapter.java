/*
 * Binds Reply objects into item_woke_reply rows for WokeReplyTalkActivity, the same row layout
 * ReplyAdapter uses but with the menu icon always hidden. Deleted replies stay in the list: their
 * content becomes a grey placeholder and their support and delete buttons are hidden, while other
 * rows get black content text. Name and avatar resolution, the profile-fragment taps and the three
 * listener callbacks follow the same pattern as ReplyAdapter, except that the content-tap listener
 * gets no reply id. The constructor casts its Context to WokeReplyTalkActivity, whose
 * fragmentManager and tool view the taps use.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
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
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.WokeReplyTalkActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.OkHttpClient;

public class ReplyTalkAdapter extends RecyclerView.Adapter<ReplyTalkAdapter.Holder> {

    protected LayoutInflater li;
    protected final List<Reply> replies;
    /**
     * Support icon with fixed bounds, shared as the left compound drawable of every row's support
     * count.
     */
    protected Drawable reply_count;
    protected WokeReplyTalkActivity context;
    boolean showNickname;
    Picasso picasso;


    public ReplyTalkAdapter(Context ctx, List<Reply> r, boolean nickname) {
        // ctx must be a WokeReplyTalkActivity, or this cast throws ClassCastException.
        context = (WokeReplyTalkActivity) ctx;
        showNickname = nickname;
        // Reads the current user token's accessToken, so a token must be present when the adapter
        // is built.
        AuthRestInterceptor authInterceptor = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .build();
        // Picasso is the shared one, so the client above with the auth interceptor is not the one
        // it uses.
        picasso = NewsDetailReplyAdapter.obtainPicasso(ctx);
        li = LayoutInflater.from(ctx);
        replies = r;
        // 16 dp in pixels, e.g. 48 px at density 3.0; explicit bounds are required because
        // setCompoundDrawables uses the drawable's current bounds.
        int iconSize = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        reply_count = ctx.getResources().getDrawable(R.drawable.woke_support);
        reply_count.setBounds(0, 0, iconSize, iconSize);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = li.inflate(R.layout.item_woke_reply, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        String avatarURL = BuildConfig.WOKE_API_ENDPOINT + "api/" + replies.get(position).creator.photo;
        // Picasso cancels an earlier pending request into the same ImageView, so the load chosen
        // in the branches below decides what is finally shown.
        picasso.load(avatarURL).transform(new PicassoRoundTransform()).into(holder.avatar);
        boolean displayNickname = false;
        // The nickname is used only when nickname mode is on and the nickname is non-empty;
        // otherwise the account name is shown.
        if (showNickname && replies.get(position).creator.nickname != null && !replies.get(position).creator.nickname.equals(""))
            displayNickname = true;
        String name;
        // An anonymous reply takes the default photo even when nickname mode is on; otherwise the
        // nickname or the account name is shown with the creator's photo.
        if (displayNickname || replies.get(position).is_Anonymous) {
            // An anonymous reply shows the default photo and "匿名", whatever the nickname mode.
            if (replies.get(position).is_Anonymous) {
                picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(holder.avatar);
                name = "匿名";
            } else {
                name = replies.get(position).creator.nickname;
                picasso.load(avatarURL).transform(new PicassoRoundTransform()).into(holder.avatar);
            }
        } else {
            name = replies.get(position).creator.name;
            picasso.load(avatarURL).transform(new PicassoRoundTransform()).into(holder.avatar);
        }
        // Final copies let the lambdas capture the name and nickname mode resolved for this bind.
        final String atName = name;
        final boolean showNick = displayNickname;
        holder.name.setText(name);
        holder.time.setText(CommonUtils.stampToMD(replies.get(position).publish_time + ""));
        holder.signature.setText(replies.get(position).creator.sign);
        holder.support.setCompoundDrawablePadding(6);
        holder.support.setText(replies.get(position).support_num + "");

        try {
            String toName = replies.get(position).to_name;
            String content = CommonUtils.emojiDecode(replies.get(position).content);
            // e.g. to_name "Ann" and content "hi" give "回复 Ann :hi"; an empty or null to_name
            // leaves the content unprefixed.
            if (toName != null && toName.length() > 0)
                content = "回复 " + toName + " :" + content;
            if(replies.get(position).is_delete==1) {
                // A deleted reply shows this placeholder in grey instead of its content.
                holder.replyContent.setText(CommonUtils.emojiDecode("回复已删除"));
                holder.replyContent.setTextColor(Color.parseColor("#666666"));
            }
            else {
                // The content was decoded once above and is shown as is.
                holder.replyContent.setText(content);
                // The colour is reset on every non-deleted bind because recycled holders may still
                // carry the grey of a deleted row.
                holder.replyContent.setTextColor(Color.parseColor("#FF000000"));
            }
        } catch (UnsupportedEncodingException e) {
            // On a decode failure neither the text nor the colour of the content view is updated
            // for this bind.
            e.printStackTrace();
        }

        // Ownership is decided by comparing the token's user name with the creator's name.
        if (!WokeTokenStore.getInstance().getUserToken().name.equals(replies.get(position).creator.name)) {
            holder.del.setVisibility(View.GONE);
        } else {
            holder.del.setVisibility(View.VISIBLE);
        }
        // Runs after the ownership check, so a deleted reply hides delete even for its owner.
        // Support is set visible again for every other row because recycled holders may have
        // hidden it.
        if (replies.get(position).is_delete == 1)
        {
            holder.del.setVisibility(View.GONE);
            holder.support.setVisibility(View.GONE);
        }
        else
            holder.support.setVisibility(View.VISIBLE);

        // Anonymous replies ignore the tap; otherwise the profile fragment is added over
        // R.id.container with the creator id and the nickname mode, and the host's tool view is
        // hidden.
        holder.avatar.setOnClickListener(view -> {

            if(!replies.get(position).is_Anonymous){

                FragmentTransaction fragmentTransaction = context.fragmentManager.beginTransaction();
                FragmentUserView fragmentUserView = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", replies.get(position).creator.id);
                bundle.putBoolean("showNick",showNick);
                fragmentUserView.setArguments(bundle);
                fragmentTransaction.add(R.id.container, fragmentUserView);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                fragmentTransaction.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            }
        });

        // Same profile-opening behaviour as the avatar tap.
        holder.name.setOnClickListener(view -> {

            if(!replies.get(position).is_Anonymous){
                FragmentTransaction fragmentTransaction = context.fragmentManager.beginTransaction();
                FragmentUserView fragmentUserView = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", replies.get(position).creator.id);
                bundle.putBoolean("showNick",showNick);
                fragmentUserView.setArguments(bundle);
                fragmentTransaction.add(R.id.container, fragmentUserView);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                fragmentTransaction.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            }
        });

        // Same profile-opening behaviour as the avatar tap.
        holder.signature.setOnClickListener(view -> {

            if(!replies.get(position).is_Anonymous){
                FragmentTransaction fragmentTransaction = context.fragmentManager.beginTransaction();
                FragmentUserView fragmentUserView = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", replies.get(position).creator.id);
                bundle.putBoolean("showNick",showNick);
                fragmentUserView.setArguments(bundle);
                fragmentTransaction.add(R.id.container, fragmentUserView);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
                fragmentTransaction.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            }
        });

        holder.replyContent.setOnClickListener(view -> {
            // Passes only the resolved display name and the creator id; this listener takes no
            // reply id.
            onAtClickListener.onAtClick(atName, replies.get(position).creator.id);
        });
        holder.support.setOnClickListener(view -> {
            // Passes the support view so the listener can update the count in place.
            onSupportClickListener.onSupportClick(replies.get(position).id, holder.support);
        });
        holder.del.setOnClickListener(view -> {
            // The position is the one captured at bind time, sent together with the reply id.
            onDelClickListener.onDelClick(position, replies.get(position).id);
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView name;
        TextView time;
        TextView signature;
        TextView support;
        TextView del;
        TextView replyContent;
        ImageView avatar;
        ImageView menu;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            signature = itemView.findViewById(R.id.signature);
            support = itemView.findViewById(R.id.fave);
            del = itemView.findViewById(R.id.del);
            replyContent = itemView.findViewById(R.id.replyContent);
            avatar = itemView.findViewById(R.id.avatar);
            menu = itemView.findViewById(R.id.menu);
            // Hidden once when the row is created; onBindViewHolder never changes the menu, so it
            // stays hidden on every row.
            menu.setVisibility(View.GONE);
            support.setCompoundDrawables(reply_count, null, null, null);
        }
    }

    /**
     * Must be set before any content tap, as the handler calls it without a null check.
     */
    public OnAtClickListener onAtClickListener;

    public interface OnAtClickListener {
        void onAtClick(String nickName, int userId);
    }

    /**
     * Must be set before any support tap; the handler calls it directly.
     */
    public OnSupportClickListener onSupportClickListener;

    public interface OnSupportClickListener {
        void onSupportClick(int replyId, TextView textView);
    }

    /**
     * Must be set before any delete tap; the handler calls it directly.
     */
    public OnDelClickListener onDelClickListener;

    public interface OnDelClickListener {
        void onDelClick(int position, int replyId);
    }


}
