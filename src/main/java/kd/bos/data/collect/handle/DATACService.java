/*
 * Pushes collected event data from the database to the browsers of online users, and only on the
 * cluster node that wins the datacollect-message election. start joins the election. When this
 * node becomes master, a timer runs ScanDataCollectTask every two minutes, and the task hands its
 * work to a service thread pool. For each account in the current environment it drops expired
 * rows, loads unsent rows, groups them by project and spreads them over live web sessions in
 * messages of 20. When nothing is unsent, rows already sent are pushed again under their existing
 * group id, and every push is followed by a database update that ties the row ids to that group
 * id.
 */
package kd.bos.data.collect.handle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.data.collect.service.DataCollectionDBService;
import kd.bos.data.collect.service.ListUtils;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.util.MsgSessionUtil;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.pushservice.PushMessagePublisher;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionQuery;
import kd.bos.svc.thread.SvcTaskType;
import kd.bos.svc.thread.SvcThreadPools;
import kd.bos.util.StringUtils;

public class DATACService {
    private static Log logger = LogFactory.getLog(DATACService.class);

    /**
     * One timer thread is shared by every scan; the task only submits work to a pool, so the timer
     * thread is never held by a long scan.
     */
    private static final Timer messageScan = new Timer("datacollect-messageScanTask");
    /**
     * Keeps a repeated master notification from adding a second schedule, and lets a lost-master
     * notice cancel only after a scan was actually scheduled.
     */
    private static AtomicBoolean isStarted = new AtomicBoolean();
    private static volatile TimerTask scanTask;

    public static void start() {
        // start must be called for anything to run; nothing is scheduled until this node is told
        // it is master.
        final Elector elector = ElectFactory.getElector("datacollect-message");
        elector.registerListener(new ElectorListener() {
            @Override
            public void notifyMaster() {
                // Both the master check and the false-to-true swap must pass, so duplicate
                // notifications schedule the scan at most once.
                if (elector.isMaster() && isStarted.compareAndSet(false, true)) {
                    // The first scan runs one second after gaining mastership, then every 120000
                    // ms, that is two minutes, counted from the scheduled start times.
                    scanTask = new DATACService.ScanDataCollectTask();
                    messageScan.scheduleAtFixedRate(scanTask, 1000L, 120000L);
                }
            }
            @Override
            public void notifyLostMaster() {
                if (isStarted.compareAndSet(true, false)) {
                    // Only the scheduled task is cancelled, so the shared timer can schedule again.
                    scanTask.cancel();
                    messageScan.purge();
                }
            }
        });
        elector.start();
    }

    public static class ScanDataCollectTask extends TimerTask {
        @Override
        public void run() {
            // Each tick only queues the scan on the portal common pool and returns at once, so the
            // pool thread, not the timer, does the database and push work.
            SvcThreadPools.execute(() -> {
                List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
                accounts.forEach(account -> {
                    // 取所有已在线的用户
                    List<SessionInfo> sessionList = SessionQuery.getWebUserSessions(account.getAccountId());
                    // Accounts with no online web session are skipped, so on this tick their data
                    // is neither expired nor sent.
                    if (sessionList == null || sessionList.size() <= 0) {
                        return;
                    }
                    RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
                    // Binds this account's tenant and account ids to the pool thread for the
                    // block; sendMessage reads them back through RequestContext for dc_id and the
                    // tenant fields.
                    try (AutoCloseable ac = rc.setupThreadRequestContext()) {
                        List<DataCollectSave> batchData = new ArrayList<>(10);
                        // 获取该账套即将需要发送的数据
                        DataCollectionDBService.removeAllExpiredData(account);
                        // The same 2000 is passed as the batch size to both the unsent query and
                        // the resend query.
                        int batchNum = 2000;
                        List<DataCollectSave> dataList = DataCollectionDBService.getAllUnsentDataByBatch(account,batchNum);
                        // 没有未发送的数据时，重发已发送的数据
                        if (dataList == null || dataList.size() == 0) {
                            sendOldMessage(account,sessionList,batchNum);
                            return;
                        }
                        if (dataList == null || dataList.size() == 0) {
                            return;
                        }
                        // Grouping by project id keeps each pushed message to one project, because
                        // sendMessage writes a single project and store per message.
                        Map<String,List<DataCollectSave>> map = dataList.stream().collect(Collectors.groupingBy(DataCollectSave::getProjectId));
                        // 处理所有的数据
                        for (Map.Entry<String, List<DataCollectSave>> entry : map.entrySet()) {
                            prepareAndSend(account, sessionList, entry.getValue());
                        }
                    } catch (Exception e) {
                        // A failure for one account is only logged, and forEach carries on with
                        // the next account.
                        ExceptionLogger.log("data error", e);
                    }
                });
            }, SvcTaskType.PORTAL_COMMON_TASK);
        }

