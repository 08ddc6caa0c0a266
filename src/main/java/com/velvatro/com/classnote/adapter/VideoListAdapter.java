/*
 * Backs a list of VideoEntity rows with an ArrayAdapter whose count, items and ids all come from
 * videoLists, the same list handed to the superclass. getView reuses rows through a ViewHolder
 * stored as the view's tag. Each bind alternates the background by position, renders content as
 * HTML after emoji decoding, picks an author icon by role and rewrites pubdate as a compact time.
 * The two icons are loaded and sized once in the constructor, so binding only attaches them.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.VideoEntity;
import com.velvatro.com.classnote.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;

public class VideoListAdapter extends ArrayAdapter<VideoEntity> {

    private Context _context;
    private int _resource;
    private List<VideoEntity> videoLists;
    private LayoutInflater _inflater;
    protected Drawable drawable_account, drawable_teacher;

    public VideoListAdapter(@NonNull Context context, int resource,@NonNull List<VideoEntity> objects) {
        super(context, resource, objects);
        this._context = context;
        this._resource = resource;
        this.videoLists = objects;
        this._inflater = LayoutInflater.from(_context);
        // Converts 10 dp to pixels: density 2.0 gives 20, density 1.5 gives 15, with the cast
        // truncating any fraction.
        int p = (int)(10*context.getResources().getDisplayMetrics().density);
        drawable_account = context.getResources().getDrawable(R.drawable.account);
        // setCompoundDrawables draws with the drawable's own bounds, so both icons get a size here
        // once.
        drawable_account.setBounds(0,0,p, p);
        drawable_teacher = context.getResources().getDrawable(R.drawable.avstar);
        drawable_teacher.setBounds(0,0,p, p);
    }
    static class ViewHolder {
        TextView id, content, author, time, course;
    }

    @Override
    public void add(VideoEntity object) {
        // Appends without calling notifyDataSetChanged, so the caller has to signal the change
        // before the new row shows.
        videoLists.add(object);
    }

    @Override
    public int getCount() {
        return this.videoLists.size();
    }

    @Override
    public VideoEntity getItem(int position) {
        return this.videoLists.get(position);
    }

    @Override
    public void addAll(Collection<? extends VideoEntity> collection) {
        // objects is the same list given to super, so items are added once and the change signalled.
        videoLists.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        super.clear();
        videoLists.clear();
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is the entity's own id rather than its position.
        return videoLists.get(position).id;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View view = null;
        // A row is inflated and its views looked up only when no recycled view is offered; the tag
        // carries the holder for later reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            view = _inflater.inflate(this._resource, null);
            holder.id = (TextView) view.findViewById(R.id.id);
            holder.content = (TextView) view.findViewById(R.id.content);
            holder.author = (TextView) view.findViewById(R.id.author);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.course = (TextView) view.findViewById(R.id.course);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // Even positions get one background and odd positions the other, set on every bind because
        // recycled rows keep their old color.
        if(position%2==0) {
            view.setBackgroundColor(Color.parseColor("#ffffff"));
        } else {
            view.setBackgroundColor(Color.parseColor("#e5ffff"));
        }

        holder.id.setText(String.valueOf(videoLists.get(position).id));

        String originContent = videoLists.get(position).content;

        try {
            // If emojiDecode throws, the trace is printed and the content view keeps whatever text
            // it held before.
            holder.content.setText(Html.fromHtml(CommonUtils.emojiDecode(originContent)), TextView.BufferType.SPANNABLE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        holder.author.setText(videoLists.get(position).author);
        // Role 3 gets the teacher icon and every other role the account icon, placed in the left
        // slot only.
        holder.author.setCompoundDrawables(videoLists.get(position).author_role==3 ? drawable_teacher : drawable_account, null, null, null);

        // pubdate must hold a date and a time split by a space, the date laid out as four-digit
        // year, month and day joined by dashes, and the time starting with hour and minute.
        String[] pubtime = videoLists.get(position).pubdate.split(" ");
        String[] date = pubtime[0].substring(5, 10).split("-");
        String[] time = pubtime[1].split(":");

        // Shows the two-digit year, month and day without leading zeros, two spaces, the hour
        // without a leading zero and the minute padded to two digits; month "03", hour "08" and
        // minute "07" become "3", "8" and "07".
        holder.time.setText(
                pubtime[0].substring(2, 4)
                        + "." + String.valueOf(Integer.parseInt(date[0]))
                        + "." + String.valueOf(Integer.parseInt(date[1]))
                        + "  " + String.valueOf(Integer.parseInt(time[0]))
                        + ":" + (Integer.parseInt(time[1])<10 ? "0" + String.valueOf(Integer.parseInt(time[1])) : String.valueOf(Integer.parseInt(time[1]))));

        return view;
    }
}
