/*
 * Shows a list of courses, one row per Course, with a chapter slide thumbnail, name, schedule,
 * chapter name, teacher and an unread-topic badge. getView reuses rows through a ViewHolder stored
 * as the view tag. It rebinds every field and click handler on each call, so a recycled row never
 * keeps another course's values. Two optional callbacks, set through the setters at any time,
 * receive taps: the schedule text asks for course details and the badge asks for the course's
 * questions. Thumbnails are fetched by the shared ImageLoader with caching options built once in
 * the constructor.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.course.Course;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyCourseAdapter extends BaseAdapter{
    /**
     * Assigned, not copied, so the owner's later edits to this list show up once the list view is
     * refreshed.
     */
    private List<Course> data;
    private Context context;
    private DisplayImageOptions options;

    private OnShowDetailListener show_listener;       //用于接收点事件
    private OnShowQuestionsListener question_listener;

    public interface OnShowDetailListener {            //定义接口
        void ShowDetail(Course course);
    }

    public interface OnShowQuestionsListener {          //定义接口
        void ShowQuestions(Course course);
    }

    public MyCourseAdapter(List<Course> data, Context context) {
        this.context = context;
        this.data = data;
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)//设置下载的图片是否缓存在内存中
                .cacheOnDisk(true)//设置下载的图片是否缓存在SD卡中
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片降低颜色，节省内存
                .build();
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Course getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift when courses are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no data the incoming row is handed back as is, which may be null.
        if(data == null || data.size() == 0)
            return convertView;

        if( convertView == null ) {
            holder = new ViewHolder();
            // Inflated with a null root, so layout_ attributes on the row's root element are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_course, null);
            holder.textCourseName = (TextView)convertView.findViewById(R.id.text_home_my_course_name);
            holder.textCourseState = (TextView)convertView.findViewById(R.id.my_course_question_count);
            holder.textCourseTeacher = (TextView)convertView.findViewById(R.id.text_home_my_course_teacher);
            holder.imgCourse = (ImageView)convertView.findViewById(R.id.img_home_my_course_course);
            holder.weeklyday = (TextView)convertView.findViewById(R.id.time);
            holder.chapter = (TextView)convertView.findViewById(R.id.text_home_my_course_chapter);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Falls back to the upload placeholder when the course has no current chapter or that
        // chapter has no first image id. Otherwise the image is requested from the download
        // endpoint with that id appended as the query value.
        if( data.get(position).current_chapter == null ||
                data.get(position).current_chapter.first_image_id == null)
            holder.imgCourse.setImageResource(R.drawable.img_upload_ppt);
        else{
            ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/file/download-ppt-image?id="+
                    data.get(position).current_chapter.first_image_id,
                    holder.imgCourse, options);
        }

        holder.textCourseName.setText(data.get(position).name);

        holder.weeklyday.setText(data.get(position).schedule);
        // The listener is read at tap time, so setting it after rows are bound still works. With
        // none set the tap does nothing.
        holder.weeklyday.setOnClickListener(v ->{
                if( show_listener == null)
                    return;
                show_listener.ShowDetail(data.get(position));
            }
        );

        // Clearing both texts when there is no chapter stops a recycled row from showing the
        // previous course's chapter and teacher.
        if( data.get(position).current_chapter != null ){
            holder.chapter.setText(data.get(position).current_chapter.name);
            holder.textCourseTeacher.setText(data.get(position).current_chapter.teacher);
        } else {
            holder.chapter.setText("");
            holder.textCourseTeacher.setText("");
        }


        // A count of 0 hides the badge; any other value, e.g. 3, shows it with the text "3".
        if( data.get(position).unread_topic_count == 0 )
            holder.textCourseState.setVisibility(View.GONE);
        else
            holder.textCourseState.setVisibility(View.VISIBLE);

        holder.textCourseState.setText(String.valueOf(data.get(position).unread_topic_count));
        holder.textCourseState.setOnClickListener(v -> {
            // The count is checked again at tap time, so the badge only opens questions while the
            // course still has unread topics and a listener is set.
            if( data.get(position).unread_topic_count > 0 &&
                    question_listener != null )
                question_listener.ShowQuestions(data.get(position));
        });

        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row instead of on every
     * bind.
     */
    static class ViewHolder {
        ImageView imgCourse;
        TextView textCourseName;
        TextView textCourseTeacher;
        TextView textCourseState;  // Number of New questions
        TextView weeklyday;
        TextView chapter;
    }


    public void setOnShowDetailListener(OnShowDetailListener listener){
        show_listener = listener;
    }

    public void setOnShowQuestionsListener(OnShowQuestionsListener listener) {
        question_listener = listener;
    }
}
