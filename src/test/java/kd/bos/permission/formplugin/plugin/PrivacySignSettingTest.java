/*
 * Loading bos_privacy_sign_setting copies two public parameters into the model as privacy_country
 * and privacy_org. Saving after privacy_org is set to true writes both back under the _switch keys
 * and returns "true" to the caller.
 */
package kd.bos.permission.formplugin.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Store;

class PrivacySignSettingTest {

    @Test
    void switchesShowAndSaveThePublicParameters() throws Exception {
        List<String> lines = run("form", "bos_privacy_sign_setting", "--data", "examples/privacy-sign-setting.json");
        has(lines, "[bos_privacy_sign_setting] model {\"privacy_country\":true,\"privacy_org\":false}");

        lines = run("form", "bos_privacy_sign_setting", "--data", "examples/privacy-sign-setting.json", "set:privacy_org=true", "op:save");
        // The whole public settings map is compared, so after the save it must hold exactly these
        // two keys.
        assertEquals(Map.of("privacy_country_switch", true, "privacy_org_switch", true), Store.settings("public"));
        has(lines, "[bos_privacy_sign_setting] returns \"true\"");
    }
}
