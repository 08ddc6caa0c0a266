/*
 * Feeds a two-level expandable list in which each group is a MyHotArea and its children are the
 * entries of that group's key_areas list. Group rows show the name and a count string built from
 * the number of key areas. Child rows show a page-number string and the label. Both row kinds
 * reuse inflated views through holder objects stored as the view tag. Group and child ids come
 * from the entities' own id fields, and the adapter reports them as stable.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.chapter.MyHotArea;

import java.util.List;

public class MyHotAreaAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<MyHotArea> myHotAreas;

    public MyHotAreaAdapter(Context context, List<MyHotArea> myHotAreas){
        this._context = context;
        this.myHotAreas = myHotAreas;
    }

    static class GroupViewHolder{           //存储每项item中空间的对象
        TextView name;
        TextView childcount;
    }

    static class ChildViewHolder{
        TextView page_num;
        TextView name;
    }

    @Override
    public int getGroupCount() {
        return this.myHotAreas.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // key_areas must be non-null for every group, since the child count and every child lookup
        // read it directly.
        return this.myHotAreas.get(groupPosition).key_areas.size();
    }

    @Override
    public MyHotArea getGroup(int groupPosition) {
        return this.myHotAreas.get(groupPosition);
    }

    @Override
    public MyHotArea.HotArea getChild(int groupPosition, int childPosition) {
        return this.myHotAreas.get(groupPosition).key_areas.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Uses the group's entity id rather than its position, which is what hasStableIds below
        // relies on.
        return myHotAreas.get(groupPosition).id;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return myHotAreas.get(groupPosition).key_areas.get(childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if( convertView == null ) {
            // Inflating against the parent with attachToRoot false keeps the row's layout
            // attributes without adding it to the list.
            convertView = LayoutInflater.from(_context).inflate(R.layout.item_myhotarea_parent, parent, false);
            holder = new GroupViewHolder();
            holder.name = (TextView)convertView.findViewById(R.id.lable);
            holder.childcount = (TextView)convertView.findViewById(R.id.childcount);
            convertView.setTag(holder);
        } else
            holder = (GroupViewHolder)convertView.getTag();

        holder.name.setText(this.myHotAreas.get(groupPosition).name);
        // Wraps the number of key areas in the count text, e.g. a group with 4 key areas shows
        // 共4个.
        String childcount = "共" +
                String.valueOf(this.myHotAreas.get(groupPosition).key_areas.size()) +
                "个";
        holder.childcount.setText(childcount);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if( convertView == null ) {
            convertView = LayoutInflater.from(_context).inflate(R.layout.item_myhotarea_child, parent, false);
            holder = new ChildViewHolder();
            holder.page_num = (TextView)convertView.findViewById(R.id.page_num);
            holder.name = (TextView)convertView.findViewById(R.id.lable);
            convertView.setTag(holder);
        } else
            holder = (ChildViewHolder)convertView.getTag();

        // Wraps the page number the same way, so page_num 12 shows 第12页.
        String str = "第" +
                this.myHotAreas.get(groupPosition).key_areas.get(childPosition).page_num +
                "页";
        holder.page_num.setText(str);
        holder.name.setText(this.myHotAreas.get(groupPosition).key_areas.get(childPosition).label);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long groupId) {
        return 0;
    }
}
