/*
 * Calls TenantConfigController's dispense with a JSON list of SSO entries. It checks that only the
 * agency user may call it, and which third_sso_auth_config rows are updated or inserted. It also
 * checks which host addresses are registered with the open api.
 */
package kd.bos.portal.api;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class TenantConfigControllerTest {
    /**
     * Two entries share appid crm. Only the first carries oepnApiAppId, and its URL is https
     * without a port; the second is http with port 8080.
     */
    private static final String LIST = "[{\"accountid\":\"acc1\",\"appid\":\"crm\",\"thirduser\":\"u1\",\"url\":\"https://crm.example.com/sso/login\","
            + "\"oepnApiAppId\":\"crm_api\"},{\"accountid\":\"acc2\",\"appid\":\"crm\",\"thirduser\":\"u2\",\"url\":\"http://crm2.example.com:8080/sso\"}]";

    @Test
    void onlyTheAgencyUserDispenses() throws Exception {
        // User 11 is refused with errorCode 10010, and no third_sso_auth_config line is written.
        List<String> lines = run("api", TenantConfigController.class.getName(), "dispense", LIST,
                "--data", "examples/tenant-config.json", "--user", "11", "--app", "500");
        has(lines, "result: {\"data\":null,\"errorCode\":\"10010\",\"message\":\"user is not agencyuser.\",\"status\":false}");
        hasNo(lines, "third_sso_auth_config");

        lines = run("api", TenantConfigController.class.getName(), "dispense", LIST,
                "--data", "examples/tenant-config.json", "--user", "10", "--app", "500");
        has(lines, "result: {\"data\":{},\"errorCode\":\"0\",\"message\":null,\"status\":true}");
        // The acc1 entry updates existing row 900. Fields missing from the entry are written as
        // null.
        has(lines, "update third_sso_auth_config 900 {\"id\":900,\"accountid\":\"acc1\",\"appid\":\"crm\",\"source\":\"0\","
                + "\"url\":\"https://crm.example.com/sso/login\",\"enable\":\"1\",\"thirduser\":\"u1\",\"appsecret\":null,\"systemname\":null,\"userflag\":null}");
        assertInserted(lines);
        // Host and port are taken from both URLs and registered for crm_api, once with false and
        // once with true.
        has(lines, "open api: SSO IPs of app crm_api (false) = [crm.example.com, crm2.example.com:8080]");
        has(lines, "open api: SSO IPs of app crm_api (true) = [crm.example.com, crm2.example.com:8080]");
    }

    @Test
    void anEntryWhoseJoinedIdsOnlyLookAlikeIsInsertedNotMerged() throws Exception {
        // acc joined with 1crm gives acc1crm, the same text as acc1 joined with crm. The entry
        // must still be inserted and not merged into row 900.
        List<String> lines = run("api", TenantConfigController.class.getName(), "dispense", "[{\"accountid\":\"acc\",\"appid\":\"1crm\",\"thirduser\":\"u3\"}]",
                "--data", "examples/tenant-config.json", "--user", "10", "--app", "500");
        hasNo(lines, "update third_sso_auth_config 900");
        org.junit.jupiter.api.Assertions.assertTrue(lines.stream().anyMatch(l -> l.startsWith("insert third_sso_auth_config ")
                && l.contains("\"accountid\":\"acc\"") && l.contains("\"appid\":\"1crm\"")), String.join("\n", lines));
    }

    /**
     * Checks for an insert for acc2 whose defaults are auth_protocol 0, integmode 0, enable 1 and
     * source 0.
     */
    private static void assertInserted(List<String> lines) {
        org.junit.jupiter.api.Assertions.assertTrue(lines.stream().anyMatch(l -> l.startsWith("insert third_sso_auth_config ")
                && l.contains("\"accountid\":\"acc2\"") && l.contains("\"auth_protocol\":\"0\",\"integmode\":\"0\",\"enable\":\"1\",\"source\":\"0\"")),
                String.join("\n", lines));
    }
}
