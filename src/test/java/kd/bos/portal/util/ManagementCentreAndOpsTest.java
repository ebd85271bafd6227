/*
 * Drives portal utility APIs through the runner in api mode and compares the printed lines. The
 * APIs covered are saving and reading management-centre data, sending gray-release strategies for
 * app groups, and the ops sign-in. Each call passes the method's arguments as a JSON array, plus
 * data, management-centre and SQL files and the user id.
 */
package kd.bos.portal.util;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ManagementCentreAndOpsTest {
    private static final String GATED = "kd.bos.portal.util.GatedLaunchUtils";
    private static final String OPS = "kd.bos.portal.util.CloudLadderSkipUtils";

    @Test
    void managementCentreDataIsKeptPerTenant() throws Exception {
        // Saving prints the region key with the tenant id "standin" in front.
        has(run("api", "kd.bos.portal.util.LoginMCServiceUtil", "saveMcData", "[\"_tenant_login_config_files_\", \"[]\"]", "--user", "2"),
                "mc data standin/_tenant_login_config_files_ = []");
        // Reading another key comes back as a JSON string built from webdev.json, with the file
        // url under the tenant's bos_tenant_webdevelop path.
        has(run("api", "kd.bos.portal.util.LoginMCServiceUtil", "getMcData", "\"_tenant_globalcss_config_files_\"", "--data", "examples/webdev.json", "--user", "2"),
                "result: \"[{\\\"name\\\":\\\"theme.zip\\\",\\\"uid\\\":\\\"u0\\\",\\\"url\\\":\\\"standin/bos/bos_tenant_webdevelop/u0/theme.zip\\\",\\\"time\\\":\\\"1765000000000\\\"}]\"");
    }

    /**
     * Every gray call posts the same key "gated_launch_user_app:71,72" as user 2 and differs only
     * in the operation name (SAVE, ENABLE, DELETE).
     */
    static List<String> gray(String operation) throws Exception {
        return run("api", GATED, "updateGrayAppUserInfo", "[\"gated_launch_user_app:71,72\", \"" + operation + "\"]", "--data", "examples/gated-launch.json",
                "--mc", "examples/mc.json", "--user", "2");
    }

    @Test
    void grayReleaseSendsTheAppsAndTheirUsersToTheManagementCentre() throws Exception {
        has(gray("SAVE"), "management centre gray strategy: {\"accountId\":\"100\",\"data\":[{\"prodNum\":\"cosmic\",\"appIds\":\"app_gl,app_ar\","
                + "\"appGroup\":\"gray_v1\",\"users\":[\"5\",\"6\"]}],\"datacenterId\":\"100\"}");
        // ENABLE sends a second entry, gray_v2 with app_hr and no users list, that SAVE did not
        // send.
        has(gray("ENABLE"), "management centre gray strategy: {\"accountId\":\"100\",\"data\":[{\"prodNum\":\"cosmic\",\"appIds\":\"app_gl,app_ar\","
                + "\"appGroup\":\"gray_v1\",\"users\":[\"5\",\"6\"]},{\"prodNum\":\"cosmic\",\"appIds\":\"app_hr\",\"appGroup\":\"gray_v2\"}],\"datacenterId\":\"100\"}");
        // After DELETE no printed line contains "users" at all.
        hasNo(gray("DELETE"), "users");
        // The group list comes from mc.json alone, with no --data file.
        has(run("api", GATED, "getGrayAppGroup", "[]", "--mc", "examples/mc.json", "--user", "2"),
                "result: [{\"number\":\"gray_v1\",\"name\":\"灰度一组\",\"apps\":[\"app_gl\",\"app_ar\"]},{\"number\":\"gray_v2\",\"name\":\"灰度二组\",\"apps\":[\"app_hr\"]}]");
    }

    @Test
    void opsSignInIsSignedWithTheSharedSecretAndNeedsAPhone() throws Exception {
        List<String> lines = run("api", OPS, "cloudLadderAuth", "[]", "--data", "examples/ops.json", "--sql", "examples/ops.sql", "--ops", "--user", "2");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("OPS received /ops/boss/open/auth: {\"code\":\"PI-2026-0001\",\"phone\":\"13800138000\"")),
                String.join("\n", lines));
        // The token is matched as 16 hex digits, not as an exact value.
        assertTrue(lines.stream().anyMatch(l -> l.matches("result: \\{\"data\":\\{\"phone\":\"13800138000\",\"token\":\"[0-9a-f]{16}\"},\"success\":true}")),
                String.join("\n", lines));

        // Without the --sql file the call gives null.
        has(run("api", OPS, "cloudLadderAuth", "[]", "--data", "examples/ops.json", "--ops", "--user", "2"), "result: null");
        // User 3 has the same SQL file but also gets null, and no request reaches the ops service.
        lines = run("api", OPS, "cloudLadderAuth", "[]", "--data", "examples/ops.json", "--sql", "examples/ops.sql", "--ops", "--user", "3");
        has(lines, "result: null");
        hasNo(lines, "OPS received");
    }
}
