/*
 * Shows and saves two mobile theme switches when the form opens and when its OK button is clicked.
 * The mobile theme switch lives in the T_BAS_DEFAULT_PARAMS row keyed enableMobileTheme. The
 * design theme color switch is a public system parameter. On a new form, afterCreateNewData reads
 * each switch into its form field, first creating a default when none is stored: false for the
 * table row, true for the parameter. A click writes both fields back and closes the view. Every
 * write to the table row also removes the account's cached enableMobileTheme entry from the shared
 * PORTAL_PARAMS cache.
 */
package kd.bos.portal.pluginnew;

import java.sql.ResultSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.jetbrains.annotations.NotNull;

public class UIThemeSettingPlugin extends AbstractFormPlugin{
    private static final String ENABLE_MOB_DESIGN_THEME_SYS = "enable_mob_design_theme_s";
    private static final String ENABLE_MOB_DESIGN_THEME_FORM = "enable_mob_design_theme";
    /**
     * One distributed cache region is shared by all instances and built once when the class loads;
     * this class only removes entries from it.
     */
    private static DistributeSessionlessCache cache;
    static {
        cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("PORTAL_PARAMS",
                new DistributeCacheHAPolicy(true, true));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click below runs for that button alone.
        addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initEnableMobileTheme();
        initEnableMobDesignThemeColor();
    }

    private void initEnableMobDesignThemeColor() {
        Optional<Boolean> enableOp = isEnableMobDesignThemeColor();
        // An empty Optional means no parameter is stored, so the first open saves true and shows
        // the switch as on.
        if (!enableOp.isPresent()) {
            insertMobDesignThemeSwitch();
            getModel().setValue(ENABLE_MOB_DESIGN_THEME_FORM, true);
            return;
        }
        if (enableOp.get()) {
            getModel().setValue(ENABLE_MOB_DESIGN_THEME_FORM, true);
        } else {
            getModel().setValue(ENABLE_MOB_DESIGN_THEME_FORM, false);
        }
    }

    private void insertMobDesignThemeSwitch() {
        Map<String, Object> switchMap = new HashMap<>();
        switchMap.put(ENABLE_MOB_DESIGN_THEME_SYS, true);
        SystemParamServiceHelper.savePublicParameter(switchMap);
    }

    /**
     * Returns empty when the cached public parameter is null, so callers can tell "never saved"
     * apart from an explicit false.
     */
    public Optional<Boolean> isEnableMobDesignThemeColor() {
        Boolean enable = (Boolean) SystemParamServiceHelper.loadPublicParameterFromCache(ENABLE_MOB_DESIGN_THEME_SYS);
        return Optional.ofNullable(enable);
    }

    private void initEnableMobileTheme() {
        String themeSettingSql = getMobileThemeSettingSql();
        // This first query only checks whether the row exists; ResultSet::next is true when at
        // least one row matches.
        boolean isHaveData = DB.query(DBRoute.base, themeSettingSql, ResultSet::next);
        if (!isHaveData) {
            // Seeds the row with "false" so later clicks have a row to update.
            insertData(false);
            getModel().setValue("checkboxfield", false);
            return;
        }
        // The value is read as the stored text, for example "true" or "false", and falls back to
        // "false" when no row is returned.
        String enableMobileTheme = DB.query(DBRoute.base, themeSettingSql, rs -> rs.next() ? rs.getString("fparam_value") : "false");
        getModel().setValue("checkboxfield", enableMobileTheme);
    }

    @NotNull
    private String getMobileThemeSettingSql() {
        String themeSettingSql = "select fparam_value from T_BAS_DEFAULT_PARAMS where fparam_key = 'enableMobileTheme'";
        return themeSettingSql;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        updateMobThemeSwitch();
        updateMobDesignThemeSwitch();
        getView().close();
    }

    private void updateMobThemeSwitch() {
        Boolean choose = (Boolean) getModel().getValue("checkboxfield");
        String themeSettingSql = getMobileThemeSettingSql();
        // The row is only updated, never inserted, here; when the row is missing nothing is
        // written for this switch.
        boolean isHaveData = DB.query(DBRoute.base, themeSettingSql, ResultSet::next);
        if (isHaveData) {
            updateData(choose);
        }
    }

    private void updateMobDesignThemeSwitch() {
        Boolean designTheme = (Boolean) getModel().getValue(ENABLE_MOB_DESIGN_THEME_FORM);
        Map<String, Object> switchMap = new HashMap<>();
        switchMap.put(ENABLE_MOB_DESIGN_THEME_SYS, designTheme);
        // Unlike the table switch, this parameter is always saved on click, whether or not it was
        // stored before.
        SystemParamServiceHelper.savePublicParameter(switchMap);
    }

    private void insertData(Boolean choose) {
        String insertSql = "insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values('enableMobileTheme', ?, '1');";
        // The Boolean is stored as text, so true becomes "true".
        DB.execute(DBRoute.base, insertSql, new Object[] { Boolean.toString(choose) });
        removeCache();
    }

    private void updateData(Boolean choose) {
        String updateSql = "update T_BAS_DEFAULT_PARAMS set fparam_value=? where fparam_key='enableMobileTheme';";
        DB.execute(DBRoute.base, updateSql, new Object[] { Boolean.toString(choose) });
        removeCache();
    }

    private void removeCache() {
        // The key is built per account; for account id 100 it is "enableMobileTheme_100".
        String key = "enableMobileTheme_" + RequestContext.get().getAccountId();
        cache.remove(key);
    }
}
