/*
 * Drives the portal's app home page end to end. Runs.run takes a form id, data and SQL files, a
 * user and a list of steps, and returns the printed lines. Each test then searches those lines
 * with has, hasNo or printed. Most tests go through portal, which loads the example apps and SQL
 * as user 2, then any extra data files, then the steps. Steps run in order: "app:" opens an app
 * tab, "focus:" moves to a page and "event:" fires a control event, so a menu click reaches the
 * app page only after its focus step. One test keeps driving Host, Store and Out after its run
 * returns.
 */
package kd.bos.portal.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.portal.service.IPageHelpCustomMenuService;
import kd.bos.portal.service.bo.PageHelpCustomMenu;
import kd.bos.standin.Host;
import kd.bos.standin.Out;
import kd.bos.standin.Store;

class BizAppHomeTest {
    /**
     * Every line printed by the app home form starts with this prefix. The trailing space is part
     * of it, so has can match whole lines such as APP + "  账簿 (m_gl_4)".
     */
    private static final String APP = "[bos_portal_apphome] ";

    /** The old portal with the example apps, user 2; the steps run on the main page or, after focus, on an app page. */
    static List<String> portal(String mainForm, String[] data, String... steps) throws Exception {
        // The base options come first, then one "--data" flag for each extra file, and the steps
        // go last, after every option.
        List<String> args = new ArrayList<>(Arrays.asList("form", mainForm, "--data", "examples/apps.json", "--sql", "examples/apps.sql", "--user", "2"));
        for (String d : data) {
            args.add("--data");
            args.add(d);
        }
        args.addAll(Arrays.asList(steps));
        return run(args.toArray(new String[0]));
    }

    /**
     * Shorthand for the main console with no extra data files.
     */
    static List<String> portal(String... steps) throws Exception {
        return portal("pc_main_console", new String[0], steps);
    }

