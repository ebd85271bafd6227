package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.basmsg.api.MessageInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.message.util.MsgCacheUtil;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.notification.IconType;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationClientCache;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.notification.NotificationLevel;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.service.ServiceFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.sdk.annotation.SdkInternal;

public class PortalMessageUtils {

    private static final String SHOW_TYPE = "showType";
    private static final String MSG_NOTICE_MODAL = "msg_notice_modal";
    private static Log logger = LogFactory.getLog(PortalMessageUtils.class);
    private static final String PORTAL_PROMOTE_MSG = "portal_promoteMsg";
    private static final Integer TIMEOUT = 5;
    private static final String CENTER = "1";
    private static final String FLOAT = "2";
    private static final String TOP = "11";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";


    private static Integer getTimeOut() {
        String tenantId = RequestContext.get().getTenantId();
        String timeout = SystemPropertyUtils.getProptyByTenant("promotemsg.timeout", tenantId);
        if (StringUtils.isNumeric(timeout)) {
            return Integer.valueOf(timeout);
        }
        return TIMEOUT;
    }
    private static boolean isReceiveMessage() {
        boolean isReceive = true;
        String tenantId = RequestContext.get().getTenantId();
        String isReceiveStr = SystemPropertyUtils.getProptyByTenant("is_receive_operation_message", tenantId);
        if(isReceiveStr != null && "false".equalsIgnoreCase(isReceiveStr.trim())) {
            isReceive = false;
        }
        return isReceive;
    }

    @SdkInternal
    public static void showActivityMessageAsync(String rootPageId, String appNum) {
        if (!isReceiveMessage()) {
            return;
        }
        if (rootPageId == null) {
            return;
        }

        long userId = RequestContext.get().getCurrUserId();

        String cacheData = MsgCacheUtil.getString(getCacheKey(userId, appNum));
        if (cacheData == null) {
            SvcThreadPools.execute(() -> {
                showActivityMessage(rootPageId, appNum);
            }, SvcTaskType.PORTAL_COMMON_TASK);
        }
    }

    private static String getCacheKey(long userId, String appNum) {
        return PORTAL_PROMOTE_MSG + "_" + userId + "_" + appNum;
    }

    private static String getUrlKey(long msgId) {
        return "prompteUrl_" + msgId;
    }

    private static void showActivityMessage(String rootPageId, String appNum) {
        logger.debug(String.format("PortalMessageUtils--showActivityMessage, rootPageId:%s, appNum:%s", rootPageId, appNum));

        long userId = RequestContext.get().getCurrUserId();

        String cacheData = MsgCacheUtil.getString(getCacheKey(userId, appNum));
        if (cacheData != null) {
            return;
        }

        List<Map<String, Object>> activityMsgs = ((IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class)).getUnreadActivityMessageByAppNum(userId, new String[]{appNum});

        if (!CollectionUtils.isEmpty(activityMsgs)) {
            logger.debug("PortalMessageUtils--getUnreadActivityMessageByAppNum" + SerializationUtils.toJsonString(activityMsgs));
            List<Map<String, Object>> modelMsg = activityMsgs.stream().filter(msg -> CENTER.equals(msg.get(SHOW_TYPE))).collect(Collectors.toList());
            showMessage(rootPageId, modelMsg, userId);

            List<Map<String, Object>> floatMsg = activityMsgs.stream().filter(msg -> FLOAT.equals(msg.get(SHOW_TYPE))).collect(Collectors.toList());
            showMessage(rootPageId, floatMsg, userId);

            List<Map<String, Object>> topMsg = activityMsgs.stream().filter(msg -> TOP.equals(msg.get(SHOW_TYPE))).collect(Collectors.toList());
            showMessage(rootPageId, topMsg, userId);
        }

        MsgCacheUtil.putCache(getCacheKey(userId, appNum), "true", getTimeOut(), TimeUnit.MINUTES);
    }

