/*
 * Broadcasts a message to the web sessions of the current account. One WebSocket action is built,
 * then pushed to each session by its global session id.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionQuery;

/**
 * 消息推送：推送给当前数据中心的在线用户
 */
public class MessagePushUtils {

    private MessagePushUtils() {
    }

    /**
     * 每个在线会话都收到一个 showMessagePush 动作，由客户端以表单 formId 显示标题和内容
     */
    public static void sendMessage(String message, String formId, String title) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("formId", formId);
        data.put("title", title);
        data.put("message", message);
        String action = MsgSessionUtil.buildWebSocketAction("showMessagePush", data);
        // The same action string is reused for every push. When no sessions are found, nothing is
        // sent.
        for (SessionInfo session : SessionQuery.getWebUserSessions(RequestContext.get().getAccountId())) {
            PushMessagePublisher.sendPushMessage(new PushMessage(PushMessageRange.Session, session.getGloableSessionId(), action));
        }
    }
}
