/*
 * Runs user 5's home page with the card data and SQL fixtures and exercises the cards one by one.
 * It covers bill statistics with counts, sums, units, a deleted scheme and a hidden field, as well
 * as the quick-launch and workflow cards. It also covers the card-type and custom-form pickers,
 * and the upgrade helper that turns stored card configs into item and language rows. home builds
 * the runner arguments and appends the steps; count tallies exact matches for checks on how often
 * a line is printed. Steps such as focus:pageN choose which card the following clicks reach, so
 * their order matters.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HomeCardsTest {
    private static final String BILL = "[bos_card_billstats] ";
    private static final String QUICK = "[bos_card_quicklaunch] ";

    /** User 5's home page with his cards (page2 the workflow card, page3 quick launch, page7 the bill count). */
    static List<String> home(String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("form", "pc_main_console", "--data", "examples/apps.json", "--data",
                "examples/cards.json", "--sql", "examples/cards.sql", "--user", "5"));
        args.addAll(Arrays.asList(steps));
        return run(args.toArray(new String[0]));
    }

    static long count(List<String> lines, String line) {
        return lines.stream().filter(line::equals).count();
    }

    @Test
    void billCountsShowCountSumDeletedSchemeAndHiddenField() throws Exception {
        // One render shows several bill cards, so one list holds a plain count, a value with the 万
        // unit, a sum, a deleted scheme drawn grey, and a masked field.
        List<String> lines = home();
        has(lines, BILL + "label_num text: 3");
        has(lines, BILL + "label_unit text: 万");
        hasNo(lines, BILL + "label_unit metadata: {\"vi\":true}");
        has(lines, BILL + "label_num text: 15.95");
        has(lines, BILL + "label_num text: 方案已删除");
        has(lines, BILL + "label_num metadata: {\"fc\":\"#bbbbbb\",\"fs\":\"18px\"}");
        has(lines, BILL + "label_num text: ***");
        // The refresh time is a clock time after the today prefix, so it is matched with a pattern
        // rather than exactly.
        assertTrue(lines.stream().anyMatch(l -> l.matches("\\[bos_card_billstats] time text: 今天\\d\\d:\\d\\d:\\d\\d")));
    }

    @Test
    void aDeletedSchemeStaysGreyOnASecondRender() throws Exception {
        // Refreshing the card on page5 renders it a second time, and the grey style must be
        // applied on both renders, so exactly two lines.
        List<String> lines = home("focus:page5", "event:refreshFromGridContainer/custom");
        assertEquals(2, count(lines, BILL + "label_num metadata: {\"fc\":\"#bbbbbb\",\"fs\":\"18px\"}"));
    }

    @Test
    void aSumWithAUnitAndNoScaleShowsTheDividedValue() throws Exception {
        // The edit result sums amount with unit 1000 and no scale, so the unit label becomes 千 and
        // the value keeps all its decimals: 159.5005 is a sum of 159500.5 divided by 1000.
        List<String> lines = home("event:floatmenu/itemClick=adjustlayout", "focus:page13", "click:label_num",
                "close:{\"edit\":\"true\",\"entityid\":\"gl_voucher\",\"filterschema\":\"fs_audit\",\"datatype\":\"sum\",\"sumfield\":\"amount\",\"unit\":\"1000\"}");
        has(lines, BILL + "label_unit text: 千");
        has(lines, BILL + "label_num text: 159.5005");
    }

    @Test
    void aBillCountRecountsOpensItsListAndTakesANewConfigInDesignMode() throws Exception {
        // Recount schedules an async client callback rather than counting at once. Clicking the
        // number opens the voucher list filtered by fs_audit, whose page id joins menu, scheme and
        // root1. That list holds three rows, matching the count of 3.
        List<String> lines = home("focus:page7", "click:refreshcount", "click:label_num");
        has(lines, BILL + "client action addClientCallBack {\"name\":\"reFresh_true\",\"duration\":0,\"async\":true}");
        has(lines, "[gl_voucher.list] open NewTabPage in _submaintab_ page m_gl_2@fs_auditroot1 {\"billFormId\":\"gl_voucher\",\"type\":\"list\",\"filterSchemeId\":\"fs_audit\",\"appid\":\"gl\",\"menuId\":\"m_gl_2\"} (no view file: no plug-ins)");
        has(lines, "[gl_voucher.list] rows: [1, 2, 4]");

        // In design mode the number opens the config modal with the current config; closing it
        // with an unfiltered count gives the new title and 4, one more than the filtered list.
        lines = home("event:floatmenu/itemClick=adjustlayout", "focus:page13", "click:label_num",
                "close:{\"edit\":\"true\",\"entityid\":\"gl_voucher\",\"datatype\":\"count\",\"numcolor\":\"#E76A2A\",\"numtitle\":\"[zh_CN=全部凭证]\"}");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("[bos_card_billstatsconfig] open Modal {\"configJson\":")));
        has(lines, BILL + "label_fieldname text: 全部凭证");
        has(lines, BILL + "label_num text: 4");
    }

    @Test
    void quickLaunchShowsOpensDeletesAndAddsAndSavesTheScheme() throws Exception {
        // Clicking LINK_9 opens its URL, and deleting it asks the client to drop it. The add
        // step's close value brings in two menu entries, and the last click opens the voucher list
        // from the new m_gl_2 entry.
        List<String> lines = home("focus:page3", "event:quicklaunch/custom:click={\"id\":\"LINK_9\"}", "event:quicklaunch/custom:delete={\"id\":\"LINK_9\"}",
                "event:quicklaunch/custom:add=", "close:[{\"launchType\":\"launchType_menu\",\"cache_sel_appId\":\"app_gl\",\"cache_sel_menuId\":\"m_gl_2\"},"
                        + "{\"launchType\":\"launchType_menu\",\"cache_sel_appId\":\"app_gl\",\"cache_sel_menuId\":\"m_gl_5\"}]",
                "event:quicklaunch/custom:click={\"id\":\"m_gl_2\"}");
        // The card data printed at load must already hold LINK_9 and m_gl_2 but not m_ar_1.
        String data = lines.stream().filter(l -> l.startsWith(QUICK + "quicklaunch data: ")).findFirst().orElseThrow();
        assertTrue(data.contains("\"id\":\"LINK_9\"") && data.contains("\"id\":\"m_gl_2\"") && !data.contains("m_ar_1"), data);
        has(lines, QUICK + "open url: https://help.example.com");
        has(lines, QUICK + "client action InvokeControlMethod {\"key\":\"quicklaunch\",\"methodname\":\"deleteQuickLaunchData\",\"args\":[[\"LINK_9\"]]}");
        has(lines, "operation log: portal_scheme (app 2deb950100005dac) 保存: 成功保存个性方案“王五的系统首页个性方案”。, user 5");
        // The saved card row must contain the added m_gl_5 and no longer LINK_9, which was deleted
        // before the save.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("insert bos_mainpagecardconfig ") && l.contains("\\\"m_gl_5\\\"") && !l.contains("LINK_9")));
        has(lines, "[gl_voucher.list] open NewTabPage in _submaintab_ page m_gl_2root1 {\"billFormId\":\"gl_voucher\",\"type\":\"list\",\"appid\":\"gl\",\"menuId\":\"m_gl_2\"} (no view file: no plug-ins)");
    }

    @Test
    void theWorkflowCardCountsTheUsersTasksAndOpensTheTaskApp() throws Exception {
        // The workflow card counts two pending tasks for user 5, and its number opens the task
        // centre on the to-handle page.
        List<String> lines = home("focus:page2", "click:label_num");
        has(lines, "[bos_card_workflow] label_wf_status text: 待办");
        has(lines, "[bos_card_workflow] label_num text: 2");
        has(lines, "[wf_taskcenter] open NewTabPage in tabap page wftaskroot1 {\"openPage\":\"toHandle\",\"appname\":\"任务中心\",\"appid\":\"wftask\"} (no view file: no plug-ins)");
    }

    @Test
    void theCardTypePickerReturnsABuiltInTypeOrTheCustomForm() throws Exception {
        // OK with no row chosen only gives a tip. Row 1 returns a built-in type alone, while row 7
        // returns the custom type with its form number.
        List<String> lines = run("form", "bos_add_cardtype", "--data", "examples/cards.json", "--user", "5", "click:btnok", "row:cardtypeentity/1",
                "click:btnok");
        has(lines, "[bos_add_cardtype] tip: 请选择一种卡片类型。");
        has(lines, "[bos_add_cardtype] returns {\"cardType\":\"bos_card_billstatsconfig\"}");
        lines = run("form", "bos_add_cardtype", "--data", "examples/cards.json", "--user", "5", "row:cardtypeentity/7", "click:btnok");
        has(lines, "[bos_add_cardtype] returns {\"cardType\":\"bos_card_custom\",\"cardformnum\":\"bos_card_notice\"}");
    }

    @Test
    void theCustomCardFormPickerListsPermittedFormsAndSearches() throws Exception {
        // The first row list shows app names rather than ids and leaves out f11 and f12. The
        // search then prints a second list holding f10 alone, and selecting it returns its number
        // and name.
        List<String> lines = run("form", "bos_card_customformlist", "--data", "examples/apps.json", "--data", "examples/cards.json", "--user", "5",
                "event:searchap/enter=指标", "event:billlistap/select=f10", "click:btn_ok");
        String first = lines.stream().filter(l -> l.startsWith("[bos_card_customformlist] billlistap rows: ")).findFirst().orElseThrow();
        assertTrue(first.contains("\"f9\"") && first.contains("\"bizappid\":\"总账\"") && !first.contains("f11") && !first.contains("f12"), first);
        assertEquals(1, count(lines, "[bos_card_customformlist] billlistap rows: [{\"id\":\"f10\",\"number\":\"gl_cardform\",\"name\":{\"zh_CN\":\"总账指标卡\"},"
                + "\"bizappid\":\"总账\",\"inheritpath\":\"/910EZ6ZX680/x\",\"type\":\"0\"}]"));
        has(lines, "[bos_card_customformlist] returns {\"formNum\":\"gl_cardform\",\"formName\":\"总账指标卡\"}");
        // User 3 is granted no app, so he is offered no form.
        has(run("form", "bos_card_customformlist", "--data", "examples/apps.json", "--data", "examples/cards.json", "--user", "3"),
                "[bos_card_customformlist] billlistap rows: []");
    }

    @Test
    void theUpgradeBuildsOneItemRowPerStatAndOneLanguageRowPerTitle() throws Exception {
        // One card config with stats 1 and 2 becomes two item rows with entry ids 100000 and
        // 100001, each titled by its part of the comma-separated zh_CN name. Language rows take
        // ids from the same counter, 100002 to 100004. en_US gives only one because its name has a
        // single part.
        List<String> lines = run("api", "kd.bos.portal.util.BillCardDataUpgradeUtils", "buildCardItemSql",
                "[[{\"fid\":\"5001\",\"fconfig\":\"{\\\"config\\\":{\\\"1\\\":{},\\\"2\\\":{}}}\"}],[{\"fid\":\"5001\",\"flocaleid\":\"zh_CN\",\"fcustomname\":\"凭证数,凭证金额\"},"
                        + "{\"fid\":\"5001\",\"flocaleid\":\"en_US\",\"fcustomname\":\"Count\"}]]");
        has(lines, "result: [{\"params\":[[5001,100000,\"凭证数\",1],[5001,100001,\"凭证金额\",2]],\"sql\":\"insert into t_bas_carditemconfig(fid, fentryid, fseq, fnumtitle, fnumid) "
                + "values(?, ?, 0, ?, ?)\"},{\"params\":[[\"100002\",100000,\"zh_CN\",\"凭证数\"],[\"100003\",100000,\"en_US\",\"Count\"],[\"100004\",100001,\"zh_CN\",\"凭证金额\"]],"
                + "\"sql\":\"insert into t_bas_carditemconfig_l(fpkid, fentryid, flocaleid, fnumtitle) values(?, ?, ?, ?)\"}]");
        // No row may be reported as failed.
        hasNo(lines, "fail size: 1");
    }
}