        /**
         * Sends one message per existing group id and passes that id on, so sendMessage reuses it
         * instead of generating a new one and the database update is keyed to the same group.
         */
        private void sendOldMessage(Account account, List<SessionInfo> sessionList, int i) {
            List<DataCollectSave> dataList = DataCollectionDBService.getAllSentDataByBatch(account,i);
            Map<Long,List<DataCollectSave>> map = dataList.stream().collect(Collectors.groupingBy(DataCollectSave::getGroupId));
            // j is a one-based session position: j - 1 is the list index, and j wraps back to 1
            // once it passes the session count.
            int j = 1;
            for (Map.Entry<Long, List<DataCollectSave>> entry : map.entrySet()) {
                // 用户数量
                if (j > sessionList.size()) {
                    j = 1;
                }
                sendMessage(account, entry.getValue(),sessionList.get(j - 1),entry.getKey());
                j++;
            }
        }

        /**
         * Cuts one project's rows into messages of 20 and gives each message to a session in turn;
         * these messages get fresh group ids because null is passed as the old id.
         */
        private void prepareAndSend(Account account, List<SessionInfo> sessionList, List<DataCollectSave> dataList) {
            int i = 1;
            int sessionIndex = 1;
            // 判断是否继续处理
            boolean isOk = true;
            int batchNum = 20;
            while (isOk) {
                List<DataCollectSave> needList = null;
                // Example with 45 rows: i=1 copies 20 from offset 0, i=2 copies 20 from offset 20,
                // i=3 fails the test (60 is not below 45) and copies 45-40=5 from offset 40, then
                // stops. With exactly 40 rows, i=2 already takes the else branch.
                if (i * batchNum < dataList.size()) {
                    needList = ListUtils.copyList(dataList, (i - 1) * batchNum, batchNum);
                } else {
                    needList = ListUtils.copyList(dataList, (i - 1) * batchNum, dataList.size() - (i - 1) * batchNum);
                    isOk = false;
                }
                // 获取用户数量的循环
                if (sessionIndex > sessionList.size()) {
                    sessionIndex = 1;
                }
                sendMessage(account, needList,sessionList.get(sessionIndex - 1),null);
                sessionIndex++;
                i++;
            }
        }

        /**
         * Builds one websocket action from the batch, pushes it to a single session by its global
         * session id, then records the batch's row ids under groupId. An empty batch or a null
         * session sends nothing and updates nothing.
         */
        private void sendMessage(Account account, List<DataCollectSave> needList,SessionInfo session,Long oldGroupId) {
            if (CollectionUtils.isEmpty(needList) || session == null) {
                return;
            }
            List<Long> ids = new ArrayList<>(needList.size());
            Map<String, Object> parentMap = new HashMap<>();
            // A new id is generated on every call and is replaced only when a resend passes its
            // old group id.
            Long groupId = IDService.get().genLongId();
            if (oldGroupId != null) {
                groupId = oldGroupId;
            }
            List<Map<String, Object>> dataList = new ArrayList<>(needList.size());
            String storeId = null;
            String projectId = null;
            for (DataCollectSave dataCollect : needList) {
                Map<String, Object> config = new HashMap<>();
                config.put("uid",dataCollect.getUserId());
                config.put("event_id",dataCollect.getEventId());
                // Account and tenant come from the thread's request context set up in run, not
                // from the row; tenant_code also carries the tenant id.
                config.put("dc_id",RequestContext.get().getAccountId());
                config.put("tenant_id",RequestContext.get().getTenantId());
                config.put("tenant_code",RequestContext.get().getTenantId());
                config.put("app_id",dataCollect.getAppId());
                config.put("form_id",dataCollect.getFormId());
                config.put("bill_form_id",dataCollect.getBillformId());
                config.put("event_name",dataCollect.getEventName());
                config.put("var",dataCollect.getCusData());
                // The creation time is sent as epoch milliseconds.
                config.put("time",dataCollect.getCreatTime().getTime());
                config.put("instance_number",dataCollect.getInstanceNum());
                // Project and store are taken from the first row with a non-empty project id and
                // are then fixed for the whole message.
                if (StringUtils.isEmpty(projectId)) {
                    projectId = dataCollect.getProjectId();
                    storeId = dataCollect.getStoreId();
                }
                dataList.add(config);
                ids.add(dataCollect.getId());
            }
            parentMap.put("project", projectId);
            parentMap.put("store", storeId);
            parentMap.put("groupid", groupId);
            parentMap.put("data", dataList);
            // 拼接数据发送请求
            String msg = MsgSessionUtil.buildWebSocketAction("sendKDBussinessData", parentMap);
            PushMessage pushMessage = new PushMessage(PushMessageRange.Session, session.getGloableSessionId(), msg);
            PushMessagePublisher.sendPushMessage(pushMessage);
            // 更新该批次状态
            DataCollectionDBService.handleGroupData(account,ids,groupId);
        }
    }
}
