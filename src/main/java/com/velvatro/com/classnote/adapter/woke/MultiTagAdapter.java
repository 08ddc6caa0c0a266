/*
 * Shows a list of tags as toggleable chips and tracks which leaf categories are chosen, split by
 * kind into two lists whose ids callers read back as comma-joined strings. The tag list mixes
 * three runtime types: plain Category leaves, SuperCategory groups whose category_list holds
 * leaves, and exact BaseCategory entries that fire a load-more callback. The constructor pre-marks
 * leaves that match the user's saved names, then marks a group when every child is selected.
 * Clicks handled in Holder keep leaves, groups and the two chosen lists in step and redraw each
 * changed row. Selection is stored on the entity objects themselves, so the caller's list is
 * mutated.
 */
package com.velvatro.com.classnote.adapter.woke;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.entity.woke.BaseCategory;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.SuperCategory;

import java.util.ArrayList;
import java.util.List;

public class MultiTagAdapter extends RecyclerView.Adapter<MultiTagAdapter.Holder> {

    Context context;
    /**
     * When true, the two-item cap on kind-1 selections is lifted, and the value is passed to the
     * load-more listener.
     */
    private boolean isClass;
    /**
     * When true, the two-item cap on kind-1 selections is lifted.
     */
    private boolean isFav;
    /**
     * Shown in order and mutated in place; the same objects are matched inside group child lists
     * with contains and indexOf, so matching relies on Category equality.
     */
    private List<BaseCategory> tags;
    protected LayoutInflater li;
    public OnItemClickListener onItemClickListener;
    public OnShowDescListener onShowDescListener;
    /**
     * Selected leaves with kind 1, in selection order; the cap of two is checked against its size.
     */
    private List<Category> secondChoose = new ArrayList<>();
    /**
     * Selected leaves with kind 0, filled by clicks; leaves of other kinds go into neither list on
     * click.
     */
    private List<Category> firstChoose = new ArrayList<>();
    private List<Category> userList;

    /**
     * Joins the ids with commas and no trailing comma; ids 3 and 7 give "3,7", and an empty list
     * gives an empty string.
     */
    public String getFirstChoose() {
        String first = "";
        for (Category category : firstChoose) {
            if (first.length() > 0) {
                first = first + ",";
            }
            first = first + category.id;
        }
        return first;
    }


    /**
     * Same format as getFirstChoose, over the kind-1 selections.
     */
    public String getSecondChoose() {
        String second = "";
        for (Category category : secondChoose) {
            if (second.length() > 0) {
                second = second + ",";
            }
            second = second + category.id;
        }
        return second;
    }

    /**
     * Only the last tag is set and redrawn, so the entry this controls must stay at the end of the
     * list; on an empty list the index is -1 and get throws.
     */
    public void setOtherColor(boolean selected) {
        if (selected) {
            tags.get(tags.size() - 1).selected = 1;
        } else {
            tags.get(tags.size() - 1).selected = 0;
        }
        notifyItemChanged(tags.size() - 1);
    }

    /**
     * userList entries with a nonzero selected value are matched by name, not id; a matching
     * top-level leaf is marked and added to a chosen list, while a matching child inside a group
     * is only marked.
     */
    public MultiTagAdapter(Context context, List<BaseCategory> tags, boolean isClass, boolean isFav, List<Category> userList) {
        this.context = context;
        this.isClass = isClass;
        this.isFav = isFav;
        this.userList = userList;
        li = LayoutInflater.from(context);
        this.tags = tags;
        //填充个人设置
        for (int j = 0; j < userList.size(); j++) {
            //依次找到和userlist相同的name进行设置
            if (userList.get(j).selected != 0) {
                for (int i = 0; i < this.tags.size(); i++) {
                    // Groups are detected by exact class, so a subclass of SuperCategory would
                    // fall through to the leaf branch.
                    if (
                            this.tags.get(i).getClass() == SuperCategory.class
                    ) {
                        SuperCategory category = (SuperCategory) this.tags.get(i);
                        if (category.category_list.size() != 0) {
                            for (int k = 0; k < category.category_list.size(); k++) {
                                if (userList.get(j).name.equals(category.category_list.get(k).name)) {
                                    category.category_list.get(k).selected = 1;
                                }
                            }
                        }
                    } else if (
                            !this.tags.get(i).name.equals("其他") &&
                                    !this.tags.get(i).name.equals("更多")

                    ) {
                        // Every non-group tag apart from the two excluded names must be a Category
                        // here, or the cast throws.
                        Category category = (Category) this.tags.get(i);
                        if (userList.get(j).name.equals(category.name)) {
                            category.selected = 1;
                            // Kind 1 goes to secondChoose and any other kind to firstChoose,
                            // whereas the click handler records only kinds 0 and 1.
                            if (category.kind == 1) {
                                secondChoose.add(category);
                            } else {
                                firstChoose.add(category);
                            }
                        }

                    }
                }
            }
        }
        //决定superList是否被选进去
        for (int i = 0; i < this.tags.size(); i++) {
            // Runs after all user matches so children are final: a group is marked when every
            // child is selected, so 3 of 3 marks it, 2 of 3 leaves it as is, and an empty group is
            // never marked.
            if (
                    this.tags.get(i).getClass() == SuperCategory.class

            ) {
                SuperCategory category = (SuperCategory) this.tags.get(i);
                if (category.category_list.size() != 0) {
                    int count = 0;
                    for (int k = 0; k < category.category_list.size(); k++) {
                        if (category.category_list.get(k).selected == 1) {
                            count++;
                        }
                    }
                    if (count == category.category_list.size()) {
                        category.selected = 1;
                    }
                }
            }
        }
    }

