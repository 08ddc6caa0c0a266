/*
 * Shows a list of asked questions with id, content, author, a short publish time, support count,
 * answer count and course name. The adapter shares the passed-in list with its ArrayAdapter parent
 * and reads and writes that list directly. Counts, items and ids all come from that list, and ids
 * are question ids rather than positions. Author icons are loaded and sized once in the
 * constructor from the screen density. The public itemClickPosition field picks which row gets the
 * highlight background, and each row is fully rebound on every getView.
 */
package com.velvatro.com.classnote.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;

public class QuestionInfoAdapter extends ArrayAdapter<AskQuestion> {
    private Context _context;
    private int _resource;
    private LayoutInflater _inflater;
    private List<AskQuestion> _questions = null;
    protected Drawable drawable_fav;
    protected Drawable drawable_comment_count_q;
    protected Drawable drawable_account;
    protected Drawable drawable_teacher;
    /**
     * Defaults to 0, so the first row is highlighted until the owner sets another position.
     */
    public int itemClickPosition = 0;
    /**
     * HTML prefix put before an unread question's content and rendered in red by Html.fromHtml.
     */
    String news = "<font color='red'>New! </font>";
    private DisplayImageOptions options;
    Dialog imageDialog;  //PPT全屏显示
    SubsamplingScaleImageView v;

    public QuestionInfoAdapter(Context context, int resource, List<AskQuestion> questions) {
        super(context, resource, questions);
        this._context = context;
        this._resource = resource;
        this._questions = questions;
        this._inflater = LayoutInflater.from(_context);

        float scale = context.getResources().getDisplayMetrics().density;
        // Icon edge in pixels, about 10 dp. The product is cast after multiplying, so a density of
        // 1.5 gives 15 px.
        int size = (int)(scale * 10.0F);
        drawable_fav = context.getResources().getDrawable(R.drawable.fave);
        drawable_fav.setBounds(0, 0, size, size);

        drawable_comment_count_q = context.getResources().getDrawable(R.drawable.comment_count);
        drawable_comment_count_q.setBounds(0, 0, size, size);

        drawable_account = context.getResources().getDrawable(R.drawable.account);
        drawable_account.setBounds(0, 0, size, size);

        drawable_teacher = context.getResources().getDrawable(R.drawable.avstar);
        drawable_teacher.setBounds(0, 0, size, size);

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片降低颜色，节省内存
                .build();

        imageDialog = new Dialog(_context, R.style.TANCStyle);
        // The no-title feature has to be requested before setContentView, or the window throws.
        imageDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);//设置dialog内容部分没有标题
        imageDialog.setContentView(_inflater.inflate(R.layout.dialog_image, null));
        v = (SubsamplingScaleImageView)imageDialog.findViewById(R.id.limage);
    }

    @Override
    public void add(AskQuestion object) {
        _questions.add(object);
    }

    @Override
    public int getCount() {
        return _questions.size();
    }

    @Override
    public AskQuestion getItem(int position) {
        return _questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the question's own id, so ids follow items rather than positions.
        return _questions.get(position).id;
    }

    @Override
    public void addAll(Collection<? extends AskQuestion> collection) {
        // super holds the same list as _questions, so super.addAll adds each item once.
        super.addAll(collection);
    }

    @Override
    public void clear() {
        super.clear();
        _questions.clear();
    }


    static class ViewHolder {
        TextView id;
        TextView newques;
        TextView content;
        TextView course;
        TextView author;
        TextView time;
        TextView agreeCount;
        TextView commentCount;

    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if( convertView == null ) {
            holder = new ViewHolder();
            // Inflated with a null root, so layout_ attributes on the row's root element are not
            // applied.
            convertView = _inflater.inflate(_resource, null);

            holder.id = (TextView) convertView.findViewById(R.id.id);

            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.author = (TextView) convertView.findViewById(R.id.author);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.agreeCount = (TextView) convertView.findViewById(R.id.agreeCount);
            holder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
            holder.course = (TextView) convertView.findViewById(R.id.course);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Only the row at itemClickPosition gets the first colour and all others get the second.
        // Both are set on every bind, so recycled rows drop an old highlight.
        if( itemClickPosition == position )
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
        else
            convertView.setBackgroundColor(Color.parseColor("#e5ffff"));

        holder.id.setText(String.valueOf(this._questions.get(position).id));
        String content = this._questions.get(position).content;

        // The prefix is added before emoji decoding and HTML parsing, so it renders as markup
        // rather than literal tags.
        if( this._questions.get(position).unread == true )
            content = news + content;

        // On an encoding failure the stack trace is printed and the content text is not updated
        // for this bind.
        try {
            holder.content.setText(Html.fromHtml(CommonUtils.emojiDecode(content)), TextView.BufferType.SPANNABLE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        holder.author.setText(this._questions.get(position).author);
        // role 3 is a teacher
        holder.author.setCompoundDrawables(this._questions.get(position).author_role == 3 ? drawable_teacher : drawable_account, null, null, null);
        String dateString = this._questions.get(position).pubdate;
        // Expects pubdate as a date and a time split by one space, shaped YYYY-MM-DD and hh:mm.
        // Output is the last two year digits, month and day without leading zeros, two spaces, the
        // hour without a leading zero and the minute padded to two digits. So month 03, day 07 and
        // time 08:05 become 3.7 and 8:05 after the year digits.
        String date[] = dateString.split(" ");
        String d[] = date[0].substring(5, 10).split("-");
        String tim[] = date[1].split(":");
        String mi = Integer.parseInt(tim[1]) < 10 ? ("0" + String.valueOf(Integer.parseInt(tim[1]))) : (String.valueOf(Integer.parseInt(tim[1])));
        String realTime = date[0].substring(2, 4) + "." +
                String.valueOf(Integer.parseInt(d[0])) + "." +
                String.valueOf(Integer.parseInt(d[1])) + "  " +
                String.valueOf(Integer.parseInt(tim[0])) + ":" + mi;
        holder.time.setText(realTime);

        String upcount = String.valueOf(this._questions.get(position).upcount);
        if(upcount.isEmpty())
            upcount = "0";
        // Shown as a slash, the count, then 支持, e.g. upcount 5 gives /5支持.
        holder.agreeCount.setText("/" + upcount + "支持");
        holder.course.setText(this._questions.get(position).course_name);

        String commentcount = String.valueOf(this._questions.get(position).commentcount);
        if(commentcount.isEmpty())
            commentcount = "0";
        // The answer count followed by 回答, e.g. 2 gives 2回答.
        holder.commentCount.setText(commentcount + "回答");


        return convertView;
    }

}
