/*
 * Pages through a student's sign-in records in a ViewPager, one view per record. Each page is
 * inflated when the pager asks for it, added to the container and returned as its own key.
 * isViewFromObject compares the view with that key, and destroyItem removes it again. A page shows
 * the sign-in photo, chapter name, a labelled time and the sign-in type, plus left and right
 * chevrons whose drawables differ on the first and last pages. Page state is neither saved nor
 * restored.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.SignInStudent;
import com.velvatro.com.classnote.entity.StudentignInfo;
import com.velvatro.com.classnote.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SignHistoryAdapter extends android.support.v4.view.PagerAdapter{
    Context context;
    private LayoutInflater inflater;
    protected List<StudentignInfo.TheInfo> infos;
    protected SignInStudent student;

    public SignHistoryAdapter(Context context, SignInStudent student, List<StudentignInfo.TheInfo> infos){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.infos = infos;
        this.student = student;
    }

    @Override
    public int getCount() {
        return this.infos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = inflater.inflate(R.layout.item_student_sign_history, container, false);
        // The view is added to the container before it is returned, as the pager expects
        // instantiateItem to have placed it.
        container.addView(itemView);
        ImageView photo = (ImageView)itemView.findViewById(R.id.new_photo);
        TextView tName = (TextView)itemView.findViewById(R.id.name);
        TextView tTime = (TextView)itemView.findViewById(R.id.time);
        TextView tType = (TextView)itemView.findViewById(R.id.ast);

        try {
            // Any exception from building or starting the photo load is swallowed, leaving the
            // image as inflated.
            ImageLoader.getInstance().displayImage(BuildConfig.API_ENDPOINT + "v1/class-sign-in/get-student-sign-in-photo?photo_id="
                    + this.infos.get(position).photo_id, photo);
        } catch (Exception e) {

        }


        // With no record info the name text keeps its value from the layout.
        if(this.infos.get(position).record_info != null){
            tName.setText(this.infos.get(position).record_info.chapter_name);
        }
        // The upload-time label is the default. Types 2 and 3 switch it to sign-in time, and a
        // type outside 1 to 3 keeps this label and leaves the type text as inflated.
        tTime.setText("上传时间:" + CommonUtils.stampToDateTime(this.infos.get(position).sign_in_time));
        if( this.infos.get(position).sign_in_type == 1) {
            tType.setText("拍照签到");
            tTime.setText("上传时间:" + CommonUtils.stampToDateTime(this.infos.get(position).sign_in_time));
        }else if( this.infos.get(position).sign_in_type == 2) {
            tType.setText("教师改签");
            tTime.setText("签到时间:" + CommonUtils.stampToDateTime(this.infos.get(position).sign_in_time));
        }else if( this.infos.get(position).sign_in_type == 3) {
            tType.setText("手机签到");
            tTime.setText("签到时间:" + CommonUtils.stampToDateTime(this.infos.get(position).sign_in_time));
        }
        ImageView left = (ImageView)itemView.findViewById(R.id.left_scroll);
        // The first page gets a distinct left chevron and the last page a distinct right one. With
        // a single record both chevrons use the end drawables.
        left.setImageResource(position == 0? R.drawable.ic_chevron_left_black_24dp:R.drawable.ic_chevron_left_black_24dp_1);
        ImageView right = (ImageView)itemView.findViewById(R.id.right_scroll);
        right.setImageResource(position == this.infos.size() - 1 ? R.drawable.ic_chevron_right_black_24dp:R.drawable.ic_chevron_right_black_24dp_1);
        return itemView;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    /**
     * Returns the live list, so changes made through it need notifyDataSetChanged before the pager
     * sees them.
     */
    public List<StudentignInfo.TheInfo> getInfos(){
        return this.infos;
    }
}
