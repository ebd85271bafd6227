/*
 * Fills in the personal-centre hooks of its base class: which portal the form belongs to, the
 * theme list with its selection, saving a picked theme, and hiding the user-centre entry. The
 * portal is told apart only by the form id of the shown form. That same answer decides which
 * control userCenterDisplay hides.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.common.PersonalSettingAbstract;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 个人中心：旧门户的个人信息侧滑面板（bos_portal_personalinfo）与新门户的个人中心（bos_portal_personalcenter）
 */
public class PersonalSettingPlugin extends PersonalSettingAbstract {

    private static final String NEW_PORTAL_FORM = "bos_portal_personalcenter";
    /**
     * Custom control that receives the theme list; on a form without it, initTheme does nothing.
     */
    private static final String THEME_CONTROL = "themecustomcontrol";
    /**
     * 用户参数配置中保存用户所选主题编码的属性
     */
    private static final String THEME = "theme";

    @Override
    public boolean isNewPortal() {
        return NEW_PORTAL_FORM.equals(getView().getFormShowParameter().getFormId());
    }

    /**
     * Lists the enabled themes in the theme control; the user's chosen one is selected, else the default one.
     */
    @Override
    public void initTheme(DynamicObject[] themes) {
        CustomControl control = getControl(THEME_CONTROL);
        if (control == null) {
            return;
        }
        // Loads only the theme property of the current user's parameter row; a user with no row
        // has no chosen theme.
        DynamicObject userConfig = BusinessDataServiceHelper.loadSingle("bos_user_params_config", THEME,
                new QFilter[]{new QFilter("userid", "=", RequestContext.get().getCurrUserId())});
        String chosen = userConfig == null ? null : userConfig.getString(THEME);
        List<Map<String, Object>> items = new ArrayList<>(themes.length);
        for (DynamicObject theme : themes) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("id", theme.getString(NUMBER));
            item.put("text", theme.getString("name"));
            item.put(COLOR, theme.getString(COLOR));
            // With no choice, each theme's default flag marks the selection. Otherwise only the
            // theme whose number equals the choice is selected, so a choice that matches no listed
            // theme leaves nothing selected.
            item.put("isSelected", StringUtils.isBlank(chosen) ? theme.getBoolean(ISDEFAULT) : chosen.equals(theme.getString(NUMBER)));
            items.add(item);
        }
        control.setData(items);
    }

    /**
     * Saves the theme the user picked ({"key": theme number}) and has the client switch to it.
     */
    @Override
    public void switchTheme(String themeArgs) {
        if (StringUtils.isBlank(themeArgs)) {
            return;
        }
        // A blank argument, or JSON without a key entry, returns without saving anything.
        Map<String, Object> map = SerializationUtils.fromJsonString(themeArgs, Map.class);
        if (map.get("key") == null) {
            return;
        }
        // The choice is saved first, then sent to the client as a switchTheme action carrying the
        // same number.
        NewPortalUtils.saveCommonSetting(THEME, map.get("key").toString());
        getView().getService(IClientViewProxy.class).addAction("switchTheme", map.get("key").toString());
    }

    /**
     * The portal has no user centre of its own, so its entry is hidden.
     */
    @Override
    public void userCenterDisplay() {
        // The new portal hides BTN_USERCENTER; the old one hides servicepanel.
        getView().setVisible(Boolean.FALSE, isNewPortal() ? BTN_USERCENTER : "servicepanel");
    }
}
