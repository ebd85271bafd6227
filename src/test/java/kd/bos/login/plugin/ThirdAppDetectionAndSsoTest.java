/*
 * Runs the third-party configuration forms through the shared open helper and checks the lines
 * they print: what each form shows, what it refuses and which update lines reach storage. The
 * first two tests run a detection form, check the connstatus it writes for the config row, and
 * check that the detection halts early. The other tests cover third_sso_auth_config: its edit
 * layout per integmode, required fields, locked built-in rows, how the app secret is written, and
 * list operations that need exactly one selected row. Each test starts from fresh example data, so
 * nothing one test saves carries into the next.
 */
package kd.bos.login.plugin;

import static kd.bos.login.plugin.ThirdAppAuthTest.open;
import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ThirdAppDetectionAndSsoTest {
    /**
     * True when some output line starts with the given prefix and contains the fragment. Callers
     * end the prefix with a space, so "update bos_dingding_config 102 " cannot match a line for
     * key 1020.
     */
    private static boolean stored(List<String> lines, String start, String part) {
        return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void checkStopsAtTheFirstFailingStep() throws Exception {
        // Row 102 is opened and the detection is started, as user 10.
        List<String> lines = open("bos_dingdingconfig_detec", "10", "--param", "pkValue=102", "click:start_detec");
        has(lines, "[bos_dingdingconfig_detec] shown: params_flexpanelap3, params_labelap3");
        has(lines, "[bos_dingdingconfig_detec] labelap_title text: 配置检测终止");
        // No line may mention plugin_labelap1, so the run must not reach the step that would touch
        // that label.
        hasNo(lines, "plugin_labelap1");
        // The halted check stores connstatus "2" on row 102.
        assertTrue(stored(lines, "update bos_dingding_config 102 ", "\"connstatus\":\"2\""));
    }

    @Test
    void weComCheckPassesFromATrustedAddressOnly() throws Exception {
        List<String> lines = open("third_qywxconfig_detec", "10", "--param", "pkValue=201", "click:start_detec");
        // On the default example data the check on row 201 succeeds and stores connstatus "1". The
        // joined lines are the failure message, so a broken run prints its whole output.
        assertTrue(stored(lines, "update bos_wxqy_config 201 ", "\"connstatus\":\"1\""), String.join("\n", lines));
        Path untrusted = Files.createTempFile("ip", ".json");
        // A second data file sets thirdapp.trustedips to one other address. The same check on row
        // 201 must then store connstatus "2".
        Files.writeString(untrusted, "{\"$properties\":{\"thirdapp.trustedips\":\"198.51.100.1\"}}");
        lines = run("form", "third_qywxconfig_detec", "--data", "examples/thirdapp.json", "--data", untrusted.toString(), "--user", "10",
                "--param", "pkValue=201", "click:start_detec");
        assertTrue(stored(lines, "update bos_wxqy_config 201 ", "\"connstatus\":\"2\""), String.join("\n", lines));
    }

    @Test
    void ssoLayoutFollowsTheIntegrationMode() throws Exception {
        // Row 901 is switched to integmode 0 and then to 1. The lines checked below are printed by
        // these two switches: captions, the required flag, the userflag choices and which fields
        // are visible.
        List<String> lines = open("third_sso_auth_config", "10", "--pk", "901", "set:integmode=0", "set:integmode=1");
        has(lines, "[third_sso_auth_config] accountid metadata: {\"caption\":{\"zh_CN\":\"目录(租户)ID\"}}");
        has(lines, "[third_sso_auth_config] accountid must input: true");
        has(lines, "[third_sso_auth_config] userflag items: 1 手机号, 2 邮箱");
        has(lines, "[third_sso_auth_config] appid metadata: {\"caption\":{\"zh_CN\":\"App ID\"}}");
        has(lines, "[third_sso_auth_config] userflag items: 0 用户名, 1 手机号, 2 邮箱, 3 工号");
        // One of the two layouts hides every login field and shows only sso_plugin.
        has(lines, "[third_sso_auth_config] hidden: accountid, url, userflag, appid, appsecret, thirduser");
        has(lines, "[third_sso_auth_config] shown: sso_plugin");
    }

    @Test
    void ssoModeTwoRefusesToSaveABlankAccountId() throws Exception {
        // Clearing accountid on row 901 and saving is refused with the required-field error.
        List<String> lines = open("third_sso_auth_config", "10", "--pk", "901", "set:accountid=", "op:save");
        has(lines, "[third_sso_auth_config] error: field accountid is required");
        // The prefix has no trailing space, so no update line for row 901 of any kind may appear.
        hasNo(lines, "update third_sso_auth_config 901");
    }

    @Test
    void builtInSsoRowIsLockedAndItsSecretShownPlainAndStoredEncrypted() throws Exception {
        // Opening row 900 disables its editable fields. The last printed line is the form model,
        // and it must hold appsecret in plain text.
        List<String> lines = open("third_sso_auth_config", "10", "--pk", "900");
        has(lines, "[third_sso_auth_config] disabled: integmode, systemname, accountid, url, userflag, appsecret");
        assertTrue(lines.get(lines.size() - 1).contains("\"appsecret\":\"ssosecret\""), lines.get(lines.size() - 1));
        // Saving row 900 must write the secret in the exact ENC(...) form and also set modifytime.
        // Each fragment is checked on its own, so they may come from different update lines.
        lines = open("third_sso_auth_config", "10", "--pk", "900", "op:save");
        assertTrue(stored(lines, "update third_sso_auth_config 900 ", "\"appsecret\":\"ENC(jrTLT8stP/l8JMT4OPBX4w==)\"")
                && stored(lines, "update third_sso_auth_config 900 ", "\"modifytime\":"), String.join("\n", lines));
    }

    @Test
    void aNamedSsoRowsSecretIsStoredEncryptedOnceAfterARefusedSave() throws Exception {
        // The first save is refused because accountid is blank. The second save, after accountid
        // is set to tenant-1, must store the secret as the single ENC(...) value given.
        List<String> lines = open("third_sso_auth_config", "10", "--pk", "901", "set:accountid=", "op:save", "set:accountid=tenant-1", "op:save");
        assertTrue(stored(lines, "update third_sso_auth_config 901 ", "\"appsecret\":\"ENC(84xTLAwKfI0Fa4VRSxUl3w==)\""), String.join("\n", lines));
    }

    @Test
    void ssoListActsOnOneOrTheSelectedRows() throws Exception {
        // In order: detec_accessurl with nothing selected, set_default_login_page with two rows
        // selected, the same operation on row 901 alone confirmed with Yes, then disable on rows
        // 901 and 902.
        List<String> lines = open("third_sso_auth_config.list", "10", "op:detec_accessurl", "select:900,901", "op:set_default_login_page",
                "select:901", "op:set_default_login_page", "confirm:Yes", "select:901,902", "op:disable");
        // The one-row tip must appear exactly twice, not at least twice.
        assertTrue(lines.stream().filter(l -> l.equals("[third_sso_auth_config.list] tip: 请选择一条数据。")).count() == 2);
        has(lines, "[third_sso_auth_config.list] success: 设置默认登录页成功。");
        // Making 901 the default login page clears the flag on row 900 and sets it on 901.
        assertTrue(stored(lines, "update third_sso_auth_config 900 ", "\"default_login_page\":\"0\""));
        assertTrue(stored(lines, "update third_sso_auth_config 901 ", "\"enable\":\"0\",\"default_login_page\":\"1\""));
        // Row 902 never appears in any output line, although it was selected for disable.
        hasNo(lines, "third_sso_auth_config 902");
        // With exactly one row selected, detec_accessurl opens third_ssoconfig_detec as a modal
        // and passes that row's key in selectedRows.
        has(open("third_sso_auth_config.list", "10", "select:901", "op:detec_accessurl"),
                "[third_ssoconfig_detec] open Modal {\"selectedRows\":[{\"primaryKeyValue\":901}]}");
    }
}
