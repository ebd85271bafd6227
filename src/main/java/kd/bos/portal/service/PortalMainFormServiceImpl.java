/*
 * Resolves which form opens as the portal main page. Both getters read the same custom system
 * parameter, and each falls back to its own built-in form id when that parameter is blank or
 * unset.
 */
package kd.bos.portal.service;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PortalMainFormServiceImpl implements IPortalMainFormService {

    @Override
    public String getOldPortalForm() {
        String portalForm = getBaseParam();
        return StringUtils.isNotBlank(portalForm) ? portalForm : "pc_main_console";
    }

    @Override
    public String getNewPortalForm() {
        String portalForm = getBaseParam();
        return StringUtils.isNotBlank(portalForm) ? portalForm : "home_page";
    }

    /**
     * Loads only the portal_main_formId key of the kd_svc_customerparam group from the parameter
     * cache. A null map yields null, which callers treat the same as a blank value.
     */
    private String getBaseParam() {
        String key = "portal_main_formId";
        CustomParam customParam = new CustomParam();
        customParam.setGroupNumber("kd_svc_customerparam");
        Set<String> keys = new HashSet<>();
        keys.add(key);
        customParam.setSearchKeySet(keys);
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        return parameterMap == null ? null : parameterMap.get(key);
    }
}
