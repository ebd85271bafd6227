/*
 * Runs the old portal home page, pc_main_console, for several users with the example apps and
 * schemes. It checks how the grid container picks, shows, edits, saves, switches, resets and
 * deletes home-page schemes and their cards. homeWith builds the runner arguments from the two
 * base data files, any extra data files and the steps; home passes no extra files. printed matches
 * by prefix and fragment where a full line carries generated ids or a loose field order. Some
 * tests read the page cache of the view root1 through Host after the run, so they rely on that
 * view still being reachable.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class GridContainerTest {
    private static final String MAIN = "[pc_main_console] ";
    /**
     * A one-card layout for card 2003 whose quotes are escaped twice, once for the Java literal
     * and once for the JSON string it is embedded in inside an event argument.
     */
    private static final String LAYOUT_2003 = "[{\\\"i\\\":\\\"2003\\\",\\\"x\\\":0,\\\"y\\\":0,\\\"w\\\":6,\\\"h\\\":2}]";

    /** The old portal's home page with the example apps and schemes; more data files may follow. */
    static List<String> homeWith(long user, String[] data, String... steps) throws Exception {
        // Extra data files are appended after the two base files; the defaults test relies on such
        // a file adding a default-scheme row for user 2.
        List<String> args = new ArrayList<>(Arrays.asList("form", "pc_main_console", "--data", "examples/apps.json", "--data",
                "examples/schemes.json", "--user", String.valueOf(user)));
        for (String d : data) {
            args.add("--data");
            args.add(d);
        }
        args.addAll(Arrays.asList(steps));
        return run(args.toArray(new String[0]));
    }

    static List<String> home(long user, String... steps) throws Exception {
        return homeWith(user, new String[0], steps);
    }

    static boolean printed(List<String> lines, String start, String part) {
        // True when any line starts with the prefix and contains the fragment anywhere, so key
        // order and the rest of that line go unchecked.
        return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void eachUserGetsTheSchemeTheOrderFinds() throws Exception {
        // Users 2, 3 and 10 each resolve to a different scheme: 2 shows card 2003 as a notice
        // card, 3 a layout holding 2004, and 10 the cards 2001 and 2002 side by side with quick
        // launch in 2002.
        List<String> lines = home(2);
        has(lines, MAIN + "gridcontainerap layout: [{\"i\":\"2003\",\"x\":0,\"y\":0,\"w\":6,\"h\":2}]");
        has(lines, "[bos_card_notice] open InContainer in gridcontainerap page page2 style {\"cardRefresh\":\"false\",\"cardId\":\"2003\",\"ifDesignMode\":\"0\"}");
        assertTrue(printed(home(3), MAIN + "gridcontainerap layout: ", "\"i\":\"2004\""));
        lines = home(10);
        has(lines, MAIN + "gridcontainerap layout: [{\"i\":\"2001\",\"x\":0,\"y\":0,\"w\":4,\"h\":2},{\"i\":\"2002\",\"x\":4,\"y\":0,\"w\":8,\"h\":2}]");
        has(lines, "[bos_card_quicklaunch] open InContainer in gridcontainerap page page2 style {\"cardRefresh\":\"false\",\"cardId\":\"2002\",\"ifDesignMode\":\"0\"}");

        // A temporary data file gives user 2 a default-scheme relation to 1001, and the layout
        // then holds card 2001 instead of 2003.
        Path defaults = Files.createTempFile("defaults", ".json");
        Files.writeString(defaults, "{\"portal_scheme_user_rel\": [{\"id\": 1, \"user\": 2, \"scheme\": {\"id\": 1001}}]}");
        assertTrue(printed(homeWith(2, new String[] { defaults.toString() }), MAIN + "gridcontainerap layout: ", "\"i\":\"2001\""));
    }

    @Test
    void aCardShowsItsTitleAndRenamesItselfInDesignMode() throws Exception {
        // Design mode is entered from the float menu, the notice card's icon opens the rename
        // modal, and closing that modal with a new multilingual title renames the card.
        List<String> lines = home(2, "event:floatmenu/itemClick=adjustlayout", "focus:bos_card_notice", "click:vectorap",
                "close:\"[zh_CN=重要公告,en_US=Important]\"");
        has(lines, "[bos_card_notice] title text: 我的公告");
        has(lines, MAIN + "gridcontainerap design mode: true");
        has(lines, "[bos_card_notice] shown: vectorap");
        has(lines, "[bos_card_modifycaption] open Modal {\"groupname\":\"[zh_CN=我的公告]\"} (no view file: no plug-ins)");
        has(lines, "[bos_card_notice] title text: 重要公告");
        // The new title must also reach the cached card configuration, not only the title label.
        assertTrue(Host.view("root1").getPageCache().get("cache_allCardConfig").contains("[zh_CN=重要公告,en_US=Important]"));
    }

    @Test
    void addingDeletingAndSavingThePersonalScheme() throws Exception {
        // Adding a card opens the type picker, whose close value chooses a custom notice card that
        // gets the new id 100001. Card 2003 is then deleted, and the personal scheme is saved with
        // only the new card.
        List<String> lines = home(2, "event:floatmenu/itemClick=adjustlayout", "event:gridcontainerap/itemClick=addCard:{\"layout\":\"" + LAYOUT_2003 + "\"}",
                "close:{\"cardType\":\"bos_card_custom\",\"cardformnum\":\"bos_card_notice\"}", "event:gridcontainerap/itemClick=deleteCard:{\"cardId\":\"2003\"}",
                "event:gridcontainerap/itemClick=save:{\"layout\":\"[{\\\"i\\\":\\\"100001\\\",\\\"x\\\":6,\\\"y\\\":0,\\\"w\\\":4,\\\"h\\\":1}]\"}");
        has(lines, "[bos_add_cardtype] open Modal");
        has(lines, MAIN + "gridcontainerap cards added: [{\"formId\":\"\",\"cardId\":\"100001\",\"config\":{\"w\":4,\"x\":6,\"h\":1,\"y\":0}}]");
        has(lines, "operation log: portal_scheme (app 2deb950100005dac) 保存: 成功保存个性方案“张三的系统首页个性方案”。, user 2");
        has(lines, MAIN + "success: 保存成功。");
        // Saving deletes the stored card row 3003 and inserts a row for card 100001; no inserted
        // row may still name card 2003.
        has(lines, "delete bos_mainpagecardconfig 3003");
        assertTrue(printed(lines, "insert bos_mainpagecardconfig ", "{\"cardid\":100001,"));
        hasNo(lines, "{\"cardid\":2003,");
    }

    @Test
    void aNewGlobalSchemeDisablesTheOldOneAndAGroupSaveAsAsksWhere() throws Exception {
        String layout = "[{\\\"i\\\":\\\"2001\\\",\\\"x\\\":0,\\\"y\\\":0,\\\"w\\\":4,\\\"h\\\":2}]";
        // editEnd with isSetDefault false asks whether to save as a personal or a global scheme.
        // Yes takes the global branch, so scheme 1001 is disabled and a new scheme of type 0 is
        // inserted.
        List<String> lines = home(10, "event:floatmenu/itemClick=adjustlayout", "event:gridcontainerap/itemClick=editEnd:{\"layout\":\"" + layout
                + "\",\"isSetDefault\":false}", "confirm:Yes", "event:gridcontainerap/itemClick=saveAsSchemeType:{\"type\":\"2\",\"layout\":\"" + layout + "\"}");
        has(lines, MAIN + "confirm (YesNoCancel): 请选择保存为个性方案或全局方案，如保存为新的全局方案，原有的全局方案将被禁用。");
        assertTrue(printed(lines, "update portal_scheme 1001 ", "\"enable\":0"));
        assertTrue(printed(lines, "insert portal_scheme ", "\"schemetype\":\"0\""));
        // The type-2 save-as opens the save-as modal.
        has(lines, "[pc_main_scheme_saveas] open Modal (no view file: no plug-ins)");
    }

    @Test
    void savingTheSystemGlobalSchemeAsGlobalDisablesItWithItsCardsAndMakesANewOne() throws Exception {
        String layout = "[{\\\"i\\\":\\\"2001\\\",\\\"x\\\":0,\\\"y\\\":0,\\\"w\\\":4,\\\"h\\\":2}]";
        // Both routes to a global save must end alike: editEnd with isSetDefault true, and save-as
        // with type 0. Scheme 1001 is disabled and a new type-0 scheme inserted.
        for (String save : new String[] { "editEnd:{\"layout\":\"" + layout + "\",\"isSetDefault\":true}",
                "saveAsSchemeType:{\"type\":\"0\",\"layout\":\"" + layout + "\"}" }) {
            List<String> lines = home(10, "event:floatmenu/itemClick=adjustlayout", "event:gridcontainerap/itemClick=" + save, "confirm:Yes");
            assertTrue(printed(lines, "update portal_scheme 1001 ", "\"enable\":0"));
            // Disabling the old scheme must not delete any of its card rows numbered from 300.
            hasNo(lines, "delete bos_mainpagecardconfig 300");
            assertTrue(printed(lines, "insert portal_scheme ", "\"schemetype\":\"0\""));
        }
    }

    @Test
    void switchingSettingTheDefaultAndDeletingSchemes() throws Exception {
        // Order matters here. Deleting 1002 first fails because it is in use, and switching to
        // 1003 fails because it does not exist. Switching to 1001 and making it default then frees
        // 1002, which is deleted after the confirm.
        List<String> lines = home(2, "event:gridcontainerap/itemClick=deleteScheme:{\"schemeId\":\"1002\"}",
                "event:gridcontainerap/itemClick=switchScheme:{\"schemeId\":\"1003\"}", "event:gridcontainerap/itemClick=switchScheme:{\"schemeId\":\"1001\"}",
                "event:gridcontainerap/itemClick=setDefaultScheme:{\"schemeId\":\"1001\"}", "event:gridcontainerap/itemClick=deleteScheme:{\"schemeId\":\"1002\"}",
                "confirm:Yes");
        has(lines, MAIN + "tip: 个性方案正在使用，无法删除。");
        has(lines, MAIN + "tip: 首页方案不存在，无法切换。");
        assertTrue(printed(lines, MAIN + "gridcontainerap layout: ", "\"i\":\"2001\""));
        has(lines, MAIN + "success: 设置默认方案成功。");
        assertTrue(printed(lines, "insert portal_scheme_user_rel ", "{\"user\":2,\"scheme\":{\"id\":1001,"));
        has(lines, MAIN + "success: 删除成功。");
        has(lines, "delete portal_scheme 1002");

        // Reset, once confirmed, deletes personal scheme 1002 again and falls back to a layout
        // holding card 2002.
        lines = home(2, "event:floatmenu/itemClick=reset", "confirm:Yes");
        has(lines, "delete portal_scheme 1002");
        assertTrue(printed(lines, MAIN + "gridcontainerap layout: ", "\"i\":\"2002\""));
    }

    @Test
    void theMainFormIsTheParameterElseTheDefault() throws Exception {
        // With no parameter file the old-portal form is pc_main_console; a portal_main_formId
        // custom parameter makes getNewPortalForm return that form instead.
        has(run("api", "kd.bos.portal.service.PortalMainFormServiceImpl", "getOldPortalForm", "[]"), "result: \"pc_main_console\"");
        Path param = Files.createTempFile("mainform", ".json");
        Files.writeString(param, "{\"$custom\": {\"portal_main_formId\": \"bos_portal_custom\"}}");
        has(run("api", "kd.bos.portal.service.PortalMainFormServiceImpl", "getNewPortalForm", "[]", "--data", param.toString()),
                "result: \"bos_portal_custom\"");
    }

    @Test
    void theSchemeExtensionPicksTheSchemeAndHidesCards() throws Exception {
        // The extension data picks the scheme with card 2001, hides card 2002 and the set-default
        // item, and stores the hidden id in the page cache; its layout keeps the extension's key
        // order.
        List<String> lines = homeWith(2, new String[] { "examples/scheme-ext.json" });
        has(lines, MAIN + "gridcontainerap layout: [{\"w\":4,\"x\":0,\"h\":2,\"i\":\"2001\",\"y\":0}]");
        hasNo(lines, "bos_card_quicklaunch");
        has(lines, MAIN + "hidden: setdefault");
        assertEquals("[\"2002\"]", Host.view("root1").getPageCache().get("pgCache_hideCardIds"));
    }

    @Test
    void aSavedSchemeRefreshesAndSwitchesBack() throws Exception {
        // Card 2003 is saved into the personal scheme, then the page is refreshed and switched to
        // 1001 and back to 1002. The 1001 switch prints a different layout, so exactly three
        // matching lines means none was lost or doubled.
        List<String> lines = home(2, "event:floatmenu/itemClick=adjustlayout", "event:gridcontainerap/itemClick=save:{\"layout\":\"" + LAYOUT_2003 + "\"}",
                "event:floatmenu/itemClick=refresh", "event:gridcontainerap/itemClick=switchScheme:{\"schemeId\":\"1001\"}",
                "event:gridcontainerap/itemClick=switchScheme:{\"schemeId\":\"1002\"}");
        // the saved cards show on opening, after the refresh and after switching back
        assertEquals(3, lines.stream().filter((MAIN + "gridcontainerap layout: [{\"i\":\"2003\",\"x\":0,\"y\":0,\"w\":6,\"h\":2}]")::equals).count());
    }
}