    private static void showMessage(String rootPageId, List<Map<String, Object>> msgList, Long userId) {
        if (CollectionUtils.isEmpty(msgList)) {
            return;
        }
        if (msgList.size() > 1) {
            Collections.reverse(msgList);
        }
        Map<String, Object> msgMap = msgList.get(0);
        MessageInfo msgInfo = parseMsg(msgMap);
        if (msgInfo == null) {
            return;
        }
        String showType = msgInfo.getShowType();
        switch (showType) {
            case CENTER:
                showMessageModel(rootPageId, msgInfo, userId);
                break;
            case FLOAT:
                showMessageFloat(rootPageId, msgInfo, userId);
                break;
            case TOP:
                showMessageTop(rootPageId, msgInfo, userId);
                break;
            default:
                break;
        }
        msgList.forEach(msg->{
            Long msgId = Long.parseLong(msg.get("id").toString());
            ((IMessageCenterService)ServiceFactory.getService(IMessageCenterService.class)).setMessagePopup(msgId, Collections.singletonList(userId), false);
        });
    }

    private static void showMessageModel(String rootPageId, MessageInfo msgInfo, Long userId) {
        long msgId = msgInfo.getId();
        String url = msgInfo.getUrl();

        NotificationBody notificationBody = buildBaseNotificationBody(msgId, msgInfo.getTitle(), msgInfo.getContent(), NotificationLevel.center.getLevel(), url);
        notificationBody.setImageurl("/images/pc/other/pt_ty_368_96.png");
        NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
        notificationFormInfo.setNotification(notificationBody);

        Map<String, Object> data = buildNotificationData(notificationBody);
        pushNotification(rootPageId, userId, notificationFormInfo, data);
        setUrlCache(msgId, url);
    }

    private static void showMessageFloat(String rootPageId, MessageInfo msgInfo, Long userId) {
        long msgId = msgInfo.getId();
        int duration = msgInfo.getDuration();
        String url = msgInfo.getUrl();

        NotificationBody notificationBody = buildBaseNotificationBody(msgId, msgInfo.getTitle(), DelTagsUtil.getTextFromHtml(msgInfo.getContent()), NotificationLevel.normal.getLevel(), url);
        notificationBody.setCreateTime(System.currentTimeMillis());
        NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
        notificationFormInfo.setNotification(notificationBody);
        notificationFormInfo.setDuration(duration);
        notificationFormInfo.setMsgType("activity");


        Map<String, Object> data = buildNotificationData(notificationBody);
        data.put("duration", duration);
        pushNotification(rootPageId, userId, notificationFormInfo, data);
        setUrlCache(msgId, url);
    }

    private static void showMessageTop(String rootPageId, MessageInfo msgInfo, Long userId) {
        long msgId = msgInfo.getId();
        int duration = msgInfo.getDuration();
        String url = msgInfo.getUrl();

        NotificationBody notificationBody = buildBaseNotificationBody(msgId, msgInfo.getTitle(), DelTagsUtil.getTextFromHtml(msgInfo.getContent()),  NotificationLevel.important.getLevel(), url);
        notificationBody.setDuration(duration);
        NotificationFormInfo notificationFormInfo = new NotificationFormInfo();
        notificationFormInfo.setNotification(notificationBody);

        Map<String, Object> data = buildNotificationData(notificationBody);
        pushNotification(rootPageId, userId, notificationFormInfo, data);

        setUrlCache(msgId, url);
    }

    /**
     * 构建通知的基本内容
     *
     * @param msgId   消息id
     * @param title   标题
     * @param content 内容
     * @return NotificationBody
     */
    private static NotificationBody buildBaseNotificationBody(long msgId, String title, String content, int level, String url) {
        NotificationBody notificationBody = new NotificationBody();
        notificationBody.setAppId("bos");
        notificationBody.setTitle(title);
        notificationBody.setContent(content);
        notificationBody.setNotificationId(msgId + "");
        notificationBody.setIconType(IconType.Info.toString());
        notificationBody.setLevel(level);
        notificationBody.setClickClassName("kd.bos.message.op.MsgNoticeClick");
        NotificationBody.ButtonInfo detailButton = new NotificationBody.ButtonInfo();
        if (StringUtils.isNotBlank(url)) {
            detailButton.setKey("detail");
            detailButton.setText(ResManager.loadKDString("查看详情", "PortalMessageUtils_0", BOS_PORTAL_PLUGIN));
            detailButton.setStyle("1");
        } else {
            detailButton.setKey("btnok");
            detailButton.setText(ResManager.loadKDString("我知道了", "PortalMessageUtils_1", BOS_PORTAL_PLUGIN));
            detailButton.setStyle("2");
        }
        notificationBody.addButtonInfo(detailButton);
        return notificationBody;
    }

