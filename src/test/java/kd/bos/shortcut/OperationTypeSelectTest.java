/*
 * Opens the bos_operationtype_select form in the runner and checks the JSON it returns to its
 * caller. It covers choosing a row and pressing OK, and double-clicking a row.
 */
package kd.bos.shortcut;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

class OperationTypeSelectTest {

    @Test
    void chosenTypeReturnsWithItsTexts() throws Exception {
        // The first OK click has no row chosen and only gives the tip; then row 1 is chosen and
        // the second click returns it. The rownum parameter "4" comes back unchanged.
        List<String> lines = run("form", "bos_operationtype_select", "--data", "examples/operation-types.json", "--param", "rownum=4",
                "click:btnok", "row:entryentity/1", "click:btnok");
        has(lines, "[bos_operationtype_select] tip: 请先选择操作");
        has(lines, "[bos_operationtype_select] returns {\"rownum\":\"4\",\"FType\":\"submit\","
                + "\"operation_types_desc_lang\":\"{\\\"zh_CN\\\":\\\"提交单据\\\"}\",\"FCode\":\"提交单据\","
                + "\"operation_types_name_lang\":\"{\\\"en_US\\\":\\\"Submit\\\",\\\"zh_CN\\\":\\\"提交\\\"}\",\"FName\":\"提交\"}");
    }

    @Test
    void doubleClickReturnsTheRowInSeqOrderAndNameStandsForMissingDesc() throws Exception {
        // Without a rownum parameter, rownum comes back null. Row 0's desc texts here equal its
        // name texts.
        has(run("form", "bos_operationtype_select", "--data", "examples/operation-types.json", "event:entryentity/rowDoubleClick=0"),
                "[bos_operationtype_select] returns {\"rownum\":null,\"FType\":\"save\","
                + "\"operation_types_desc_lang\":\"{\\\"en_US\\\":\\\"Save\\\",\\\"zh_CN\\\":\\\"保存\\\"}\",\"FCode\":\"保存\","
                + "\"operation_types_name_lang\":\"{\\\"en_US\\\":\\\"Save\\\",\\\"zh_CN\\\":\\\"保存\\\"}\",\"FName\":\"保存\"}");
    }
}