    /**
     * Every row uses one layout whose root view must be a TextView, because Holder casts it.
     */
    @NonNull
    @Override
    public MultiTagAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = li.inflate(R.layout.woke_item_tag, parent, false);
        return new Holder(view);
    }

    /**
     * A selected value of 0 draws the unselected shape with the first text colour; any other value
     * draws the selected shape with white text.
     */
    @Override
    public void onBindViewHolder(@NonNull MultiTagAdapter.Holder holder, int position) {
        holder.t.setText(tags.get(position).name);
        holder.t.setBackgroundResource(
                tags.get(position).selected == 0 ?
                        R.drawable.shape_woke_tag_unselected :
                        R.drawable.shape_woke_tag_selected
        );
        holder.t.setTextColor(Color.parseColor(tags.get(position).selected == 0 ? "#01A5A6" : "#ffffff"));
    }

    @Override
    public int getItemCount() {
        return this.tags.size();
    }

    /**
     * One click listener per view branches on the exact runtime class of the tag at the holder's
     * current position.
     */
    public class Holder extends RecyclerView.ViewHolder {
        TextView t;

        public Holder(View itemView) {
            super(itemView);
            t = (TextView) itemView;
            Holder holder = this;
            t.setOnClickListener(view -> {
                int postion = holder.getAdapterPosition();
                // An exact BaseCategory entry acts as a load-more button and changes no selection.
                if (tags.get(postion).getClass() == BaseCategory.class) {
                    if (onLoadMoreTagsListener != null) {
                        //加载更多
                        onLoadMoreTagsListener.onLoad(isClass);
                    }
                } else if (tags.get(postion).getClass() == SuperCategory.class) {
                    SuperCategory superCategory = ((SuperCategory) tags.get(postion));
                    // Before selecting a group under the cap, counts its unselected kind-1
                    // children that also appear at top level; two already chosen plus one such
                    // child gives 3 > 2, so the click is refused. Deselecting a group is never
                    // blocked.
                    if (!isFav && !isClass && superCategory.selected == 0) {
                        int added = 0;
                        for (BaseCategory base : tags) {
                            if (base.getClass() == Category.class && ((Category) base).kind == 1
                                    && base.selected == 0 && superCategory.category_list.contains(base)) {
                                added++;
                            }
                        }
                        if (secondChoose.size() + added > 2) {
                            Toast.makeText(context, "仅可选择两项分类", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Flips between 0 and 1; the children and any overlapping groups then copy
                    // this new value.
                    superCategory.selected = superCategory.selected == 1 ? 0 : 1;
                    //处理本对象的颜色
                    notifyItemChanged(postion);
                    //处理下属对象的颜色
                    for (BaseCategory base : tags) {
                        // Each top-level child takes the group's new state, on both the tag object
                        // and its list entry, and is removed then re-added so it appears once in
                        // its chosen list when selected and not at all when cleared.
                        if (base.getClass() == Category.class && superCategory.category_list.contains(base)) {
                            int pp = tags.indexOf(base);
                            ((Category) base).selected = superCategory.selected;
                            superCategory.category_list.get(superCategory.category_list.indexOf(base)).selected = superCategory.selected;
                            Category child = (Category) base;
                            List<Category> chosen = child.kind == 1 ? secondChoose : child.kind == 0 ? firstChoose : null;
                            if (chosen != null) {
                                chosen.remove(child);
                                if (child.selected == 1) {
                                    chosen.add(child);
                                }
                            }
                            notifyItemChanged(pp);
                        }
                    }
                    //处理其他superCategory颜色
                    for (BaseCategory base : tags) {
                        // Other groups that share children with this one get those children set to
                        // the same state and then have their own mark recomputed.
                        if (!base.equals(superCategory) && base.getClass() == SuperCategory.class) {
                            SuperCategory current = (SuperCategory) base;
                            // Collects current once for each shared child, so it may repeat; each
                            // repeat recomputes the same result.
                            List<SuperCategory> temp = new ArrayList<>();
                            int pp = tags.indexOf(base);
                            boolean flag = false;
                            for (Category category : superCategory.category_list) {
                                if (current.category_list.contains(category)) {
                                    temp.add(current);
                                    current.category_list.get(current.category_list.indexOf(category)).selected = superCategory.selected;
                                    flag = true;
                                }
                            }
                            //说明有交集，需要修改处理
                            if (flag) {
                                for (SuperCategory category : temp) {
                                    int count = 0;
                                    for (Category ca : category.category_list) {
                                        if (ca.selected == 1) {
                                            count++;
                                        }
                                    }
                                    // Unlike the constructor pass, this can also clear a group's
                                    // mark.
                                    if (count == category.category_list.size()) {
                                        category.selected = 1;
                                        notifyItemChanged(pp);
                                    } else {
                                        category.selected = 0;
                                        notifyItemChanged(pp);
                                    }
                                }
                            }

                        }

                    }

                } else if (tags.get(postion).getClass() == Category.class) {
                    Category clicked = ((Category) tags.get(postion));
                    // The cap applies only when both flags are false and a leaf is being selected
                    // while two kind-1 items are already chosen; it applies even to a kind-0 leaf,
                    // and deselecting always passes.
                    if (!isFav) {
                        if (!isClass) {
                            if (secondChoose.size() >= 2) {
                                if (clicked.selected == 0) {
                                    Toast.makeText(context, "仅可选择两项分类", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                    }
                    // The flag is flipped before the listeners run, so they see the new value.
                    clicked.selected = clicked.selected == 1 ? 0 : 1;
                    //刷新自己的颜色
                    notifyItemChanged(postion);
                    // Listeners run before the chosen lists are updated; the description callback
                    // fires on every leaf click, select or deselect.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(((Category) tags.get(postion)));
                    }
                    if (onShowDescListener != null) {
                        onShowDescListener.OnShowDesc(clicked.desc);
                    }
                    // Kinds other than 0 and 1 are toggled and redrawn but recorded in neither
                    // list.
                    if (clicked.kind == 1) {
                        if (clicked.selected == 1) {
                            secondChoose.add(clicked);
                        } else {
                            secondChoose.remove(clicked);
                        }
                    } else if (clicked.kind == 0) {
                        if (clicked.selected == 1) {
                            firstChoose.add(clicked);
                        } else {
                            firstChoose.remove(clicked);
                        }
                    }
                    //寻找对应的superCategory，并设置状态，变色
                    for (BaseCategory base : tags) {
                        // Each group holding the clicked leaf gets its child entry synced; a
                        // deselect clears a marked group, and a select marks it only when it
                        // completes the set, such as the last of 4 children.
                        if (base.getClass() == SuperCategory.class) {
                            SuperCategory category = (SuperCategory) base;
                            if (category.category_list.contains(clicked)) {

                                category.category_list.get(category.category_list.indexOf(clicked)).selected = clicked.selected;
                                int pp = tags.indexOf(base);
                                if (category.selected == 1
                                        &&
                                        clicked.selected == 0
                                ) {
                                    category.selected = 0;
                                    notifyItemChanged(pp);
                                } else if (
                                        category.selected == 0
                                                &&
                                                clicked.selected == 1
                                ) {
                                    //检验一下全部是否被选上，是否要变颜色
                                    int count = 0;
                                    for (Category category1 : category.category_list) {
                                        if (category1.selected == 1) {
                                            count++;
                                        }
                                    }
                                    if (count == category.category_list.size()) {
                                        category.selected = 1;
                                        notifyItemChanged(pp);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Receives the clicked leaf after its selected flag has been flipped.
     */
    public interface OnItemClickListener {
        void onItemClick(Category category);
    }

    public interface OnShowDescListener {
        void OnShowDesc(String string);
    }

    /**
     * Receives isClass when a load-more entry is clicked.
     */
    public interface OnLoadMoreTagsListener {
        void onLoad(boolean isClass);
    }

    private OnLoadMoreTagsListener onLoadMoreTagsListener;

    /**
     * This listener is set through a method, while the other two are public fields assigned
     * directly; with none set, load-more clicks do nothing.
     */
    public void setOnLoadMoreTagsListener(OnLoadMoreTagsListener listener) {
        onLoadMoreTagsListener = listener;
    }
}
