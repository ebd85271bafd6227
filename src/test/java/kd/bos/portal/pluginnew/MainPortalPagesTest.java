/*
 * Runs the forms around the main portal for user 5 and checks what each prints. These are the two
 * main pages with their slide panels and org switch, the favourites slide, the personal info and
 * personal centre panels, the display settings, the demo form and the app home. portal puts the
 * user and two data files right after the form type and number, so later arguments such as
 * --parent or extra data follow them. Tests for other users call run directly without
 * main-page.json.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MainPortalPagesTest {
    private static final String MARKS = "[portal_usermarkedmenulist] ";
    private static final String INFO = "[bos_portal_personalinfo] ";
    private static final String CENTRE = "[bos_portal_personalcenter] ";
    private static final String DISPLAY = "[bos_portal_displaysetting] ";

    /** A form of user 5's portal (examples/main-page.json), opened with the given runner arguments and steps. */
    static List<String> portal(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        // Index 2 falls after the first two arguments, the form type and the form number, so every
        // call must pass those first.
        all.addAll(2, Arrays.asList("--data", "examples/apps.json", "--data", "examples/main-page.json", "--user", "5"));
        return run(all.toArray(new String[0]));
    }

    @Test
    void theMainPagesSetTheSlideFormsSlideThePersonalCentreInAndSwitchTheOrg() throws Exception {
        // Besides setting the favourites slide with its offset and direction, the page slides the
        // personal info in when the user icon is clicked.
        List<String> lines = portal("form", "pc_main_console", "click:usericon");
        has(lines, "[pc_main_console] client action setSlideBillFormId {\"formId\":\"portal_usermarkedmenulist\",\"offset\":48,\"direction\":\"top\"}");
        has(lines, "[pc_main_console] tabap shows tabpageap");
        has(lines, "[pc_main_console] client action showSlideBill {\"formId\":\"bos_portal_personalinfo\"}");

        // home_page lists the orgs offered to user 5, and the org click with setDefault writes
        // both the session and the default-org row. Reopening the gl tab gives it a fresh page id
        // before the tab is closed.
        lines = portal("form", "home_page", "click:username", "set:orgcombofield=101", "event:orgcombofield/click={\"id\":\"101\",\"setDefault\":\"true\"}",
                "app:gl", "event:tabap/tabReOpen=glroot1", "event:tabap/tabClose=glroot1");
        has(lines, "[home_page] orgcombofield items: 100 1001 总部, 102 1003 销售部");
        has(lines, "[home_page] client action showSlideBill {\"formId\":\"bos_portal_personalcenter\"}");
        has(lines, "session orgId = 101");
        has(lines, "update bas_userdefaultorg 1 {\"id\":1,\"user\":5,\"org\":101}");
        // The reopened page id is glroot1 followed by sixteen digits, so it is matched with a
        // pattern.
        assertTrue(lines.stream().anyMatch(l -> l.matches("\\[bos_portal_apphome] open NewTabPage in tabap page glroot1\\d{16} .*")));
        has(lines, "[home_page] client action closeWindow [{\"pageId\":\"glroot1\"}]");
    }

    @Test
    void favouritesListLiveMarksDropStaleOnesAndOfferToDeleteAVanishedForm() throws Exception {
        // Opening the slide loads the marks; the set-popular modal lists all marked ids including
        // m_gl_99, which the card omits. m_gl_7 is confirmed for deletion, and m_gl_2 opens its
        // list and hides the slide.
        List<String> lines = portal("form", "portal_usermarkedmenulist", "--parent", "pc_main_console", "event:afterShowSlideBill/custom=",
                "click:label_setpopular", "close", "event:commonfuncap/itemClick={\"groupId\":\"gl\",\"itemId\":\"m_gl_7\"}", "confirm:Yes",
                "event:commonfuncap/itemClick={\"groupId\":\"gl\",\"itemId\":\"m_gl_2\"}");
        has(lines, MARKS + "client action InvokeControlMethod {\"key\":\"commonfuncap\",\"methodname\":\"loadCommonFunctionData\",\"args\":[[{\"items\":["
                + "{\"name\":\"凭证\",\"caption\":\"凭证\",\"id\":\"m_gl_2\",\"appId\":\"app_gl\",\"cloudId\":\"cloud_fi\"},"
                + "{\"name\":\"帮助中心\",\"caption\":\"帮助中心\",\"id\":\"m_gl_7\",\"appId\":\"app_gl\",\"cloudId\":\"cloud_fi\"}],"
                + "\"group\":{\"caption\":\"总账\",\"appSeq\":\"1\",\"id\":\"gl\",\"cloudSeq\":\"1\"}}]]}");
        has(lines, "[portal_setusermarkedmenu] open Modal {\"gl\":[\"m_gl_2\",\"m_gl_7\",\"m_gl_99\"]} (no view file: no plug-ins)");
        has(lines, MARKS + "confirm (YesNo): 表单已失效，确认删除？");
        has(lines, "delete portal_usermarkedmenu 13");
        has(lines, "delete portal_usermarkedmenu 12");
        // Only rows 12 and 13 are deleted; row 11 must be kept.
        hasNo(lines, "delete portal_usermarkedmenu 11");
        has(lines, "[gl_voucher.list] open NewTabPage in _submaintab_ page m_gl_2root1 {\"billFormId\":\"gl_voucher\",\"type\":\"list\",\"appid\":\"gl\",\"menuId\":\"m_gl_2\"} (no view file: no plug-ins)");
        has(lines, MARKS + "client action showSlideBill {\"formId\":\"portal_usermarkedmenulist\",\"show\":false}");
    }

    @Test
    void favouritesLeaveOutAMenuOnTheProductBlacklist() throws Exception {
        // With the blacklist data the gl group holds m_gl_2 alone, without m_gl_7.
        List<String> lines = portal("form", "portal_usermarkedmenulist", "--parent", "pc_main_console", "--data", "examples/product-blacklist.json",
                "event:afterShowSlideBill/custom=");
        has(lines, MARKS + "client action InvokeControlMethod {\"key\":\"commonfuncap\",\"methodname\":\"loadCommonFunctionData\",\"args\":[[{\"items\":["
                + "{\"name\":\"凭证\",\"caption\":\"凭证\",\"id\":\"m_gl_2\",\"appId\":\"app_gl\",\"cloudId\":\"cloud_fi\"}],"
                + "\"group\":{\"caption\":\"总账\",\"appSeq\":\"1\",\"id\":\"gl\",\"cloudSeq\":\"1\"}}]]}");
    }

    @Test
    void aUserWithoutMarksGetsTheAddButton() throws Exception {
        // User 3 runs without main-page.json and has no marks, so the add panel shows and its
        // button opens the set-marks modal with no argument.
        List<String> lines = run("form", "portal_usermarkedmenulist", "--parent", "pc_main_console", "--data", "examples/apps.json", "--user", "3",
                "event:afterShowSlideBill/custom=", "click:button_add");
        has(lines, MARKS + "shown: panel_addbutton");
        has(lines, "[portal_setusermarkedmenu] open Modal (no view file: no plug-ins)");
    }

    @Test
    void thePersonalInfoShowsTheHeaderAndMessagesAndSwitchesOrgRoleAndPartner() throws Exception {
        // Each click opens a modal whose close value the next step supplies: org 100 as default,
        // role 402, partner 301 not as default, and a new avatar path. Logout comes last.
        List<String> lines = portal("form", "bos_portal_personalinfo", "--parent", "pc_main_console", "event:afterShowSlideBill/custom=",
                "click:btn_about", "close", "click:svg_switchorg", "close:{\"orgId\":100,\"orgName\":\"总部\",\"setDefault\":true}",
                "click:svg_switchbizrole", "close:{\"bizRoleId\":402}", "click:svg_switchbuspartner",
                "close:{\"busPartnerId\":301,\"busPartnerName\":\"华南代理商\",\"setDefault\":false}", "click:btn_setting",
                "close:{\"userImage\":\"/images/avatar/5-new.png\"}", "click:btn_loginout");
        has(lines, "[bos_portal_about_new] open Modal");
        // The avatar path is joined to the base URL and set on the parent page's icon, not on the
        // slide.
        has(lines, "[pc_main_console] usericon image: http://localhost:8080/ierp/images/avatar/5-new.png");
        has(lines, "[bos_org.list] rows: [100, 102, 103]");
        has(lines, "session orgId = 100");
        has(lines, "update bas_userdefaultorg 1 {\"id\":1,\"user\":5,\"org\":100}");
        has(lines, "[perm_busirole.list] rows: [401, 402]");
        has(lines, "session bizPartnerId = 301");
        has(lines, INFO + "client action f5Refresh null");
        has(lines, INFO + "client action openUrl {\"openStyle\":\"0\",\"url\":\"auth/logout.do?language=zh_CN\"}");
        // The model is printed at the end, so org, role and partner show the switched values while
        // the main org stays 销售部.
        has(lines, INFO + "model {\"user\":\"王五\",\"mainorg\":{\"zh_CN\":\"销售部\"},\"proverbs\":\"今天也要加油。\",\"account\":\"演示账套\","
                + "\"org\":\"总部\",\"bizrole\":\"会计\",\"notifyentity\":[{\"taskid\":501,\"notifytitle\":\"费用报销单待审批\",\"notification\":\"报销单 BX-001... 待处理\",\"notifydate\":\"昨天\"},"
                + "{\"taskid\":502,\"notifytitle\":\"付款单待审批\",\"notification\":\"付款单 FK-007\",\"notifydate\":\"前天\"}],"
                + "\"msgentity\":[{\"messageid\":601,\"msgtitle\":\"系统通知\",\"message\":\"今晚22:00系统升级\",\"msgdate\":\"昨天\"}],\"buspartner\":\"华南代理商\"}");
    }

    @Test
    void thePersonalCentreSwitchesLanguageAfterTheConfirmAndModeAndThemeAtOnce() throws Exception {
        // The first key differs from zh_CN only in case and asks nothing. Each en_US choice asks
        // to refresh, and only the confirmed one sets the session language and reloads.
        List<String> lines = portal("form", "bos_portal_personalcenter", "--parent", "home_page", "event:afterShowSlideBill/custom=",
                "event:langcustomcontrol/custom={\"key\":\"ZH_cn\"}", "event:langcustomcontrol/custom={\"key\":\"en_US\"}", "confirm:No",
                "event:langcustomcontrol/custom={\"key\":\"en_US\"}", "confirm:Yes", "event:modecustomcontrol/custom={\"key\":\"dark\"}",
                "event:themecustomcontrol/custom={\"key\":\"green\"}", "click:btn_setting", "close:{\"userImage\":\"/images/avatar/5-new.png\"}",
                "click:btn_loginout");
        has(lines, CENTRE + "langcustomcontrol data: [{\"isSelected\":true,\"id\":\"zh_CN\",\"text\":{\"zh_CN\":\"简体中文\"}},{\"isSelected\":false,\"id\":\"en_US\",\"text\":{\"zh_CN\":\"English\"}}]");
        assertTrue(lines.stream().filter(l -> l.equals(CENTRE + "confirm (YesNo): 切换语言需要刷新后生效，是否刷新？")).count() == 2, String.join("\n", lines));
        assertTrue(lines.stream().filter(l -> l.startsWith("session language")).count() == 1, String.join("\n", lines));
        has(lines, "session language = en_US");
        has(lines, CENTRE + "client action openUrl {\"openStyle\":\"0\",\"url\":\"http://localhost:8080/ierp\"}");
        has(lines, CENTRE + "client action setAppearanceMode \"dark\"");
        has(lines, CENTRE + "client action switchTheme \"green\"");
        // Mode and theme are saved at once into the existing row 701, which keeps its table
        // settings and font size.
        has(lines, "update bos_user_params_config 701 {\"id\":701,\"userid\":5,\"tableallenable\":true,\"tablerowhigh\":\"2\",\"tableisgridstriped\":true,"
                + "\"config\":\"{\\\"fontsize\\\":\\\"14\\\"}\",\"appearancemode\":\"dark\",\"theme\":\"green\"}");
        has(lines, "[bos_personalsettings] open Modal {\"orgName\":\"销售部\",\"org\":\"102\",\"mainOrg\":\"102\"} (no view file: no plug-ins)");
        // Under home_page the new avatar goes to newusericon rather than usericon.
        has(lines, "[home_page] newusericon image: http://localhost:8080/ierp/images/avatar/5-new.png");
        has(lines, CENTRE + "client action openUrl {\"openStyle\":\"0\",\"url\":\"auth/logout.do?language=zh_CN\"}");
    }

    @Test
    void displaySettingsSaveEachChangeAndSendItToTheClient() throws Exception {
        // Each set sends its own client action, and the whole row 701 is saved with the new font
        // size and table values.
        List<String> lines = portal("form", "bos_portal_displaysetting", "set:fontsize=16", "set:tableallenable=false", "set:tablerowhigh=3");
        has(lines, DISPLAY + "client action modifyUserDisplaySetting {\"fontsize\":\"16\"}");
        has(lines, DISPLAY + "disabled: globalpanel, tablestyleflexpanel0");
        has(lines, DISPLAY + "client action modifyTableSetting {\"rowHeightMode\":3}");
        has(lines, "update bos_user_params_config 701 {\"id\":701,\"userid\":5,\"tableallenable\":false,\"tablerowhigh\":\"3\",\"tableisgridstriped\":true,"
                + "\"config\":\"{\\\"fontsize\\\":\\\"16\\\"}\"}");

        // User 9 has no config row, so a new one with id 100000 is inserted holding only the
        // changed field.
        lines = run("form", "bos_portal_displaysetting", "--user", "9", "set:tableallenable=true");
        has(lines, DISPLAY + "disabled: globalpanel, tablestyleflexpanel0");
        has(lines, DISPLAY + "client action modifyTableSetting {\"isGridStriped\":false,\"verticalBordered\":false}");
        has(lines, "insert bos_user_params_config 100000 {\"userid\":9,\"tableallenable\":true,\"id\":100000}");
    }

    @Test
    void thePortalDemoOpensItsUrlsAndSlidesAndOpensInItsParentInstead() throws Exception {
        // Without a parent the demo opens its URLs itself and then hides its slide; the second URL
        // is matched by prefix only.
        List<String> lines = run("form", "bos_portal_demo", "event:afterShowSlideBill/custom=");
        has(lines, "[bos_portal_demo] open url: http://203.0.113.10:8080/ierp/?formId=sys_login_config");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[bos_portal_demo] open url: https://baidu.com?query=word&kd_showType=1")));
        has(lines, "[bos_portal_demo] client action showSlideBill {\"formId\":\"bos_portal_demo\",\"show\":false}");

        // With pc_main_console as parent the URL opens in the parent, and the demo form itself is
        // not opened.
        lines = run("form", "bos_portal_demo", "--parent", "pc_main_console");
        has(lines, "[pc_main_console] open url: https://www.baidu.com");
        has(lines, "[bos_portal_demo] not opened: null");
    }

    @Test
    void theAppHomeOpensOnItsOwnOutsideAPortal() throws Exception {
        // Opened on its own, the app home still sets its tab's help, insight and teamwork flags.
        has(portal("form", "bos_portal_apphome"), "[bos_portal_apphome] _submaintab_ metadata: {\"showHelp\":true,\"showInsight\":true,\"showTeamWork\":false}");
    }
}
