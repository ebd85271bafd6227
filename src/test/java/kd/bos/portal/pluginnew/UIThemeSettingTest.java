/*
 * Tests the mobile theme setting form: on first open it writes the stored switch, and on OK it
 * saves the switches and clears the cached value. The first test opens the form through `Host` and
 * steps it by hand so that it can check the database, settings and cache between steps. The second
 * test opens it with stored values and checks its model.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Host;
import kd.bos.standin.MemoryCache;
import kd.bos.standin.Out;
import kd.bos.standin.Store;

class UIThemeSettingTest {
    /**
     * Returns the stored `enableMobileTheme` value, or null when no row exists.
     */
    private static String storedSwitch() {
        return DB.query(DBRoute.base, "select fparam_value from T_BAS_DEFAULT_PARAMS where fparam_key = 'enableMobileTheme'",
                rs -> rs.next() ? rs.getString(1) : null);
    }

    @Test
    void firstOpenSeedsFalseAndOkStoresTheSwitches() {
        // The reset comes before the cache entry is set, so the entry survives into the open.
        Host.reset();
        MemoryCache.region("PORTAL_PARAMS").put("enableMobileTheme_100", "false");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_uitheme_setting");
        // Opening with no stored row writes "false".
        Host.open(fsp, null);
        assertEquals("false", storedSwitch());
        // The switch is set and OK is clicked, in that order; the stored value changes only on OK.
        Host.step("set:checkboxfield=true");
        Host.step("click:btnok");
        assertEquals("true", storedSwitch());
        assertEquals(true, Store.settings("public").get("enable_mob_design_theme_s"));
        // Saving removes the cached value for data centre 100, so later reads go back to the
        // database.
        assertNull(MemoryCache.region("PORTAL_PARAMS").get("enableMobileTheme_100"));
        has(Out.lines(), "[bos_uitheme_setting] closed");
    }

    @Test
    void storedSwitchesShowOnOpen() throws Exception {
        List<String> lines = run("form", "bos_uitheme_setting", "--sql", "examples/uitheme.sql", "--data", "examples/uitheme.json");
        // The switch comes from the SQL file, and the design-theme field from the data file.
        has(lines, "[bos_uitheme_setting] model {\"checkboxfield\":true,\"enable_mob_design_theme\":false}");
    }
}
