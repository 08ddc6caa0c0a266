/*
 * Turns each non-pong push message of the woke connection into stored state plus a delivery. The
 * parsed content goes into Info fields that the screens read. A reply that arrives in the
 * background also raises an unread count in the stored user token. deliver then either broadcasts
 * under the message type or posts a notification that opens WokeActivity, with an extra for news,
 * forbidden and notice messages. Unknown types are only logged.
 */
package com.velvatro.com.classnote.services.woke;

import android.content.Intent;
import android.util.Log;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.CnoteApplication;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.remote.RealtimeMessage;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.MessageType;
import com.velvatro.com.classnote.entity.woke.ForbiddenMessage;
import com.velvatro.com.classnote.entity.woke.Inform;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.services.PushService;

/**
 * 蜗壳推送服务：以蜗壳的 user_id 与 token 连接推送服务器的 websocket，接收资讯、回复、禁言等消息
 */
public class WokeMessager extends PushService {

    private static final String TAG = "WokeMessager";

    public WokeMessager() {
        // Woke notifications use their own "woke" channel and the reply icon, so they are tagged
        // apart from the class-note ones.
        super(TAG, BuildConfig.WOKE_WEBSOCKET_ENDPOINT, BuildConfig.Woke_WEBSOCKET_APP_NAME, "woke", "蜗壳", R.drawable.woke_reply);
    }

    /**
     * Runs on the main thread for each message: keeps what the screens read (Info.RECEIVE_REPLY,
     * Info.FORBIDDEN, Info.INFORM) and hands the message on.
     */
    @Override
    protected void handleMessage(RealtimeMessage message) {
        // One screen intent serves every case, and each case adds at most one extra before deliver
        // takes it.
        Intent screen = new Intent(this, WokeActivity.class);
        switch (message.type) {
            case MessageType.WOKE_NEWS:
                // "type" is the post's is_talking: 1, a talk post, lights the talk tab.
                News news = gson.fromJson(message.content, News.class);
                deliver(new Intent(MessageType.WOKE_NEWS).putExtra("type", news.is_talking),
                        screen.putExtra("redIsShow", news.is_talking == 1),
                        "蜗壳有新消息", news.is_talking == 1 ? news.content : news.title);
                break;
            case MessageType.WOKE_REPLY:
            case MessageType.SOCIAL_REPLY:
                Info.RECEIVE_REPLY = gson.fromJson(message.content, Reply.class);
                // The count is raised only in the background, when deliver posts a notification
                // instead of broadcasting to the screen in front.
                if (CnoteApplication.isInBackground()) {
                    // WokeActivity shows the red dots of the unread counts when it opens.
                    if (MessageType.WOKE_REPLY.equals(message.type)) {
                        WokeTokenStore.getInstance().getUserToken().message.woke_reply++;
                    } else {
                        WokeTokenStore.getInstance().getUserToken().message.woke_help_reply++;
                    }
                }
                // Both reply types broadcast under their own type but open the same screen with no
                // extra.
                deliver(new Intent(message.type), screen, "您有新回复", Info.RECEIVE_REPLY.content);
                break;
            case MessageType.WOKE_FORBIDDEN:
                // A blocked post opens WokeActivity with forbidden set, and the notification shows
                // the blocked post's title.
                Info.FORBIDDEN = gson.fromJson(message.content, ForbiddenMessage.class);
                deliver(new Intent(MessageType.WOKE_FORBIDDEN), screen.putExtra("forbidden", true),
                        "您发布的内容已被屏蔽", Info.FORBIDDEN.title);
                break;
            case MessageType.WOKE_NOTICE:
                Info.INFORM = gson.fromJson(message.content, Inform.class);
                deliver(new Intent(MessageType.WOKE_NOTICE), screen.putExtra("notice", true),
                        Info.INFORM.title, Info.INFORM.content);
                break;
            default:
                Log.i(TAG, message.type + "：" + message.content);
        }
    }
}
