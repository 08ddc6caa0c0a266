/*
 * Builds a preference screen where the user picks followed tags, content categories and push
 * channels, then submits them with two opt-in flags. Category loading comes first; only after it
 * succeeds are tags and types requested, because both lists need the selections and the shared
 * `cateList`. Adapters record choices by changing `selected` and `is_push` on the `Category`
 * objects in `cateList`, and submit reads those flags back out. A custom category can come from a
 * search fragment and is held as `tempCategoryStr`. When opened with the `firstSet` extra, leaving
 * without any category choice is refused.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.adapter.woke.BoardCastChannelAdapter;
import com.velvatro.com.classnote.adapter.woke.MultiTagAdapter;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.BaseCategory;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.entity.woke.CategoryFormBody;
import com.velvatro.com.classnote.entity.woke.CategoryPost;
import com.velvatro.com.classnote.viewmodel.woke.WokePostViewModel;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

public class WokeFavSetActivity extends AppCompatActivity implements MultiTagAdapter.OnLoadMoreTagsListener, FragmentSearch.BackHandlerInterface, MultiTagAdapter.OnShowDescListener, MultiTagAdapter.OnItemClickListener {
    RecyclerView classList;
    RecyclerView categoryList;

    RecyclerView pushings;

    ImageView imgBack;
    AppBarLayout tool;

    Button submit;

    CheckBox cb1, cb2;
    TextView categoryDesc;
    /**
     * Shared by all three adapters; the `selected` and `is_push` flags on its entries are what
     * submit sends to the server.
     */
    private List<Category> cateList;

    private ProgressDialog progressDialog;
    WokePostViewModel wokeFavSetViewModel;
    MultiTagAdapter adapter1;
    MultiTagAdapter adapter2;
    private FragmentSearch selectedFragment;
    private FragmentManager fragmentManager;
    /**
     * Holds the full tag list, favourites first, and is shown when onLoad is called with isClass
     * true.
     */
    private List<BaseCategory> classes = new ArrayList<>();
    boolean firstSet = false;
    /**
     * Numeric id string from the search fragment, copied in onBackPressed and parsed to an int on
     * submit; empty means none.
     */
    String tempCategoryStr = "";
    BoardCastChannelAdapter pushingAdapter;
    int load = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.woke_fav_set);
        categoryList = findViewById(R.id.categoryList);
        classList = findViewById(R.id.classList);
        pushings = findViewById(R.id.check_list);
        cb1 = findViewById(R.id.cb1);
        cb2 = findViewById(R.id.cb2);
        imgBack = findViewById(R.id.img_home_menu);
        tool = findViewById(R.id.tool);
        submit = findViewById(R.id.submit);
        cb1 = findViewById(R.id.cb1);
        cb2 = findViewById(R.id.cb2);
        categoryDesc = findViewById(R.id.categoryDesc);
        showDialog("请稍后");
        // Defaults to false, so the selection check on leaving only applies when the caller sets
        // the extra.
        firstSet = getIntent().getBooleanExtra("firstSet", false);
        cb1.setText(Html.fromHtml("允许系统按本人实际关注的信息智能优化偏好<font color='#ff6600'>(推荐)</font>"));
        cb2.setText(Html.fromHtml("接收系统推荐的周边大家普遍关注的热点信息<font color='#ff6600'>(推荐)</font>"));

        // A stored value of 1 checks the box; any other value leaves it unchecked.
        int isOpt = WokeTokenStore.getInstance().getUserToken().is_optimize_preference;
        int isR = WokeTokenStore.getInstance().getUserToken().is_receive_hot_news;

        if (isOpt == 1) {
            cb1.setChecked(true);
        }

        if (isR == 1) {
            cb2.setChecked(true);
        }
        wokeFavSetViewModel = ViewModelProviders.of(this).get(WokePostViewModel.class);
        // Row flex with start alignment lays the tags out left to right, wrapping as needed.
        FlexboxLayoutManager manager = new FlexboxLayoutManager(this);
        manager.setFlexDirection(FlexDirection.ROW);
        manager.setJustifyContent(JustifyContent.FLEX_START);

        classList.setLayoutManager(manager);
        classList.setHasFixedSize(true);
        classList.setNestedScrollingEnabled(false);

        FlexboxLayoutManager manager2 = new FlexboxLayoutManager(this);
        manager2.setFlexDirection(FlexDirection.ROW);
        manager2.setJustifyContent(JustifyContent.FLEX_START);
        categoryList.setLayoutManager(manager2);
        categoryList.setHasFixedSize(true);
        categoryList.setNestedScrollingEnabled(false);

        // The push channel grid shows three columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        pushings.setLayoutManager(gridLayoutManager);
        pushings.setHasFixedSize(true);
        pushings.setNestedScrollingEnabled(false);
        fragmentManager = getSupportFragmentManager();
        // If this request fails, a toast is shown and the tag and type requests are never made.
        wokeFavSetViewModel.getUserCategoryList().observe(this, (result) -> {
            if (result.status == Status.SUCCESS) {
                cateList = result.data;
                // Collects ids of entries whose kind is 0 and selected is 1; these decide which
                // tags count as favourites.
                List<Integer> selected = new ArrayList<>();
                for (Category ca : cateList) {
                    if (ca.kind == 0 && ca.selected == 1) {
                        selected.add(ca.id);
                    }
                }

                pushingAdapter = new BoardCastChannelAdapter(this, cateList);
                // Runs the adapter's filter with an empty query, the same call onItemClick repeats
                // after a selection changes.
                pushingAdapter.getFilter().filter("");
                pushings.setAdapter(pushingAdapter);

                wokeFavSetViewModel.getTags().observe(this, (result1) -> {
                    load++;
                    if (load >= 1) {
                        dismissDialog();
                    }
                    if (result1.status == Status.SUCCESS) {
                        List<BaseCategory> tmp = result1.data;
                        List<BaseCategory> favorites = new ArrayList<>();
                        List<BaseCategory> others = new ArrayList<>();
                        // Tags whose id is in `selected` go first; the rest keep their server
                        // order after them.
                        for (BaseCategory baseCategory : tmp) {
                            if (selected.contains(baseCategory.id)) {
                                favorites.add(baseCategory);
                            } else {
                                others.add(baseCategory);
                            }
                        }
                        classes.addAll(favorites);

                        classes.addAll(others);
                        List<BaseCategory> tmp2 = new ArrayList<>();
                        tmp2.addAll(favorites);
                        // The collapsed list tops favourites up to six. With 2 favourites and 10
                        // others it shows 2 + 4 = 6, then adds "更多". With 7 favourites all 7
                        // appear and none of the others. With no others, "更多" is not added.
                        if (favorites.size() < 6) {
                            tmp2.addAll(others.subList(0, Math.min(others.size(), 6 - favorites.size())));
                        }
                        if (others.size() > 0) {
                            BaseCategory o = new BaseCategory();
                            // The "更多" entry uses id 0, which no real tag is assumed to share.
                            o.id = 0;
                            o.name = "更多";
                            tmp2.add(o);
                        }
                        adapter1 = new MultiTagAdapter(this, tmp2, true, true, cateList);
                        adapter1.onItemClickListener = this;
                        classList.setAdapter(adapter1);
                        adapter1.setOnLoadMoreTagsListener(this);
                    }

                });


                // Runs as its own request in parallel with the tag request; either reply can
                // dismiss the dialog.
                wokeFavSetViewModel.getTypes().observe(this, (res) -> {
                    dismissDialog();
                    if (res.status == Status.SUCCESS) {
                        //最后加一个自己输入的标签
                        BaseCategory t = new BaseCategory();
                        t.id = 0;
                        t.name = "其他";

                        // Appends an "其他" entry with id 0 as the last type, so `res.data` must be
                        // a mutable list.
                        res.data.add(t);
                        adapter2 = new MultiTagAdapter(this, res.data, false, true, cateList);
                        adapter2.onShowDescListener = this;
                        adapter2.onItemClickListener = this;
                        categoryList.setAdapter(adapter2);
                        adapter2.setOnLoadMoreTagsListener(this);
                    }

                });
            } else {
                Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }

        });
        imgBack.setOnClickListener((v) -> {
            if (firstSet) {
                // A null adapter2 means the types never loaded, which counts as no choice and so
                // blocks leaving during first setup.
                String st = adapter2 == null ? "" : adapter2.getSecondChoose();

                if (st.length() <= 0) {
                    Toast.makeText(this, "请先选择您关注信息的偏好", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            this.finish();
        });

        submit.setOnClickListener((v) -> {

            // The selection check reads only adapter2, the category types; tags alone do not
            // satisfy it.
            String st = adapter2 == null ? "" : adapter2.getSecondChoose();

            if (st.length() <= 0) {
                Toast.makeText(this, "请先选择您关注信息的偏好", Toast.LENGTH_SHORT).show();
                return;
            }
            showDialog("提交保存，请稍后");


            List<CategoryFormBody> ccb = new ArrayList<>();
            // The temporary category chosen through "其他" is kept as well.
            if (tempCategoryStr.length() > 0) {
                CategoryFormBody temp = new CategoryFormBody();
                // Sent without is_push; parseInt throws if the fragment returned a non-numeric
                // string.
                temp.category_id = Integer.parseInt(tempCategoryStr);
                ccb.add(temp);
            }
            // Every entry still marked selected, including ones toggled through onItemClick, is
            // sent with its current is_push.
            for (Category c : cateList) {

                if (c.selected == 1) {
                    CategoryFormBody cc = new CategoryFormBody();
                    cc.category_id = c.id;
                    cc.is_push = c.is_push;
                    ccb.add(cc);
                }
            }

            CategoryPost post = new CategoryPost();
            post.category_list = ccb;
            post.is_optimize_preference = cb1.isChecked() ? 1 : 0;
            post.is_receive_hot_news = cb2.isChecked() ? 1 : 0;
            wokeFavSetViewModel.modify(post).observe(this, (res) -> {
                dismissDialog();
                // Success needs both a SUCCESS status and non-null data; anything else shows the
                // connection-failure toast and keeps the screen open.
                if (res.status == Status.SUCCESS && res.data != null) {
                    Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
                    // Relaunches the main activity only when its static instance is set, then
                    // closes this screen either way.
                    if (WokeActivity.instance != null) {
                        startActivity(new Intent(this, WokeActivity.class));
                    }

                    this.finish();
                } else {
                    Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        });


    }

    @Override
    public void onLoad(boolean isClass) {
        if (isClass) {
            adapter1 = new MultiTagAdapter(WokeFavSetActivity.this, classes, true, true, cateList);
            adapter1.onItemClickListener = this;
            classList.setAdapter(adapter1);
            adapter1.notifyDataSetChanged();
        } else {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            FragmentSearch fragment = new FragmentSearch();
            Bundle b = new Bundle();
            b.putBoolean("isClass", isClass);
            b.putBoolean("isSetOrPublish", true);
            fragment.setArguments(b);
            transaction.add(R.id.container, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.commit();
            transaction.addToBackStack(null);
            tool.setVisibility(View.GONE);
        }


    }

    @Override
    public void setSelectedFragment(FragmentSearch fragment) {
        this.selectedFragment = fragment;
    }

    @Override
    public void onBackPressed() {

        if (this.selectedFragment != null && this.selectedFragment.onBackPressed()) {
            fragmentManager.popBackStack();
            // Takes the fragment's chosen id before highlighting the "其他" tag; a non-empty id
            // turns the highlight on.
            this.tempCategoryStr = this.selectedFragment.tempIdStr;
            adapter2.setOtherColor(tempCategoryStr.length() > 0);
            tool.setVisibility(View.VISIBLE);
        } else {
            // Outside the fragment, first setup still requires a category choice before back may
            // close the screen.
            if (firstSet) {
                String st = adapter2 == null ? "" : adapter2.getSecondChoose();
                if (st.length() <= 0) {
                    Toast.makeText(this, "请先选择您关注信息的偏好", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            super.onBackPressed();
            this.finish();

        }

    }


    /**
     * The message is updated on every call, so a dialog that is already showing switches to the
     * new text.
     */
    private void showDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void OnShowDesc(String b) {
        categoryDesc.setVisibility(View.VISIBLE);
        // The description is rendered as HTML, so markup in `b` is shown formatted.
        categoryDesc.setText(Html.fromHtml(b));
    }

    @Override
    public void onItemClick(Category b) {
        for (Category ba : cateList) {
            if (ba.id == b.id) {
                ba.selected = b.selected;
                pushingAdapter.notifyDataSetChanged();
                pushingAdapter.getFilter().filter("");
                return;
            }
        }
    }
}
