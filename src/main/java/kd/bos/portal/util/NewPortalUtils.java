/*
 * Stores per-user settings in the user-params entity and switches the browser between the new and
 * old portal. refreshPortal first saves the "usenewportal" flag through saveCommonSetting, which
 * for that property also clears cached portal settings, then tells the client to open the chosen
 * portal form. saveConfig merges one key into a JSON map kept in the "config" field, and
 * getPersonConfig reads one key back from a cached copy of that record. Every method acts on the
 * current request's user.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.NewPortalService;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * Module : BOS
 * <p>
 * 新首页/旧首页工具类
 *
 */
public class NewPortalUtils {

    /**
     * Failures are swallowed by the methods below and only written here at info level.
     */
    private static final Log logger = LogFactory.getLog(NewPortalUtils.class);

    /**
     * Records of this entity are looked up by their "userid" field.
     */
    private static final String BOS_USER_PARAMS_CONFIG = "bos_user_params_config";

    /**
     * 刷新首页
     *
     * @param view               视图
     * @param isSupportNewPortal 为true时使用新首页
     */
    public static void refreshPortal(IFormView view, boolean isSupportNewPortal) {

        // Save errors are logged, not thrown, so the client still gets the new URL even if the
        // flag was not stored.
        saveCommonSetting("usenewportal", isSupportNewPortal);

        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String, String> mpURL = new HashMap<>(2);
        RequestContext context = RequestContext.get();
        String url = context.getClientFullContextPath();
        String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
        String oldPortalForm = PortalMainFormServiceHelper.getOldPortalForm();

        // With context path "/app" and new portal form "X", the result is "/app?formId=X".
        if (isSupportNewPortal) {
            url += ("?formId=" + newPortalForm);
        } else {
            url += ("?formId=" + oldPortalForm);
        }

        mpURL.put("url", url);
        mpURL.put("openStyle", "0");
        // Sends an openUrl action to the client carrying the built URL.
        proxy.addAction("openUrl", mpURL);
    }

    /**
     * Evicts the user's cached portal settings and the message center's personal top-IDs cache so
     * the switched portal does not show stale data; called only after a successful save of
     * "usenewportal".
     */
    private static void removeCache() {
        RequestContext rc = RequestContext.get();
        Long userId = rc.getCurrUserId();
        ParameterService.removeNewPortalSetting(rc.getAccountId(), "newportal", userId + "");

        NewPortalService.removeNewPortalSetting(rc.getAccountId(), "newportalconfig", userId + "");

        IMessageCenterService messageCenterService = (IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class);
        messageCenterService.clearMsgPersonalTopIdsCache(userId);
    }

    /**
     * 保存用户通用设置
     *
     * @param propertyName 属性名称
     * @param value        属性值
     */
    public static void saveCommonSetting(String propertyName, Object value) {
        // A null value stores nothing and creates no record.
        if (value == null) {
            return;
        }

        RequestContext rc = RequestContext.get();
        Long userId = rc.getCurrUserId();
        QFilter filter = new QFilter("userid", "=", userId);
        // Loads only the requested field; when no record matches, a new one is built with the
        // current userid.
        DynamicObject userConfig = BusinessDataServiceHelper.loadSingle(BOS_USER_PARAMS_CONFIG, propertyName,
                new QFilter[]{filter});
        if (userConfig == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BOS_USER_PARAMS_CONFIG);
            userConfig = new DynamicObject(dt);
            userConfig.set("userid", userId);
            userConfig.set(propertyName, value);
        } else {
            userConfig.set(propertyName, value);
        }
        try {

            // If save throws, removeCache is skipped and the caller gets no sign of the failure.
            SaveServiceHelper.save(new DynamicObject[]{userConfig});
            if ("usenewportal".equals(propertyName)) {
                removeCache();
            }
        } catch (Exception e) {

            logger.info("NewPortalUtils--saveUserConfig--error", e);
        }

    }

    public static void saveConfig(String propertyName, String value) {

        if (value == null) {
            return;
        }

        RequestContext rc = RequestContext.get();
        Long userId = rc.getCurrUserId();
        QFilter filter = new QFilter("userid", "=", userId);
        // Only the "config" field is loaded, since the other fields are not touched here.
        DynamicObject userConfig = BusinessDataServiceHelper.loadSingle(BOS_USER_PARAMS_CONFIG, "config",
                new QFilter[]{filter});
        if (userConfig == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BOS_USER_PARAMS_CONFIG);
            userConfig = new DynamicObject(dt);
            userConfig.set("userid", userId);
            // A new record starts with just this key, so ("a","1") is stored as {"a":"1"}.
            Map<String, String> configMap = new HashMap<>(2);
            configMap.put(propertyName, value);
            String config = SerializationUtils.toJsonString(configMap);
            userConfig.set("config", config);
        } else {
            String config = userConfig.getString("config");
            Map<String, String> configMap;
            // A blank stored config counts as an empty map; otherwise existing keys are kept and
            // only propertyName is overwritten, so {"a":"1"} plus ("b","2") becomes
            // {"a":"1","b":"2"}.
            if (StringUtils.isBlank(config)) {
                configMap = new HashMap<>(2);
            } else {
                configMap = SerializationUtils.fromJsonString(config, Map.class);
            }
            configMap.put(propertyName, value);
            userConfig.set("config", SerializationUtils.toJsonString(configMap));
        }
        try {
            SaveServiceHelper.save(new DynamicObject[]{userConfig});

        } catch (Exception e) {

            logger.info("NewPortalUtils--saveConfig--error", e);
        }
    }

    public static Map<String, Object> getPersonConfig(String propertyName) {

        try {
            Long userId = RequestContext.get().getCurrUserId();
            QFilter filter = new QFilter("userid", "=", userId);
            // Read through the cache, unlike the savers; a missing record leaves userConfig null,
            // and the resulting exception ends in an empty map.
            DynamicObject userConfig = BusinessDataServiceHelper.loadSingleFromCache(BOS_USER_PARAMS_CONFIG,
                    new QFilter[]{filter});

            boolean tableallenable = userConfig.getBoolean("tableallenable");
            // The stored config is consulted only when "tableallenable" is true; otherwise an
            // empty map is returned.
            if (tableallenable) {
                String config = userConfig.getString("config");
                if (StringUtils.isEmpty(config)) {
                    return new HashMap<>(0);
                }

                Map<String, String> configMap = SerializationUtils.fromJsonString(config, Map.class);
                // The result always holds propertyName, mapped to null when the key is absent.
                String value = configMap.get(propertyName);
                Map<String, Object> map = new HashMap<>(2);
                map.put(propertyName, value);
                return map;
            }

        } catch (Exception e) {
            logger.info("getPersonConfig error", e);
        }

        return new HashMap<>(0);

    }

}
