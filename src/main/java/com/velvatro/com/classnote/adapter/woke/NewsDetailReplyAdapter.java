/*
 * Binds a news detail page as a single list: position 0 is a header showing the news item (title,
 * author, HTML body, like, follow and not-interested controls), and each later position shows one
 * reply from the list. The adapter reads and writes several public fields of the hosting
 * WokeNewsDetailActivity: its fragment manager, its tool view, its view models and its disLike
 * flag. Header binding can turn off the shared showNickname flag, and reply rows bound after that
 * use real names. Reply clicks are passed to three listener fields that the owner assigns; header
 * clicks call the activity's view models directly.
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
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Item count is always replies.size() + 1 because of the header, so adapter position p maps to
 * replies index p - 1.
 */
public class NewsDetailReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor casts its Context argument to this type, so callers must pass a
     * WokeNewsDetailActivity; any other Context fails with a ClassCastException.
     */
    WokeNewsDetailActivity context;
    Picasso picasso;
    /**
     * A lazily created instance shared by every adapter of this class; obtainPicasso is the only
     * code that assigns it.
     */
    private static Picasso sharedPicasso;
    protected LayoutInflater inflater;
    protected final List<Reply> replies;
    protected News news;
    protected Drawable hasSupport;
    protected Drawable notSupport;
    /**
     * Starts true and is only ever set to false, in header binding. Reply rows bound before the
     * header has been bound still see true.
     */
    boolean showNickname=true;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 0;  //说明是带有Header的


    /**
     * Each like drawable is given explicit bounds because setCompoundDrawables, unlike the
     * WithIntrinsicBounds variant, draws nothing for a drawable that has no bounds.
     */
    public NewsDetailReplyAdapter(Context context, List<Reply> replies, News news) {
        this.context = (WokeNewsDetailActivity) context;
        this.news = news;
        picasso= obtainPicasso(context);
        this.inflater = LayoutInflater.from(context);
        this.replies = replies;
        // Converts 16dp to pixels and truncates: a density of 2.0 gives 32 px, and 1.5 gives 24
        // px.
        final int sizeInDp = (int) (16 * context.getResources().getDisplayMetrics().density);
        hasSupport = context.getResources().getDrawable(R.drawable.woke_reply_fave);
        hasSupport.setBounds(0, 0, sizeInDp, sizeInDp);
        notSupport = context.getResources().getDrawable(R.drawable.woke_support);
        notSupport.setBounds(0, 0, sizeInDp, sizeInDp);
    }

    /**
     * Only position 0 is the header; every other position is a reply row.
     */
    @Override
    public int getItemViewType(int position){
        if(isPositionHeader(position)){
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }

    /**
     * Any view type other than TYPE_ITEM inflates the header layout, so TYPE_HEADER falls into the
     * else branch.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType==TYPE_ITEM) {
            View view = inflater.inflate(R.layout.item_woke_news_detail_replay, parent, false);
            return new Holder(view);
        }else{
            View view = inflater.inflate(R.layout.item_woke_news_detail_header,parent,false);
            return new Header(view);

        }
    }

    /**
     * The two branches are chosen by holder class, not by position; the Header branch assumes that
     * news, news.creator and news.category_list are non-null.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewholder, int position) {
        if (viewholder instanceof Holder) {
            // position 0 is the header, so replies are offset by one
            Holder holder=(Holder)viewholder;
            // The photo field is appended as a path after the build-time API endpoint and "api/".
            String avatarUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + replies.get((position-1)).creator.photo;
            boolean showNick;
            // Nicknames are used only when showNickname is still true and the creator's nickname
            // is neither null nor empty.
            if (showNickname && replies.get((position-1)).creator.nickname != null && !replies.get((position-1)).creator.nickname.equals("")) {
                showNick=true;
            } else {
                showNick=false;
            }
            String name="";
            // Anonymity takes precedence: an anonymous reply gets the default avatar and a fixed
            // label even when showNick is true. Otherwise the nickname is used if showNick is
            // true, and the real name if not. For example, a non-anonymous creator with nickname
            // "" gets creator.name.
            if(showNick || replies.get((position-1)).is_Anonymous) {
                if(replies.get((position-1)).is_Anonymous){
                    picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(holder.avatar);
                    name="匿名";
                }else{
                    name=replies.get(position-1).creator.nickname;
                    picasso.load(avatarUrl).transform(new PicassoRoundTransform()).into(holder.avatar);
                }
            }else {
                name = replies.get(position-1).creator.name;
                picasso.load(avatarUrl).transform(new PicassoRoundTransform()).into(holder.avatar);
            }
            holder.name.setText(name);
            // publish_time is turned into a string before formatting, so whatever numeric value
            // the field holds is passed as text.
            holder.time.setText(CommonUtils.stampToMD(replies.get(position-1).publish_time + ""));
            holder.signature.setText(replies.get(position-1).creator.sign);
            holder.support.setText(replies.get(position-1).support_num + "");
            try {
                // is_delete == 1 means a deleted reply: its content is replaced by a fixed notice
                // in grey, and the support button is hidden further down.
                if (replies.get(position-1).is_delete == 1) {
                    holder.reply.setText(CommonUtils.emojiDecode("回复已删除"));
                    holder.reply.setTextColor(Color.parseColor("#666666"));
                } else {
                    holder.reply.setText(CommonUtils.emojiDecode(replies.get(position-1).content));
                    holder.reply.setTextColor(Color.parseColor("#FF000000"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Captures the displayed name, which may be the nickname or the anonymous label, so
            // the reply click hands the listener the same name the user sees.
            String txt=name;
            // The delete button appears only when the logged-in user's name from WokeTokenStore
            // equals the reply creator's name and the reply is not already deleted.
            if (WokeTokenStore.getInstance().getUserToken().name.equals(replies.get(position-1).creator.name)&&replies.get(position-1).is_delete!=1) {
                holder.del.setVisibility(View.VISIBLE);
            } else {
                holder.del.setVisibility(View.GONE);
            }

            if (replies.get(position-1).is_delete == 1) {
                holder.support.setVisibility(View.GONE);
            } else {
                holder.support.setVisibility(View.VISIBLE);
            }

            // Tapping the avatar of a non-anonymous reply stacks a FragmentUserView for the
            // creator's id over R.id.container, passing this row's showNick, and hides the
            // activity's tool view.
            holder.avatar.setOnClickListener(view -> {
                if(!replies.get(position-1).is_Anonymous) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragmentUserView = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(position - 1).creator.id);
                    bundle.putBoolean("showNick",showNick);
                    fragmentUserView.setArguments(bundle);
                    transaction.add(R.id.container, fragmentUserView);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });

            // The name opens the same user view as the avatar and is likewise ignored for
            // anonymous replies.
            holder.name.setOnClickListener(view -> {
                if(!replies.get(position-1).is_Anonymous) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragmentUserView = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(position - 1).creator.id);
                    bundle.putBoolean("showNick",showNick);
                    fragmentUserView.setArguments(bundle);
                    transaction.add(R.id.container, fragmentUserView);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });

            holder.name.setOnClickListener(view -> {
                if(!replies.get(position-1).is_Anonymous) {
                    FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                    FragmentUserView fragmentUserView = new FragmentUserView();
                    Bundle bundle = new Bundle();
                    bundle.putInt("userId", replies.get(position - 1).creator.id);
                    bundle.putBoolean("showNick",showNick);
                    fragmentUserView.setArguments(bundle);
                    transaction.add(R.id.container, fragmentUserView);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    transaction.addToBackStack(null);
                    context.tool.setVisibility(View.GONE);
                }
            });

            // first_reply is shown as a one-line preview in the form "name：content". Its name
            // follows the same anonymous, nickname, real-name order as the row itself, and the
            // preview container is hidden when there is no first reply.
            if (replies.get(position-1).first_reply != null) {
                String floorName;
                if (replies.get(position-1).first_reply.is_Anonymous) {
                    floorName = "匿名";
                } else if (showNickname && replies.get(position-1).first_reply.creator.nickname != null && !replies.get(position-1).first_reply.creator.nickname.equals("")) {
                    floorName = replies.get(position-1).first_reply.creator.nickname;
                } else {
                    floorName = replies.get(position-1).first_reply.creator.name;
                }
                try {
                    holder.floorReply.setText(floorName + "：" + CommonUtils.emojiDecode(replies.get(position-1).first_reply.content));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                holder.lineFloorReply.setVisibility(View.VISIBLE);
            } else {
                holder.lineFloorReply.setVisibility(View.GONE);
            }

            // For example, reply_num 3 shows a "view all 3 replies" style label, and tapping it
            // opens WokeReplyTalkActivity with the reply id, the news id and the current
            // showNickname flag.
            if(replies.get(position-1).reply_num > 0){
                holder.more.setText("查看全部" + replies.get(position-1).reply_num + "条回复");
                holder.more.setOnClickListener(view -> {
                    Intent intent = new Intent(context, WokeReplyTalkActivity.class);
                    intent.putExtra("replyId", replies.get(position-1).id);
                    intent.putExtra("newsId",replies.get(position-1).news_id);
                    intent.putExtra("showNickname", showNickname);
                    context.startActivity(intent);
                });
            } else {
                // The text and the click listener are both cleared so that a recycled holder does
                // not keep the label or the target of an earlier reply.
                holder.more.setText("");
                holder.more.setOnClickListener(null);
            }

            // The drawable is chosen from is_support on each bind, because holders are reused
            // across replies with different like states.
            holder.support.setCompoundDrawablePadding(6);
            if (replies.get(position-1).is_support) {
                holder.support.setCompoundDrawables(hasSupport, null, null, null);
            } else {
                holder.support.setCompoundDrawables(notSupport, null, null, null);
            }

            // Passes the displayed name, the creator id and the reply id to the owner's
            // at-listener. This listener field must be assigned before the user taps.
            holder.reply.setOnClickListener(view -> {
                onAtClickListener.onAtClick(txt, replies.get(position-1).creator.id,replies.get(position-1).id);
            });

            // The first argument is the reply id, not an adapter position, and the TextView is
            // passed so the listener can update the count and icon in place.
            holder.support.setOnClickListener(view -> {
                onSupportClickListener.onSupportClick(replies.get(position-1).id, holder.support);
            });

            // The delete listener gets the adapter position, which includes the header offset,
            // together with the reply id, so index p - 1 in replies is the removed item.
            holder.del.setOnClickListener(view ->
                    onDelClickListener.onDelClick(position, replies.get(position-1).id)
            );
        }else{
            // Header binding also decides showNickname for the whole page, so it has side effects
            // on reply rows bound after it.
            Header header=(Header)viewholder;
            header.title.setText(news.title.replace("\n",""));
            // Stops at the first category whose kind is non-zero and whose is_show_nickname is 0.
            // Such a category switches the adapter to real names; a category with kind 0 never
            // affects the flag.
            for (int i = 0; i < news.category_list.size(); i++) {
                Category tag = news.category_list.get(i);
                if (tag.kind != 0 && tag.is_show_nickname == 0) {
                    showNickname = false;
                    break;
                }
            }
            boolean showNick;
            if (showNickname && news.creator.nickname != null && !news.creator.nickname.equals("")) {
                showNick=true;
            } else {
                showNick=false;
            }
            String name="";
            // creator_type 1 is shown as anonymous. Type 0 uses the nickname only when showNick is
            // true, and any other type falls back to creator.name even when a nickname exists.
            if(showNick && news.creator_type==0){
                name=news.creator.nickname;
            }else if(news.creator_type==1){
                name="匿名";
            }else{
                name=news.creator.name;
            }
            header.name.setText(name);
            // The follow button is hidden for anonymous authors because there is no identity to
            // follow.
            if(news.creator_type==1)
                header.concern.setVisibility(View.GONE);
            else
                header.concern.setVisibility(View.VISIBLE);
            // The follow icon shows the current state: the remove icon when already following, the
            // add icon otherwise.
            if (news.is_follow) {
                header.concern.setImageResource(R.drawable.remove_concern);
            } else {
                header.concern.setImageResource(R.drawable.concern);
            }
            header.time.setText(CommonUtils.stampToMD(news.publish_time + ""));
            // Source text and the republish marker appear only when news.source is non-empty.
            if (news.source != null&&!news.source.equals("")) {
                header.source.setVisibility(View.VISIBLE);
                header.source.setText("【转】来源：" + news.source);
                header.republish.setVisibility(View.VISIBLE);
            }
            try {
                // escape stray '%' and '+' so URLDecoder keeps them literal
                String newsdetailcontent = CommonUtils.emojiDecode(news.html_content).replaceAll("%(?![0-9a-fA-F]{2})", "%25").replaceAll("\\+", "%2B");
                // After escaping, URLDecoder turns "50%" (escaped to "50%25") back into "50%" and
                // "a+b" (escaped to "a%2Bb") back into "a+b", while valid escapes such as "%20"
                // still decode. The result is loaded as UTF-8 HTML with no base URL.
                header.newsContent.loadDataWithBaseURL(null, URLDecoder.decode(newsdetailcontent, "UTF-8"), "text/html", "UTF-8", null);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            header.supportNum.setText("" + news.support_num);
            // Anonymous posts get the bundled default avatar and an empty signature, so the
            // author's photo and sign are never shown for them.
            if(news.creator_type!=1) {
                String avatarUrl = BuildConfig.WOKE_API_ENDPOINT + "api/" + news.creator.photo;
                picasso.load(avatarUrl).transform(new PicassoRoundTransform()).into(header.avatar);
                header.signature.setText(news.creator.sign);
            }else{
                picasso.load(R.drawable.default_profile).transform(new PicassoRoundTransform()).into(header.avatar);
                header.signature.setText("");
            }

            // The avatar, name and signature each open the author's user view with this header's
            // showNick, and each returns early for anonymous posts.
            header.avatar.setOnClickListener(view -> {
                if (news.creator_type == 1) return;
                FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                FragmentUserView fragmentUserView = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", news.creator.id);
                bundle.putBoolean("showNick",showNick);
                fragmentUserView.setArguments(bundle);
                transaction.add(R.id.container, fragmentUserView);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                transaction.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });

            header.name.setOnClickListener(view -> {
                if (news.creator_type == 1) return;
                FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                FragmentUserView fragmentUserView = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", news.creator.id);
                bundle.putBoolean("showNick",showNick);
                fragmentUserView.setArguments(bundle);
                transaction.add(R.id.container, fragmentUserView);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                transaction.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });

            header.signature.setOnClickListener(view -> {
                if (news.creator_type == 1) return;
                FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                FragmentUserView fragmentUserView = new FragmentUserView();
                Bundle bundle = new Bundle();
                bundle.putInt("userId", news.creator.id);
                bundle.putBoolean("showNick",showNick);
                fragmentUserView.setArguments(bundle);
                transaction.add(R.id.container, fragmentUserView);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                transaction.addToBackStack(null);
                context.tool.setVisibility(View.GONE);
            });

            // Only the liked state sets the icon here; the layout's own image is what appears when
            // is_support is false.
            if (news.is_support) {
                header.support.setImageResource(R.drawable.woke_reply_fave);
            }

            // Opens the list of users who liked the news, passing the news id and the page-wide
            // showNickname flag.
            header.view.setOnClickListener(view -> {
                FragmentTransaction transaction = context.fragmentManager.beginTransaction();
                FragmentSupportUsers fragment = new FragmentSupportUsers();
                Bundle bundle = new Bundle();
                bundle.putInt("newsId", news.id);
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

    /**
     * The extra 1 is the header row, so an empty replies list still shows the news header.
     */
    @Override
    public int getItemCount() {
        return replies.size()+1;
    }

    /**
     * Listeners that depend only on the adapter's news field are attached once here, in the
     * constructor, rather than on every bind; they read the news through
     * NewsDetailReplyAdapter.this.
     */
    public class Header extends RecyclerView.ViewHolder{
        TextView title,name,time,source,signature,content,supportNum,dis;
        ImageView avatar,support,view,fav,republish;
        ImageView concern;
        WebView newsContent;
        public Header(View itemView){
            super(itemView);
            title = itemView.findViewById(R.id.title);
            name = itemView.findViewById(R.id.name);
            time = itemView.findViewById(R.id.time);
            source = itemView.findViewById(R.id.source);
            signature = itemView.findViewById(R.id.signature);
            newsContent=itemView.findViewById(R.id.newsContent);
            // Configures the WebView that displays news.html_content, which onBindViewHolder loads
            // as HTML data.
            newsContent.getSettings().setDefaultTextEncodingName("UTF -8");
            // Exposes a JavascriptInterface to page scripts under the name "imagelistner", and
            // MyWebViewClient receives both the activity and this WebView.
            newsContent.addJavascriptInterface(new JavascriptInterface(context), "imagelistner");
            newsContent.setWebViewClient(new MyWebViewClient(context, newsContent));
            content = itemView.findViewById(R.id.content);
            supportNum = itemView.findViewById(R.id.supportNum);
            dis=itemView.findViewById(R.id.dis);
            avatar = itemView.findViewById(R.id.avatar);
            republish = itemView.findViewById(R.id.republish);
            support = itemView.findViewById(R.id.support);
            fav = itemView.findViewById(R.id.fav);
            view = itemView.findViewById(R.id.view);
            concern = itemView.findViewById(R.id.concern);
            // The server reply drives the toggle: data 1 means liked, so the count goes up; data 0
            // means unliked, so it goes down; any other value only shows an error toast. Nothing
            // changes unless the status is SUCCESS.
            support.setOnClickListener(view ->
                    context.newsDetailReplyViewModel.addNewsSupport(NewsDetailReplyAdapter.this.news.id).observe(context, newsResource -> {
                        if (newsResource.status== Status.SUCCESS) {
                            if(newsResource.data==1) {
                                support.setImageResource(R.drawable.woke_reply_fave);
                                // The count is read back from the TextView, so a displayed "12"
                                // becomes "13". This relies on supportNum holding a plain integer,
                                // which header binding sets from news.support_num.
                                supportNum.setText((Integer.parseInt(supportNum.getText().toString()) + 1) + "");
                                Toast.makeText(context, "点赞成功", Toast.LENGTH_SHORT).show();
                            }else if(newsResource.data==0){
                                support.setImageResource(R.drawable.woke_support);
                                supportNum.setText((Integer.parseInt(supportNum.getText().toString()) -1 ) + "");
                                Toast.makeText(context, "取消点赞成功", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(context, "服务器异常", Toast.LENGTH_SHORT).show();
                            }

                        }
                    }));
            // Asks for confirmation before reporting the news as not interesting. On success it
            // sets the activity's disLike flag, and cancelling only dismisses the dialog.
            dis.setOnClickListener(view -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("对该条新闻不感兴趣？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", (dialog, which) ->{
                    context.newsListViewModel.uninsterested(NewsDetailReplyAdapter.this.news.id).observe(context,newsResource -> {
                        if(newsResource.status==Status.SUCCESS){
                            context.disLike=true;
                            Toast.makeText(context,"提交成功",Toast.LENGTH_SHORT).show();
                        }
                    });
                });
                builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                builder.create().show();
            });
            // changeConcern is called with the author's id. On success the local news.is_follow is
            // flipped and the icon is swapped to match; any non-success status shows a
            // connection-failure toast.
            concern.setOnClickListener(view ->
                    context.newsListViewModel.changeConcern(NewsDetailReplyAdapter.this.news.creator.id).observe(context, newsResource -> {
                        if(newsResource.status==Status.SUCCESS) {
                            if (NewsDetailReplyAdapter.this.news.is_follow) {
                                NewsDetailReplyAdapter.this.news.is_follow = false;
                                concern.setImageResource(R.drawable.concern);
                                Toast.makeText(context, "取消关注成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                NewsDetailReplyAdapter.this.news.is_follow = true;
                                concern.setImageResource(R.drawable.remove_concern);
                                Toast.makeText(context, "关注成功！", Toast.LENGTH_SHORT).show();
                            }
                        }else {
                            Toast.makeText(context,"连接服务器失败，请稍后尝试！",Toast.LENGTH_SHORT).show();
                        }
                    })
            );
        }
    }

    /**
     * Holds the views of one reply row; onBindViewHolder fills them and attaches click listeners
     * on every bind.
     */
    public class Holder extends RecyclerView.ViewHolder {
        ImageView avatar;
        TextView name, time, signature, support, reply, floorReply, more, del;
        LinearLayout lineFloorReply;

        public Holder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            name = view.findViewById(R.id.name);
            time = view.findViewById(R.id.time);
            signature = view.findViewById(R.id.signature);
            del = view.findViewById(R.id.del);
            // The like counter is the TextView with id fave, which onBindViewHolder gives a
            // compound like icon.
            support = view.findViewById(R.id.fave);

            reply = view.findViewById(R.id.reply);
            floorReply = view.findViewById(R.id.floorReply);

            more = view.findViewById(R.id.more);

            lineFloorReply = view.findViewById(R.id.lineFloorReply);
        }
    }
    private boolean  isPositionHeader(int position){
        return position==0;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. It is built from the
     * application context, so it keeps no reference to the activity passed in.
     */
    public static synchronized Picasso obtainPicasso(Context context) {
        if (sharedPicasso == null) {
            Context appContext = context.getApplicationContext();
            sharedPicasso = new Picasso.Builder(appContext).downloader(new OkHttp3Downloader(appContext)).build();
        }
        return sharedPicasso;
    }



    /**
     * Set by the owner after construction; reply binding calls them without a null check.
     */
    public OnSupportClickListener onSupportClickListener;
    public OnDelClickListener onDelClickListener;
    public OnAtClickListener onAtClickListener;

    /**
     * Receives the reply id in the first parameter, despite its name, along with the counter view
     * to update.
     */
    public interface OnSupportClickListener {
        void onSupportClick(int position, TextView text);
    }

    /**
     * Receives the displayed name of the reply's author, the author's user id and the reply id.
     */
    public interface OnAtClickListener{
        void onAtClick(String name,int userId,int replyId);
    }

    /**
     * Receives the adapter position of the row, which counts the header, and the id of the reply
     * to delete.
     */
    public interface OnDelClickListener {
        void onDelClick(int position, int replyId);
}
}
