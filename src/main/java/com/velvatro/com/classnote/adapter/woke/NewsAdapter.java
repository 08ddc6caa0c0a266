/*
 * Shows a feed of News items in a RecyclerView, each item drawn with one of two blocks of the same
 * inflated item layout. When is_talking is 0 the item is drawn as an article row, and any other
 * value draws it as a conversation row with an avatar, a support count and up to two images.
 * Binding derives the visible text from each News: tag strings, the displayed name, an inflated
 * view count and image URLs. Clicks either open a detail screen or are handed to the optional
 * delete, support and not-interested listeners, together with the item's position or id. Images
 * are loaded through the Picasso instance obtained in the constructor.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.data.auth.AuthRestInterceptor;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.SocialNewsDetailActivity;
import com.velvatro.com.classnote.woke.WokeNewsDetailActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.util.List;

import okhttp3.OkHttpClient;

public class NewsAdapter extends RecyclerView.Adapter<com.velvatro.com.classnote.adapter.woke.NewsAdapter.Holder> {
    /*data*/
    protected LayoutInflater li;
    /**
     * The caller's list is kept, not copied, so getNews() and the adapter see the same items.
     */
    protected Context context;
    protected final List<News> news;

    /**
     * Icons for the support and reply counters, given 16dp bounds in the constructor so that
     * setCompoundDrawables can draw them.
     */
    protected Drawable reply_count;
    protected Drawable no_support;
    protected Drawable has_support;

    /**
     * Read only while binding, so only rows bound after setDelShow see a new value.
     */
    private boolean showDel = false;

    /**
     * Assigned only in the constructor, so rows never need their not-interested buttons set back
     * to VISIBLE.
     */
    private boolean showNoneInterest = true;

    Picasso picasso;

    public NewsAdapter(Context context, List<News> news, boolean showNoneInterest){
        this.context = context;
        this.showNoneInterest = showNoneInterest;

        // The token is read once, when the adapter is built. Picasso is the one the woke screens
        // share.
        AuthRestInterceptor i = new AuthRestInterceptor(WokeTokenStore.getInstance().getUserToken().accessToken);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(i)
                .build();
        picasso = NewsDetailReplyAdapter.obtainPicasso(context);

        li = LayoutInflater.from(context);
        this.news = news;

        // Converts 16dp to pixels: at density 2.0 the bounds are 32 by 32 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        int drawable_i = (int) (16.0f * scale);
        // Bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws a drawable at its bounds as given.
        reply_count = context.getResources().getDrawable(R.drawable.woke_reply);
        reply_count.setBounds(0, 0, drawable_i, drawable_i);
        no_support = context.getResources().getDrawable(R.drawable.woke_support);
        no_support.setBounds(0, 0, drawable_i, drawable_i);
        has_support = context.getResources().getDrawable(R.drawable.woke_reply_fave);
        has_support.setBounds(0, 0, drawable_i, drawable_i);
    }

    /**
     * Nothing here triggers a rebind, so rows already on screen keep their delete icon state until
     * they are bound again.
     */
    public void setDelShow(boolean show) {
        showDel = show;
    }

    /**
     * Returns the same list the adapter reads, so any change made through it must be followed by a
     * notify call on the adapter.
     */
    public List<News> getNews() {
        return news;
    }

    /**
     * The delete and support listeners have no setter and are assigned through their public
     * fields; while any listener is null, its clicks do nothing.
     */
    public void setOnNoneInterestedClickListener(OnNoneInterestedClickListener listener) {
        onNoneInterestedClickListener = listener;
    }

    /**
     * Receives the adapter position captured when the row was bound, together with the news id.
     */
    public OnDelClickListener onDelClickListener;
    public interface OnDelClickListener {
        void onDelClick(int pos, int newsId);
    }

    /**
     * 点赞栏目监听器
     */
    public OnSupportClickListener onSupportClickListener;
    public interface OnSupportClickListener {
        /**
         * self is the support counter view and support is the item's is_support value before the
         * click; the adapter does not toggle it itself.
         */
        void onSupportClick(int newsId, TextView self, boolean support);
    }

    public OnNoneInterestedClickListener onNoneInterestedClickListener;
    public interface OnNoneInterestedClickListener {
        void onNoneInterestedClick(int newsId);
    }

    @NonNull
    @Override
    public com.velvatro.com.classnote.adapter.woke.NewsAdapter.Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View root = li.inflate(R.layout.item_woke_post, viewGroup, false);
        com.velvatro.com.classnote.adapter.woke.NewsAdapter.Holder holder = new com.velvatro.com.classnote.adapter.woke.NewsAdapter.Holder(root);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull com.velvatro.com.classnote.adapter.woke.NewsAdapter.Holder holder, int position){
        // Starts true and is cleared by any shown category whose is_show_nickname is 0.
        boolean showNickname = true;
        // Exactly one of the two blocks is made visible on each bind, because recycled holders may
        // have shown the other kind.
        if(news.get(position).is_talking == 0){
            holder.line_news.setVisibility(View.VISIBLE);
            holder.rela_conversation.setVisibility(View.GONE);

            if(news.get(position).is_top == 0)
                holder.setTop.setVisibility(View.GONE);
            else
                holder.setTop.setVisibility(View.VISIBLE);

            holder.article.setText(news.get(position).title + "");
            holder.time.setText(CommonUtils.stampToMD(news.get(position).publish_time + ""));
            // The displayed count is page_view times 1.5, rounded up: 7 views show as 浏览11次.
            holder.views.setText("浏览" + String.valueOf((int)Math.ceil(news.get(position).page_view*1.5)) + "次");

            // Only categories with a nonzero kind count. The first name is added plain, the second
            // after " . ", and a third one appends "..." and stops, so A, B, C, D gives "A .
            // B...". The third category's nickname flag is still checked before the loop breaks.
            String tags_list = "";
            int cnt = 0;
            for(int i = 0; i < news.get(position).category_list.size(); i++){
                Category category = news.get(position).category_list.get(i);
                if(category.kind != 0) {
                    if(category.is_show_nickname == 0)
                        showNickname = false;
                    if(cnt > 0 && cnt <= 1)
                        tags_list = tags_list + " . ";
                    else if(cnt > 1) {
                        tags_list = tags_list + "...";
                        break;
                    }
                    tags_list = tags_list + category.name;
                    cnt++;
                }
            }
            holder.tags.setText(tags_list);

            // A non-empty nickname is used only while showNickname holds; otherwise the creator's
            // name is used.
            String name = (showNickname && news.get(position).creator.nickname != null && !news.get(position).creator.nickname.equals("")) ? news.get(position).creator.nickname : news.get(position).creator.name;
            // A name longer than five characters keeps its first four: Alexander becomes Alex....
            if(name.length() > 5)
                name = name.substring(0, 4) + "...";
            holder.author.setText("· " + name);

            // The delete icon can show only while help_end_time is 0, and then only when showDel
            // is set.
            if(news.get(position).help_end_time == 0)
                holder.del.setVisibility(showDel ? View.VISIBLE : View.GONE);
            else
                holder.del.setVisibility(View.GONE);

            if(!showNoneInterest)
                holder.none_interested.setVisibility(View.GONE);

            // The republish mark is shown when source is non-empty.
            if(news.get(position).source != null && !news.get(position).source.equals(""))
                holder.republish.setVisibility(View.VISIBLE);
            else
                holder.republish.setVisibility(View.GONE);

            // The position and id are captured at bind time and passed to the listener.
            holder.del.setOnClickListener(v -> {
                OnDelClickListener listener = onDelClickListener;
                if (listener == null)
                    return;
                onDelClickListener.onDelClick(position, news.get(position).id);
            });

            holder.none_interested.setOnClickListener(v -> {
                OnNoneInterestedClickListener listener = onNoneInterestedClickListener;
                if (listener == null)
                    return;
                onNoneInterestedClickListener.onNoneInterestedClick(news.get(position).id);
            });

            // Only the first image is previewed; with no images the preview is hidden, so a
            // recycled view does not keep an old picture.
            if(news.get(position).image_list.size() > 0){
                holder.preview.setVisibility(View.VISIBLE);
                String imageUrl = news.get(position).image_list.get(0).url;
                // A URL without "http" is treated as a server path: upload/a.jpg becomes
                // WOKE_API_ENDPOINT + "api/upload/a.jpg".
                if(!imageUrl.contains("http")) imageUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + imageUrl;
                picasso.load(imageUrl).fit().centerCrop().into(holder.preview);
            }
            else {
                holder.preview.setVisibility(View.GONE);
            }

            // The lambdas need an effectively final copy, since showNickname is reassigned above.
            boolean finalShowNickname = showNickname;
            // The title and the article area both open the same detail screen with the news id and
            // the nickname setting.
            holder.article.setOnClickListener(v -> {
                Intent intent = new Intent(context, WokeNewsDetailActivity.class);
                intent.putExtra("newsId", news.get(position).id);
                intent.putExtra("showNickname", finalShowNickname);
                context.startActivity(intent);
            });

            holder.lineArticle.setOnClickListener(v -> {
                Intent intent = new Intent(context, WokeNewsDetailActivity.class);
                intent.putExtra("newsId", news.get(position).id);
                intent.putExtra("showNickname", finalShowNickname);
                context.startActivity(intent);
            });
        }
        else{
            // Covers every nonzero is_talking value; the click handlers below act only on 1 and 2.
            holder.rela_conversation.setVisibility(View.VISIBLE);
            holder.line_news.setVisibility(View.GONE);

            if (news.get(position).is_top == 0)
                holder.co_set_top.setVisibility(View.GONE);
            else
                holder.co_set_top.setVisibility(View.VISIBLE);
            holder.co_time.setText(CommonUtils.stampToMD(news.get(position).publish_time + ""));
            holder.co_views.setText("浏览" + String.valueOf((int) Math.ceil(news.get(position).page_view * 1.5)) + "次");

            String content = "";
            // Only is_talking 2 shows the score badge and sets news_control's background to white.
            if (news.get(position).is_talking == 2) {
                holder.co_score.setVisibility(View.VISIBLE);
                holder.co_score.setText("+" + news.get(position).help_score);
                holder.news_control.setBackgroundColor(Color.WHITE);
                // Builds a white-font run in front of the content: a score of 150 gives
                // "&nbsp;+150&nbsp;", while a score of 20 gives "&nbsp;+00&nbsp;&nbsp;".
                content = "<font color=#ffffff>" + "&nbsp;" + "+" + (news.get(position).help_score > 99 ? String.valueOf(news.get(position).help_score) : "00&nbsp;") + "&nbsp;" + "</font>";
            }
            else
                holder.co_score.setVisibility(View.GONE);

            // With no content the view is hidden, and the score prefix built above is not shown.
            if (news.get(position).content == null || news.get(position).content.equals(""))
                holder.co_content.setVisibility(View.GONE);
            else{
                holder.co_content.setVisibility(View.VISIBLE);
                try {
                    content += CommonUtils.emojiDecode(news.get(position).content);
                    holder.co_content.setText(Html.fromHtml(content));
                } catch (UnsupportedEncodingException e) {
                    // If emojiDecode throws, only the stack trace is printed and co_content keeps
                    // whatever text it already had.
                    e.printStackTrace();
                }
            }

            // creator_type == 1: anonymous post
            if (news.get(position).creator_type == 1) {
                // Anonymous posts show the bundled default profile image, cropped round, and an
                // empty signature instead of the creator's data.
                holder.co_signature.setText("");
                picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(holder.co_avatar);
            } else {
                holder.co_signature.setText(news.get(position).creator.sign);
                // Unlike the item images, creator.photo is always prefixed with the endpoint and
                // "api/".
                String imageUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + news.get(position).creator.photo;
                picasso.load(imageUrl).transform(new PicassoRoundTransform()).into(holder.co_avatar);
            }

            // The same tag rules as the article block; here too a category can turn off the
            // nickname.
            String tags_list = "";
            int cnt = 0;
            for (int i = 0; i < news.get(position).category_list.size(); i++) {
                Category category = news.get(position).category_list.get(i);
                if (category.kind != 0) {
                    if (category.is_show_nickname == 0)
                        showNickname = false;

                    if (cnt > 0 && cnt <= 1)
                        tags_list = tags_list + " . ";
                    else if (cnt > 1) {
                        tags_list = tags_list + "...";
                        break;
                    }
                    tags_list = tags_list + category.name;
                    cnt++;
                }
            }
            holder.co_tags.setText(tags_list);

            // True only when no shown category has cleared showNickname and the creator's nickname
            // is non-empty.
            boolean display_nickname = showNickname == true && (news.get(position).creator.nickname != null && !news.get(position).creator.nickname.equals("")) ? true : false;
            String name = null;
            // For creator_type 0 the nickname is used when display_nickname allows it,
            // creator_type 1 gets "(匿名)", and every other case uses creator.name.
            if (news.get(position).creator_type == 0 && display_nickname == true) {
                name = news.get(position).creator.nickname;
            } else if (news.get(position).creator_type == 1) {
                name = "(匿名)";
            } else {
                name = news.get(position).creator.name;
            }
            if (name.length() > 5)
                name = name.substring(0, 4) + "...";

            // The "· " prefix is added only when the real name is shown; nicknames and the
            // anonymous label appear without it.
            if ((news.get(position).creator_type == 0 && display_nickname == true) || news.get(position).creator_type == 1)
                holder.co_name.setText(name);
            else
                holder.co_name.setText("· " + name);

            // The counts are shown as given, without the 1.5 factor used for views.
            holder.co_support_count.setText("" + news.get(position).support_num);
            holder.co_reply_count.setText("" + news.get(position).reply_num);

            if (news.get(position).help_end_time == 0)
                holder.delete.setVisibility(showDel ? View.VISIBLE : View.GONE);
            else
                holder.delete.setVisibility(View.GONE);

            if (!showNoneInterest)
                holder.co_none_interested.setVisibility(View.GONE);

            // The icon is chosen on every bind, so a recycled row cannot keep the previous item's
            // support state.
            if (news.get(position).is_support)
                holder.co_support_count.setCompoundDrawables(has_support, null, null, null);
            else
                holder.co_support_count.setCompoundDrawables(no_support, null, null, null);

            boolean finalDisplay_nickname = display_nickname;
            // The profile view is opened only for creators who are not anonymous; anonymous
            // creators get a toast instead.
            holder.co_avatar.setOnClickListener(v -> {
                if(news.get(position).creator_type != 1) {
                    // Assumes the context is a BaseActivity with a fragment manager and a
                    // container view; the fragment is added on top of it, and the activity's tool
                    // view is hidden.
                    FragmentTransaction fragmentTransaction = ((BaseActivity) context).baseFragmentManager.beginTransaction();
                    FragmentUserView fragment = new FragmentUserView();

                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", news.get(position).creator.id);
                    bundle.putBoolean("showNick", finalDisplay_nickname);
                    fragment.setArguments(bundle);

                    fragmentTransaction.add(R.id.container, fragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    fragmentTransaction.commit();
                    fragmentTransaction.addToBackStack(null);

                    ((BaseActivity) context).tool.setVisibility(View.GONE);
                }
                else
                    Toast.makeText(context, "匿名模式不可查看用户信息:)", Toast.LENGTH_SHORT).show();
            });

            holder.delete.setOnClickListener(v -> {
                OnDelClickListener listener = onDelClickListener;
                if (listener == null)
                    return;
                onDelClickListener.onDelClick(position, news.get(position).id);
            });

            // Hands the counter view and the current support state to the listener, which is left
            // to update the count and icon.
            holder.co_support_count.setOnClickListener(v -> {
                OnSupportClickListener listener = onSupportClickListener;
                if (listener == null)
                    return;
                onSupportClickListener.onSupportClick(news.get(position).id, holder.co_support_count, news.get(position).is_support);
            });

            holder.co_none_interested.setOnClickListener(v -> {
                OnNoneInterestedClickListener listener = onNoneInterestedClickListener;
                if (listener == null)
                    return;
                onNoneInterestedClickListener.onNoneInterestedClick(news.get(position).id);
            });

            if (news.get(position).image_list.size() > 0) {
                holder.co_img1.setVisibility(View.VISIBLE);
                String imgUrl = news.get(position).image_list.get(0).url;
                if (!imgUrl.contains("http"))
                    imgUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + imgUrl;
                picasso.load(imgUrl).fit().centerCrop().into(holder.co_img1);
            } else {
                holder.co_img1.setVisibility(View.GONE);
            }

            if (news.get(position).image_list.size() > 1) {
                holder.co_img2.setVisibility(View.VISIBLE);
                String imgUrl = news.get(position).image_list.get(1).url;
                if (!imgUrl.contains("http"))
                    imgUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + imgUrl;
                picasso.load(imgUrl).fit().centerCrop().into(holder.co_img2);
            } else {
                holder.co_img2.setVisibility(View.GONE);
            }

            boolean finalShowNickname = showNickname;
            // is_talking 1 opens WokeNewsDetailActivity and 2 opens SocialNewsDetailActivity; any
            // other value opens nothing.
            holder.co_content.setOnClickListener(v -> {
                if (news.get(position).is_talking == 1) {
                    Intent intent = new Intent(context, WokeNewsDetailActivity.class);
                    intent.putExtra("newsId", news.get(position).id);
                    intent.putExtra("showNickname", finalShowNickname);
                    context.startActivity(intent);
                }
                if (news.get(position).is_talking == 2) {
                    Intent intent = new Intent(context, SocialNewsDetailActivity.class);
                    intent.putExtra("newsId", news.get(position).id);
                    intent.putExtra("showNickname", finalShowNickname);
                    context.startActivity(intent);
                }
            });

            // The whole conversation block uses the same routing as the content text.
            holder.rela_conversation.setOnClickListener(v -> {
                if (news.get(position).is_talking == 1) {
                    Intent intent = new Intent(context, WokeNewsDetailActivity.class);
                    intent.putExtra("newsId", news.get(position).id);
                    intent.putExtra("showNickname", finalShowNickname);
                    context.startActivity(intent);
                }
                if (news.get(position).is_talking == 2) {
                    Intent intent = new Intent(context, SocialNewsDetailActivity.class);
                    intent.putExtra("newsId", news.get(position).id);
                    intent.putExtra("showNickname", finalShowNickname);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // One row per News item; both kinds share the single view type from onCreateViewHolder.
        return news.size();
    }

    /**
     * An inner class because its constructor reads the adapter's drawables. Those are set in the
     * adapter constructor, before any holder can be created.
     */
    public class Holder extends RecyclerView.ViewHolder{
        LinearLayout news_control;
        LinearLayout line_news;
        ImageView del;
        ImageView none_interested;
        TextView article;
        ImageView preview;
        TextView setTop;
        TextView author;
        TextView time;
        TextView tags;
        ImageView republish;
        TextView views;
        LinearLayout lineArticle;

        RelativeLayout rela_conversation;
        ImageView delete;
        ImageView co_avatar;
        TextView co_name;
        TextView co_signature;
        ImageView co_none_interested;
        TextView co_score;
        TextView co_content;
        ImageView co_img1;
        ImageView co_img2;
        TextView co_time;
        TextView co_tags;
        TextView co_set_top;
        TextView co_views;
        TextView co_support_count;
        TextView co_reply_count;

        public Holder(View root){
            super(root);

            news_control = root.findViewById(R.id.single_news);
            line_news = root.findViewById(R.id.line_news);
            del = root.findViewById(R.id.del);
            none_interested = root.findViewById(R.id.none_interested);
            article = root.findViewById(R.id.article);
            preview = root.findViewById(R.id.preview);
            setTop = root.findViewById(R.id.set_top);
            author = root.findViewById(R.id.author);
            time = root.findViewById(R.id.time);
            tags = root.findViewById(R.id.tags);
            republish = root.findViewById(R.id.republish);
            views = root.findViewById(R.id.views);
            lineArticle = root.findViewById(R.id.line_article);

            rela_conversation = root.findViewById(R.id.rela_conversation);
            delete = root.findViewById(R.id.delete);
            co_avatar = root.findViewById(R.id.co_avatar);
            co_name = root.findViewById(R.id.co_name);
            co_signature = root.findViewById(R.id.co_signature);
            co_none_interested = root.findViewById(R.id.co_none_interested);
            co_score = root.findViewById(R.id.co_score);
            co_content = root.findViewById(R.id.co_content);
            co_img1 = root.findViewById(R.id.co_img1);
            co_img2 = root.findViewById(R.id.co_img2);
            co_time = root.findViewById(R.id.co_time);
            co_tags = root.findViewById(R.id.co_tags);
            republish = root.findViewById(R.id.republish);
            co_set_top = root.findViewById(R.id.co_set_top);
            co_views = root.findViewById(R.id.co_views);
            lineArticle = root.findViewById(R.id.line_article);
            co_support_count = root.findViewById(R.id.co_support_count);
            // Starts with the unsupported icon; onBindViewHolder replaces it according to
            // is_support.
            co_support_count.setCompoundDrawables(no_support, null, null, null);
            co_reply_count = root.findViewById(R.id.co_reply_count);
            co_reply_count.setCompoundDrawables(reply_count, null, null, null);
        }
    }
}
