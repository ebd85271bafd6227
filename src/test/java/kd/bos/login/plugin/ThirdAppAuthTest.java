package kd.bos.login.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Drives the bos_dingding_auth and bos_wxqy_auth list forms over the thirdapp examples as
 * different users. User 13 may not view the list. User 12 may view it but not delete or enable
 * apps. User 10 may delete and enable. The tests check the app cards and their newest logs, the
 * config form opening in tabs for create and edit, a delete that needs confirmation, an enable
 * switch where No restores the old value, and a connection check whose result refreshes the cards.
 */
class ThirdAppAuthTest {
    /**
     * Also used by ThirdAppConfigTest. Prefixes form, data file and user to the steps, with 6
     * being the count of fixed arguments.
     */
    static List<String> open(String form, String user, String... steps) throws Exception {
        String[] args = new String[6 + steps.length];
        System.arraycopy(new String[] { "form", form, "--data", "examples/thirdapp.json", "--user", user }, 0, args, 0, 6);
        System.arraycopy(steps, 0, args, 6, steps.length);
        return run(args);
    }

    @Test
    void listShowsTheAppsAndTheirNewestLogsToThoseWhoMayView() throws Exception {
        // User 13 lacks the 查询 permission, so the form does not open.
        has(open("bos_dingding_auth", "13"), "[bos_dingding_auth] not opened: 无“钉钉集成”的“查询”权限，请联系管理员。");
        // The logs are listed newest first. The failed entry has status 0, and its opdesc puts the
        // 获取第三方用户失败 prefix before the reason.
        has(open("bos_dingding_auth", "12"), "[bos_dingding_auth] model {\"appentity\":[{\"enable\":true,\"id\":101,\"number\":\"DD01\",\"name\":\"审批中心\",\"connstatus\":\"0\"},"
                + "{\"enable\":false,\"id\":102,\"number\":\"DD02\",\"name\":\"报销助手\",\"connstatus\":\"0\"}],\"logentryentity\":[{\"corpid\":\"dcorp\",\"agentid\":\"1001\","
                + "\"opdesc\":\"login ok\",\"url\":\"/index.html\",\"status\":\"1\",\"optime\":\"2026-12-02 08:00:00\"},{\"corpid\":\"dcorp\",\"agentid\":\"1001\","
                + "\"opdesc\":\"获取第三方用户失败：code expired\",\"url\":\"/index.html\",\"status\":\"0\",\"optime\":\"2026-12-01 08:00:00\"}]}");
        // The model is the last output line, and its first log entry belongs to wcorp.
        List<String> lines = open("bos_wxqy_auth", "10");
        assertTrue(lines.get(lines.size() - 1).contains("\"logentryentity\":[{\"corpid\":\"wcorp\""), lines.get(lines.size() - 1));
    }

    @Test
    void createAndEditOpenTheConfigInTabs() throws Exception {
        // Create opens the config in a new tab. After the list is refocused, edit on row 0 opens
        // app 101 in VIEW mode, and the name panel click activates the config.
        List<String> lines = open("bos_dingding_auth", "10", "click:createapplabel", "focus:bos_dingding_auth", "row:appentity/0", "click:editap",
                "focus:bos_dingding_auth", "click:namepanel");
        has(lines, "[bos_dingding_config] open MainNewTabPage");
        has(lines, "[bos_dingding_config] open MainNewTabPage VIEW pk 101");
        has(lines, "[bos_dingding_config] activated");
    }

    @Test
    void deleteNeedsThePermissionAndTheConfirm() throws Exception {
        // User 12 lacks the 删除 permission, so no confirmation is asked.
        List<String> lines = open("bos_dingding_auth", "12", "row:appentity/0", "click:deleteap");
        has(lines, "[bos_dingding_auth] error: 无“钉钉集成”的“删除”权限，请联系管理员。");
        // User 10 confirms the OKCancel prompt naming DD01, and app 101 is deleted.
        lines = open("bos_dingding_auth", "10", "row:appentity/0", "click:deleteap", "confirm:Yes");
        has(lines, "[bos_dingding_auth] confirm (OKCancel): 确认删除应用DD01吗，删除后用户将无法免登访问应用，删除操作不可撤销，请谨慎操作。");
        has(lines, "delete bos_dingding_config 101");
    }

    @Test
    void switchingAnAppAsksAndYesSavesNoPutsItBack() throws Exception {
        // Enabling row 1 (app 102) and answering Yes saves it. Disabling row 0 and answering No
        // saves nothing for 101 and puts enable back to true in the second-to-last line.
        List<String> lines = open("bos_dingding_auth", "10", "set:enable[1]=true", "confirm:Yes", "set:enable[0]=false", "confirm:No");
        has(lines, "[bos_dingding_auth] success: 启用成功。");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("update bos_dingding_config 102 ") && l.contains("\"enable\":true")));
        hasNo(lines, "update bos_dingding_config 101");
        assertTrue(lines.get(lines.size() - 2).contains("{\"enable\":true,\"id\":101"), lines.get(lines.size() - 2));
        // User 12 lacks the 启用 permission, so the change is undone, and 102 stays false in the
        // last model line.
        lines = open("bos_dingding_auth", "12", "set:enable[1]=true");
        has(lines, "[bos_dingding_auth] error: 无“钉钉集成”的“启用”权限，请联系管理员。");
        assertTrue(lines.get(lines.size() - 1).contains("{\"enable\":false,\"id\":102"), lines.get(lines.size() - 1));
    }

    @Test
    void connectionCheckRefreshesTheCards() throws Exception {
        // Checking row 0's connection shows the success page and returns "true" on close. The
        // model line before the last then shows connstatus 1.
        List<String> lines = open("bos_dingding_auth", "10", "row:appentity/0", "click:connectdetec", "click:start_detec", "close");
        has(lines, "[bos_dingdingconfig_detec] tabap shows tabpageap_success");
        has(lines, "[bos_dingdingconfig_detec] returns \"true\"");
        assertTrue(lines.get(lines.size() - 2).contains("\"connstatus\":\"1\""), lines.get(lines.size() - 2));
    }
}
