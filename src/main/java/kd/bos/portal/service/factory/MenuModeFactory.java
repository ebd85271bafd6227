/*
 * Chooses the navigation menu service and reads the boolean switches behind it from the cached
 * custom system parameters in group kd_svc_customerparam. The tile service is returned only when
 * tile mode is enabled and the view's main view shows the new portal form. Every other case,
 * including a null view or a missing main view, gets the app menu service.
 */
package kd.bos.portal.service.factory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.param.CustomParam;
import kd.bos.form.IFormView;
import kd.bos.portal.service.MenuModeServiceAbstract;
import kd.bos.portal.service.impl.AppMenuModeServiceImpl;
import kd.bos.portal.service.impl.TileMenuModeServiceImpl;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;

/**
 * 导航菜单模式服务创建
 */
public class MenuModeFactory {

    /**
     * 导航菜单模式服务创建
     */
    public static MenuModeServiceAbstract createMenuModeService(IFormView view) {
        if (tileMenuModeEnable() && view != null) {
            IFormView mainView = view.getMainView();
            String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
            if (mainView != null && newPortalForm.equals(mainView.getFormShowParameter().getFormId())) {
                return TileMenuModeServiceImpl.getInstance();
            }
        }
        return AppMenuModeServiceImpl.getInstance();
    }

    /**
     * 平铺导航菜单模式是否可用
     */
    public static boolean tileMenuModeEnable() {
        return getBooleanBaseParam("tile_menu_mode_enable");
    }


    public static boolean accountAndOrgVisible() {
        // Account and org visibility also requires tile mode, so it is always false while tile
        // mode is off.
        return getBooleanBaseParam("tile_menu_mode_enable") && getBooleanBaseParam("accountandorg_visible");
    }

    public static String getBaseParam(String key) {
        CustomParam customParam = new CustomParam();
        customParam.setGroupNumber("kd_svc_customerparam");
        Set<String> keys = new HashSet<>();
        keys.add(key);
        customParam.setSearchKeySet(keys);
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // Returns null when the cache yields no map or the key is absent.
        return parameterMap == null ? null : parameterMap.get(key);
    }

    private static boolean getBooleanBaseParam(String key) {
        // Only the exact string "true" counts; null, "TRUE" or "1" all read as false.
        return Boolean.TRUE.toString().equals(getBaseParam(key));
    }

}
