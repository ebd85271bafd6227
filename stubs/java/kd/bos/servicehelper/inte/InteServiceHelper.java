// Stand-in for the host platform's language service: a user's system language is the "syslang" of his
// bos_user row; the enabled languages are the "inte_enabledlang" rows ({"number", "name", "isdefault"}).
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.EnabledLang;
import kd.bos.standin.Store;

public class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static EnabledLang getSysLang(Long userId) {
        DynamicObject user = Store.byId("bos_user", userId);
        return user == null || user.getString("syslang") == null ? null : new EnabledLang(user.getString("syslang"));
    }

    public static void saveSysLang(Long userId, String langNumber) {
        DynamicObject user = new DynamicObject("bos_user");
        user.set("id", userId);
        user.set("syslang", langNumber);
        Store.save(user);
    }

    /** The enabled languages of multi-language texts: the enabled languages. */
    public static java.util.List<EnabledLang> getMultiLangEnabledLang() {
        return getEnabledLang();
    }

    /** The default language: the enabled one marked default ("zh_CN" when none is). */
    public static String getDefaultLangNumber() {
        return getEnabledLang().stream().filter(l -> Boolean.TRUE.equals(l.getIsDefault())).map(EnabledLang::getNumber).findFirst().orElse("zh_CN");
    }

    public static java.util.List<EnabledLang> getEnabledLang() {
        java.util.List<EnabledLang> langs = new java.util.ArrayList<>();
        Store.find("inte_enabledlang").forEach(l -> {
            EnabledLang lang = new EnabledLang(l.getString("number"), l.getBoolean("isdefault"));
            lang.setName(l.getString("name"));
            langs.add(lang);
        });
        return langs;
    }
}