    /**
     * 构建通知的内容
     *
     * @param notificationBody 通知内容
     * @return Map<String, Object>
     */
    private static Map<String, Object> buildNotificationData(NotificationBody notificationBody) {
        List<NotificationBody> msgList = new ArrayList<>();
        msgList.add(notificationBody);
        Map<String, Object> data = new HashMap<>(16);
        data.put("notification", msgList);
        return data;
    }


    /**
     * 推送消息
     *
     * @param rootPageId       根页面id
     * @param userId           用户id
     * @param notificationFormInfo 参数
     * @param data             消息体
     */
    private static void pushNotification(String rootPageId, Long userId, NotificationFormInfo notificationFormInfo, Map<String, Object> data) {
        //放入缓存
        NotificationClientCache.putNotificationFormInfo(userId + "",
                notificationFormInfo.getNotification().getNotificationId(), notificationFormInfo);
        String msg = MsgSessionUtil.buildWebSocketAction("showNotification", data);
        logger.debug(String.format("PortalMessageUtils--push userId:%s,msg:%s", userId, msg));
        PushMessage pushMessage = new PushMessage(PushMessageRange.RootPage, rootPageId, msg);
        PushMessagePublisher.sendPushMessage(pushMessage);
    }

    private static MessageInfo parseMsg(Map<String, Object> msgMap) {
        logger.debug("PortalMessageUtils--parseMsg:" + SerializationUtils.toJsonString(msgMap));
        try {
            MessageInfo msgInfo = new MessageInfo();
            Object id = msgMap.get("id");
            if (id != null) {
                msgInfo.setId(Long.parseLong(id.toString()));
            }
            Object duration = msgMap.get("duration");
            if (duration != null) {
                msgInfo.setDuration(Integer.parseInt(duration.toString()));
            }
            Object msgType = msgMap.get("msgType");
            if (msgType != null) {
                msgInfo.setMsgType(msgType.toString());
            }
            Object showType = msgMap.get(SHOW_TYPE);
            if (showType != null) {
                msgInfo.setShowType(showType.toString());
            }
            Object title = msgMap.get("title");
            if (title != null) {
                msgInfo.setTitle(title.toString());
            }
            Object content = msgMap.get("content");
            if (content != null) {
                msgInfo.setContent(content.toString());
            }
            Object url = msgMap.get("url");
            if (url != null) {
                msgInfo.setUrl(url.toString());
            }
            Object timeOut = msgMap.get("timeOut");
            if (timeOut != null) {
                msgInfo.setTimeOut(Long.parseLong(timeOut.toString()));
            }
            return msgInfo;
        } catch (Exception e) {
            logger.info("parseMsg error", e);
            return null;
        }
    }

    private static void setUrlCache(long msgId, String url) {
        String urlCache = MsgCacheUtil.getString(getUrlKey(msgId));
        if (urlCache == null) {
            logger.debug("PortalMessageUtils--msgId:" + msgId + "--url:" + url);
            MsgCacheUtil.putCache(getUrlKey(msgId), url, 1, TimeUnit.DAYS);
        }
    }

    public static FormShowParameter createFormShowParameter(String title,String message) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(MSG_NOTICE_MODAL);
        // 自定义参数组装
        Map<String, Object> map = new HashMap<>();
        map.put("message", message);
        map.put("title", title);

        fsp.setCustomParams(map);
        // 打开方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 隐藏页面标题
        fsp.setShowTitle(false);
        return fsp;
    }

}
