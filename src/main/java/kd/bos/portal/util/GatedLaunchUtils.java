/*
 * Pushes gray-release settings for apps to the MC service. updateGrayAppUserInfo picks a payload
 * builder by operation type. SAVE reloads the first gated_launch_user_app record and sends its app
 * ids, version group, product number and user ids. Other operations send one entry per record,
 * reloading them except for DELETE, and include users only for ENABLE. The account id goes into
 * the body as accountId and again as datacenterId, and the body is posted through MCApiUtil with
 * headers from genMCHeaders. getGrayAppGroup queries the current cluster's gray app group with the
 * same headers.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.param.constant.OperationTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class GatedLaunchUtils {
    private static Log log = LogFactory.getLog(GatedLaunchUtils.class);


    /**
     * Any exception, including a KDException from the MC call, is rethrown as a new KDException
     * carrying only the message. Nothing is sent when the builder returns null.
     */
    public static void updateGrayAppUserInfo(DynamicObject[] dynamicObjects, OperationTypeEnum operationTypeEnum){

        try{
        Map<String,Object> resultMap;
        // 新增逻辑
        if(operationTypeEnum == OperationTypeEnum.SAVE){
            resultMap = getAddMap(dynamicObjects);
        }else {
            resultMap = getBatchOperationMap(dynamicObjects, operationTypeEnum);
        }

        if (resultMap!= null){

            invokeUpgradeGrayStrategy(resultMap);
        }
        }catch (Exception e){
            throw new KDException(e.getMessage());
        }
    }

    /**
     * Reloads the passed records by primary key but uses only the first loaded one. If nothing
     * loads, indexing [0] throws, and updateGrayAppUserInfo wraps that exception. User ids come
     * from each "user" entry's user (fbasedataid), and null or empty ids are skipped. "users" is left out
     * when no ids remain.
     */
    private static Map<String, Object> getAddMap(DynamicObject[] dynamicObjects) {
        Map<String, Object> resultMap = new HashMap<>(16);
        if(dynamicObjects == null || dynamicObjects.length <= 0) {
            return null;
        }else {
            List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            DynamicObject[] gateLaunchObjects = GatedLaunchUtils.loadGateLaunch(ids);
            DynamicObject dynamicObject = gateLaunchObjects[0];

            String appIds = dynamicObject.getString("appids");
            String appGroup=dynamicObject.getString("version");
            String prodNum = dynamicObject.getString("displayprod");
            DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) dynamicObject.get("user");

            List<String> userIds = new ArrayList<>(10);
            if(userDynamicObjects!=null && userDynamicObjects.size()>0){
                for(DynamicObject userDynamicObject: userDynamicObjects){
                    String userId = userDynamicObject.get("fbasedataid_id")==null?null:userDynamicObject.get("fbasedataid_id").toString();
                    if(StringUtils.isNotEmpty(userId)) {
                        userIds.add(userId);
                    }
                }
            }

            String accountid = RequestContext.get().getAccountId();
            resultMap.put("accountId", accountid);

            List<Map<String, Object>> dataMapList = new ArrayList<>();
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("appIds", appIds);
            dataMap.put("appGroup", appGroup);
            dataMap.put("prodNum", prodNum);
            if (!userIds.isEmpty()) {
                dataMap.put("users", userIds);
            }
            dataMapList.add(dataMap);

            resultMap.put("data", dataMapList);
            return resultMap;

        }
    }
    /**
     * DELETE uses the passed objects as they are, while every other operation reloads them by id.
     * Returns null when the input or the loaded array is empty. accountId is rewritten with the
     * same value on every loop pass.
     */
    private static Map<String, Object> getBatchOperationMap(DynamicObject[] dynamicObjects,
                                                            OperationTypeEnum operationTypeEnum) {
        Map<String, Object> resultMap = new HashMap<>(16);
        if (dynamicObjects == null || dynamicObjects.length <= 0) {
            return null;
        } else {
            DynamicObject[] grayApps = null;
            // Comparing enum names here gives the same result as comparing the constants.
            if (operationTypeEnum.name().equals(OperationTypeEnum.DELETE.name())) {
                grayApps = dynamicObjects;
            } else {
                List<Object> ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).collect(Collectors.toList());
                grayApps = loadGateLaunch(ids);
            }

            if (grayApps == null || grayApps.length <= 0) {
                return null;
            } else {
                List<Map<String, Object>> dataMapList = new ArrayList<>(grayApps.length);
                for (DynamicObject grayApp : grayApps) {
                    String appIds = grayApp.getString("appids");
                    String appGroup = grayApp.getString("version");
                    String prodNum = grayApp.getString("displayprod");
                    String accountid = RequestContext.get().getAccountId();
                    resultMap.put("accountId", accountid);

                    Map<String, Object> dataMap = new HashMap<>(16);
                    dataMap.put("appIds", appIds);
                    dataMap.put("appGroup", appGroup);
                    dataMap.put("prodNum", prodNum);
                    if (operationTypeEnum.name().equals(OperationTypeEnum.ENABLE.name())) {
                        DynamicObjectCollection userDynamicObjects = (DynamicObjectCollection) grayApp.get("user");
                        List<String> userIds = new ArrayList<>(10);
                        if (userDynamicObjects != null && userDynamicObjects.size() > 0) {
                            for (DynamicObject userDynamicObject : userDynamicObjects) {
                                // The id comes from the long field "fbasedataid_id".
                                // String.valueOf of a long is never empty, so the check below
                                // always passes.
                                String userId = String.valueOf(userDynamicObject.getLong("fbasedataid_id"));
                                if (StringUtils.isNotEmpty(userId)) {
                                    userIds.add(userId);
                                }
                            }
                            if (!userIds.isEmpty()) {
                                dataMap.put("users", userIds);
                            }
                        }
                    }
                    dataMapList.add(dataMap);
                }
                resultMap.put("data", dataMapList);
                return resultMap;
            }
        }
    }
    /**
     * Loads the records whose id is in the given list, reading only the fields from
     * getSelectedFields.
     */
    public static DynamicObject[] loadGateLaunch(List<Object> ids) {
        return BusinessDataServiceHelper.load("gated_launch_user_app", getSelectedFields(),
                new QFilter[]{new QFilter("id", "in",ids)});

    }
    private static String getSelectedFields() {
        return "id,appids,displayprod,version,user,enable";
    }

    /**
     * Headers stay empty when MC auth login is enabled. Otherwise they carry api=true and an
     * access token fetched on every call.
     */
    static Map<String, String> genMCHeaders() {
        Map<String, String> headers = new HashMap<>(4);

        boolean isMCAuthLogin = MCApiUtil.enableMcAuthLogin();

        if (!isMCAuthLogin) {
            String token = getMCToken();
            headers.put("api", "true");
            headers.put("accessToken", token);
        }
        return headers;
    }

    /**
     * Posts {"accountId":""} as JSON to the mc.server.url property plus "/api/upgradeLogin.do". It
     * requires state "success", then reads access_token from the JSON string held in "data".
     */
    private static String getMCToken() {
        String mcUrl = System.getProperty("mc.server.url");
        String api = mcUrl + "/api/upgradeLogin.do";
        Map<String, Object> body = new HashMap<>();
        body.put("accountId", "");
        String resp = "";
        try {
            resp = HttpClientUtils.postjson(api, null, JSON.toJSONString(body));
            JSONObject json = JSON.parseObject(resp);
            String state = json.getString("state");
            if (!"success".equals(state)) {
                throw new IOException(String.format("%s", json.getString("errorMsg")));
            }
            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        }catch (IOException e){
            log.error("getMCToken error, resp: {}", resp, e);
            throw new KDException(e.getMessage());
        }
    }

    /**
     * Mutates the caller's map by adding datacenterId, which is the same account id already stored
     * as accountId.
     */
    private static void invokeUpgradeGrayStrategy(Map<String, Object> body) {
        Map<String, String> headers = genMCHeaders();
        String accountId = RequestContext.get().getAccountId();
        body.put("datacenterId", accountId);
        MCApiUtil.getMCAPIInfo("/kapi/app/mc/upgradeGrayStrategy", true, headers, body);
    }
    /**
     * Sends the cluster name as "clusterNumber" and returns MCApiUtil's result unchanged. A
     * KDException is logged and rethrown as is.
     */
    public static Object getGrayAppGroup() throws KDException {
        try {
            String clusterName = Instance.getClusterName();
            Map<String, Object> map = new HashMap(2);
            map.put("clusterNumber", clusterName);
            return MCApiUtil.getMCAPIInfo("/kapi/app/mc/getGrayAppGroup", true, GatedLaunchUtils.genMCHeaders(), map);
        } catch (KDException e) {
            log.info("getGrayAppGroup error:", e);
            throw e;
        }
    }

}
