/*
 * Binds chat messages into a RecyclerView with two message types, 33 drawn on the receiver side
 * and 34 on the sender side. Each bound message may get a time label computed from its timestamp
 * and the previous message's timestamp, or the current time for the first message. A received
 * message ending in "手动提问" gets a tappable colored tail that opens PublishQuestionActivity
 * prefilled with the previous message's text. Sent messages load the user's photo through Picasso,
 * which requires the Context to be a BaseActivity holding a user token.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.PublishQuestionActivity;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.model.MsgData;
import com.velvatro.com.classnote.picasso.PicassoRoundTransform;
import com.velvatro.com.classnote.utils.HelpUtils;
import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MsgViewHolder> {

    private Context context;
    private List<MsgData> listData;
    /**
     * Text of the most recently bound type-34 message, in bind order rather than list order, so
     * scrolling changes it; read by TextViewURLSpan.
     */
    String sendData = "";
    Picasso picasso;

    public ChatAdapter(Context context, List<MsgData> listData) {
        this.context = context;
        this.listData = listData;
        picasso = NewsDetailReplyAdapter.obtainPicasso(context);
    }

    @Override
    public MsgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView adds the
        // item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_wechat_msg_list, parent,
                false);
        return new MsgViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MsgViewHolder holder, int position) {
        MsgData msgData = listData.get(position);
        MsgData lastMsgData = null;
        // The first item has no predecessor; lastMsgData stays null, which makes initTimeStamp
        // compare against the current time.
        if (position >= 1) {
            lastMsgData = listData.get(position - 1);
        }
        // Any other type binds nothing, so a recycled holder keeps its previous content.
        switch (listData.get(position).getMsgType()) {
            case 33:
                initTimeStamp(holder, msgData, lastMsgData);
                // Both layouts get their visibility set on every bind because holders are reused
                // across the two types.
                holder.senderLayout.setVisibility(View.GONE);
                holder.receiverLayout.setVisibility(View.VISIBLE);
                String msg = msgData.getMsg();
                // getMsg must be non-null here.
                if (msg.endsWith("手动提问")) {
                    SpannableStringBuilder clickableSentence = new SpannableStringBuilder(msg);

                    ClickableSpan clickSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Intent intent = new Intent(context, PublishQuestionActivity.class);
                            if (holder.getAdapterPosition() >= 1) {
                                intent.putExtra("content", listData.get(position - 1).getMsg());
                            }
                            context.startActivity(intent);
                        }
                    };
                    // The span starts one character before the keyword, so it also covers the
                    // separator in front of it. If the message is exactly "手动提问", the span starts
                    // at 0.
                    int start = Math.max(0, msg.lastIndexOf("手动提问") - 1);
                    int end = msg.length();
                    clickableSentence.setSpan(clickSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Typeface.NORMAL adds no bold or italic, so this span leaves the weight
                    // unchanged; the visible change comes from the color span.
                    StyleSpan boldSpan = new StyleSpan(Typeface.NORMAL);
                    clickableSentence.setSpan(boldSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimaryDark));//实例化字体颜色，并设置字体颜色
                    clickableSentence.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The tail only reacts to taps because the holder sets LinkMovementMethod on
                    // receiveMsg.
                    holder.receiveMsg.setText(clickableSentence);
                } else {
                    holder.receiveMsg.setText(msg);
                }
                holder.receiver_profile.setImageResource(msgData.getProfile_res());
                break;
            case 34:
                initTimeStamp(holder, msgData, lastMsgData);
                holder.senderLayout.setVisibility(View.VISIBLE);
                holder.receiverLayout.setVisibility(View.GONE);
                holder.sendMsg.setText(msgData.getMsg());
                sendData = msgData.getMsg();
                holder.send_profile.setImageResource(msgData.getProfile_res());
                // The cast fails with ClassCastException if the adapter was built with a Context
                // that is not a BaseActivity. The photo replaces the resource set just above once
                // Picasso delivers it.
                picasso
                        .load(BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + ((BaseActivity) context).mTokenStore.getUserToken().user.photo)
                        .transform(new PicassoRoundTransform())
                        .into(holder.item_wechat_msg_iv_sender_profile);

                break;
            default:
                break;
        }
    }

    /**
     * calculateShowTime returns null when no label should appear. The first message is compared
     * with now (now, current); later ones with their predecessor (current, previous).
     */
    private void initTimeStamp(MsgViewHolder viewHolder, MsgData currentData, MsgData lastData) {
        String showTime = null;
        if (lastData == null) {
            showTime = HelpUtils.calculateShowTime(HelpUtils.getCurrentMillisTime(), currentData.getTimeStamp());
        } else {
            showTime = HelpUtils.calculateShowTime(currentData.getTimeStamp(), lastData.getTimeStamp());
        }

        // Visibility is set in both branches because a reused holder may still show a label from
        // another message.
        if (showTime != null) {
            viewHolder.timeStamp.setVisibility(View.VISIBLE);
            viewHolder.timeStamp.setText(showTime);
        } else {
            viewHolder.timeStamp.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    /**
     * send_profile and item_wechat_msg_iv_sender_profile are looked up by the same id, so they
     * reference the same ImageView.
     */
    class MsgViewHolder extends RecyclerView.ViewHolder {
        ImageView receiver_profile, send_profile;
        ImageView item_wechat_msg_iv_sender_profile;
        TextView timeStamp;
        TextView receiveMsg, sendMsg;
        RelativeLayout senderLayout;
        LinearLayout receiverLayout;

        public MsgViewHolder(View itemView) {
            super(itemView);
            receiver_profile = (ImageView) itemView.findViewById(R.id.item_wechat_msg_iv_receiver_profile);
            send_profile = (ImageView) itemView.findViewById(R.id.item_wechat_msg_iv_sender_profile);
            timeStamp = (TextView) itemView.findViewById(R.id.item_wechat_msg_iv_time_stamp);
            receiveMsg = (TextView) itemView.findViewById(R.id.item_wechat_msg_tv_receiver_msg);
            // Without a movement method, ClickableSpan.onClick never fires on taps in this
            // TextView.
            receiveMsg.setMovementMethod(LinkMovementMethod.getInstance());
            sendMsg = (TextView) itemView.findViewById(R.id.item_wechat_msg_tv_sender_msg);
            senderLayout = (RelativeLayout) itemView.findViewById(R.id.item_wechat_msg_layout_sender);
            receiverLayout = (LinearLayout) itemView.findViewById(R.id.item_wechat_msg_layout_receiver);
            item_wechat_msg_iv_sender_profile = (ImageView) itemView.findViewById(R.id.item_wechat_msg_iv_sender_profile);
        }
    }

    /**
     * Requires the widget's parent view to carry a MsgViewHolder as its tag. On tap it shows that
     * holder's adapter position in a toast and opens the question editor with sendData.
     */
    class TextViewURLSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            MsgViewHolder holder = (MsgViewHolder) ((View) widget.getParent()).getTag();
            Toast.makeText(context, "" + holder.getAdapterPosition(), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(context, PublishQuestionActivity.class);
            intent.putExtra("content", sendData);
            context.startActivity(intent);
        }
    }
}
