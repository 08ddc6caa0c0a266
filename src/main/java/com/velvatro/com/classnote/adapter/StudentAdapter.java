/*
 * Shows Student records in a RecyclerView with a single radio-button choice, and narrows them by a
 * text query. students holds the full list and filterStudents the list actually shown; both start
 * as the same list, and each filter publish replaces filterStudents. mSelectedItem is an index
 * into filterStudents, so every filter run resets it to -1, and both getSelected and the click
 * listener read through that index. Tapping a row's radio button records its position, redraws all
 * rows so only one stays checked, and passes the student to the registered listener.
 */
package com.velvatro.com.classnote.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.chapter.Student;

import java.util.ArrayList;
import java.util.List;

public class StudentAdapter extends RecyclerView.Adapter<StudentAdapter.Holder> implements Filterable {
    protected List<Student> students = null, filterStudents = null;
    protected LayoutInflater li;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * -1 means no row is selected; any other value is a position in filterStudents.
     */
    protected int mSelectedItem = -1;

    public StudentAdapter(Context context, List<Student> students) {
        li = LayoutInflater.from(context);
        this.students = students;
        filterStudents = this.students;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Both the query and each compared field are lowercased, so matching ignores case.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Student> list;

            // An empty query publishes the full students list itself rather than a copy.
            if(filterString == null ||  filterString.length() == 0) {
                synchronized (this) {
                    if(mSelectedItem>=0)
                        mSelectedItem = -1;
                    list = students;
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Positions change once the list is narrowed, so an old selection index would
                // point at the wrong student.
                if(mSelectedItem>=0)
                    mSelectedItem = -1;
                list = StudentAdapter.this.students;

                int count = list.size();
                final ArrayList<Student> nlist = new ArrayList<Student>(count);

                Student filterableString ;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    // A student is kept if the query is a substring of any of the three fields,
                    // for example query "ab" matches realName "Abby" after lowercasing; each field
                    // must be non-null or toLowerCase throws.
                    if (filterableString.salaryNo.toLowerCase().contains(filterString)
                            || filterableString.realName.toLowerCase().contains(filterString)
                            || filterableString.unitName.toLowerCase().contains(filterString)) {
                        nlist.add(filterableString);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence filterString, FilterResults results) {
            // Runs on the UI thread after performFiltering, so the shown list is swapped and
            // redrawn together.
            filterStudents = (ArrayList<Student>) results.values;
            notifyDataSetChanged();
        }
    }

    public Student getSelected() {

        // Returns null when nothing is selected, including right after any filter run.
        if(mSelectedItem<0)
            return null;
        else
            return filterStudents.get(mSelectedItem);
    }


    @Override
    public StudentAdapter.Holder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = li.inflate(R.layout.item_student, viewGroup, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int i) {
        holder.id.setText(String.valueOf(filterStudents.get(i).id));
        holder.name.setText(filterStudents.get(i).realName);
        holder.salaryNo.setText(filterStudents.get(i).salaryNo);
        holder.unitName.setText(filterStudents.get(i).unitName);
        // Only the row at mSelectedItem shows as checked, which keeps the radio buttons exclusive
        // across rows.
        holder.select.setChecked(i == mSelectedItem);
    }

    @Override
    public int getItemCount() {
        return filterStudents.size();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    final class Holder extends RecyclerView.ViewHolder {
        TextView id, name, salaryNo, unitName;
        RadioButton select;
        public Holder(View itemView) {
            super(itemView);
            id = (TextView) itemView.findViewById(R.id.id);
            name = (TextView) itemView.findViewById(R.id.name);
            unitName = (TextView) itemView.findViewById(R.id.unitName);
            salaryNo = (TextView) itemView.findViewById(R.id.salaryNo);
            select = (RadioButton) itemView.findViewById(R.id.select);
            select.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole range is redrawn so the previously checked row is rebound and
                    // unchecks.
                    mSelectedItem = getAdapterPosition();
                    notifyItemRangeChanged(0, filterStudents.size() );
                    if(listener!=null)
                        listener.Selected(filterStudents.get(mSelectedItem));
                }
            });
        }
    }

    /**
     * Optional; while it is null a selection only updates the radio buttons.
     */
    private OnStudentChangedListener listener;

    public void setOnStudentChangedListener(OnStudentChangedListener l) {
        listener = l;
    }

    public interface OnStudentChangedListener {
        void Selected(Student s);
    }

}
