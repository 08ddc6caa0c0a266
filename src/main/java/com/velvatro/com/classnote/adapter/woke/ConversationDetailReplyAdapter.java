/*
 * Binds a news post and its replies into a RecyclerView. Position 0 is a header for the post:
 * author, time, HTML body in a WebView, support count, and follow and not-interested actions. Each
 * later position p shows reply p-1. The constructor casts its context to WokeNewsDetailActivity,
 * and the adapter uses that activity's fragmentManager, tool view and view models, so any other
 * context fails with a ClassCastException. Reply actions go to the three public listener fields,
 * while header actions call the activity's view models and update views from the observed result.
 * The showNickname field is shared: binding the header can clear it, which changes reply rows
 * bound afterwards.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.webview.JavascriptInterface;
import com.velvatro.com.classnote.webview.MyWebViewClient;
import com.velvatro.com.classnote.woke.FragmentSupportUsers;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.WokeNewsDetailActivity;
import com.velvatro.com.classnote.woke.WokeReplyTalkActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class ConversationDetailReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Callbacks for reply rows. The click lambdas call them directly, so each must be assigned
     * before the matching view of a reply row can be tapped.
     */
    public OnAtClickListener onAtClickListener;
    public OnSupportClickListener onSupportClickListener;
    public OnDelClickListener onDelClickListener;

    /**
     * Kept as the concrete activity type so bind code and the Header can reach its
     * fragmentManager, tool, view models and disLike flag.
     */
    WokeNewsDetailActivity context;
    Picasso picasso;
    protected LayoutInflater li;
    /**
     * The list passed in is stored as given and read on every bind, so whoever changes it must
     * notify the adapter to keep positions in step.
     */
    protected final List<Reply> replies;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Only position 0 is the header. Every other position maps to replies.get(position - 1).
     */
    private boolean isPositionHeader (int position){
        return position == 0;
    }
    protected News news;
    /**
     * Starts true and is only ever set to false, when the header is bound. Reply rows, the
     * reply-thread extras and the supporter list all read it.
     */
    boolean showNickname = true;
    /**
     * Both drawables get explicit bounds because setCompoundDrawables draws with the bounds
     * already set rather than intrinsic ones.
     */
    protected Drawable hasSupport;
    protected Drawable notSupport;

    public ConversationDetailReplyAdapter(Context context, List<Reply> replies, News news) {
        this.context = (WokeNewsDetailActivity) context;
        this.news = news;
        this.picasso = NewsDetailReplyAdapter.obtainPicasso(context);
        li = LayoutInflater.from(context);
        this.replies = replies;

        // Converts 16dp to pixels and truncates, e.g. density 2.75 gives 44 and density 3.0 gives
        // 48.
        int size = (int) (16 * context.getResources().getDisplayMetrics().density);
        hasSupport = context.getResources().getDrawable(R.drawable.woke_reply_fave);
        hasSupport.setBounds( 0, 0, size, size);
        notSupport = context.getResources().getDrawable(R.drawable.woke_support);
        notSupport.setBounds( 0, 0, size, size);
    }
    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }
    @Override
    public @NonNull RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                               int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // TYPE_ITEM inflates the reply row layout and anything else inflates the header layout,
        // matching getItemViewType.
        if (viewType==TYPE_ITEM) {
            View view = li.inflate(R.layout.item_woke_news_detail_replay, parent,
                    false);
            viewHolder = new Holder(view);
        } else {
            View view = li.inflate(R.layout.item_woke_conversation_detail_header, parent, false);

            viewHolder = new Header(view);
        }
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
        // Reply rows read replies.get(i-1) because the header takes position 0, e.g. adapter
        // position 3 shows reply index 2.
        if(viewHolder instanceof Holder){
        Holder holder = (Holder) viewHolder;
        // The avatar URL is the API endpoint plus "api/" plus the creator's photo path. It is
        // built even for anonymous replies but used only for named ones.
        String url = BuildConfig.WOKE_API_ENDPOINT + "api/"
                + replies.get(i-1).creator.photo;

        // A nickname is used only while the shared flag is on and the nickname is non-null and
        // non-empty.
        boolean showNick = showNickname ==true && replies.get(i-1).creator.nickname != null &&
                !replies.get(i-1).creator.nickname.equals("");

        // Precedence is anonymous label first, then nickname when showNick holds, then the
        // creator's name.
        final String name = replies.get(i-1).is_Anonymous ? "匿名" :
                showNick ? replies.get(i-1).creator.nickname :
                replies.get(i-1).creator.name ;

        // Anonymous replies load the bundled default image, so the creator's photo is never
        // requested.
        if(replies.get(i-1).is_Anonymous) {
            picasso.load(R.drawable.default_profile)
                    .transform(new PicassoRoundTransform())
                    .into(holder.avatar);
        }
        else {
            picasso.load(url)
                    .transform(new PicassoRoundTransform())
                    .into(holder.avatar);
        }

        holder.name.setText(name);
        // The numeric timestamp is turned into a string because stampToMD takes text.
        holder.time.setText(CommonUtils.stampToMD(replies.get(i-1).publish_time + ""));
        holder.signature.setText(replies.get(i-1).creator.sign);
        holder.support.setText(replies.get(i-1).support_num+"");

        try {
            // Deleted replies show a placeholder in grey. Both branches set the color because
            // recycled rows would otherwise keep the last one.
            if(replies.get(i-1).is_delete == 1){
                holder.reply.setText(CommonUtils.emojiDecode("回复已删除"));
                holder.reply.setTextColor(Color.parseColor("#666666"));
            }
            else{
                holder.reply.setText(CommonUtils.emojiDecode(replies.get(i-1).content));
                holder.reply.setTextColor(Color.parseColor("#FF000000"));
        }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

            // The delete button shows only when the logged-in user's name equals the reply
            // creator's name and the reply is not deleted. Both branches set visibility for
            // recycled rows.
            if(WokeTokenStore.getInstance().getUserToken().name.equals(replies.get(i-1).creator.name) && replies.get(i-1).is_delete != 1){
            holder.del.setVisibility(View.VISIBLE);
            }
            else {
            holder.del.setVisibility(View.GONE);
            }

            // Deleted replies cannot be supported, so the support counter is hidden for them.
            if(replies.get(i-1).is_delete == 1){
                holder.support.setVisibility(View.GONE);
            }
            else {
                holder.support.setVisibility(View.VISIBLE);
            }

            // Tapping a named author's avatar adds a FragmentUserView over R.id.container with the
            // user id and nickname flag, then hides the activity's tool view. Anonymous replies
            // ignore the tap.
            holder.avatar.setOnClickListener(v -> {
                if (!replies.get(i-1).is_Anonymous) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragment = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(i-1).creator.id);
                    bundle.putBoolean("showNick", showNick);
                    fragment.setArguments(bundle);
                    transaction.add(R.id.container, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });
            // Tapping the author name opens the same profile view as the avatar.
            holder.name.setOnClickListener(v -> {
                if (!replies.get(i-1).is_Anonymous) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragment = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(i-1).creator.id);
                    bundle.putBoolean("showNick", showNick);
                    fragment.setArguments(bundle);
                    transaction.add(R.id.container, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });
            holder.name.setOnClickListener(v -> {
                if (!replies.get(i-1).is_Anonymous) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragment = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(i-1).creator.id);
                    bundle.putBoolean("showNick", showNick);
                    fragment.setArguments(bundle);
                    transaction.add(R.id.container, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });

            // When a reply has a first sub-reply, a preview line shows "name：content" using the
            // same name rules as the reply author. Otherwise the preview row is hidden.
            if(replies.get(i-1).first_reply!= null){
                final String floorName = replies.get(i-1).first_reply.is_Anonymous ? "匿名" :
                        showNickname ==true && replies.get(i-1).first_reply.creator.nickname != null && !replies.get(i-1).first_reply.creator.nickname.equals("") ?
                        replies.get(i - 1).first_reply.creator.nickname : replies.get(i - 1).first_reply.creator.name;

                try {
                    holder.floorReply.setText(floorName + "：" + CommonUtils.emojiDecode(replies.get(i-1).first_reply.content));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                holder.lineFloorReply.setVisibility(View.VISIBLE);
            }
            else{
                holder.lineFloorReply.setVisibility(View.GONE);
            }

            // With sub-replies, the "more" link shows the count and opens WokeReplyTalkActivity
            // with reply id, news id and the nickname flag. With none, text and listener are
            // cleared so a recycled row cannot open the wrong thread.
            if(replies.get(i-1).reply_num>0){
                holder.more.setText("查看全部" + replies.get(i-1).reply_num + "条回复");
                holder.more.setOnClickListener(v -> {
                    Intent intent = new Intent(context,WokeReplyTalkActivity.class);
                    intent.putExtra("replyId",replies.get(i-1).id);
                    intent.putExtra("newsId", replies.get(i-1).news_id);
                    intent.putExtra("showNickname", showNickname);
                    context.startActivity(intent);
                });
            }
            else {
                holder.more.setText("");
                holder.more.setOnClickListener(null);
            }

            // The icon is picked from is_support. The 6 px padding separates it from the count
            // text.
            holder.support.setCompoundDrawablePadding(6);
            if(replies.get(i-1).is_support) {
                holder.support.setCompoundDrawables(hasSupport, null, null, null);
            }
            else{
                holder.support.setCompoundDrawables(notSupport, null, null, null);
            }

            // Tapping the reply text hands the shown name, creator id and reply id to the mention
            // listener.
            holder.reply.setOnClickListener(v -> onAtClickListener.onAtClick(name,replies.get(i-1).creator.id,replies.get(i-1).id));
            // The support listener also receives the counter view so it can update the icon and
            // count after its own request.
            holder.support.setOnClickListener(v -> onSupportClickListener.onSupportClick(replies.get(i-1).id,holder.support));
            // The delete listener gets the adapter position, not the list index, e.g. reply index
            // 0 arrives as position 1.
            holder.del.setOnClickListener(v -> onDelClickListener.onDelClick(i,replies.get(i-1).id));
        }
        else{
            // Header branch: shows the news post itself.
            Header header = (Header)viewHolder;

            // If any category has a non-zero kind and is_show_nickname of 0, nicknames are turned
            // off. Reply rows bound before this keep what they already show.
            for(int k = 0;k<news.category_list.size();k++) {
                Category category = news.category_list.get(k);
                if(category.kind != 0 && category.is_show_nickname == 0) {
                    showNickname = false;
                }
            }
            final boolean showNick = showNickname ==true && news.creator.nickname != null &&
                    !news.creator.nickname.equals("");
            // creator_type 1 shows the anonymous label. Type 0 with a usable nickname shows the
            // nickname, and every other case shows the real name, e.g. type 2 with a nickname
            // still shows the name.
            final String name = showNick && news.creator_type == 0 ? news.creator.nickname : news.creator_type == 1 ? "匿名" : news.creator.name ;

            header.name.setText(name);
            // Anonymous posts cannot be followed, so the follow button is hidden.
            if (news.creator_type == 1) {
                header.concern.setVisibility(View.GONE);
            } else {
                header.concern.setVisibility(View.VISIBLE);
            }

            // The follow icon mirrors news.is_follow, which the concern click handler keeps
            // updated.
            if(news.is_follow){
                header.concern.setImageResource(R.drawable.remove_concern);
            }
            else{
                header.concern.setImageResource(R.drawable.concern);
            }
            header.time.setText(CommonUtils.stampToMD(news.publish_time+""));

            try {
                String html = CommonUtils.emojiDecode(news.html_content);
                // 转义不构成编码的%和+，避免URLDecoder解码出错
                html = html.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                // Worked example: "50% off + tax" becomes "50%25 off %2B tax" and decodes back to
                // "50% off + tax". Without these escapes the lone % would make decode throw and +
                // would turn into a space.
                html = html.replaceAll("\\+", "%2B");
                // The decoded HTML is loaded with a null base URL, so the page has no origin to
                // resolve relative links against.
                header.newsContent.loadDataWithBaseURL(null, URLDecoder.decode(html, "UTF-8"), "text/html", "UTF-8", null);
                // WebView加载web资源
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The count is written as plain digits because the support click handler parses this
            // text back into an int.
            header.supportNum.setText(""+news.support_num);
            // Named authors get their photo and signature. Anonymous posts get the default image
            // and an empty signature so recycled text does not show.
            if(news.creator_type != 1) {
                String url = BuildConfig.WOKE_API_ENDPOINT + "api/" + news.creator.photo;
                picasso.load(url)
                        .transform(new PicassoRoundTransform())
                        .into(header.avatar);
                header.signature.setText(news.creator.sign);
            }
            else{
                picasso.load(R.drawable.default_profile)
                        .transform(new PicassoRoundTransform())
                        .into(header.avatar);
                header.signature.setText("");
            }

            // Avatar, name and signature taps open the author's profile fragment. For anonymous
            // posts they only show a toast instead.
            header.avatar.setOnClickListener(v -> {
                if (news.creator_type != 1) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragment = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", news.creator.id);
                    bundle.putBoolean("showNick", showNick);
                    fragment.setArguments(bundle);
                    transaction.add(R.id.container, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
                else{
                    Toast.makeText(context,"匿名模式不可查看用户信息:)",Toast.LENGTH_SHORT).show();
                }
            });
            header.name.setOnClickListener(v -> {
                if (news.creator_type != 1) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragment = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", news.creator.id);
                    bundle.putBoolean("showNick", showNick);
                    fragment.setArguments(bundle);
                    transaction.add(R.id.container, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
                else{
                    Toast.makeText(context,"匿名模式不可查看用户信息:)",Toast.LENGTH_SHORT).show();
                }
            });
            header.signature.setOnClickListener(v -> {
                if (news.creator_type != 1) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragment = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", news.creator.id);
                    bundle.putBoolean("showNick", showNick);
                    fragment.setArguments(bundle);
                    transaction.add(R.id.container, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
                else{
                    Toast.makeText(context,"匿名模式不可查看用户信息:)",Toast.LENGTH_SHORT).show();
                }
            });

            // Shows the filled support icon when the current user already supports the post.
            if(news.is_support){
                header.support.setImageResource(R.drawable.woke_reply_fave);
            }

            // The view icon opens FragmentSupportUsers for this news id, passing the shared
            // nickname flag.
            header.view.setOnClickListener(v -> {
                FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                FragmentSupportUsers fragment = new FragmentSupportUsers();
                Bundle bundle = new Bundle();
                bundle.putInt("newsId",news.id);
                bundle.putBoolean("showNick", showNickname);
                fragment.setArguments(bundle);
                transaction.add(R.id.container, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                transaction.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty reply list still shows the post.
        return replies.size() + 1;
    }

    /**
     * Header click handlers are wired once in the constructor and reach news and context through
     * outerAdapter(), so they act on the adapter's current news when tapped.
     */
    public class Header extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        WebView newsContent;
        TextView content;
        TextView supportNum;
        TextView dis;
        TextView signature;
        ImageView support;
        ImageView fav;
        ImageView view;
        ImageView concern;

        public Header (View view){
            super(view);
            name = view.findViewById(R.id.name);
            time = view.findViewById(R.id.time);
            signature = view.findViewById(R.id.signature);
            newsContent = view.findViewById(R.id.newsContent);

            newsContent.getSettings().setDefaultTextEncodingName("UTF -8");
            // Scripts inside the loaded page reach the JavascriptInterface object under the name
            // "imagelistner".
            newsContent.addJavascriptInterface(new JavascriptInterface(context), "imagelistner");
            newsContent.setWebViewClient(new MyWebViewClient(context,newsContent));
            content = view.findViewById(R.id.content);
            supportNum = view.findViewById(R.id.supportNum);
            dis = view.findViewById(R.id.dis);
            avatar = view.findViewById(R.id.avatar);
            support = view.findViewById(R.id.support);
            fav = view.findViewById(R.id.fav);
            this.view = view.findViewById(R.id.view);
            concern = view.findViewById(R.id.concern);

            // Support toggle: the view model returns LiveData, and data 1 means now supported
            // while 0 means removed. The shown count is adjusted by parsing its current text, e.g.
            // "12" becomes "13" or "11". Any other data value shows a server error toast.
            support.setOnClickListener(v -> outerAdapter().context.newsDetailReplyViewModel
                    .addNewsSupport(
                            outerAdapter().news.id)
                    .observe(outerAdapter().context, booleanResource -> {

                        if (booleanResource.status == Status.SUCCESS) {
                            if(booleanResource.data == 1) {
                                support.setImageResource(R.drawable.woke_reply_fave);
                                supportNum.setText((Integer.parseInt(supportNum.getText().toString())+1)+"");

                                Toast.makeText(outerAdapter().context, "点赞成功", Toast.LENGTH_SHORT).show();
                            }
                            else if(booleanResource.data == 0){
                                support.setImageResource(R.drawable.woke_support);
                                supportNum.setText((Integer.parseInt(supportNum.getText().toString())-1)+"");
                                Toast.makeText(outerAdapter().context, "取消点赞成功", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(outerAdapter().context,"服务器异常",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }));

            // "Not interested" asks for confirmation first. Only on a successful response does it
            // set the activity's disLike flag and show a toast.
            dis.setOnClickListener(view13 -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(outerAdapter().context);

                dialog.setMessage("对该条新闻不感兴趣？");
                dialog.setTitle("提示");
                dialog.setPositiveButton("确认",(dialog1, which) -> {
                    outerAdapter().context.newsListViewModel.uninsterested(outerAdapter().news.id)
                            .observe(outerAdapter().context, booleanResource -> {
                                if (booleanResource.status == Status.SUCCESS) {
                                    outerAdapter().context.disLike = true;
                                    Toast.makeText(outerAdapter().context, "提交成功", Toast.LENGTH_SHORT).show();
                                }

                            });
                });
                // Cancel just closes the dialog without any request.
                dialog.setNegativeButton("取消", (dialog1, which1) -> dialog1.dismiss());
                dialog.create().show();

            });

            // Follow toggle: on success it flips news.is_follow and the icon together, so a later
            // header bind shows the same state. On failure both stay unchanged and a toast is
            // shown.
            concern.setOnClickListener(view12 -> outerAdapter().context.newsListViewModel.changeConcern(
                    outerAdapter().news.creator.id)
                    .observe(outerAdapter().context, booleanResource -> {
                        if (booleanResource.status == Status.SUCCESS) {
                            if(outerAdapter().news.is_follow){
                                outerAdapter().news.is_follow = false;
                                concern.setImageResource(R.drawable.concern);
                                Toast.makeText(outerAdapter().context, "取消关注成功！", Toast.LENGTH_SHORT).show();
                            }
                            else {
                                outerAdapter().news.is_follow = true;
                                concern.setImageResource(R.drawable.remove_concern);
                                Toast.makeText(outerAdapter().context, "关注成功！", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else {
                            Toast.makeText(outerAdapter().context, "连接服务器失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                        }
                    }));

        }
        /**
         * Returns the enclosing adapter so lambdas in the constructor can read its context and
         * news.
         */
        private ConversationDetailReplyAdapter outerAdapter() {
            return ConversationDetailReplyAdapter.this;
        }
    }

    /**
     * Caches the reply row views. The support counter is the view with id fave, and all click
     * listeners are attached in onBindViewHolder so they follow the bound position.
     */
    public class Holder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView reply;
        TextView del;
        TextView signature;
        TextView support;
        TextView floorReply;
        TextView more;
        LinearLayout lineFloorReply;
        public Holder (View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            time = view.findViewById(R.id.time);
            signature = view.findViewById(R.id.signature);
            del = view.findViewById(R.id.del);
            support = view.findViewById(R.id.fave);
            reply = view.findViewById(R.id.reply);
            floorReply = view.findViewById(R.id.floorReply);
            more = view.findViewById(R.id.more);
            lineFloorReply = view.findViewById(R.id.lineFloorReply);
        }
    }

    /**
     * Receives the display name, creator id and reply id of the tapped reply.
     */
    public interface OnAtClickListener {
        void onAtClick(String name,int userId,int replyId);
    }
    /**
     * Receives the reply id and the row's support counter view.
     */
    public interface OnSupportClickListener {
        void onSupportClick (int replyId,TextView support);
    }

    /**
     * position is the adapter position, one more than the reply's index in the list.
     */
    public interface OnDelClickListener {
        void onDelClick (int position,int replyId);
    }






}
