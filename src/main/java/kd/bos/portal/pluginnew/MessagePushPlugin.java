/*
 * Takes a web API request to push a portal message and stores the message and title in a
 * distributed cache for each given account, with a lifetime that lasts until the end time.
 * doCustomService first rejects non-admin callers and empty parameters. It then collects
 * missing-field errors through valid(), rejects content that fails DelTagsUtil's sensitive-word
 * check, and escapes embed, iframe and object opening tags. Next it computes one timeout with
 * getTimeOutSecond and, for each comma-separated account id, calls MessagePushUtils and then
 * putCache. Any exception in that last stage becomes a failure result carrying the exception
 * message.
 */
package kd.bos.portal.pluginnew;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.util.MessagePushUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MessagePushPlugin extends AbstractTreeListPlugin implements IBillWebApiPlugin {

	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static Log logger = LogFactory.getLog(MessagePushPlugin.class);
    private static final String BOS_MSG_PUSH = "bos_messagepushlayput";
    /**
     * One static cache region is shared by every instance of this plugin, so code that reads these
     * messages must use the same region name and key suffixes as putCache.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MEASSGEPUSH",new DistributeCacheHAPolicy(true,true));

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        //只允许管理员执行消息推送动作
        long userId = RequestContext.get().getCurrUserId();
        // A current user id of 0 skips the admin check; any other caller who is not an admin gets
        // a failure with code 500.
        if(0 != userId && !PermissionServiceHelper.isAdminUser(userId)){
            return ApiResult.fail(ResManager.loadKDString("当前用户没有操作权限。","MessagePushPlugin_10",BOS_PORTAL_PLUGIN,new Object[0]),"500");
        }
        if (CollectionUtils.isEmpty(params)) {
            return ApiResult.fail(ResManager.loadKDString("参数为空。","MessagePushPlugin_0",BOS_PORTAL_PLUGIN,new Object[0]),"500");
        }
        // 校验参数
        List<String> msgs = this.valid(params);
        // All missing-field messages are joined with commas into one failure, so the caller sees
        // every absent parameter at once.
        if (!CollectionUtils.isEmpty(msgs)) {
            return ApiResult.fail(StringUtils.join(msgs.toArray(),","),"500");
        }
        //接收参数
        String message = (String) params.get("message");
        String title = (String) params.get("title");
        //敏感词校验
        if(!((DelTagsUtil.validHtmlContent(message) && DelTagsUtil.validHtmlContent(title)))){
            return ApiResult.fail(ResManager.loadKDString("消息推送失败，内容包含安全敏感词。","MessagePushPlugin_9",BOS_PORTAL_PLUGIN,new Object[0]));
        }
        message = this.replaceIllegalTag(message);
        title = this.replaceIllegalTag(title);
        String sendTime = (String) params.get("sendTime");
        String endTime = (String) params.get("endTime");
        String msgCode = (String) params.get("msgCode");
        String accountIds = (String) params.get("accountIds");
        logger.info(String.format("MessagePushPlugin.doCustomService.msgCode:%s,message:%s,sendTime:%s,endTime:%s,accountIds:%s",msgCode,message,sendTime,endTime,accountIds));

        // String.split drops trailing empty pieces, so "1,2," yields two ids, but "1,,2" yields an
        // empty id between them.
        String[] accountIdArray = accountIds.split(",");
        try {
            // The timeout is computed once before the loop, so an unparsable date or an end time
            // before the send time aborts before any message is sent.
            long timeOutSecond = getTimeOutSecond(sendTime, endTime);
            for (String accountId : accountIdArray) {
                // The account id is not passed here, so this call runs with identical arguments
                // once per account id.
                MessagePushUtils.sendMessage(message, BOS_MSG_PUSH, title);
                putCache(accountId, timeOutSecond,message,title);
            }
            return ApiResult.success(ResManager.loadKDString("消息推送成功。","MessagePushPlugin_1",BOS_PORTAL_PLUGIN,new Object[0]));
        } catch (Exception e) {
            logger.info("消息推送出现错误：" + e.getMessage(), e);
            return ApiResult.fail(String.format(ResManager.loadKDString("消息推送失败，%s。","MessagePushPlugin_2",BOS_PORTAL_PLUGIN,new Object[0]),e.getMessage()));
        }
    }

    /**
     * 校验参数
     */
    private List<String> valid(Map<String, Object> params) {
        // Every check runs and adds its own message rather than stopping at the first missing
        // field.
        List<String> msgs = new ArrayList<>(0);
        String message = (String) params.get("message");
        String title = (String) params.get("title");
        String sendTime = (String) params.get("sendTime");
        String endTime = (String) params.get("endTime");
        String accountIds = (String) params.get("accountIds");
        try {
            if (kd.bos.util.StringUtils.isEmpty(message)) {
                msgs.add(ResManager.loadKDString("内容不能为空。","MessagePushPlugin_3",BOS_PORTAL_PLUGIN,new Object[0]));
            }
            if (kd.bos.util.StringUtils.isEmpty(title)) {
                msgs.add(ResManager.loadKDString("标题不能为空。","MessagePushPlugin_4",BOS_PORTAL_PLUGIN,new Object[0]));
            }
            if (kd.bos.util.StringUtils.isEmpty(accountIds)) {
                msgs.add(ResManager.loadKDString("数据中心参数不能为空。","MessagePushPlugin_5",BOS_PORTAL_PLUGIN,new Object[0]));
            }
            if (kd.bos.util.StringUtils.isEmpty(sendTime)) {
                msgs.add(ResManager.loadKDString("发送时间不能为空。","MessagePushPlugin_6",BOS_PORTAL_PLUGIN,new Object[0]));
            }
            if (kd.bos.util.StringUtils.isEmpty(endTime)) {
                msgs.add(ResManager.loadKDString("消息失效时间不能为空。","MessagePushPlugin_7",BOS_PORTAL_PLUGIN,new Object[0]));
            }
        } catch (Exception e) {
            logger.info("MessagePushPlugin--valid--error",e);
            msgs.add(e.getMessage());
        }
        return msgs;
    }

    /**
     * The three entries share one lifetime, so message, title and creator expire together. With
     * cluster "c1" and account "100", the message key is "c1100_msgPush".
     */
    private void putCache(String accountId, long timeOutSecond,String message,String tittle) {
        //按数据中心缓存推送消息
        cache.put(Instance.getClusterName() + accountId + "_msgPush",
                message, (int) timeOutSecond);
        cache.put(Instance.getClusterName() + accountId + "_msgTitlePush",
                tittle, (int) timeOutSecond);
        //消息缓存创建者
        cache.put(Instance.getClusterName() + accountId + "_msgCreator",
                RequestContext.get().getCurrUserId() + "", (int) timeOutSecond);
    }



    /**
     * 计算缓存消息失效秒数
     */
    private long getTimeOutSecond(String sendTime, String endTime) throws ParseException {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; both
        // times must match this pattern or parse throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.SIMPLIFIED_CHINESE);
        Date sendDate = sdf.parse(sendTime);
        Date endDate = sdf.parse(endTime);
        // This difference only checks the order of the two times; the returned lifetime is
        // measured from the current time, not from sendTime.
        long miliS = endDate.getTime() - sendDate.getTime();
        //是否早于
        if (miliS < 0) {
            throw new KDException(new ErrorCode("getTimeOutSecond error", ResManager.loadKDString("失效时间早于发送时间。","MessagePushPlugin_8",BOS_PORTAL_PLUGIN,new Object[0])),
                    new Object[0]);
        }
        // An end time one hour from now gives 3600 seconds. An end time already in the past is
        // clamped to 1 second, so the entries still expire almost at once.
        return Math.max((endDate.getTime() - System.currentTimeMillis()) / 1000, 1L);
    }


    /**
     * embed，iframe和object替换
     */
    private String replaceIllegalTag(String value){
        if(value==null){
            return value;
        }
        // Only the opening bracket of these exact lowercase tag names is escaped, so "<iframe
        // src=x>" becomes "&lt;iframe src=x>" and the rest of the text is kept.
        value = value.replaceAll("<embed", "&lt;embed");
        value = value.replaceAll("<iframe", "&lt;iframe");
        value = value.replaceAll("<object", "&lt;object");
        return value;
    }
}
