/*
 * Binds a RecyclerView whose first row shows one news post and whose later rows each show one
 * reply from the supplied list. The post row has the author, the HTML body in a WebView, and
 * support, follow and dislike controls. The hosting activity is cast from the Context and supplies
 * the fragment manager, token store, view models and toolbar that the click handlers use. Binding
 * the post row scans the news categories and can switch the shared showNickname flag to false, and
 * reply rows read that flag each time they are bound. Reply-level actions go back to the host
 * through public listener fields, which are called without null checks, and score edits are
 * written into the reply objects of the shared list.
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
import android.text.Editable;
import android.text.TextWatcher;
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
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.webview.MyWebViewClient;
import com.velvatro.com.classnote.webview.SocialJavascriptInterface;
import com.velvatro.com.classnote.woke.FragmentSupportUsers;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.SocialNewsDetailActivity;
import com.velvatro.com.classnote.woke.WokeReplyTalkActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Position 0 is the post row, and any position n ≥ 1 shows replies.get(n - 1). For example, 3
 * replies give getItemCount() = 4, and position 3 binds replies.get(2).
 */
public class SocialNewsDetailReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Held by reference, not copied: the item count follows its current size, and score edits
     * change its elements in place, so the caller sees them.
     */
    protected final List<Reply> replies;
    /**
     * Icons for the supported and not-supported states of a reply's support button, sized once in
     * the constructor.
     */
    protected Drawable hasSupport, notSupport;

    public SocialNewsDetailReplyAdapter(Context context, List<Reply> replies, News news) {
        // The Context must be a SocialNewsDetailActivity, or this cast throws ClassCastException;
        // later code reaches several of its fields directly.
        this.context = (SocialNewsDetailActivity) context;
        this.news = news;
        picasso = NewsDetailReplyAdapter.obtainPicasso(context);
        li = LayoutInflater.from(context);
        this.replies = replies;
        // Converts 16 dp to pixels and uses it as the icon's square size, not as a margin. For
        // example, a density of 2.0 gives 32 px.
        int topMargin = (int) (16 * context.getResources().getDisplayMetrics().density);
        hasSupport = context.getResources().getDrawable(R.drawable.woke_reply_fave);
        // Bounds are required because onBindViewHolder attaches these with setCompoundDrawables,
        // which draws with the drawable's own bounds instead of its intrinsic size.
        hasSupport.setBounds(0, 0, topMargin, topMargin);
        notSupport = context.getResources().getDrawable(R.drawable.woke_support);
        notSupport.setBounds(0, 0, topMargin, topMargin);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;
        else
            return TYPE_ITEM;
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Any view type other than TYPE_ITEM gets the post (header) layout.
        if (viewType == TYPE_ITEM) {
            View v = li.inflate(R.layout.item_social_news_detail_replay, viewGroup, false);
            return new Holder(v);
        } else {
            View v = li.inflate(R.layout.item_social_help_detail_header, viewGroup, false);
            return new SocialNewsDetailReplyAdapter.Header(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Reply row: every lookup below uses position - 1 to skip the post row.
        if (holder instanceof Holder) {
            final Holder rholder = (Holder) holder;
            String avatarUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + replies.get(position - 1).creator.photo;
            boolean showNick;
            String name;
            // A nickname is used only when the adapter-wide flag is still true and the nickname is
            // non-null and non-empty.
            showNick = showNickname && replies.get(position - 1).creator.nickname != null
                    && !replies.get(position - 1).creator.nickname.equals("");
            // An anonymous reply always gets the default avatar and "匿名", whether or not showNick
            // is set. Otherwise the row shows the nickname when showNick is true, or the real name
            // when it is false, with the avatar loaded from the API endpoint plus "api/" plus the
            // photo path.
            if (showNick) {
                if (replies.get(position - 1).is_Anonymous) {
                    picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(rholder.avatar);
                    name = "匿名";
                } else {
                    name = replies.get(position - 1).creator.nickname;
                    picasso.load(avatarUrl).transform(new PicassoRoundTransform()).into(rholder.avatar);
                }

            } else if (replies.get(position - 1).is_Anonymous) {
                picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(rholder.avatar);
                name = "匿名";
            } else {
                name = replies.get(position - 1).creator.name;
                picasso.load(avatarUrl).transform(new PicassoRoundTransform()).into(rholder.avatar);
            }

            rholder.name.setText(name);
            // The timestamp is turned into a string by concatenation before CommonUtils formats
            // it.
            rholder.time.setText(CommonUtils.stampToMD("" + replies.get(position - 1).publish_time));
            rholder.signature.setText(replies.get(position - 1).creator.sign);
            rholder.support.setText("" + replies.get(position - 1).support_num);
            // A deleted reply (is_delete == 1) shows a fixed grey message in place of its content.
            // If decoding throws, the exception is only printed and the text view keeps its
            // previous text.
            try {
                if (replies.get(position - 1).is_delete == 1) {
                    rholder.reply.setText(CommonUtils.emojiDecode("回复已删除"));
                    rholder.reply.setTextColor(Color.parseColor("#666666"));
                } else {
                    rholder.reply.setText(CommonUtils.emojiDecode(replies.get(position - 1).content));
                    rholder.reply.setTextColor(Color.parseColor("#FF000000"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The watcher from the row's previous bind is detached first. Otherwise the setText
            // just below would fire it and write this row's score into whatever reply that watcher
            // captured, then trigger a refresh.
            if (rholder.scoreWatcher != null) {
                rholder.get_score.removeTextChangedListener(rholder.scoreWatcher);
            }
            // Set while no watcher is attached, so binding alone does not notify
            // onRefreshScorePayListener.
            rholder.get_score.setText(String.valueOf(replies.get(position - 1).help_seeking_score));
            // The score stays editable only while the post's help_end_time is 0.
            if (news.help_end_time == 0) {
                rholder.get_score.setEnabled(true);
            } else {
                rholder.get_score.setEnabled(false);
            }
            // Hides the score input and fen when the current user wrote both the post and this
            // reply.
            if (news.creator.id == context.wTokenStore.getUserToken().id &&
                    replies.get(position - 1).creator.id == context.wTokenStore.getUserToken().id) {
                rholder.get_score.setVisibility(View.GONE);
                rholder.fen.setVisibility(View.GONE);
            } else {
                rholder.get_score.setVisibility(View.VISIBLE);
                rholder.fen.setVisibility(View.VISIBLE);
            }

            // This second check can override the first. If the viewer is not the post's creator
            // and the score is 0, both views are hidden. If the help period has ended, the input
            // is hidden and fen shows the score in orange; for example, a score of 5 gives " +
            // 5分".
            if (news.creator.id != context.wTokenStore.getUserToken().id
                    && "0".equals(String.valueOf(replies.get(position - 1).help_seeking_score))) {
                rholder.get_score.setVisibility(View.GONE);
                rholder.fen.setVisibility(View.GONE);
            } else if (news.help_end_time != 0) {
                rholder.get_score.setVisibility(View.GONE);
                rholder.fen.setText(" + " + String.valueOf(replies.get(position - 1).help_seeking_score) + "分");
                rholder.fen.setTextColor(Color.parseColor("#ed6c00"));
            }
            // The watcher captures this bind's holder and position, so it must be replaced on
            // every bind, as the code does.
            rholder.scoreWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Empty or whitespace-only input counts as a score of 0.
                    String value = rholder.get_score.getText().toString().trim();
                    if (value.length() > 0) {
                        replies.get(position - 1).help_seeking_score = Integer.valueOf(value);
                    } else {
                        replies.get(position - 1).help_seeking_score = 0;
                    }
                    // Called on every text change so the host can recompute totals from the
                    // updated list.
                    onRefreshScorePayListener.onRefresh();
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            rholder.get_score.addTextChangedListener(rholder.scoreWatcher);
            // Deleted replies cannot be supported, so their support view is hidden.
            if (replies.get(position - 1).is_delete == 1)
                rholder.support.setVisibility(View.GONE);
            else
                rholder.support.setVisibility(View.VISIBLE);

            // name is assigned in several branches, so it is not effectively final; this copy lets
            // the reply-text lambda capture it.
            String name1 = name;
            // Opens the author's profile as a fragment over R.id.container and hides the
            // activity's toolbar. Clicks on anonymous replies do nothing.
            rholder.avatar.setOnClickListener(v -> {
                if (!replies.get(position - 1).is_Anonymous) {
                    FragmentTransaction ft = context.fragmentManager.beginTransaction();
                    FragmentUserView frag = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(position - 1).creator.id);
                    bundle.putBoolean("showNick", showNick);
                    frag.setArguments(bundle);
                    ft.add(R.id.container, frag);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                    ft.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });
            // Same profile navigation as the avatar, reached by tapping the author's name.
            rholder.name.setOnClickListener(v -> {
                if (!replies.get(position - 1).is_Anonymous) {
                    FragmentTransaction ft = context.fragmentManager.beginTransaction();
                    FragmentUserView frag = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(position - 1).creator.id);
                    bundle.putBoolean("showNick", showNick);
                    frag.setArguments(bundle);
                    ft.add(R.id.container, frag);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                    ft.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });
            rholder.name.setOnClickListener(v -> {
                if (!replies.get(position - 1).is_Anonymous) {
                    FragmentTransaction ft = context.fragmentManager.beginTransaction();
                    FragmentUserView frag = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(position - 1).creator.id);
                    bundle.putBoolean("showNick", showNick);
                    frag.setArguments(bundle);
                    ft.add(R.id.container, frag);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                    ft.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });

            // Preview of the first sub-reply. Its author name follows the same rules as above but
            // reads showNickname directly, and an anonymous sub-reply shows "匿名".
            if (replies.get(position - 1).first_reply != null) {
                String fname = "";
                if (replies.get(position - 1).first_reply.is_Anonymous) {
                    fname = "匿名";
                } else if (showNickname && replies.get(position - 1).first_reply.creator.nickname != null
                        && !replies.get(position - 1).first_reply.creator.nickname.equals("")) {
                    fname = replies.get(position - 1).first_reply.creator.nickname;
                } else {
                    fname = replies.get(position - 1).first_reply.creator.name;
                }

                try {
                    // The author name and decoded content are joined with a full-width colon.
                    rholder.floorReply.setText(fname + "：" + CommonUtils.emojiDecode(replies.get(position - 1).first_reply.content));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                rholder.lineFloorReply.setVisibility(View.VISIBLE);
            } else {
                rholder.lineFloorReply.setVisibility(View.GONE);
            }

            // Shows "查看全部N条回复", which opens WokeReplyTalkActivity with the reply id, news id and
            // nickname flag. With zero replies, both the text and the listener are cleared, so a
            // recycled row keeps no stale link.
            if (replies.get(position - 1).reply_num > 0) {
                rholder.more.setText("查看全部" + replies.get(position - 1).reply_num + "条回复");
                rholder.more.setOnClickListener(v -> {
                    Intent intent = new Intent(context, WokeReplyTalkActivity.class);
                    intent.putExtra("replyId", replies.get(position - 1).id);
                    intent.putExtra("newsId", replies.get(position - 1).news_id);
                    intent.putExtra("showNickname", showNickname);
                    context.startActivity(intent);
                });
            } else {
                rholder.more.setText("");
                rholder.more.setOnClickListener(null);
            }

            // Padding is in pixels, between the icon and the count text.
            rholder.support.setCompoundDrawablePadding(6);
            if (replies.get(position - 1).is_support) {
                rholder.support.setCompoundDrawables(hasSupport, null, null, null);
            } else {
                rholder.support.setCompoundDrawables(notSupport, null, null, null);
            }
            // Tapping the reply text passes the displayed name, the author id and the reply id to
            // the host, which can start an @-reply.
            rholder.reply.setOnClickListener(v -> {
                onAtClickListener.onAtClick(name1, replies.get(position - 1).creator.id, replies.get(position - 1).id);
            });
            // The TextView is passed along so the listener can update its count and icon after the
            // request.
            rholder.support.setOnClickListener(read -> {
                onSupportClickListener.onSupportClick(replies.get(position - 1).id, rholder.support);
            });
        } else {
            // Post row. It reads the adapter's current news field.
            final SocialNewsDetailReplyAdapter.Header header = (SocialNewsDetailReplyAdapter.Header) holder;
            // Categories with kind 0 are skipped. Any other category with is_show_nickname == 0
            // sets showNickname to false. Nothing here sets it back to true, so once false it
            // stays false for this adapter.
            for (int i = 0; i < news.category_list.size(); i++) {
                Category category = news.category_list.get(i);
                if (category.kind == 0) {
                    continue;
                }
                if (category.is_show_nickname == 0)
                    showNickname = false;

            }

            boolean showNick;
            showNick = showNickname && news.creator.nickname != null
                    && !news.creator.nickname.equals("");
            String name;
            // A creator_type of 0 with a usable nickname shows the nickname, and 1 shows "匿名". Any
            // other case falls back to the real name; for example, creator_type 0 with an empty
            // nickname shows the name.
            if (showNick && news.creator_type == 0) {
                name = news.creator.nickname;
            } else if (news.creator_type == 1) {
                name = "匿名";
            } else {
                name = news.creator.name;
            }
            header.name.setText(name);
            // This visibility is overwritten by the owner check below. That check hides the follow
            // button for the current user's own post and shows it for everyone else.
            if (news.creator_type == 1) {
                header.concern.setVisibility(View.GONE);
            } else {
                header.concern.setVisibility(View.VISIBLE);
            }
            if (news.is_follow) {
                header.concern.setImageResource(R.drawable.remove_concern);
            } else {
                header.concern.setImageResource(R.drawable.concern);
            }
            if (news.creator.id == context.wTokenStore.getUserToken().id) {
                header.concern.setVisibility(View.GONE);
            } else {
                header.concern.setVisibility(View.VISIBLE);
            }
            header.time.setText(CommonUtils.stampToMD("" + news.publish_time));

            // With a null or empty source, the source and republish views keep the visibility they
            // have in the layout.
            if (news.source == null || news.source.equals("")) {

            } else {
                header.source.setVisibility(View.VISIBLE);
                header.source.setText("【转】来源：" + news.source);
                header.republish.setVisibility(View.VISIBLE);
            }

            try {
                // 先转义孤立的%和+，再进行URL解码
                String content = CommonUtils.emojiDecode(news.html_content);
                // For example, "50% a+b%20c" becomes "50%25 a%2Bb%20c" and decodes to "50% a+b c".
                // Without these two steps, URLDecoder would throw IllegalArgumentException on "%
                // a" and would turn "+" into a space.
                content = content.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
                content = content.replaceAll("\\+", "%2B");
                content = URLDecoder.decode(content, "UTF-8");
                // A null base URL loads the HTML without a page origin.
                header.newsContent.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            header.supportNum.setText("" + news.support_num);

            // Non-anonymous authors get their photo and signature. Anonymous authors get the
            // default avatar and an empty signature.
            if (news.creator_type != 1) {
                String avatarUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + news.creator.photo;
                picasso.load(avatarUrl).transform(new PicassoRoundTransform()).into(header.avatar);

                header.signature.setText(news.creator.sign);
            } else {
                picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(header.avatar);
                header.signature.setText("");
            }
            // Avatar, name and signature each open the author's profile with the same steps;
            // anonymous posts return early.
            header.avatar.setOnClickListener(v -> {
                if (news.creator_type == 1) return;
                FragmentTransaction ft = context.fragmentManager.beginTransaction();
                FragmentUserView frag = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", news.creator.id);
                bundle.putBoolean("showNick", showNick);
                frag.setArguments(bundle);
                ft.add(R.id.container, frag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                ft.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });
            header.name.setOnClickListener(v -> {
                if (news.creator_type == 1) return;
                FragmentTransaction ft = context.fragmentManager.beginTransaction();
                FragmentUserView frag = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", news.creator.id);
                bundle.putBoolean("showNick", showNick);
                frag.setArguments(bundle);
                ft.add(R.id.container, frag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                ft.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });
            header.signature.setOnClickListener(v -> {
                if (news.creator_type == 1) return;
                FragmentTransaction ft = context.fragmentManager.beginTransaction();
                FragmentUserView frag = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", news.creator.id);
                bundle.putBoolean("showNick", showNick);
                frag.setArguments(bundle);
                ft.add(R.id.container, frag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                ft.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });
            // Switches to the filled icon only when the post is already supported.
            if (news.is_support) {
                header.support.setImageResource(R.drawable.woke_reply_fave);
            }
            // The view icon opens the list of users who supported this post.
            header.view.setOnClickListener(v -> {
                FragmentTransaction ft = context.fragmentManager.beginTransaction();
                FragmentSupportUsers frag = new FragmentSupportUsers();
                Bundle bundle = new Bundle();
                bundle.putInt("newsId", news.id);
                bundle.putBoolean("showNick", showNickname);
                frag.setArguments(bundle);
                ft.add(R.id.container, frag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
                ft.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });

        }
    }

    @Override
    public int getItemCount() {
        // One extra row for the post, so an empty reply list still shows the post row.
        return replies.size() + 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    /**
     * Implemented by the host to send a reply support request and update the given TextView.
     */
    public interface OnSupportClickListener {
        public void onSupportClick(int replyId, TextView textView);
    }

    /**
     * Implemented by the host to start a reply aimed at the given author and reply.
     */
    public interface OnAtClickListener {
        public void onAtClick(String name, int creatorId, int replyId);
    }

    public OnSupportClickListener onSupportClickListener;
    public OnAtClickListener onAtClickListener;


    public interface OnDelClickListener {
        public void onDelClick(int replyId, int replyPosition);
    }

    public OnDelClickListener onDelClickListener;


    public interface OnRefreshScorePayListener {
        public void onRefresh();
    }

    /**
     * Set by the host; it is invoked on every score edit in a reply row.
     */
    public OnRefreshScorePayListener onRefreshScorePayListener;

    /**
     * Holds the post row's views. The WebView setup and click handlers are registered once per
     * holder, and the handlers read the adapter's news field when clicked, not when the holder is
     * created.
     */
    public class Header extends RecyclerView.ViewHolder {
        TextView title, name, time, source, signature, content, supportNum, dis;
        WebView newsContent;
        ImageView avatar, republish, support, fav, view, concern;

        public Header(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            source = itemView.findViewById(R.id.source);
            signature = itemView.findViewById(R.id.signature);
            newsContent = itemView.findViewById(R.id.newsContent);
            newsContent.getSettings().setDefaultTextEncodingName("UTF -8");
            // Exposes SocialJavascriptInterface to scripts in the loaded page under the global
            // name "imagelistner".
            newsContent.addJavascriptInterface(new SocialJavascriptInterface(context), "imagelistner");
            newsContent.setWebViewClient(new MyWebViewClient(context, newsContent));
            content = itemView.findViewById(R.id.content);
            supportNum = itemView.findViewById(R.id.supportNum);
            dis = itemView.findViewById(R.id.dis);
            avatar = itemView.findViewById(R.id.avatar);
            republish = itemView.findViewById(R.id.republish);
            support = itemView.findViewById(R.id.support);
            fav = itemView.findViewById(R.id.fav);
            view = itemView.findViewById(R.id.view);
            concern = itemView.findViewById(R.id.concern);

            support.setOnClickListener(v -> {
                // Observes the result with the activity's lifecycle. A result of 1 marks the post
                // as supported and increments the count parsed from supportNum, so "7" becomes
                // "8". A result of 0 reverts the icon and decrements the count. Any other value
                // shows an error toast, and non-SUCCESS statuses are ignored.
                context.newsDetailReplyViewModel.addNewsSupport(news.id).observe(context, read -> {
                    if (read.status == Status.SUCCESS) {
                        if ((Integer) read.data == 1) {
                            support.setImageResource(R.drawable.woke_reply_fave);
                            supportNum.setText("" + (Integer.parseInt(supportNum.getText().toString()) + 1));
                            Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
                        } else if ((Integer) read.data == 0) {
                            support.setImageResource(R.drawable.woke_support);
                            supportNum.setText("" + (Integer.parseInt(supportNum.getText().toString()) - 1));
                            Toast.makeText(context, "取消点赞成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            });

            // After confirmation, the post is reported as uninteresting, and context.disLike is
            // set only when the request succeeds.
            dis.setOnClickListener(v -> {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                dialog.setMessage("对该条新闻不感兴趣？");
                dialog.setTitle("提示");
                dialog.setPositiveButton("确认", (dialog1, which) -> {
                    context.newsListViewModel.uninsterested(news.id).observe(context, read -> {
                        if (read.status == Status.SUCCESS) {
                            context.disLike = true;
                            Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                dialog.setNegativeButton("取消", (dialog1, which) -> {
                    dialog1.dismiss();
                });
                dialog.create().show();
            });
            // news.is_follow and the icon flip only after a successful request; a failure shows a
            // toast and leaves both unchanged.
            concern.setOnClickListener(v -> {
                context.newsListViewModel.changeConcern(news.creator.id).observe(context, read -> {
                    if (read.status == Status.SUCCESS) {

                        if (news.is_follow) {
                            news.is_follow = false;
                            concern.setImageResource(R.drawable.concern);
                            Toast.makeText(context, "取消关注成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            news.is_follow = true;
                            concern.setImageResource(R.drawable.remove_concern);
                            Toast.makeText(context, "关注成功！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "连接服务器失败，请稍后尝试！", Toast.LENGTH_SHORT).show();
                    }
                });
            });
        }
    }

    /**
     * Holds a reply row's views, looked up once per holder.
     */
    public class Holder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name, time, signature, get_score, fen, support, reply, floorReply, more;
        LinearLayout lineFloorReply;
        /**
         * The watcher attached by the last bind, kept so the next bind can detach it.
         */
        TextWatcher scoreWatcher;

        public Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.avatar);
            name = v.findViewById(R.id.name);
            time = v.findViewById(R.id.time);
            signature = v.findViewById(R.id.signature);
            get_score = v.findViewById(R.id.get_score);
            fen = v.findViewById(R.id.fen);
            support = v.findViewById(R.id.fave);
            reply = v.findViewById(R.id.reply);
            floorReply = v.findViewById(R.id.floorReply);
            more = v.findViewById(R.id.more);
            lineFloorReply = v.findViewById(R.id.lineFloorReply);

            // Only the post's creator can focus and click the score field. This is decided when
            // the holder is created, not on each bind.
            if (news.creator.id == context.wTokenStore.getUserToken().id) {
                get_score.setFocusable(true);
                get_score.setClickable(true);
            } else {
                get_score.setFocusable(false);
                get_score.setClickable(false);
            }
        }
    }

    /**
     * The hosting activity. Its fragmentManager, wTokenStore, tool, view models and disLike flag
     * are used directly throughout.
     */
    SocialNewsDetailActivity context;
    protected News news;
    Picasso picasso;
    protected LayoutInflater li;
    /**
     * Starts true and is only ever lowered, during the post row's bind.
     */
    boolean showNickname = true;
}
