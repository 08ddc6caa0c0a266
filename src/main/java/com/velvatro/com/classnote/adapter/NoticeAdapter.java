/*
 * Lists course notices, showing each one's content, sender, course name and creation time. Rows
 * are reused through a ViewHolder kept in the view tag. The time text comes from the static
 * timeStampToStr helper, which turns a seconds-based timestamp into a short month-day and
 * hour-minute string.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.cnote.ActivityCourseNotice;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.view.zrc.widget.ZrcAbsListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NoticeAdapter extends BaseAdapter {
    protected final List<Notice> notices;
    ActivityCourseNotice context;

    /**
     * The context must be an ActivityCourseNotice; any other kind throws ClassCastException here.
     */
    public NoticeAdapter(Context context, List<Notice> notices){
        this.context = (ActivityCourseNotice)context;
        this.notices = notices;
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 for Date, so 1500000000 becomes
     * 1500000000000 ms. The result is formatted as month-day, two spaces, then 24-hour hour and
     * minute in the default time zone, with a new formatter on each call.
     */
    public static String timeStampToStr(long string) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd  HH:mm");
        Date date;
        date = new Date(string*1000);
        return simpleDateFormat.format(date);
    }

    static class ViewHolder {
        TextView content;
        TextView author;
        TextView time;
        TextView course;
    }
    @Override
    public int getCount() {
        return notices.size();
    }

    @Override
    public Notice getItem(int position) {
        return notices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_notice, parent, false);
            // Replaces the inflated params with ZrcAbsListView's own LayoutParams type, full width
            // and content height, to suit the list that hosts these rows.
            convertView.setLayoutParams(new ZrcAbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            holder.content= (TextView)convertView.findViewById(R.id.content);
            holder.author = (TextView)convertView.findViewById(R.id.author);
            holder.time = (TextView)convertView.findViewById(R.id.time);
            holder.course = (TextView)convertView.findViewById(R.id.course);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every field is rewritten on each bind, so a recycled row never keeps the previous
        // notice's text.
        holder.content.setText(notices.get(position).content);
        holder.author.setText(notices.get(position).sender);
        holder.time.setText(timeStampToStr(notices.get(position).created_at));
        holder.course.setText(notices.get(position).course_name);
        return convertView;
    }
}
