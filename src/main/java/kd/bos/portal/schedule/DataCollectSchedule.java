/*
 * Scheduled task that gathers records from every IDataCollectService found through ServiceLoader,
 * merges them into one list, and posts them in batches of 20 as JSON to a URL read from portal
 * properties. Each record is wrapped with the tenant id, the account id, a fixed event name and
 * the send time. A failure in one provider, one record or one post is logged or discarded so the
 * rest still go ahead; nothing is retried.
 */
package kd.bos.portal.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.datalog.service.IDataCollectService;
import kd.bos.portal.util.PortalPropertiesUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据采集
 */
public class DataCollectSchedule extends AbstractTask {

    private static Log logger = LogFactory.getLog(DataCollectSchedule.class);
    /**
     * Providers are discovered once, when the class loads, and every run iterates the same loader.
     */
    private static ServiceLoader<IDataCollectService> dataCollectServices = loadService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<Map<String, Object>> list = new ArrayList<>(8);
        for (IDataCollectService dataCollectService : dataCollectServices) {
            List<Map<String, Object>> cusData = getCusData(dataCollectService);
            // A provider that threw returns null and is skipped here.
            if (ObjectUtils.isNotEmpty(cusData)) {
                list.addAll(cusData);
            }
        }
        synchData(list);
    }

    /**
     * 同步数据
     * @param cusDataList 客户采集的数据
     */
    private void synchData(List<Map<String, Object>> cusDataList) {
        if (ObjectUtils.isEmpty(cusDataList)) {
            return;
        }
        // i is the 1-based batch number; for 45 records the batches are [0,20), [20,40) and then
        // [40,45), where 3*20 is no longer below 45, so the loop ends after that post.
        int i = 1;
        boolean isOk = true;
        int batchSize = 20;
        while (isOk) {
            List<Map<String, Object>> dataList = null;
            if (i * batchSize < cusDataList.size()) {
                dataList = subList(cusDataList, (i - 1) * batchSize, i * batchSize);
            } else {
                dataList = subList(cusDataList, (i - 1) * batchSize, cusDataList.size());
                isOk = false;
            }
            // Each batch is posted separately, so a failed post loses only its own records.
            synToDataPlatform(dataList);
            i++;
        }
    }

    private void synToDataPlatform(List<Map<String, Object>> dataList) {
        try {
            String body = wrapBody(dataList);
            Map<String, String> header = getHeader();
            String url = PortalPropertiesUtils.get("kingdee_laddercs_url");
            // The configured URL is a format template whose four placeholders get two fixed names
            // and the client credentials held by NextCloud.
            url = String.format(url,"cosmic", "server_beacon", NextCloud.CLIENT_ID, NextCloud.CLIENT_SECRET);
            String responseData = HttpClientUtils.postjson(url, header, body);
            if (StringUtils.isNotBlank(responseData)) {
                Map<String, Object> result = JSONUtils.cast(responseData, HashMap.class);
                // Only an errcode that reads as 0 counts as success; any other value logs the
                // description, and a blank response is ignored.
                if (!"0".equals(String.valueOf(result.get("errcode")))) {
                    logger.info(String.valueOf(result.get("description")));
                }
            }
        } catch (Exception e) {
            logger.info("kd.bos.portal.schedule.DataCollectSchedule.synchData",e);
        }
    }

    private List<Map<String, Object>> subList(List<Map<String, Object>> cusDataList, int start, int end) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        for (int i = start; i < end; i++) {
            list.add(cusDataList.get(i));
        }
        return list;
    }

    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>(8);
        return header;
    }

    private String wrapBody(List<Map<String, Object>> dataList) {

        JSONArray array = new JSONArray();
        dataList.forEach((Map<String, Object> map) -> {
            try {
                JSONObject json = new JSONObject();
                // Tenant and account ids come from the current request context, so the task must
                // run where that context is set.
                json.put("tenant_id",RequestContext.get().getTenantId());
                json.put("dc_id",RequestContext.get().getAccountId());
                json.put("event_name","svc_statistics_template");
                json.put("synDataTime",System.currentTimeMillis());
                json.put("cusData",new JSONObject(map));
                array.put(json);
            } catch (Exception e) {
                // A record that cannot be converted is dropped while the rest of the batch is
                // still sent.
                DisCardUtil.discard();
            }
        });

        return array.toString();
    }

    /**
     * 获取当前IDataCollectService中数据信息
     * @param dataCollectService
     * @return
     */
    private List<Map<String, Object>> getCusData(IDataCollectService dataCollectService) {
        try {
            List<Map<String, Object>> list = dataCollectService.collectBatchData();
            // When a provider has no batch data, a new list is used so its single collectData
            // result can still be added.
            if (ObjectUtils.isEmpty(list)) {
                list = new ArrayList<>(8);
            }
            Map<String, Object> data = dataCollectService.collectData();
            if (!ObjectUtils.isEmpty(data)) {
                list.add(data);
            }
            return list;
        } catch (Exception e) {
            // Any provider exception yields null, which execute treats as no data.
            DisCardUtil.discard();
        }
        return null;
    }

    private static ServiceLoader<IDataCollectService> loadService() {
        ServiceLoader<IDataCollectService> dataCollectServices = ServiceLoader.load(IDataCollectService.class);
        return dataCollectServices;
    }
}
