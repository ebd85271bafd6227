/*
 * Serves a web API call that deletes cached message-push entries for a comma-separated list of
 * data center ids. For each id, it reads the creator stored in a shared distributed cache under
 * cluster name plus id plus "_msgCreator". The push entry is removed if that creator matches the
 * current user or is missing, and it is refused otherwise. Any per-id problems are collected, and
 * the call fails with all of them or succeeds when there are none.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.instance.Instance;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessagePushDeletePlugin extends AbstractTreeListPlugin implements IBillWebApiPlugin {

    private static Log logger = LogFactory.getLog(MessagePushDeletePlugin.class);
    /**
     * The cache is static, so every instance of this plugin shares the same distributed cache
     * region.
     */
    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory()
                    .getDistributeSessionlessCache("MEASSGEPUSH",
                            new DistributeCacheHAPolicy(true, true));
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        String msgCode = (String) params.get("msgCode");
        String accountIds = (String) params.get("accountIds");
        logger.info(String.format("MessagePushDeletePlugin.doCustomService.msgCode:%s,accountIds:%s", msgCode, accountIds));

        //数据中心id
        if (StringUtils.isBlank(accountIds)) {
            return ApiResult.fail(ResManager.loadKDString("消息推送失败，数据中心参数不能为空。",
                    "MessagePushDeletePlugin_0",  "bos-portal-plugin", new Object[0]));
        }
        // Split on commas without trimming, so "1, 2" produces the id " 2" with a leading space
        // inside the cache key.
        String[] accountIdArray = accountIds.split(",");
        List<String> msgList=new ArrayList<>();
        String formatStr=ResManager.loadKDString("数据中心id：%1$s，消息推送删除失败：%2$s", "MessagePushDeletePlugin_2",
                "bos-portal-plugin", new Object[0]);
        for (String accountId : accountIdArray) {
            String creatorUser = (String) cache.get(Instance.getClusterName() + accountId +"_msgCreator");
            if (creatorUser != null && creatorUser.equals(RequestContext.get().getCurrUserId() + "")) {
                // Only the "_msgPush" entry is removed, and the "_msgCreator" entry is left in
                // place.
                cacheRemove(accountId);
            } else if (creatorUser == null) {
                // The entry is still removed when no creator is recorded, but this is reported as
                // a message, so the whole call returns a failure.
                cacheRemove(accountId);
                msgList.add(String.format(formatStr, accountId,ResManager.loadKDString("消息创建人为空。",
                        "MessagePushDeletePlugin_3", "bos-portal-plugin", new Object[0])));
            } else {
                msgList.add(String.format(formatStr, accountId,ResManager.loadKDString("只有创建人才能删除消息。",
                        "MessagePushDeletePlugin_4", "bos-portal-plugin", new Object[0])));
            }
        }
        if (msgList.isEmpty()){
            return ApiResult.success(ResManager.loadKDString("消息推送删除成功",
                    "MessagePushDeletePlugin_1", "bos-portal-plugin", new Object[0]));
        }else {
            // Messages are concatenated with no separator, one formatted message per affected id.
            return ApiResult.fail(String.join("",msgList));
        }

    }

    private void cacheRemove(String accountId) {
        cache.remove(Instance.getClusterName() + accountId +"_msgPush");
    }
}