    /**
     * A line matches only when it begins with start and also contains part somewhere. It is used
     * where only a fragment of a long JSON line is asserted.
     */
    static boolean printed(List<String> lines, String start, String part) {
        return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void theMenuTreeHoldsThePermittedMenusWithTheMarks() throws Exception {
        // The menu tree prints two spaces of indent per level, so 凭证 (m_gl_2) sits under 凭证处理
        // (m_gl_1). The hasNo check shows that a menu can be left out of the tree altogether.
        List<String> lines = portal("app:gl");
        has(lines, APP + "open NewTabPage in tabap page glroot1 {\"appname\":\"总账\",\"appid\":\"gl\"}");
        has(lines, APP + "  凭证处理 (m_gl_1)");
        has(lines, APP + "    凭证 (m_gl_2)");
        has(lines, APP + "  账簿 (m_gl_4)");
        has(lines, APP + "  收款单 (m_gl_9)");
        hasNo(lines, "科目余额表");
        has(lines, APP + "navigationbar marked: [m_gl_4]");
    }

    @Test
    void markingAndUnmarkingSaveOrDeleteTheUsersMark() throws Exception {
        // Three clicks in order: mark m_gl_2, unmark m_gl_4, then try to mark x#hpce, which is
        // refused with a tip. After the first two clicks the marked list is [m_gl_2] rather than
        // [m_gl_4].
        List<String> lines = portal("app:gl", "focus:glroot1", "event:navigationbar/click={\"isMark\":true,\"menuId\":\"m_gl_2\"}",
                "event:navigationbar/click={\"isMark\":false,\"menuId\":\"m_gl_4\"}", "event:navigationbar/click={\"isMark\":true,\"menuId\":\"x#hpce\"}");
        has(lines, APP + "success: 收藏成功。");
        // Only the user, app and menu fields of the inserted mark row are asserted, so the row's
        // other content may vary.
        assertTrue(printed(lines, "insert portal_usermarkedmenu ", "\"user\":2,\"bizapp\":\"gl\",\"menu\":\"m_gl_2\""));
        has(lines, APP + "success: 取消收藏成功。");
        has(lines, "delete portal_usermarkedmenu 1");
        has(lines, APP + "navigationbar marked: [m_gl_2]");
        has(lines, APP + "tip: 帮助中心不支持收藏。");
    }

    @Test
    void aMenuOpensInTheSubTabOrSaysWhyNot() throws Exception {
        // m_gl_2 is clicked twice: the first click opens a sub-tab and the second only activates
        // it. m_gl_3 gets 无权限, m_gl_5 opens with filter scheme fs_mine, and m_gl_6 gets 无当前方案权限.
        List<String> lines = portal("app:gl", "focus:glroot1", "event:navigationbar/treeMenuClick=m_gl_2", "event:navigationbar/treeMenuClick=m_gl_2",
                "event:navigationbar/treeMenuClick=m_gl_3", "event:navigationbar/treeMenuClick=m_gl_5", "event:navigationbar/treeMenuClick=m_gl_6");
        has(lines, "[gl_voucher.list] open NewTabPage in _submaintab_ page m_gl_2root1 {\"billFormId\":\"gl_voucher\",\"type\":\"list\",\"appid\":\"gl\",\"menuId\":\"m_gl_2\"} (no view file: no plug-ins)");
        has(lines, "[gl_voucher.list] activated");
        has(lines, APP + "message: 无权限");
        // The filter scheme goes into the page id, so m_gl_5 with fs_mine becomes
        // m_gl_5@fs_mineroot1, not m_gl_5root1.
        has(lines, "[gl_voucher.list] open NewTabPage in _submaintab_ page m_gl_5@fs_mineroot1 {\"billFormId\":\"gl_voucher\",\"type\":\"list\",\"filterSchemeId\":\"fs_mine\",\"appid\":\"gl\",\"menuId\":\"m_gl_5\"} (no view file: no plug-ins)");
        has(lines, APP + "message: 无当前方案权限。");
        // The cache key holds user 2 and app gl, and its value is the menu m_gl_5.
        has(lines, "cache portal_mycurrentapp: 100_2_app_gl = \"m_gl_5\"");
    }

    @Test
    void appsThatMayNotOpenSayWhy() throws Exception {
        // With open-app-limit.json, ar is refused as disabled and gl opens. cts is then refused by
        // the limit of one open app, so no ctsroot1 page ever appears.
        List<String> lines = portal("pc_main_console", new String[] { "examples/open-app-limit.json" }, "app:ar", "app:gl", "app:cts");
        has(lines, "[pc_main_console] message: 应用已禁用，无权访问。");
        has(lines, APP + "open NewTabPage in tabap page glroot1 {\"appname\":\"总账\",\"appid\":\"gl\"}");
        has(lines, "[pc_main_console] message: 最多只能同时打开1个应用。");
        hasNo(lines, "ctsroot1");

        // Run directly rather than through portal, so that user 3 is used and no SQL file is
        // loaded.
        lines = run("form", "pc_main_console", "--data", "examples/apps.json", "--user", "3", "app:notice");
        has(lines, "[pc_main_console] message: 当前应用存在于全员应用黑名单中。");
    }

    @Test
    void closingTheAppPageGivesItsTabBack() throws Exception {
        // Under the one-app limit: open gl and two menus, close the m_gl_2 sub-tab, reopen m_gl_4,
        // then close the app page. After that, "app:cts" succeeds.
        List<String> lines = portal("pc_main_console", new String[] { "examples/open-app-limit.json" }, "app:gl", "focus:glroot1",
                "event:navigationbar/treeMenuClick=m_gl_2", "event:navigationbar/treeMenuClick=m_gl_4", "event:_submaintab_/tabClose=m_gl_2root1",
                "event:_submaintab_/tabReOpen=m_gl_4root1", "close", "app:cts");
        has(lines, "[gl_voucher.list] closed");
        has(lines, APP + "client action closeWindow [{\"pageId\":\"m_gl_2root1\"}]");
        // Exactly two gl_book open lines are required: one from the first click on m_gl_4 and one
        // from the tabReOpen event.
        assertTrue(printed(lines, "[gl_book] open NewTabPage in _submaintab_ page m_gl_4root1", "(no view file: no plug-ins)")
                && lines.stream().filter(l -> l.startsWith("[gl_book] open")).count() == 2);
        has(lines, APP + "open NewTabPage in tabap page ctsroot1 {\"appname\":\"合同\",\"appid\":\"cts\"}");
    }

    @Test
    void tileModeOpensMenusInThePortalTabs() throws Exception {
        // With tile-mode.json on home_page, the app tab title becomes 总账工作台 and the menu opens in
        // tabap, not in _submaintab_.
        List<String> lines = portal("home_page", new String[] { "examples/tile-mode.json" }, "app:gl", "focus:glroot1",
                "event:navigationbar/treeMenuClick=m_gl_2");
        has(lines, APP + "open NewTabPage in tabap page glroot1 {\"appname\":\"总账工作台\",\"appid\":\"gl\"}");
        has(lines, "[gl_voucher.list] open NewTabPage in tabap page m_gl_2root1 {\"billFormId\":\"gl_voucher\",\"type\":\"list\",\"appid\":\"gl\",\"menuId\":\"m_gl_2\"} (no view file: no plug-ins)");
    }

    @Test
    void otherKindsOfMenusAndApps() throws Exception {
        // bi opens as a modal, not a tab. m_gl_7 opens a URL form. m_gl_8 opens the cts contract
        // form with a kdRedirect naming app cts and menu m_cts_3, whose page id is m_cts_3root1.
        List<String> lines = portal("app:bi", "app:gl", "focus:glroot1", "event:navigationbar/treeMenuClick=m_gl_7",
                "event:navigationbar/treeMenuClick=m_gl_8");
        has(lines, "[bi_home] open Modal (no view file: no plug-ins)");
        has(lines, "[bos_open_url] open NewTabPage in _submaintab_ page m_gl_7root1 {\"linkUrl\":\"https://help.example.com/gl\"} (no view file: no plug-ins)");
        has(lines, "[cts_contract] open NewTabPage in _submaintab_ page m_cts_3root1 {\"kdRedirect\":{\"appId\":\"cts\",\"menuId\":\"m_cts_3\"},\"formId\":\"cts_contract\",\"appid\":\"cts\",\"menuId\":\"m_cts_3\"} (no view file: no plug-ins)");
    }

    /** A page-help menu extension, as a user's code would hand one in: one menu that opens the feedback form. */
    public static class Feedback implements IPageHelpCustomMenuService {
        @Override
        public List<PageHelpCustomMenu> getPageHelpCustomMenus() {
            return List.of(new PageHelpCustomMenu("demo_feedback", "意见反馈"));
        }

        @Override
        public void click(String key, IFormView view) {
            // click ignores key, so every menu this class lists opens the same modal. The test
            // reaches it through the controlKey demo_feedback.
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_portal_feedback");
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(fsp);
        }
    }

    @Test
    void pageHelpListsCustomPagesAndKnowledgeAndCountsViews() throws Exception {
        // The temp file registers Feedback by its class name under the page-help custom menu
        // extension key. It is passed as an extra data file.
        Path ext = Files.createTempFile("pagehelp", ".json");
        Files.writeString(ext, "{\"$extensions\":{\"BOS_SVC_PORTAL_PAGEHELP_CUSTOMMENU\":[\"" + Feedback.class.getName() + "\"]}}");
        // After focusing the app page: pageHelp shows hot questions and the custom menus, the
        // helpArticle click for HP002 opens a URL and writes pageview 9 to help page 502, and
        // demo_feedback is handed to Feedback.click.
        List<String> lines = portal("pc_main_console", new String[] {ext.toString()}, "app:gl", "focus:glroot1", "event:_submaintab_/click={\"controlKey\":\"pageHelp\"}",
                "event:_submaintab_/click={\"controlKey\":\"helpArticle\",\"number\":\"HP002\"}", "event:_submaintab_/click={\"controlKey\":\"demo_feedback\"}");
        assertTrue(printed(lines, APP + "client action showHotQuestion ", "\"title\":\"凭证录入指南\",\"customLable\":\"MUST\""));
        assertTrue(printed(lines, APP + "client action showHotQuestion ", "{\"typeName\":\"课程\",\"type\":\"Course\",\"title\":\"总账入门课程\""));
        assertTrue(printed(lines, APP + "client action showHotQuestion ", "\"entityUrl\":\"https://knowledge.example.com/map/gl\""));
        // A help entry named 已停用的帮助 must not show up anywhere in the output.
        hasNo(lines, "已停用的帮助");
        has(lines, APP + "client action pageHelpCustomMenus {\"data\":[{\"key\":\"demo_feedback\",\"name\":\"意见反馈\"}],\"hiddenitem\":[],\"key\":\"_submaintab_\"}");
        has(lines, APP + "open url: https://help.example.com/close");
        assertTrue(printed(lines, "update custom_help_page_list 502 ", "\"pageview\":9"));
        has(lines, "[bos_portal_feedback] open Modal (no view file: no plug-ins)");
    }

    @Test
    void theSideBarAndTheToolsSendOrOpenWhatTheyDo() throws Exception {
        // On home_page the app page is glroot1. pageInsight sends it with a null bizDataId,
        // clickShare gives the 无效的单据 tip, the system menu event slides in the message centre, and
        // shortcutsSetting opens a modal.
        List<String> lines = portal("home_page", new String[0], "app:gl", "event:homepagesidebarap/click={\"controlKey\":\"pageInsight\"}",
                "event:homepagesidebarap/click={\"controlKey\":\"clickShare\"}", "event:system_menu_click/custom=[{\"eventKey\":\"bos_portal_msgcenter\"}]",
                "event:homepagesidebarap/click={\"controlKey\":\"shortcutsSetting\"}");
        has(lines, "[home_page] client action showInsight {\"formId\":\"idi_float_layer\",\"pageId\":\"glroot1\",\"data\":{\"bizDataId\":null,"
                + "\"pageId\":\"glroot1\",\"entityNumber\":\"bos_portal_apphome\"}}");
        has(lines, "[home_page] tip: 无效的单据");
        has(lines, "[home_page] client action showSlideBill {\"formId\":\"bos_portal_msgcenter\"}");
        has(lines, "[bos_shortcut_setting] open Modal (no view file: no plug-ins)");

        // guide-order.json is loaded. Both teamwork and guide actions are sent from the app page,
        // and teamwork carries user id 2 and an oid.
        lines = portal("pc_main_console", new String[] { "examples/guide-order.json" }, "app:gl", "focus:glroot1",
                "event:_submaintab_/click={\"controlKey\":\"pageTeamWork\"}", "event:_submaintab_/click={\"controlKey\":\"newGuide\"}");
        assertTrue(printed(lines, APP + "client action showTeamWork ", "\"userId\":2") && printed(lines, APP + "client action showTeamWork ", "\"oid\":\"oid-2\""));
        // in seq order: the step stored last has seq 0
        assertTrue(printed(lines, APP + "client action showGuide ", "\"steps\":[{\"key\":\"searchap\",\"title\":\"搜索\",\"content\":\"在这里搜索应用和菜单\"},"
                + "{\"key\":\"tabap\",\"title\":\"应用页签\",\"content\":\"打开的应用都在这里\"}"));
    }

    @Test
    void theSideBarsPageHelpOnAMenuTabAsksForItsPage() throws Exception {
        // After opening m_gl_2 and returning focus to home_page, the sidebar's pageHelp must name
        // the menu's page m_gl_2root1, not glroot1.
        List<String> lines = portal("home_page", new String[0], "app:gl", "focus:glroot1", "event:navigationbar/treeMenuClick=m_gl_2", "focus:home_page",
                "event:homepagesidebarap/click={\"controlKey\":\"pageHelp\"}");
        // The joined output is the failure message, so a mismatch prints every line.
        assertTrue(printed(lines, "[home_page] client action showHotQuestion ", "\"pageId\":\"m_gl_2root1\""), String.join("\n", lines));
    }

    @Test
    void theNewFeatureShowsUntilTheUserClosesIt() throws Exception {
        // The app is opened, the feature link is clicked, the page is closed and the app is opened
        // again. featuretitle and the URL come from the first opening.
        List<String> lines = portal("app:gl", "focus:glroot1", "click:viewfeature", "close", "app:gl");
        has(lines, APP + "featuretitle text: 总账新特性：智能凭证");
        has(lines, APP + "open url: https://docs.example.com/gl/new");
        // The click is recorded by an SQL insert that carries the feature id and the clicked
        // control key.
        assertTrue(printed(lines, "sql: insert into t_bas_datacollect ", "NewFeatures_click, {\"NewFeatures_id\":\"F2026\",\"clicked_content\":\"viewfeature\"}"));
        // A count of exactly one shows that the panel is not shown again when gl reopens after the
        // close.
        assertTrue(lines.stream().filter(l -> l.equals(APP + "shown: appfeatureflexpanel")).count() == 1);
    }

    @Test
    void selectingATabPushesTheAppsUnreadActivityMessages() throws Exception {
        // With promote-msg-timeout.json, focusing the app page pushes the unread message 月结提醒 to
        // root1.
        List<String> lines = portal("pc_main_console", new String[] { "examples/promote-msg-timeout.json" }, "app:gl", "focus:glroot1");
        assertTrue(printed(lines, "push to RootPage root1: ", "\"title\":\"月结提醒\""));
        // A new activity message for app gl and user 2 is added to the Store after the run, so
        // only a later tab select can push it.
        DynamicObject msg = new DynamicObject("msg_activity");
        msg.set("id", 902L);
        msg.set("appnum", "gl");
        msg.set("users", List.of(2));
        msg.set("showType", "1");
        msg.set("title", "系统升级");
        msg.set("content", "<p>今晚升级</p>");
        msg.set("url", "https://docs.example.com/upgrade");
        Store.rows("msg_activity").add(msg);
        // Clearing Out means the next checks see only what the tab step prints.
        Out.lines().clear();
        Host.step("tab:_submaintab_/appmiantab");
        assertTrue(printed(Out.lines(), "push to RootPage root1: ", "\"title\":\"系统升级\""));
        // The earlier message is not pushed again on this tab select; only the new one is.
        hasNo(Out.lines(), "月结提醒");
    }

    @Test
    void menuExtensionsHideAndAddMenus() throws Exception {
        // The cts app tree shows the menus added by the extensions, and the click on
        // portal_test_menu_2 opens the form it names.
        List<String> lines = portal("app:cts", "focus:ctsroot1", "event:navigationbar/treeMenuClick=portal_test_menu_2");
        // The closing parenthesis ties each id to the end of a tree line, so these two menus must
        // be absent from the tree.
        hasNo(lines, "1715116190663334912)");
        hasNo(lines, "1715114359279212544)");
        has(lines, APP + "  portal_testName (portal_test_menu_1)");
        has(lines, APP + "    portal_testName_1 (portal_test_menu_2)");
        has(lines, APP + "  合同 (m_cts_3)");
        has(lines, "[portal_scheme] open NewTabPage in _submaintab_ page portal_test_menu_2root1 {\"formId\":\"portal_scheme\",\"appid\":\"cts\",\"menuId\":\"portal_test_menu_2\"} (no view file: no plug-ins)");
    }
}
