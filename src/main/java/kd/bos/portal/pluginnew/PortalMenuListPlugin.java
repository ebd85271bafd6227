/*
 * Sets up the shared marked-menu panel for the old portal. It reports itself as not new, names the
 * form used to edit marks, and takes the usable clouds and apps from PortalUsableFuncUtil for the
 * current view.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;

import kd.bos.portal.pluginnew.common.MyMarksAbstract;
import kd.bos.portal.util.PortalUsableFuncUtil;

/**
 * 常用功能（用户标记的菜单）侧滑面板，旧门户
 */
public class PortalMenuListPlugin extends MyMarksAbstract {

    /**
     * 设置常用功能的表单
     */
    private static final String SET_MARKS_FORM = "portal_setusermarkedmenu";

    @Override
    public boolean isNewPortal() {
        return false;
    }

    @Override
    public String getSetMarksFormId() {
        return SET_MARKS_FORM;
    }

    /**
     * The clouds and apps the current user may use.
     */
    @Override
    public JSONArray getHasPerApps() {
        return new PortalUsableFuncUtil(getView()).getUserHasPerApp();
    }
}
