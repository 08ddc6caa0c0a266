/*
 * Renders comments as list rows showing the id, indented content, the author name with a marker
 * suffix stripped, the publish time and the agree and disagree counts. Row controls depend on the
 * current user. On the user's own comments the disagree button is hidden and a delete button is
 * shown. On a comment whose content is the deleted placeholder, the whole operation bar is hidden.
 * Taps are forwarded to two owner-supplied listeners: vote taps go to InnerItemOnclickListener
 * with the row position, and delete taps go to RemoveItemOnClickListener with the comment id. Both
 * must be set before any tap.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.entity.chapter.Comment;
import com.velvatro.com.classnote.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {
    DateFormat df = new DateFormat();
    /**
     * pubdate strings must match this pattern; any other shape throws ParseException and the time
     * view keeps its old text.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private InnerItemOnclickListener mListener;
    private RemoveItemOnClickListener rListener;
    private LayoutInflater _inflater;
    private List<Comment> _questions;
    protected Drawable drawable_agree = null;
    protected Drawable drawable_disagree = null;
    private Context _context = null;
    private int _resource;
    /**
     * When true every row is painted light grey; when false the background is left as it is.
     */
    public boolean changeBg = false;

    public CommentAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Comment> questions) {
        super(context, resource, questions);
        this._context = context;
        this._resource = resource;
        this._questions = questions;
        this._inflater = LayoutInflater.from(this._context);
        Resources res = context.getResources();
        this.drawable_agree = res.getDrawable(R.drawable.agree);
        // Fixed 30x30 pixel bounds, regardless of screen density.
        this.drawable_agree.setBounds(0, 0, 30, 30);
        this.drawable_disagree = res.getDrawable(R.drawable.disagree);
        this.drawable_disagree.setBounds(0, 0, 30, 30);
    }

    static class ViewHolder {
        TextView agreeCount;
        TextView author;
        ImageView avstar;
        TextView content;
        TextView deleteComment;
        TextView disagreeCount;
        TextView id;
        LinearLayout linearLayout;
        TextView time;

        ViewHolder() {
        }
    }

    public void add(@Nullable Comment object) {
        // Bypasses the superclass, so no change notification is sent; callers must notify the
        // adapter themselves.
        this._questions.add(object);
    }

    public int getCount() {
        return this._questions.size();
    }

    @Nullable
    public Comment getItem(int position) {
        return this._questions.get(position);
    }

    public long getItemId(int position) {
        // Uses the comment's own id, so an item's id stays the same when its position changes.
        return this._questions.get(position).id;
    }

    @NonNull
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        String authorName;
        View rowView = convertView;
        if (convertView != null) {
            holder = (ViewHolder) rowView.getTag();
        } else {
            holder = new ViewHolder();
            rowView = this._inflater.inflate(this._resource, (ViewGroup) null);
            holder.id = (TextView) rowView.findViewById(R.id.id);
            holder.avstar = (ImageView) rowView.findViewById(R.id.author_avstar);
            holder.content = (TextView) rowView.findViewById(R.id.content);
            holder.author = (TextView) rowView.findViewById(R.id.author);
            holder.time = (TextView) rowView.findViewById(R.id.time);
            holder.agreeCount = (TextView) rowView.findViewById(R.id.agreeCount);
            holder.disagreeCount = (TextView) rowView.findViewById(R.id.disagreeCount);
            // Icons are attached once at inflate time, since they are the same for every row.
            holder.agreeCount.setCompoundDrawables(this.drawable_agree, null, null, null);
            holder.disagreeCount.setCompoundDrawables(this.drawable_disagree, null, null, null);
            holder.deleteComment = (TextView) rowView.findViewById(R.id.del_comment);
            holder.linearLayout = (LinearLayout) rowView.findViewById(R.id.operation);
            rowView.setTag(holder);
        }
        if (this.changeBg) {
            rowView.setBackgroundColor(Color.parseColor("#e6e6e6"));
        }
        holder.id.setText(String.valueOf(this._questions.get(position).id));
        try {
            // Prepends two ideographic spaces (U+3000) before decoding; a null content would show
            // as the text "null".
            holder.content.setText(CommonUtils.emojiDecode("　　" + this._questions.get(position).content));
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
        }
        String authorName2 = this._questions.get(position).author;
        if (authorName2.contains("(预科生)")) {
            authorName = authorName2.substring(0, authorName2.indexOf("("));
        } else if (authorName2.contains("（预科生）")) {
            authorName = authorName2.substring(0, authorName2.indexOf("（"));
        } else {
            authorName = authorName2;
        }
        holder.author.setText(authorName + "】");
        // On the current user's own comments, disagree is hidden (8 is View.GONE) and delete is
        // shown (0 is View.VISIBLE); on all others the reverse.
        if (this._questions.get(position).authorid == TokenStore.getInstance().getUserToken().user.id) {
            holder.disagreeCount.setVisibility(8);
            holder.deleteComment.setVisibility(0);
        } else {
            holder.disagreeCount.setVisibility(0);
            holder.deleteComment.setVisibility(8);
        }
        holder.deleteComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the comment id, not the row position; a tap before a listener is set
                // throws NullPointerException.
                CommentAdapter.this.rListener.removeItemClick(v, CommentAdapter.this._questions.get(position).id);
            }
        });
        // The exact placeholder "[内容已删除]" hides the whole operation bar, including the vote and
        // delete controls; content must be non-null.
        if (this._questions.get(position).content.equals("[内容已删除]")) {
            holder.linearLayout.setVisibility(8);
        } else {
            holder.linearLayout.setVisibility(0);
        }
        // Only author_role 3 shows the avatar badge.
        holder.avstar.setVisibility(this._questions.get(position).author_role == 3 ? 0 : 8);
        try {
            Date d2 = this.format.parse(this._questions.get(position).pubdate);
            // Output drops the year, does not pad the month and starts with two spaces.
            String time = DateFormat.format("  M-dd HH:mm", d2).toString();
            holder.time.setText(time);
        } catch (ParseException e3) {
            e3.printStackTrace();
        }
        String agreeCountStr = String.valueOf(this._questions.get(position).vote_up_count);
        if (agreeCountStr.isEmpty()) {
            agreeCountStr = "0";
        }
        // Label reads 赞同(n), e.g. 12 up votes gives 赞同(12).
        holder.agreeCount.setText("赞同(" + agreeCountStr + ")");
        holder.agreeCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both vote buttons call the same listener with the row position; the listener
                // tells them apart by the view it receives.
                CommentAdapter.this.mListener.itemClick(v, position);
            }
        });
        String disagreeCountStr = String.valueOf(this._questions.get(position).vote_down_count);
        if (disagreeCountStr.isEmpty()) {
            disagreeCountStr = "0";
        }
        holder.disagreeCount.setText("不同意(" + disagreeCountStr + ")");
        holder.disagreeCount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CommentAdapter.this.mListener.itemClick(v, position);
            }
        });
        return rowView;
    }

    public interface InnerItemOnclickListener {
        void itemClick(View view, int i);
    }

    public void setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {
        this.mListener = listener;
    }

    public interface RemoveItemOnClickListener {
        void removeItemClick(View view, int i);
    }

    public void setOnRemoveItemOnClickListener(RemoveItemOnClickListener listener) {
        this.rListener = listener;
    }
}
