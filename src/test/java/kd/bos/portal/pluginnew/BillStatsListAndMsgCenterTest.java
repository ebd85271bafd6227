/*
 * Checks the bill statistics list card on the main console and the message centre setup form. The
 * first two tests switch the console to layout adjustment, focus the card and drive its items
 * through the config form's close data. The card's config is kept in the root1 page cache. The
 * third test passes the current message types as a parameter and reads back what the form returns.
 */
package kd.bos.portal.pluginnew;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.Host;

class BillStatsListAndMsgCenterTest {
    private static final String CARD = "[bos_card_billstats_list] ";
    private static final String CONFIG = "[bos_card_msgcenterconfig] ";

    static boolean printed(List<String> lines, String start, String part) {
        return lines.stream().anyMatch(l -> l.startsWith(start) && l.contains(part));
    }

    @Test
    void severalBillCountsFillTheirPanelsAndDesignModeAddsEditsAndDeletesItems() throws Exception {
        // Steps: enter layout mode, refresh the counts, add an item (a draft count in red), edit
        // item 1 into a sum with a unit of 1 and scale 0.00, then delete item 2.
        List<String> lines = run("form", "pc_main_console", "--data", "examples/apps.json", "--data", "examples/cards-list.json", "--sql",
                "examples/cards-list.sql", "--user", "2", "event:floatmenu/itemClick=adjustlayout", "focus:bos_card_billstats_list",
                "click:refreshlistcount", "click:addbtn",
                "close:{\"entityid\":\"gl_voucher\",\"appnum\":\"gl\",\"menuid\":\"m_gl_2\",\"filterschema\":\"fs_draft\",\"datatype\":\"count\",\"numtitle\":\"[zh_CN=暂存凭证]\",\"numcolor\":\"#FB2323\"}",
                "click:iconap1",
                "close:{\"edit\":\"true\",\"index\":\"1\",\"entityid\":\"gl_voucher\",\"appnum\":\"\",\"menuid\":\"\",\"filterschema\":\"fs_audit\",\"datatype\":\"sum\",\"sumfield\":\"amount\",\"numtitle\":\"[zh_CN=已审核金额(元)]\",\"numcolor\":\"#2A79E7\",\"unit\":\"1\",\"scale\":\"0.00\"}",
                "click:icon_del2");
        assertTrue(printed(lines, CARD + "cardpanel controls added: [{\"key\":\"dflexpanel1\"", "{\"key\":\"dlabel1\",\"name\":{\"zh_CN\":\"已审核凭证\"}"));
        // Each count refresh schedules a client callback, and the two callbacks are named 2_false
        // and 1_true.
        has(lines, CARD + "client action addClientCallBack {\"name\":\"2_false\",\"duration\":0,\"async\":true}");
        has(lines, CARD + "iconap1 metadata: {\"fs\":60,\"caption\":{\"zh_CN\":\"3\"},\"fc\":\"#2A79E7\"}");
        has(lines, CARD + "unit_2 metadata: {\"caption\":{\"zh_CN\":\"万\"}}");
        // No unit label is made visible anywhere.
        assertFalse(printed(lines, CARD + "unit_", "\"vi\":true"));
        has(lines, CARD + "iconap2 metadata: {\"fs\":60,\"caption\":{\"zh_CN\":\"15.95\"},\"fc\":\"#FF991C\"}");
        has(lines, CARD + "client action addClientCallBack {\"name\":\"1_true\",\"duration\":0,\"async\":true}");
        has(lines, "[bos_card_billstatsconfig] open Modal {\"source\":\"billstatslist\"} (no view file: no plug-ins)");
        // A new item is inserted at -1 as dflexpanel3, together with its own delete icon
        // icon_del3.
        assertTrue(printed(lines, CARD + "cardpanel controls inserted at -1: [{\"key\":\"dflexpanel3\"", "\"key\":\"icon_del3\""));
        has(lines, CARD + "iconap3 metadata: {\"fs\":60,\"caption\":{\"zh_CN\":\"1\"},\"fc\":\"#FB2323\"}");
        // After the edit, item 1 shows the amount sum 159,500.50, formatted with scale 0.00, and
        // takes the new title.
        has(lines, CARD + "iconap1 metadata: {\"fs\":60,\"caption\":{\"zh_CN\":\"159,500.50\"},\"fc\":\"#2A79E7\"}");
        has(lines, CARD + "dlabel1 metadata: {\"caption\":{\"zh_CN\":\"已审核金额(元)\"}}");
        has(lines, CARD + "cardpanel controls deleted: dflexpanel2");
        // The cached config keeps the new draft item and the edited title. It no longer has the
        // deleted item's colour #FF991C.
        String config = Host.view("root1").getPageCache().get("cache_allCardConfig");
        assertTrue(config.contains("fs_draft") && config.contains("已审核金额(元)"));
        assertFalse(config.contains("#FF991C"));
    }

