package com.velvatro.com.classnote;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.ChatAdapter;
import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.entity.Status;
import com.velvatro.com.classnote.entity.TulingResult;
import com.velvatro.com.classnote.model.MsgData;
import com.velvatro.com.classnote.utils.HelpUtils;
import com.velvatro.com.classnote.viewmodel.HomeViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能问答：the help robot. A question typed is looked up in the server's question-and-answer
 * list and the answers found are shown as one reply. Every reply ends in "手动提问", which the
 * chat list turns into a link to PublishQuestionActivity with the question filled in.
 */
public class ChatActivity extends BaseActivity {
    /**
     * The type of list the robot asks the server for (form field "type" of tulingdata/tuling-list).
     */
    private static final int TULING_TYPE = 1;

    RelativeLayout layoutTitle;
    TextView textTitleContent;
    ImageView imgBack, imgTitleRight;
    RecyclerView recyclerChat;
    EditText editChat;
    Button btnSend;

    /**
     * Created in onCreate before initView, so ask() always has a view model to call.
     */
    private HomeViewModel homeViewModel;
    private ChatAdapter chatAdapter;
    /**
     * The adapter is given this same list. addMsg appends to it and then notifies the adapter, so
     * rows never go out of step with the list.
     */
    private List<MsgData> msgList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
        initView();
    }

    private void initView() {
        layoutTitle = (RelativeLayout) findViewById(R.id.include_chat_title);
        textTitleContent = (TextView) layoutTitle.findViewById(R.id.text_title_title);
        imgBack = (ImageView) layoutTitle.findViewById(R.id.img_title_left);
        imgTitleRight = (ImageView) layoutTitle.findViewById(R.id.img_title_right);
        textTitleContent.setText("智能问答");
        imgTitleRight.setVisibility(View.GONE);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setImageResource(R.drawable.back_course);
        imgBack.setOnClickListener(v -> ChatActivity.this.finish());

        recyclerChat = (RecyclerView) findViewById(R.id.recycler_chat);
        editChat = (EditText) findViewById(R.id.edit_chat);
        btnSend = (Button) findViewById(R.id.btn_chat_send);

        recyclerChat.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new ChatAdapter(this, msgList);
        recyclerChat.setAdapter(chatAdapter);

        addMsg("你好，我是智能助手，请输入你想问的问题。", MsgData.TYPE_RECEIVED);

        btnSend.setOnClickListener(v -> {
            // Surrounding spaces are dropped. Blank input only shows a toast and sends nothing.
            String question = editChat.getText().toString().trim();
            if (TextUtils.isEmpty(question)) {
                Toast.makeText(this, "请输入问题", Toast.LENGTH_SHORT).show();
                return;
            }
            // The field is cleared before the request, so the next question can be typed while the
            // reply is pending.
            editChat.setText("");
            addMsg(question, MsgData.TYPE_SENT);
            ask(question);
        });
    }

    /**
     * Fetches the list and answers with the entries that fit the question. The reply comes right
     * after the question, so its "手动提问" link carries that question.
     */
    private void ask(String question) {
        // Each question calls getTulingList again and adds a new observer, bound to this
        // activity's lifecycle. The reply is built whenever that data arrives.
        homeViewModel.getTulingList(TULING_TYPE).observe(this, resource -> {
            // A null resource or any status other than SUCCESS shows the failure toast and adds no
            // reply.
            if (resource == null || resource.status != Status.SUCCESS) {
                Toast.makeText(this, "连接服务器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Null or empty data leaves this list empty, which gives the "not found" reply.
            List<TulingResult> found = new ArrayList<>();
            if (resource.data != null) {
                for (TulingResult result : resource.data) {
                    if (fits(result, question))
                        found.add(result);
                }
            }
            if (found.size() == 0) {
                addMsg("抱歉，没有找到相关的回答，你可以 手动提问", MsgData.TYPE_RECEIVED);
                return;
            }
            StringBuilder reply = new StringBuilder("为你找到以下回答：");
            for (int i = 0; i < found.size(); i++) {
                // The reply is numbered from 1. For example: "\n\n1. 作业提交\n<answer>".
                reply.append("\n\n").append(i + 1).append(". ");
                // An entry without a name shows only its answer under the number.
                if (!TextUtils.isEmpty(found.get(i).name))
                    reply.append(found.get(i).name).append("\n");
                reply.append(answerOf(found.get(i)));
            }
            reply.append("\n\n没有解决你的问题？你可以 手动提问");
            addMsg(reply.toString(), MsgData.TYPE_RECEIVED);
        });
    }

    /**
     * An entry fits when its question holds the typed text or the typed text holds its question,
     * or when its answer holds the typed text.
     */
    private boolean fits(TulingResult result, String question) {
        // The empty check is required here: every question contains "", so without it every
        // nameless entry would fit. Containment works both ways, so "作业" fits the name "作业提交", and
        // "怎么交作业" fits the name "作业".
        if (!TextUtils.isEmpty(result.name)
                && (result.name.contains(question) || question.contains(result.name)))
            return true;
        // The content only has to contain the typed text, never the reverse.
        return !TextUtils.isEmpty(result.content) && result.content.contains(question);
    }

    /**
     * The entry's content, or else the texts (or links) of its results.
     */
    private String answerOf(TulingResult result) {
        // Content wins. The results are read only when content is null or empty.
        if (!TextUtils.isEmpty(result.content))
            return result.content;
        StringBuilder answer = new StringBuilder();
        if (result.results != null) {
            for (TulingResult.Result r : result.results) {
                if (r.values == null)
                    continue;
                // Each result gives its text, or its url when the text is empty. A result with
                // neither is skipped. Lines are joined by "\n" with none at the end, and the
                // answer may be "".
                String text = !TextUtils.isEmpty(r.values.text) ? r.values.text : r.values.url;
                if (TextUtils.isEmpty(text))
                    continue;
                if (answer.length() > 0)
                    answer.append("\n");
                answer.append(text);
            }
        }
        return answer.toString();
    }

    /**
     * Sent messages get the user's default profile picture; everything else gets the robot's
     * picture. Each new message scrolls the list to its last row.
     */
    private void addMsg(String msg, int type) {
        int profile = type == MsgData.TYPE_SENT ? R.drawable.default_profile : R.drawable.img_answer;
        msgList.add(new MsgData(msg, HelpUtils.getCurrentMillisTime(), profile, type));
        chatAdapter.notifyItemInserted(msgList.size() - 1);
        recyclerChat.scrollToPosition(msgList.size() - 1);
    }
}
