// Stand-in for the host platform's app metadata: an app is its "bos_devportal_bizapp" row, found by number or
// id ({"id", "number", "name", "bizcloud": {cloud row}, "homenum", "opentype", "alluserapp", ...}); its menus
// are the row's "menus" entry ({"id", "parentid", "name", "formid", "menutype", "paramtype", "params",
// "opentype", "permission", "seq", "data", "linkurl", "navivector", "shortcuticon", "description"}).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    private static DynamicObject app(String numberOrId) {
        List<DynamicObject> apps = Store.find("bos_devportal_bizapp", new QFilter("number", "=", numberOrId));
        if (apps.isEmpty()) {
            apps = Store.find("bos_devportal_bizapp", new QFilter("id", "=", numberOrId));
        }
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** The app of this number or id; null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = appNumber == null ? null : app(appNumber);
        return app == null ? null : new AppInfo(app);
    }

    /** Every app, keyed by number. */
    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> all = new LinkedHashMap<>();
        Store.find("bos_devportal_bizapp").forEach(app -> all.put(app.getString("number"), new AppInfo(app)));
        return all;
    }

    public static String getAppNumberById(String appId) {
        AppInfo app = getAppInfo(appId);
        return app == null ? null : app.getNumber();
    }

    /** The menus of the app of this number or id, in entry order; empty for an unknown app. */
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appId) {
        DynamicObject app = appId == null ? null : app(appId);
        List<AppMenuInfo> menus = new ArrayList<>();
        if (app != null) {
            app.getDynamicObjectCollection("menus").forEach(m -> menus.add(menu(app, m)));
        }
        return menus;
    }

    /** Every app's menus, keyed by app number. */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> all = new LinkedHashMap<>();
        Store.find("bos_devportal_bizapp").forEach(app -> all.put(app.getString("number"), getAppMenusInfoByAppId(app.getString("number"))));
        return all;
    }

    /** One menu of an app; null when the app or menu is unknown. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return getAppMenusInfoByAppId(appId).stream().filter(m -> m.getId().equals(menuId)).findFirst().orElse(null);
    }

    private static AppMenuInfo menu(DynamicObject app, DynamicObject m) {
        AppMenuInfo menu = new AppMenuInfo();
        menu.setId(m.getString("id"));
        menu.setAppId(new AppInfo(app).getAppId());
        menu.setParentId(m.getString("parentid"));
        Object name = m.get("name");
        menu.setName(name == null ? null : name instanceof LocaleString ? (LocaleString) name : new LocaleString(Values.toStr(name)));
        menu.setFormId(m.getString("formid"));
        menu.setEntityNumber(m.getString("formid"));
        if (m.get("menutype") != null) {
            menu.setMenuType(m.getString("menutype"));
        }
        menu.setParamType(m.getString("paramtype"));
        menu.setParams(m.getString("params"));
        menu.setOpenType(m.getString("opentype"));
        menu.setPermission(m.getString("permission"));
        menu.setSeq(m.get("seq") == null ? 0 : (short) m.getInt("seq"));
        menu.setData(m.getString("data"));
        menu.setLinkUrl(m.getString("linkurl"));
        menu.setNaviVector(m.getString("navivector"));
        menu.setShortcutIcon(m.getString("shortcuticon"));
        Object description = m.get("description");
        menu.setDescription(description == null ? null : description instanceof LocaleString ? (LocaleString) description : new LocaleString(Values.toStr(description)));
        return menu;
    }
}