    @Test
    void aSumWithAUnitAndNoScaleShowsTheDividedValue() throws Exception {
        // Item 1 becomes a sum with a unit of 1000 and no scale.
        List<String> lines = run("form", "pc_main_console", "--data", "examples/apps.json", "--data", "examples/cards-list.json", "--sql",
                "examples/cards-list.sql", "--user", "2", "event:floatmenu/itemClick=adjustlayout", "focus:bos_card_billstats_list", "click:iconap1",
                "close:{\"edit\":\"true\",\"index\":\"1\",\"entityid\":\"gl_voucher\",\"filterschema\":\"fs_audit\",\"datatype\":\"sum\",\"sumfield\":\"amount\",\"unit\":\"1000\"}");
        // A unit of 1000 labels the item 千, and the sum is divided without rounding: 159,500.50 /
        // 1000 = 159.5005.
        has(lines, CARD + "unit_1 metadata: {\"caption\":{\"zh_CN\":\"千\"}}");
        assertTrue(printed(lines, CARD + "iconap1 metadata: ", "\"caption\":{\"zh_CN\":\"159.5005\"}"));
    }

    @Test
    void theMessageCentreSetupTicksThePassedTypesAndReturnsTheChosenOnes() throws Exception {
        // Three types are passed in: warning with its colour, toHandle and audit. The steps tick
        // notice with colour #FF991C, untick tohandle and press OK.
        List<String> lines = run("form", "bos_card_msgcenterconfig", "--data", "examples/msgcenter.json", "--user", "2", "--param",
                "selectMsgType={\"1\":{\"nodeId\":\"warning\",\"nodeColor\":\"#FB2323\"},\"2\":{\"nodeId\":\"toHandle\"},\"3\":{\"nodeId\":\"audit\"}}",
                "set:check_msg_notice=true", "set:co_msg_notice=#FF991C", "set:check_msg_tohandle=false", "click:button_ok");
        assertTrue(printed(lines, CONFIG + "checkboxflexpanelap custom controls: ", "\"key\":\"check_msg_notice\""));
        assertTrue(printed(lines, CONFIG + "comboflexpanelap custom controls: ", "\"value\":\"#FB2323\""));
        // No check boxes are made for draft or audit.
        hasNo(lines, "check_msg_draft");
        hasNo(lines, "check_msg_audit");
        has(lines, CONFIG + "check_msg_warning caption: 预警消息");
        has(lines, CONFIG + "numlabelap text: 3");
        // Only warning and notice are returned, each with its colour, the card type and its text.
        has(lines, CONFIG + "returns [{\"nodeColor\":\"#FB2323\",\"cardType\":\"bos_card_msgcenter\",\"nodeId\":\"warning\",\"nodeText\":\"预警消息\"},"
                + "{\"nodeColor\":\"#FF991C\",\"cardType\":\"bos_card_msgcenter\",\"nodeId\":\"notice\",\"nodeText\":\"通知\"}]");
    }
}
