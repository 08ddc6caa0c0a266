/*
 * Renders a list of chapter videos as list rows: each row shows the video's name, its owner's name
 * with a marker suffix removed, its upload time and a cover image. The cover image is fetched with
 * the current user's bearer token, and tapping it opens ChapterVideoDetailActivity for that video.
 * The adapter keeps its own reference to the same list it hands to ArrayAdapter. add, getCount and
 * getItem work on that list directly, addAll goes through the superclass, and clear does both.
 */
package com.velvatro.com.classnote.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.velvatro.com.classnote.ChapterVideoDetailActivity;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.chapter.ChapterVideo;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ChapterVideoAdapter extends ArrayAdapter<ChapterVideo> {
    Dialog imageDialog;
    private LayoutInflater _inflater;
    private List<ChapterVideo> _questions;
    private DisplayImageOptions options;
    SubsamplingScaleImageView subsamplingImageView;
    /**
     * Formats upload times in getView; uploadDate is read as seconds since the epoch and scaled to
     * milliseconds before formatting.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private int _resource;
    protected Drawable drawable_account = null;
    protected Drawable drawable_teacher = null;
    protected Drawable drawable_comment_count_q = null;
    private Context _context = null;

    /**
     * Icon bounds are density-scaled: with density 3.0, textSize is (int)(3.0 * 10) = 30, so each
     * icon is 30x30 px. setBounds is required because setCompoundDrawables draws a drawable at its
     * existing bounds.
     */
    public ChapterVideoAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<ChapterVideo> questions) {
        super(context, resource, questions);
        this._context = context;
        this._resource = resource;
        this._questions = questions;
        this._inflater = LayoutInflater.from(this._context);
        int textSize = (int) (context.getResources().getDisplayMetrics().density * 10.0f);
        this.drawable_comment_count_q = context.getResources().getDrawable(R.drawable.comment_count);
        this.drawable_comment_count_q.setBounds(0, 0, textSize, textSize);
        this.drawable_account = context.getResources().getDrawable(R.drawable.account);
        this.drawable_account.setBounds(0, 0, textSize, textSize);
        this.drawable_teacher = context.getResources().getDrawable(R.drawable.avstar);
        this.drawable_teacher.setBounds(0, 0, textSize, textSize);
        this.options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        this.imageDialog = new Dialog(this._context, R.style.TANCStyle);
        // Feature 1 is Window.FEATURE_NO_TITLE; requestFeature has to run before setContentView,
        // so this order must be kept.
        this.imageDialog.getWindow().requestFeature(1);
        this.imageDialog.setContentView(this._inflater.inflate(R.layout.dialog_image, (ViewGroup) null));
        this.subsamplingImageView = (SubsamplingScaleImageView) this.imageDialog.findViewById(R.id.limage);
    }

    /**
     * Writes straight to the list without calling super, so no notifyDataSetChanged happens here;
     * the caller has to notify for the list to redraw.
     */
    public void add(@Nullable ChapterVideo object) {
        this._questions.add(object);
    }

    /**
     * Count and items come from _questions, so they stay in step with add even though add bypasses
     * the superclass.
     */
    public int getCount() {
        return this._questions.size();
    }

    @Nullable
    public ChapterVideo getItem(int position) {
        return this._questions.get(position);
    }

    /**
     * Adds the items through the superclass, which holds the same list as _questions, so every
     * item lands once.
     */
    public void addAll(@NonNull Collection<? extends ChapterVideo> collection) {
        super.addAll(collection);
    }

    public void clear() {
        // super.clear empties the list ArrayAdapter holds and notifies observers; the second clear
        // also empties _questions, so the list ends empty either way.
        super.clear();
        this._questions.clear();
    }

    /**
     * Caches a row's subviews, looked up once when the row is inflated and stored as the row's tag
     * so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView agreeCount;
        TextView author;
        TextView commentCount;
        TextView content;
        TextView course;
        TextView id;
        ImageView imageView;
        TextView newques;
        TextView time;
        RelativeLayout videoBox;

        ViewHolder() {
        }
    }

    @NonNull
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        String authorName;
        View rowView = convertView;
        // A recycled row carries the holder that was attached as its tag when it was first
        // inflated.
        if (convertView != null) {
            holder = (ViewHolder) rowView.getTag();
        } else {
            holder = new ViewHolder();
            rowView = this._inflater.inflate(this._resource, (ViewGroup) null);
            holder.imageView = (ImageView) rowView.findViewById(R.id.imageView);
            holder.id = (TextView) rowView.findViewById(R.id.id);
            holder.content = (TextView) rowView.findViewById(R.id.content);
            holder.author = (TextView) rowView.findViewById(R.id.author);
            holder.time = (TextView) rowView.findViewById(R.id.time);
            holder.agreeCount = (TextView) rowView.findViewById(R.id.agreeCount);
            holder.commentCount = (TextView) rowView.findViewById(R.id.commentCount);
            holder.course = (TextView) rowView.findViewById(R.id.course);
            holder.videoBox = (RelativeLayout) rowView.findViewById(R.id.start_video_box);
            rowView.setTag(holder);
        }
        // Even positions get a white background and odd ones a light cyan, e.g. position 3 gets
        // #e5ffff. Both branches set a color because a recycled row keeps its previous background.
        if (position % 2 == 0) {
            rowView.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            rowView.setBackgroundColor(Color.parseColor("#e5ffff"));
        }
        // A null video_name falls back to "", so emojiDecode and Html.fromHtml always receive a
        // string.
        String videoName = "";
        if (this._questions.get(position).video_name != null) {
            videoName = this._questions.get(position).video_name;
        }
        try {
            // If decoding throws, the stack trace is printed and the content view keeps whatever
            // text it already had.
            holder.content.setText(Html.fromHtml(CommonUtils.emojiDecode(videoName)), TextView.BufferType.SPANNABLE);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        // owner_name must be non-null. If it contains the marker in ASCII or full-width
        // parentheses, everything from the first opening parenthesis of that kind is dropped, e.g.
        // "abc(预科生)" becomes "abc" and "a(b)c(预科生)" becomes "a".
        String authorName2 = this._questions.get(position).owner_name;
        if (authorName2.contains("(预科生)")) {
            authorName = authorName2.substring(0, authorName2.indexOf("("));
        } else if (authorName2.contains("（预科生）")) {
            authorName = authorName2.substring(0, authorName2.indexOf("（"));
        } else {
            authorName = authorName2;
        }
        holder.author.setText(authorName);
        holder.author.setCompoundDrawables(this.drawable_teacher, null, null, null);
        // The long literal makes the multiplication 64-bit, so second counts beyond about 2.1
        // million do not overflow int when converted to milliseconds.
        holder.time.setText(this.format.format(new Date(this._questions.get(position).uploadDate * 1000L)));
        // The header is built on every bind from the current WokeTokenStore token, so a user token
        // must be present whenever rows are drawn.
        GlideUrl imgUrl = new GlideUrl(this._questions.get(position).cover_url, new LazyHeaders.Builder().addHeader("AUTHORIZATION", "Bearer " + WokeTokenStore.getInstance().getUserToken().accessToken).build());
        Glide.with(this._context).load(imgUrl).into(holder.imageView);
        // The listener captures position and reads the list when tapped, so it opens whichever
        // item is at that index at click time; startVideoFlag is always true.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ChapterVideoAdapter.this._context, ChapterVideoDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("startVideoFlag", true);
                bundle.putString("videoUrl", ((ChapterVideo) ChapterVideoAdapter.this._questions.get(position)).video_url);
                bundle.putString("titleContent", ((ChapterVideo) ChapterVideoAdapter.this._questions.get(position)).video_name);
                bundle.putString("videoImage", ((ChapterVideo) ChapterVideoAdapter.this._questions.get(position)).cover_url);
                intent.putExtras(bundle);
                ChapterVideoAdapter.this._context.startActivity(intent);
            }
        });
        return rowView;
    }
}
