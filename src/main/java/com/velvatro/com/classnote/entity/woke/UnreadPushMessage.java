package com.velvatro.com.classnote.entity.woke;

import java.util.List;

/**
 * 反馈消息
 */
public class UnreadPushMessage {
    //回复求助贴数量
    public int woke_help_reply;

    //回复未读消息数量
    public int woke_reply;

    //老生随机新闻推送
    public List<Object> woke_news;
    // 互动提醒
    public List<Inform> woke_notification;
    //禁言提示
    public List<ForbiddenMessage> woke_forbidden;
}
