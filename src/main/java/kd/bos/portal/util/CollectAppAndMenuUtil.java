/*
 * Runnable that records one use of an app. When the operation info has type "app", it looks up the
 * usage row for that app id in bos_smc_appuseddetails and either creates it with a count of 1 or
 * increments its count. It then stamps the current date and stores a usage frequency computed
 * against the counts of all rows. The constructor only captures the context and operation JSON.
 * All database reads and saves happen when run executes, and nothing happens when the operation
 * info is null.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class CollectAppAndMenuUtil implements Runnable {
    public static final String BOS_SMC_APPUSEDDETAILS = "bos_smc_appuseddetails";
    public static final String SUMTIMES = "sumtimes";
    private Log logger = LogFactory.getLog(CollectAppAndMenuUtil.class);
    private RequestContext requestContext = null;
    private JSONObject operateInfo = null;

    public CollectAppAndMenuUtil(RequestContext requestContext, JSONObject operateInfo) {
        this.requestContext = requestContext;
        this.operateInfo = operateInfo;
    }

    @Override
    public void run() {
        if (operateInfo != null) {
            manageUserOperate();
        }
    }


    private void manageUserOperate() {
        String type = operateInfo.getString("type");
        // Missing types and any type other than "app" are ignored.
        if (type != null && "app".equals(type)){
            //记录应用的使用次数
            this.recordAppUsedDetails();
        }
    }

    private void recordAppUsedDetails() {
        String appId = operateInfo.getString("id");
        String appName = operateInfo.getString("name");
        QFilter[] filter = new QFilter[]{new QFilter("bizappid", "=", appId)};
        String selectFields = "id, bizappid, bizappname, sumtimes, lastdate, usefrequency";
        // Rows are matched by bizappid. If several match, only the first is changed, but the whole
        // loaded array is saved.
        DynamicObject[] appDetailsObjects = BusinessDataServiceHelper.load(BOS_SMC_APPUSEDDETAILS, selectFields, filter);
        if (appDetailsObjects == null || appDetailsObjects.length == 0) {
            //初次记录使用情况
            DynamicObject adObject = BusinessDataServiceHelper.newDynamicObject(BOS_SMC_APPUSEDDETAILS);
            adObject.set("bizappid", appId);
            adObject.set("bizappname", appName);
            adObject.set("sumtimes", 1);
            adObject.set("lastdate", new Date());
            // The new row is not saved yet, so the total is the existing counts plus 1. Example:
            // existing rows summing to 9 give 1/10 = 0.1.
            adObject.set("usefrequency", getUseFrequency(1));

            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_APPUSEDDETAILS);
            BusinessDataServiceHelper.save(met, new DynamicObject[]{adObject});
        } else {
            //不是第一次记录
            DynamicObject adObject = appDetailsObjects[0];
            int sumTimes = adObject.getInt("sumtimes");
            adObject.set("lastdate", new Date());
            adObject.set("sumtimes", sumTimes + 1);
            // getUseFrequency still reads the old stored count, so its +1 matches this increment.
            // Example: this app at 4 and others at 5 gives a stored total of 9, plus 1 makes 10,
            // and the frequency is 5/10 = 0.5.
            adObject.set("usefrequency", getUseFrequency(sumTimes + 1));

            MainEntityType met = EntityMetadataCache.getDataEntityType(BOS_SMC_APPUSEDDETAILS);
            BusinessDataServiceHelper.save(met, appDetailsObjects);
        }
    }

    private float getUseFrequency(int clickCount) {
        float frequency = 0;
        // share of this app's clicks in all recorded clicks, counting the current one
        DynamicObjectCollection objects = QueryServiceHelper.query(BOS_SMC_APPUSEDDETAILS, "id, sumtimes", null);
        int allClick = 0;
        int weight = 1;
        if (CollectionUtils.isNotEmpty(objects)) {
            for (DynamicObject object : objects) {
                allClick += weight * object.getInt("sumtimes");
            }
        }
        // Adds the click being recorded, which is not yet in storage; weight is always 1, so this
        // is a plain sum.
        allClick += weight * 1;
        // Adding 0f forces float division; allClick is at least 1 here, so there is no division by
        // zero.
        frequency = (clickCount + 0f) / allClick;
        return frequency;
    }
}
