/*
 * Provides a text input bar with a send button, an anonymous checkbox and a seven-column emoji
 * grid. The box starts with the static comments text, which the two newInstance factories set just
 * before creating the fragment. On send, non-empty text and the checkbox state go to the listener,
 * which is the host activity when it implements OnSendClickListener, otherwise whatever
 * setOnSendClickListener supplied. The emoji button toggles the grid and builds it from the
 * EmojiList.json asset each time it opens; picked emoji come back through onItemClick and are
 * inserted at the cursor.
 */
package com.velvatro.com.classnote;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatro.com.classnote.emoji.EmojiAdapter;
import com.velvatro.com.classnote.emoji.FileUtil;
import com.velvatro.com.classnote.emoji.JsonParseUtil;

public class KeyBoardFragment extends Fragment implements EmojiAdapter.OnItemClickListener {
    /**
     * The text that the next box starts with: newInstance(msg) sets it, newInstance() clears it.
     */
    public static String comments = "";
    public EditText content;
    protected Button send;
    protected CheckBox bAnonymous;
    RecyclerView rvEmoji;
    TextView tv_emoji;
    private KeyBoardFragment.OnSendClickListener listener;

    /**
     * Does nothing until onCreateView has set content; sending never clears the text, so callers
     * use this after a send.
     */
    public void clean() {
        if (content != null)
            content.setText("");
    }

    public KeyBoardFragment() {
    }

    /**
     * comments is static, so it is read when the view is created, not when the instance is made; a
     * later newInstance call before that point changes the text of an earlier instance too.
     */
    public static final KeyBoardFragment newInstance() {
        comments = "";
        return new KeyBoardFragment();
    }

    public static final KeyBoardFragment newInstance(String msg) {
        comments = msg;
        return new KeyBoardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keyboard, container, false);
        view.setClickable(true);
        content = (EditText) view.findViewById(R.id.content);
        send = (Button) view.findViewById(R.id.send);
        bAnonymous = view.findViewById(R.id.anonymous);
        rvEmoji = view.findViewById(R.id.rv_emoji);
        tv_emoji = view.findViewById(R.id.tv_emoji);
        send.setOnClickListener(v -> {
            String message = content.getText().toString();
            // Empty text returns before anything else, leaving the keyboard, emoji grid and
            // checkbox as they are.
            if (TextUtils.isEmpty(message)) {
                return;
            }
            if (null != listener) {
                listener.onClickSendButton(message, bAnonymous.isChecked());
            }
            // After sending, the keyboard and emoji grid are closed and the anonymous flag is
            // reset for the next message.
            hideSoftKeyboard();
            rvEmoji.setVisibility(View.GONE);
            bAnonymous.setChecked(false);
        });
        // 输入框消息
        content.setText(comments);
        // Focusing the text box closes the emoji grid, so the grid and the soft keyboard are not
        // both open.
        content.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                rvEmoji.setVisibility(View.GONE);
            }
        });
        // 表情按钮
        tv_emoji.setOnClickListener(v -> {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden first, so opening the grid replaces the keyboard rather than
            // sitting above it.
            if (inputMethodManager != null) inputMethodManager.hideSoftInputFromWindow(content.getWindowToken(), 0);
            if (rvEmoji.getVisibility() == View.GONE) {
                rvEmoji.setVisibility(View.VISIBLE);
                //指定一行显示多少个列
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 7);
                rvEmoji.setLayoutManager(gridLayoutManager);
                //解析资源文件的EmojiList.json文件的数据，并封装为表情列表
                String modelData = FileUtil.readAssetsFile(getContext(), "EmojiList.json");
                EmojiAdapter adapter = new EmojiAdapter(JsonParseUtil.parseEmojiList(modelData));
                // Routes emoji taps back to this fragment's onItemClick.
                adapter.onItemClickListener = KeyBoardFragment.this;
                rvEmoji.setAdapter(adapter);
                //调用适配器的onBindViewHolder方法
                adapter.notifyDataSetChanged();
            } else {
                rvEmoji.setVisibility(View.GONE);
            }
        });
        // A listener set through setOnSendClickListener before the view is created is replaced
        // here when the activity implements the interface.
        if (getActivity() instanceof OnSendClickListener) {
            setOnSendClickListener((OnSendClickListener) getActivity());
        }

        return view;
    }

    public void setOnSendClickListener(OnSendClickListener listener) {
        this.listener = listener;
    }

    /**
     * Focus is requested first so the forced keyboard attaches to the text box.
     */
    public void showSoftKeyboard() {
        content.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(content, InputMethodManager.SHOW_FORCED);
    }

    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(content.getWindowToken(), 0);
    }


    /**
     * Receives the typed text and whether the anonymous checkbox was ticked.
     */
    public interface OnSendClickListener {
        void onClickSendButton(String content, boolean isAnonymous);
    }

    @Override
    public void onItemClick(String emoJiStr) {//表情列表的点击事件
        //把选择的表情显示到输入框的光标处
        int index = content.getSelectionStart();
        Editable editable = content.getText();
        editable.insert(index, emoJiStr);
    }
}
