/*
 * Checks three settings forms: the default password, the login base parameters and the portal
 * parameters. Each runs as user 10 from passwords.json, and user 11 is refused. env writes a temp
 * data file of global properties; loaded as a second "--data", it shows which fields these forms
 * hide under those properties. Each call to env makes a new file.
 */
package kd.bos.portal.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class PasswordAndLoginSettingsTest {
    private static String env() throws Exception {
        Path env = Files.createTempFile("env", ".json");
        Files.writeString(env, "{\"$properties\":{\"global.deploy\":\"true\",\"oem.env\":\"true\",\"db.type\":\"PostgreSQL\"}}");
        return env.toString();
    }

    @Test
    void defaultPasswordIsForSuperAdministratorsAndSavedEncryptedAfterTheConfirm() throws Exception {
        // User 11 is turned away before any step runs.
        has(run("form", "bos_default_pwd", "--data", "examples/passwords.json", "--user", "11"), "[bos_default_pwd] not opened: 只有超级管理员才能访问此页面。");
        // close_eye makes the field a plain one, and a mismatched confirm is refused with both a
        // field tip and an error. Only the matching confirm, followed by Yes on the confirmation,
        // reaches the insert.
        List<String> lines = run("form", "bos_default_pwd", "--data", "examples/passwords.json", "--user", "10", "click:close_eye",
                "set:defaultpwd=Init@2026", "set:defaultpwd_confirm=Init@2027", "click:btnok", "set:defaultpwd_confirm=Init@2026", "click:btnok", "confirm:Yes");
        has(lines, "[bos_default_pwd] defaultpwd metadata: {\"password\":false}");
        has(lines, "[bos_default_pwd] field tip defaultpwd_confirm: 两次输入的密码不一致。");
        has(lines, "[bos_default_pwd] error: 两次输入的密码不一致。");
        // The stored value is the ENC(...) form shown here, not the typed text.
        has(lines, "sql: insert into T_BAS_DEFAULT_PARAMS (fparam_key, fparam_value, fparam_type) values (?, ?, '1') [user_default_password, ENC(fvA1Clbtzjyq4/31FkPnOA==)]");
        has(lines, "[bos_default_pwd] success: 默认密码设置成功。");
    }

    @Test
    void storedDefaultPasswordShows() throws Exception {
        // The same ENC value the save wrote is loaded from SQL, and the form shows Init@2026 in
        // both fields.
        Path sql = Files.createTempFile("pwd", ".sql");
        Files.writeString(sql, "INSERT INTO T_BAS_DEFAULT_PARAMS VALUES ('user_default_password', 'ENC(fvA1Clbtzjyq4/31FkPnOA==)', '1');");
        has(run("form", "bos_default_pwd", "--data", "examples/passwords.json", "--sql", sql.toString(), "--user", "10"),
                "[bos_default_pwd] model {\"defaultpwd\":\"Init@2026\",\"defaultpwd_confirm\":\"Init@2026\"}");
    }

    @Test
    void ldapFieldsFollowTheCheckTypeAndTheAdminPasswordIsEncrypted() throws Exception {
        // Check type 0 with AD off hides the LDAP fields in three groups. The saved admin password
        // appears only in its ENC form.
        List<String> lines = run("form", "bos_login_base_param", "--data", "examples/passwords.json", "--user", "10",
                "set:identitychecktype=0", "set:isenablead=false", "set:adminpassword=ldapAdmin1", "op:save");
        has(lines, "[bos_login_base_param] hidden: ladpusermapping, labelap6, userfdn, labelap7, admindn, labelap8, adminpassword, labelap9, ldap_user_flag");
        has(lines, "[bos_login_base_param] hidden: domain, labelap5, ldap_search_prefix, flexpanelap5, ldap_search_dn, flexpanelap6");
        has(lines, "[bos_login_base_param] hidden: flexpanelap4");
        has(lines, "[bos_login_base_param] parameters saved: {\"isenablead\":false,\"adminpassword\":\"ENC(xrxp/1M8L+TsfsUzI+HaJA==)\",\"identitychecktype\":\"0\"}");
        hasNo(lines, "ai_insight_panel");
        // With env loaded, the SMS login fields and ai_insight_panel are hidden as well.
        lines = run("form", "bos_login_base_param", "--data", "examples/passwords.json", "--data", env(), "--user", "10");
        has(lines, "[bos_login_base_param] hidden: open_sms_login, labelap1, msg_timeout, labelap3");
        has(lines, "[bos_login_base_param] hidden: ai_insight_panel");
    }

    @Test
    void portalParametersShowTheirDependentFields() throws Exception {
        // Ticking checkmainpage_tab_key shows mainpage_tab_key. Unticking it again leaves
        // mainpage_tab_key as "" in the model, even though "home" was set in between.
        List<String> lines = run("form", "bos_portal_param", "--data", "examples/passwords.json", "--user", "10", "set:checkmainpage_tab_key=true",
                "set:mainpage_tab_key=home", "set:checkmainpage_tab_key=false", "set:form_save_change_enable=false");
        has(lines, "[bos_portal_param] shown: mainpage_tab_key");
        has(lines, "[bos_portal_param] hidden: update_between_time");
        has(lines, "[bos_portal_param] hidden: flexpanelap32, case_insensitive_search");
        has(lines, "[bos_portal_param] model {\"checkmainpage_tab_key\":false,\"form_save_change_enable\":false,\"mainpage_tab_key\":\"\",\"showcontent\":\"1,2\"}");
        // With env loaded, showcontent offers only item 1 and defaults to "1", and
        // case_insensitive_search is never named.
        lines = run("form", "bos_portal_param", "--data", "examples/passwords.json", "--data", env(), "--user", "10");
        has(lines, "[bos_portal_param] hidden: flexpanelap231, showcontent");
        has(lines, "[bos_portal_param] showcontent items: 1 打开云之家");
        hasNo(lines, "case_insensitive_search");
        has(lines, "[bos_portal_param] model {\"checkmainpage_tab_key\":false,\"form_save_change_enable\":true,\"mainpage_tab_key\":\"\",\"showcontent\":\"1\"}");
    }
}
