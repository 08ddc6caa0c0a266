/*
 * Binds Reply objects into item_woke_reply rows of a RecyclerView hosted by WokeReplyActivity,
 * whose fragmentManager and tool view the tap handlers use. Each bind hides rows marked deleted,
 * picks the shown name and avatar (anonymous, nickname or account name), and fills the time,
 * signature, support count and content. The delete button appears only when the current token's
 * user name equals the creator's name. Taps on avatar, name or signature stack a FragmentUserView
 * over R.id.container, and the menu icon opens WokeReplyTalkActivity. Content, support and delete
 * taps go to the three public listener fields, which the host must set before any tap because the
 * handlers call them without a null check.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.WokeReplyActivity;
import com.velvatro.com.classnote.woke.WokeReplyTalkActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class ReplyAdapter extends RecyclerView.Adapter<ReplyAdapter.Holder> {
    protected LayoutInflater li;
    protected final List<Reply> replies;
    /**
     * Support icon created once with fixed bounds and shared as the left compound drawable of
     * every row's support count.
     */
    protected Drawable reply_count;
    protected WokeReplyActivity context;
    boolean showNickname;
    Picasso picasso;

    private boolean showDelete = false;
    /**
     * When false, the menu icon is hidden on every row whatever reply_num is, so the talk screen
     * cannot be opened from this list.
     */
    private boolean replyOrTalk = false;


    public ReplyAdapter(Context ctx, List<Reply> r, boolean rt, boolean nickname) {
        // ctx must be a WokeReplyActivity, or this cast throws ClassCastException.
        context = (WokeReplyActivity) ctx;
        showNickname = nickname;
        picasso = NewsDetailReplyAdapter.obtainPicasso(ctx);
        li = LayoutInflater.from(ctx);
        replies = r;
        replyOrTalk = rt;
        // Converts 16 dp to pixels, e.g. density 3.0 gives 48 px. Explicit bounds are needed
        // because setCompoundDrawables draws a drawable at its current bounds rather than its
        // intrinsic size.
        int iconSize = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        reply_count = ctx.getResources().getDrawable(R.drawable.woke_support);
        reply_count.setBounds(0, 0, iconSize, iconSize);
    }

    @Override
    @NonNull
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = li.inflate(R.layout.item_woke_reply, parent, false);
        return new Holder(view);
    }

    public class Holder extends RecyclerView.ViewHolder {
        TextView name;
        TextView time;
        TextView signature;
        TextView support;
        TextView del;
        TextView replyContent;
        ImageView menu;
        ImageView avatar;
        LinearLayout replyItem;

        public Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            signature = itemView.findViewById(R.id.signature);
            support = itemView.findViewById(R.id.fave);
            del = itemView.findViewById(R.id.del);
            replyContent = itemView.findViewById(R.id.replyContent);
            menu = itemView.findViewById(R.id.menu);
            avatar = itemView.findViewById(R.id.avatar);
            replyItem = itemView.findViewById(R.id.reply);
            // Runs once per inflated row, so the icon is attached here and not on every bind.
            support.setCompoundDrawables(reply_count, null, null, null);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, final int position) {
        // Only replyItem is hidden, not the whole item view, and the early return skips all text
        // and listener setup for this row.
        if (replies.get(position).is_delete == 1) {
            holder.replyItem.setVisibility(View.GONE);
            return;
        }
        // a recycled holder may have been hidden for a deleted reply
        holder.replyItem.setVisibility(View.VISIBLE);
        // The avatar path is creator.photo appended to the endpoint plus "api/".
        String avatarURL = BuildConfig.WOKE_API_ENDPOINT + "api/" + replies.get(position).creator.photo;
        boolean displayNickname = false;
        // The nickname is used only when nickname mode is on and the nickname is non-null and
        // non-empty; otherwise the account name is shown.
        if (showNickname && replies.get(position).creator.nickname != null && !replies.get(position).creator.nickname.equals(""))
            displayNickname = true;
        String name;
        // Example: nickname mode on, nickname "" and not anonymous, so displayNickname stays false
        // and the else branch shows creator.name with the photo.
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
        // Final copies let the lambdas below capture the name resolved for this bind and whether
        // the nickname was used.
        final String atName = name;
        final boolean showNick = displayNickname;
        holder.name.setText(name);
        // publish_time is turned into a string before stampToMD formats it.
        holder.time.setText(CommonUtils.stampToMD(replies.get(position).publish_time + ""));
        holder.signature.setText(replies.get(position).creator.sign);
        holder.support.setCompoundDrawablePadding(6);
        holder.support.setText(replies.get(position).support_num + "");
        try {
            String toName = replies.get(position).to_name;
            // If decoding throws, setText is skipped and the content view keeps whatever text it
            // last held.
            String content = CommonUtils.emojiDecode(replies.get(position).content);
            // A non-empty to_name prefixes the text, e.g. to_name "Ann" and content "hi" give "回复
            // Ann :hi".
            if (toName != null && toName.length() > 0)
                content = "回复 " + toName + " :" + content;
            holder.replyContent.setText(content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Ownership is decided by comparing the token's user name with the creator's name, not by
        // id.
        if (!WokeTokenStore.getInstance().getUserToken().name.equals(replies.get(position).creator.name)) {
            holder.del.setVisibility(View.GONE);
        } else {
            holder.del.setVisibility(View.VISIBLE);
        }

        // The handler reads replies.get(position) with the position captured at bind time; for an
        // anonymous reply the tap does nothing.
        holder.avatar.setOnClickListener(view -> {

            if(!replies.get(position).is_Anonymous){

                // Adds the profile fragment over R.id.container with the creator id and the
                // nickname mode, then hides the host's tool view while it is shown.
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

        // The menu shows only when the reply has sub-replies; the replyOrTalk check below can
        // still hide it.
        if (replies.get(position).reply_num == 0) {
            holder.menu.setVisibility(View.GONE);
        } else
            holder.menu.setVisibility(View.VISIBLE);

        if (!replyOrTalk)
            holder.menu.setVisibility(View.GONE);

        holder.menu.setOnClickListener(view -> {
            // Opens the talk screen for this reply, passing its news id and the adapter's nickname
            // mode along.
            Intent intent = new Intent(context, WokeReplyTalkActivity.class);
            intent.putExtra("replyId", replies.get(position).id);
            intent.putExtra("newsId", replies.get(position).news_id);
            intent.putExtra("showNickname", showNickname);
            context.startActivity(intent);
        });
        holder.replyContent.setOnClickListener(view -> {
            // Uses reply_id when it is positive and the reply's own id otherwise, e.g. reply_id 12
            // and id 40 give 12, while reply_id 0 gives 40.
            int replyId;
            if (replies.get(position).reply_id > 0)
                replyId = replies.get(position).reply_id;
            else
                replyId = replies.get(position).id;
            onAtClickListener.onAtClick(atName, replies.get(position).creator.id, replyId);
        });
        holder.support.setOnClickListener(view -> {
            // The support view is passed along so the listener can update the shown count after
            // the click.
            onSupportClickListener.onSupportClick(replies.get(position).id,holder.support);
        });

        holder.del.setOnClickListener(view -> {
            // Gets both the adapter position, for removing or updating the row, and the reply id.
            onDelClickListener.onDelClick(position,replies.get(position).id);
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }


    /**
     * Receives the resolved display name, the creator id and the reply id chosen above when the
     * content is tapped.
     */
    public OnAtClickListener onAtClickListener;

    public interface OnAtClickListener {
        void onAtClick(String nickName, int userId, int replyId);
    }

    public OnSupportClickListener onSupportClickListener;
    public interface OnSupportClickListener{
        void onSupportClick(int replyId,TextView textView);
    }

    public OnDelClickListener onDelClickListener;
    public interface OnDelClickListener{
        void  onDelClick(int position,int replyId);
    }

}
