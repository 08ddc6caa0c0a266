/*
 * Searches categories by name, lets the user pick among the matches or create a new one, and
 * leaves the pick in the public tempIdStr field. The isClass and isSetOrPublish arguments decide
 * the kind of a created category and whether the create row may appear. onStart loads the user's
 * own categories into userList; then the keyboard search action or the confirm icon queries
 * getTemporaryCategoryWithName and fills categoryList, which a TempTagAdapter shows in a wrapping
 * flexbox layout. The create button re-runs the name query and then calls createCategory,
 * appending the result. The next button copies the adapter's choice into tempIdStr before leaving
 * through the activity's back press.
 */
package com.velvatro.com.classnote.woke;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.adapter.woke.TempTagAdapter;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.woke.Category;
import com.velvatro.com.classnote.viewmodel.woke.WokePostViewModel;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSearch extends Fragment  {
    /**
     * Read from the arguments; true gives new categories kind 0 and false kind 1, and it is also
     * passed to every TempTagAdapter built here.
     */
    boolean isClass;
    /**
     * When true, the create row stays hidden after a search.
     */
    boolean isSetOrPublish;
    TempTagAdapter adapter;
    WokePostViewModel wokePostViewModel;
    EditText editContent;
    ImageView imgConfirm;
    TextView create,tip,tvTitle;
    LinearLayout lineCreate;
    Button next;

    private View view;
    /**
     * Helper interface to indicate in the hosting activity if this fragment was selected
     */
    protected FragmentSearch.BackHandlerInterface backHandlerInterface;
    RecyclerView recycleView;
    /*
    Set once the first back press has been consumed, to avoid double backs
     */
    private boolean mHandledPress = false;
    private ProgressDialog progressDialog;
    /**
     * The adapter's backing list: the first search that builds the adapter replaces it with the
     * response list, and after that it is cleared and refilled in place.
     */
    List<Category> categoryList = new ArrayList<>();
    /**
     * Appended to from getUserCategoryList on each onStart and handed to every TempTagAdapter
     * together with categoryList.
     */
    List<Category>userList = new ArrayList<>();

    /**
     * Receives adapter.getChoose() when next is pressed; stays empty if no adapter was ever built.
     */
    public String tempIdStr  ="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // the hosting activity must implement BackHandlerInterface
        if (!(getActivity() instanceof FragmentSearch.BackHandlerInterface)) {
            throw new ClassCastException("Hosting activity must implement BackHandlerInterface");
        } else {
            backHandlerInterface = (FragmentSearch.BackHandlerInterface) getActivity();
        }
        // The arguments bundle must be present; missing keys read as false.
        Bundle  bundle  =  getArguments();
        isClass = bundle.getBoolean("isClass");
        isSetOrPublish =  bundle.getBoolean("isSetOrPublish");
    }
    /**
     * Binds views from the layout stored in onCreateView and wires the close, next and create
     * buttons; called from onStart, so the listeners are set again each time the fragment starts.
     */
    private void initView() {
        lineCreate = view.findViewById(R.id.line_create);
        ImageView closed = view.findViewById(R.id.img_closed);
        recycleView = view.findViewById(R.id.kind_list);
        editContent = view.findViewById(R.id.edit_search);
        imgConfirm = view.findViewById(R.id.img_search_confirm);
        create = view.findViewById(R.id.create);
        tvTitle = view.findViewById(R.id.tv_title);
        tip = view.findViewById(R.id.tip);
        next = view.findViewById(R.id.next);
        // Close leaves without copying the choice, so tempIdStr keeps whatever value it had.
        closed.setOnClickListener(v -> getActivity().onBackPressed());
        next.setOnClickListener(v -> {
            if (adapter!=null) {
                    tempIdStr =adapter.getChoose();
            }
            getActivity().onBackPressed();
        });
        create.setOnClickListener(v -> {
            String str=editContent.getText().toString();
            // Spaces are stripped only for this check: "a b" passes and is sent with its space,
            // while "   " is rejected.
            if (str.replace(" ","").length()==0){
                Toast.makeText(getContext(),"分类名称不可为空",Toast.LENGTH_SHORT).show();
                return;
            }
            Category category = new Category();
            if (isClass) {
                category.kind = 0;
            } else {
                category.kind = 1;
            }
            category.name=str;
            // New categories are always created with is_show_nickname set to 1.
            category.is_show_nickname=1;
            showDialog();
            // The name is queried before creating; a non-empty result replaces categoryList, so
            // the new category is appended after the existing matches, while an empty result keeps
            // the list as it was.
            wokePostViewModel.getTemporaryCategoryWithName(str).observe(this,resourceTemp->{
                if (resourceTemp.status == Status.SUCCESS&&resourceTemp.data!=null){
                    if (resourceTemp.data.size()>0){
                        categoryList.clear();
                        categoryList.addAll(resourceTemp.data);
                    }
                    // Nested so creation runs only after the name query succeeded; a failed query
                    // dismisses the dialog and shows the connection-failure toast without creating
                    // anything.
                    wokePostViewModel.createCategory(category).observe(this,resource -> {
                        dismissDialog();
                        if (resource.status == Status.SUCCESS&&resource.data!=null) {
                            categoryList.add(resource.data);
                            tvTitle.setVisibility(View.VISIBLE);
                            tip.setVisibility(View.VISIBLE);
                            // No search may have succeeded yet, so the adapter is built here over
                            // categoryList if needed.
                            if (adapter==null) {
                                adapter = new TempTagAdapter(getContext(), categoryList,isClass,userList);
                                recycleView.setAdapter(adapter);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // Create errors are read as a JSON array whose first object has a
                            // "message" field; any parse failure falls back to the raw message.
                            try {
                                JSONArray jsonArray  = new JSONArray(resource.message);
                                String message = ((JSONObject)jsonArray.get(0)).getString("message");
                                Toast.makeText(getContext(),message,Toast.LENGTH_SHORT).show();
                            }catch (Exception e) {
                                Toast.makeText(getContext(),resource.message,Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    dismissDialog();
                    Toast.makeText(getContext(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
    @Override
    public void onStart() {
        super.onStart();
        // hosting activity notification that this fragment is now visible
        // again
        backHandlerInterface.setSelectedFragment(this);
        initView();
        // Set after initView, which is fine because the listeners wired there read
        // wokePostViewModel only when the user acts.
        wokePostViewModel = ViewModelProviders.of(this).get(WokePostViewModel.class);

        // A row-direction flexbox starting at the left lets the category tags wrap onto further
        // lines.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        // 设置主轴排列方式
        layoutManager.setFlexDirection(FlexDirection.ROW);
        // 设置主轴对齐方式
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recycleView.setLayoutManager(layoutManager);
        showDialog();
        // The dialog is dismissed on any result; a failure leaves userList unchanged.
        wokePostViewModel.getUserCategoryList().observe(this, resource -> {
            dismissDialog();
            if (resource.status == Status.SUCCESS) {
                userList.addAll(resource.data);
            } else {
                Toast.makeText(getActivity(),"连接服务器失败，请稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
        // Handles the keyboard search action; the listener returns true for every action, so the
        // editor treats all of them as consumed.
        editContent.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == R.id.search || actionId == EditorInfo.IME_ACTION_SEARCH) {
                String key = editContent.getText().toString();
                // Empty input is rejected before any request; unlike create, whitespace-only text
                // is sent as typed.
                if (key == null || key.length() == 0) {
                    Toast.makeText(getActivity(), "请输入关键词", Toast.LENGTH_SHORT).show();
                    return true;
                }
                showDialog();
                // Cleared before the request, so a search with no matches ends with an empty list
                // shown.
                categoryList.clear();

                wokePostViewModel.getTemporaryCategoryWithName(key).observe(this, resource -> {
                    dismissDialog();
                    if (resource.status == Status.SUCCESS) {
                        // With an adapter present, the list is refilled in place and the previous
                        // choice reset; the first time, the response list becomes categoryList and
                        // a new adapter is attached.
                        if (resource.data!=null&&resource.data.size()>0) {
                            if (adapter!=null) {
                                categoryList.clear();
                                categoryList.addAll(resource.data);
                                adapter.resetChoose();
                            } else {
                                categoryList =  resource.data;
                                adapter = new TempTagAdapter(getContext(), categoryList,isClass,userList);
                                recycleView.setAdapter(adapter);
                            }
                            tvTitle.setVisibility(View.VISIBLE);
                            tip.setVisibility(View.VISIBLE);
                        }
                        // The create row appears after any successful search, including one with
                        // no matches, unless isSetOrPublish is set.
                        if (!isSetOrPublish) {
                            lineCreate.setVisibility(View.VISIBLE);
                        }
                    }
                    // Also runs after a failure, redrawing the already cleared list; no toast is
                    // shown for a failed search.
                    if (adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
            return true;
        });
        // Same flow as the keyboard search action, started from the confirm icon.
        imgConfirm.setOnClickListener(v -> {
            String key = editContent.getText().toString();
            if (key == null || key.length() == 0) {
                Toast.makeText(getActivity(), "请输入关键词", Toast.LENGTH_SHORT).show();
                return;
            }
            showDialog();
            categoryList.clear();
            wokePostViewModel.getTemporaryCategoryWithName(key).observe(this, resource -> {
                dismissDialog();
                if (resource.status == Status.SUCCESS) {
                    if (resource.data!=null&&resource.data.size()>0) {
                        if (adapter!=null) {
                            categoryList.clear();
                            categoryList.addAll(resource.data);
                            adapter.resetChoose();
                        } else {
                            categoryList =  resource.data;
                            adapter = new TempTagAdapter(getContext(), categoryList,isClass,userList);
                            recycleView.setAdapter(adapter);
                        }
                        tvTitle.setVisibility(View.VISIBLE);
                        tip.setVisibility(View.VISIBLE);
                    }
                    if (!isSetOrPublish) {
                        lineCreate.setVisibility(View.VISIBLE);
                    }
                }
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            });
        });
     }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_woke_post, container, false);
        view.setClickable(true);
        this.view = view;
        return view;
    }
    /**
     * Returns true on the first call only and false on every later one, since mHandledPress is
     * never reset in this class.
     */
    public boolean onBackPressed() {
        if (!mHandledPress) {
            mHandledPress = true;
            return true;
        } else
            return false;
    }

    /**
     * Interface for letting the activity know about the current fragment.
     *
     *
     */
    public interface BackHandlerInterface {
        public void setSelectedFragment(FragmentSearch backHandledFragment);
    }
    /**
     * Creates the dialog lazily and shows it only when hidden, so nested requests reuse one
     * dialog.
     */
    private void showDialog() {
        if (progressDialog==null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage("请稍后");
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    /**
     * Safe to call when the dialog was never created or is already hidden.
     */
    private void dismissDialog(){
        if (progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }
}
