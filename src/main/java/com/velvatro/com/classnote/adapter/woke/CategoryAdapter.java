/*
 * Shows each Category as a button, and a tap opens WokeModuleActivity with that category's id and
 * name passed as the extras "categoryId" and "categoryName", started from the context given to the
 * constructor.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.woke.WokeModuleActivity;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.Holder>{

    protected LayoutInflater li;
    Context context;
    List<Category> categoryList;

    public CategoryAdapter(Context c, List<Category> list) {
        li = LayoutInflater.from(c);
        this.categoryList = list;
        this.context = c;
    }

    @NonNull
    @Override
    public CategoryAdapter.Holder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View v = li.inflate(R.layout.item_woke_category, viewGroup, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int i) {
        holder.category.setText(categoryList.get(i).name);
        // The listener is set again on every bind, so a recycled button opens the category it
        // currently shows.
        holder.category.setOnClickListener(v -> {
            Intent intent = new Intent(context, WokeModuleActivity.class);
            intent.putExtra("categoryId", categoryList.get(i).id);
            intent.putExtra("categoryName", categoryList.get(i).name);
            context.startActivity(intent);

        });

    }

    @Override
    public int getItemCount() {
        // categoryList must be non-null, and its size is the row count.
        return categoryList.size();
    }

    /*
        layout/item_woke_category.xml
    */
    public class Holder extends RecyclerView.ViewHolder {
        Button category;
        public Holder(@NonNull View itemView) {
            super(itemView);
            category = (Button) itemView.findViewById(R.id.category);
        }
    }
}
