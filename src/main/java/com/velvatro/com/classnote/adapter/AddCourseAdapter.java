/*
 * Lists courses as rows whose action button reflects each course's status, and filters them by
 * teaching-unit name. Clicks call joinCourse, quitCourse or cancelJoinCourse on a HomeViewModel
 * scoped to the hosting BaseActivity. Each returned result is observed with that activity as
 * lifecycle owner, reported in a toast, and followed by a list refresh. A join answer of 3 opens a
 * code dialog that calls joinCourseWithCode instead. Every getter and row reads filtedCourses,
 * which starts as the full list and is replaced whenever ItemFilter publishes.
 */
package com.velvatro.com.classnote.adapter;

import android.app.AlertDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.course.Course;
import com.velvatro.com.classnote.view.zrc.widget.ZrcAbsListView;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;

import java.util.ArrayList;
import java.util.List;

public class AddCourseAdapter extends BaseAdapter implements Filterable {
    /**
     * Unfiltered source list that performFiltering always reads, so courses hidden by one
     * constraint return once the constraint is cleared.
     */
    List<Course> courses;
    /**
     * The list currently shown; it is the same object as courses until the first filter result is
     * published.
     */
    List<Course> filtedCourses = null;
    Context context;
    HomeViewModel homeViewModel;
    private ItemFilter mFilter = new ItemFilter();
    public AddCourseAdapter(List<Course> list, Context context) {
        this.context = context;
        // The context must be a BaseActivity or this cast fails; ViewModelProviders returns the
        // same HomeViewModel instance to every caller scoped to that activity.
        homeViewModel = ViewModelProviders.of((BaseActivity) context).get(HomeViewModel.class);
        this.courses = list;
        // Both fields point at one list here, so a status change made through either is seen by
        // the other.
        this.filtedCourses = courses;
    }

    @Override
    public int getCount() {
        return filtedCourses.size();
    }

    @Override
    public Course getItem(int position) {
        return filtedCourses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the filtered list, so it changes whenever the filter
        // changes.
        return position;
    }

