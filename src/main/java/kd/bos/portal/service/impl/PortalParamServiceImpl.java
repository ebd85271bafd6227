/*
 * Answers portal parameter queries from the current RequestContext and stored data. Each method
 * builds a new map or list on every call. Only the system mode goes through a cache: the public
 * parameter cache.
 */
package kd.bos.portal.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 门户参数服务
 * The current user's row, the enabled keyboard shortcuts (bos_shortcuts: number, shortcutkey,
 * operationtype), the request's environment and the system mode (public parameter sys_mode_type).
 */
public class PortalParamServiceImpl implements IPortalParamService {

    @Override
    public Map<String, Object> getPortalUserInfo() {
        // Holds the five user fields. It stays empty when no bos_user row exists for the current
        // user id.
        Map<String, Object> info = new HashMap<>(8);
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
        if (user != null) {
            // Values are copied as the entity returns them, without any conversion.
            for (String field : new String[] { "id", "number", "name", "phone", "email" }) {
                info.put(field, user.get(field));
            }
        }
        return info;
    }

    @Override
    public List<Map<String, Object>> loadShortcutsBasedata() {
        List<Map<String, Object>> shortcuts = new ArrayList<>();
        // Only shortcuts whose enable field is "1" are read. Each becomes a map of three string
        // values, and the list is empty when none match.
        for (DynamicObject shortcut : BusinessDataServiceHelper.load("bos_shortcuts", "number,shortcutkey,operationtype",
                new QFilter[] { new QFilter("enable", "=", "1") })) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("number", shortcut.getString("number"));
            map.put("shortcutkey", shortcut.getString("shortcutkey"));
            map.put("operationtype", shortcut.getString("operationtype"));
            shortcuts.add(map);
        }
        return shortcuts;
    }

    @Override
    public Map<String, Object> getSystemEnvInfo() {
        RequestContext rc = RequestContext.get();
        Map<String, Object> env = new HashMap<>(4);
        env.put("tenantId", rc.getTenantId());
        env.put("accountId", rc.getAccountId());
        // The language is sent as the name of its enum constant.
        env.put("lang", rc.getLang().name());
        return env;
    }

    @Override
    public String getSysModeType() {
        // Null when the parameter is absent; otherwise its toString value.
        Object type = SystemParamServiceHelper.loadPublicParameterFromCache("sys_mode_type");
        return type == null ? null : type.toString();
    }
}