    @Override
    public View getView(final int position,View convertView, ViewGroup parent) {
        ViewHolder holder;
        if( convertView==null){
            holder=new ViewHolder();
            // Inflating with a null parent leaves the row without layout params, which the next
            // line supplies in the list view's own params type: full width, height wrapping
            // content.
            convertView= LayoutInflater.from(context).inflate(R.layout.layout_add_course_item,null);
            convertView.setLayoutParams(new ZrcAbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.textCourseName = (TextView) convertView.findViewById(R.id.course_name);
            holder.textCourseID=(TextView)convertView.findViewById(R.id.unit_code);
            holder.textCourseTeacher = (TextView) convertView.findViewById(R.id.teacher);
            holder.textCourseUnit = (TextView) convertView.findViewById(R.id.unit_name);
            holder.btnAddCourse=(Button)convertView.findViewById(R.id.btn_add_course_item_add);
            // The holder travels in the tag so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else{
            holder=(ViewHolder)convertView.getTag();
        }
        //设置条目中的数据
        holder.textCourseName.setText(filtedCourses.get(position).name);
        // teacher and unit must be non-null for these lines to run.
        holder.textCourseTeacher.setText("主讲:"+filtedCourses.get(position).teacher.trim());
        holder.textCourseUnit.setText("开课单位："+filtedCourses.get(position).unit.name);
        holder.textCourseID.setText(filtedCourses.get(position).ustc_id);
        // Status 0 shows the join label, using the alternate background when the course has a
        // join_code. Status 1 shows quit, and 2 and 3 both show cancel-request. Any other value
        // leaves the button as the recycled row last set it.
        switch (filtedCourses.get(position).status) {
            case 0:
                if(filtedCourses.get(position).join_code==null||TextUtils.isEmpty(filtedCourses.get(position).join_code)){
                    holder.btnAddCourse.setBackgroundResource(R.drawable.add_course_item_btn);
                }
                else{
                    holder.btnAddCourse.setBackgroundResource(R.drawable.add_course_item_btn_2);
                }
                holder.btnAddCourse.setText("加 入");
                break;
            case 1:
                holder.btnAddCourse.setBackgroundResource(R.drawable.del_course_item_btn);
                holder.btnAddCourse.setText("退 出");
                break;
            case 2:
                holder.btnAddCourse.setBackgroundResource(R.drawable.add_course_item_btn);
                holder.btnAddCourse.setText("取消申请");
                break;
            case 3:
                holder.btnAddCourse.setBackgroundResource(R.drawable.add_course_item_btn);
                holder.btnAddCourse.setText("取消申请");
                break;
            default:
        }
        // The listener captures position and looks the course up when tapped. An answer works on
        // the course taken then, so a list changed before it arrives does not redirect it.
        holder.btnAddCourse.setOnClickListener(v->{
                // Status is read when the button is tapped, from whatever course sits at the
                // captured position in the filtered list at that moment.
                if (filtedCourses.get(position).status == 0) {
                    if(filtedCourses.get(position).join_code==null||TextUtils.isEmpty(filtedCourses.get(position).join_code)){
                        Course joining = filtedCourses.get(position);
                        // A new observer is registered on every tap and lives as long as the
                        // activity's lifecycle allows.
                        homeViewModel.joinCourse(joining).observe((BaseActivity)context,(resource)->{
                            String result = "";
                            boolean toast = true;
                            if (resource == null) {
                                result = "服务端错误";
                            } else {
                                switch (resource.data.status) {
                                    case 0:
                                        result = "选课失败";
                                        break;
                                    case 1:
                                        result = "选课成功";
                                        // This branch does not write joining.status; the refresh
                                        // shows whatever status the course object holds at that
                                        // point.
                                        notifyDataSetChanged();
                                        break;
                                    case 2:
                                        result = "抱歉，您尚未满足加入该课程的条件，请与该课程主讲老师联系";
                                        // The view model has already set the status to 2.
                                        notifyDataSetChanged();
                                        break;

                                    case 3:
                                        // 需要验证码，弹出输入框
                                        SelectClassWithCode(joining);
                                        toast = false;
                                        break;
                                    default:
                                        result = "服务异常，请重试";
                                }
                            }
                            if (toast) {
                                Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else{
                        // A course with a join_code sends no request; the dialog only names that
                        // code twice, telling the user to join through it.
                        AlertDialog.Builder joinNotice = new AlertDialog.Builder(context);
                        // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
                        View view = View.inflate(context, R.layout.dialog_single_text, null);
                        TextView text = (TextView) view.findViewById(R.id.text);
                        text.setText("该课程与编号"+filtedCourses.get(position).join_code+"课程上课内容PPT一样，"+
                                "为减少老师发布课件工作量，请通过选择"+filtedCourses.get(position).join_code+"课程加入");
                        // 设置我们自己定义的布局文件作为弹出框的Content
                        joinNotice.setView(view).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            // The listener is empty; pressing the positive button simply lets the
                            // AlertDialog dismiss itself.
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        }).create().show();
                    }
                } else if (filtedCourses.get(position).status == 1) {//退课操作
                    // The quit answer is compared as the strings "true" and "false"; any other
                    // string shows nothing. On "true" the list refreshes without this code
                    // changing the course's status.
                    homeViewModel.quitCourse(filtedCourses.get(position)).observe((BaseActivity) context, resource -> {
                        if (resource == null) {
                            Toast.makeText(context, "服务异常，请重试", Toast.LENGTH_SHORT).show();
                        } else {
                            if(resource.data.equals("true")) {
                                Toast.makeText(context,"取消成功",Toast.LENGTH_SHORT).show();
                                notifyDataSetChanged();
                            } else if(resource.data.equals("false")){
                                Toast.makeText(context,"取消失败",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                else if (filtedCourses.get(position).status == 2) {
                    // Cancelling a pending request resets the captured course to status 0 on
                    // "true", so the row goes back to showing the join button.
                    Course pending = filtedCourses.get(position);
                    homeViewModel.cancelJoinCourse(pending).observe((BaseActivity) context, resource -> {
                        if (resource == null) {
                            Toast.makeText(context, "服务异常，请重试", Toast.LENGTH_SHORT).show();
                        } else {
                            if(resource.data.equals("true")) {
                                Toast.makeText(context,"取消成功",Toast.LENGTH_SHORT).show();
                                pending.status=0;
                                notifyDataSetChanged();
                            } else if(resource.data.equals("false")){
                                Toast.makeText(context,"取消失败",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            else if (filtedCourses.get(position).status == 3) {
                // Status 3 is handled exactly like status 2: the request is cancelled and the
                // course is reset to 0 on success.
                Course pending = filtedCourses.get(position);
                homeViewModel.cancelJoinCourse(pending).observe((BaseActivity) context, resource -> {
                    if (resource == null) {
                        Toast.makeText(context, "服务异常，请重试", Toast.LENGTH_SHORT).show();
                    } else {
                        if(resource.data.equals("true")) {
                            Toast.makeText(context,"取消成功",Toast.LENGTH_SHORT).show();
                            pending.status=0;
                            notifyDataSetChanged();
                        } else if(resource.data.equals("false")){
                            Toast.makeText(context,"取消失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        return convertView;
    }


    /**
     * Asks for a course code and joins with it. Answer statuses 1, 2 and 3 are copied into
     * course.status, so the row's button follows the answer. Status 0 leaves the course unchanged.
     * A null resource closes silently, without a toast.
     */
    public void SelectClassWithCode(Course course) {
        AlertDialog.Builder codeNotice = new AlertDialog.Builder(context);
        codeNotice.setTitle("选课提示");//设置对话框标题
        codeNotice.setMessage("请输入教师提供的课程验证码");//设置显示的内容
        EditText editCode = new EditText(context);

        codeNotice.setView(editCode).setPositiveButton("确定", (dialog, which) -> {//添加确定按钮
            String code = editCode.getText().toString();
            // course is the object captured at the original tap, so the right entry is updated
            // even if the list was re-filtered while the dialog was open.
            homeViewModel.joinCourseWithCode(course, code).observe((BaseActivity) context, (resource) -> {

                if (resource == null) {
                    return;
                } else {
                    String result;
                    switch (resource.data.status) {
                        case 0:
                            result = "选课失败";
                            break;
                        case 1:
                            result = "选课成功";
                            course.status = 1;
                            notifyDataSetChanged();
                            break;
                        case 2:
                            result = "抱歉，您尚未满足加入该课程的条件，请与该课程主讲老师联系";
                            course.status = 2;
                            notifyDataSetChanged();
                            break;
                        case 3:
                            result = "验证码错误";
                            course.status = 3;
                            notifyDataSetChanged();
                            break;
                        default:
                            result = "服务异常，请重试";
                    }
                    Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                }
            });
        }).setNegativeButton("取消",(dialog,which)->{
            dialog.dismiss();
        }).create().show();
    }
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, so
     * filtedCourses is only reassigned on the UI thread.
     */
    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // A non-empty constraint keeps courses whose unit name contains it, ignoring case. For
            // example, "Phys" becomes "phys" and matches a unit named "Physics Dept". An empty
            // constraint restores the full list.
            if (filterString != null && filterString.length() != 0) {
                //获取原始列表的值
                final List<Course> list = courses;

                int count = list.size();
                // The original size is the capacity, since at most every course can match.
                final ArrayList<Course> nlist = new ArrayList<Course>(count);

                Course course= null;

                for (int i = 0; i < count; i++) {
                    course = list.get(i);
                    // Only the unit name is matched; course name, teacher and code are not
                    // searched.
                    if (course.unit.name.toLowerCase().contains(filterString)) {
                        nlist.add(course);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();
            } else {
                synchronized (this) {
                    // The full list object itself is returned here, so filtedCourses becomes
                    // courses again rather than a copy.
                    results.values = courses;
                    results.count = courses.size();
                }
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The published list replaces what getCount, getItem and getView read.
            filtedCourses=(ArrayList<Course>)results.values;
            // With no matches the adapter reports itself invalidated instead of merely changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }

    }


    /**
     * Caches the five views of one inflated row for reuse.
     */
    static class ViewHolder{
        TextView textCourseName;
        TextView textCourseID;
        TextView textCourseTeacher;
        TextView textCourseUnit;
        Button btnAddCourse;
    }
}
